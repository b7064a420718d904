package com.torvedor.talkbox;

import android.os.Bundle;

import unnamed.AppGlobals;

/**
 * The terms of service, reachable before the user is linked (the base screen lets it through):
 * the terms page of the user's language in the web view.
 */
public class TermsOfServiceActivity extends WebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra(EXTRA_TITLE, getString(R.string.TOS));
		getIntent().putExtra(EXTRA_URL, AppGlobals.replacePlaceholders("%@",
				"http://e.messenger.example/%@/terms/android/", new String[] { AppGlobals.getLanguageCode() }));
		super.onCreate(savedInstanceState);
	}
}

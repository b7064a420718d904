package com.torvedor.talkbox;

import android.os.Bundle;

import unnamed.AppGlobals;

/** The support page of the user's language, opened from the settings. */
public class TechnicalSupportActivity extends WebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra(EXTRA_TITLE, getString(R.string.account_support));
		getIntent().putExtra(EXTRA_URL, AppGlobals.replacePlaceholders("%@",
				"http://e.messenger.example/%@/support/android/", new String[] { AppGlobals.getLanguageCode() }));
		super.onCreate(savedInstanceState);
	}
}

package com.torvedor.talkbox;

import android.os.Bundle;

import unnamed.AppGlobals;

/** The privacy page of the user's language, opened from the settings and the profile. */
public class PrivacySettingsActivity extends WebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra(EXTRA_TITLE, getString(R.string.Privacy_str));
		getIntent().putExtra(EXTRA_URL, AppGlobals.replacePlaceholders("%@",
				"http://e.messenger.example/%@/privacy/android/", new String[] { AppGlobals.getLanguageCode() }));
		super.onCreate(savedInstanceState);
	}
}

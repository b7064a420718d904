package com.torvedor.talkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.Preferences;
import unnamed.RenrenClient;

/**
 * Signs the user in to Renren: stores the session and returns RESULT_OK with it in
 * "renren_session", or RESULT_CANCELED when the sign-in does not complete.
 */
public class RenrenActivity extends Activity {

	public final static String EXTRA_SESSION = "renren_session";

	private static RenrenClient renrenClient;

	/** The one client of the app, created on first use. */
	public static synchronized RenrenClient getRenrenClient(Context context) {
		if (renrenClient == null) {
			renrenClient = new RenrenClient();
		}
		return renrenClient;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String token = getRenrenClient(this).login(this);
		if (token == null) {
			setResult(RESULT_CANCELED, new Intent());
		} else {
			Preferences.setRenrenSession(token);
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_SESSION, token));
		}
		finish();
	}
}

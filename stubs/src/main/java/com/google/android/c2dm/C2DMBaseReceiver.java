// Stand-in for Google's C2DM client helper (C2DMBaseReceiver), a push service that no longer exists and
// that no registry serves. It is an IntentService that turns the push intents into the app's callbacks
// (their names are the ones the app's C2DMReceiver overrides): b = registered, a(Context) = unregistered,
// a(Context, String) = error, a(Context, Intent) = message. A try delivers a message by sending the
// RECEIVE intent to the app's C2DMReceiver.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {

	public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	private final String senderId;

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
		this.senderId = senderId;
	}

	public String getSenderId() {
		return senderId;
	}

	/** The registration id arrived. */
	public abstract void b(Context context, String registrationId);

	/** The registration was removed. */
	public abstract void a(Context context);

	/** The registration failed. */
	public abstract void a(Context context, String errorId);

	/** A push message arrived. */
	public abstract void a(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		Context context = getApplicationContext();
		if (REGISTRATION_ACTION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			String registrationId = intent.getStringExtra("registration_id");
			if (error != null) {
				a(context, error);
			} else if (intent.getStringExtra("unregistered") != null) {
				a(context);
			} else if (registrationId != null) {
				b(context, registrationId);
			}
		} else if (RECEIVE_ACTION.equals(intent.getAction())) {
			a(context, intent);
		}
	}
}

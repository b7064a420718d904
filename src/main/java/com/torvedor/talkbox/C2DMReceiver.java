/*
 * Handles push messaging callbacks: a new registration id or an unregistration goes to
 * C2dmRegistrar, an error is broadcast to the setup screen as UPDATE_UI, and an incoming message
 * is parsed from its string extras and handed to the application through the handler.
 */
package com.torvedor.talkbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.c2dm.C2DMBaseReceiver;

import unnamed.C2dmRegistrar;
import unnamed.C2dmState;

public class C2DMReceiver extends C2DMBaseReceiver {
	private TalkBoxApplication application;
	private Handler handler = new Handler();

	public C2DMReceiver() {
		// C2DMSetupActivity uses the same sender string when it requests registration.
		super("push-sender@messaging.example");
	}

	@Override
	public void b(Context context, String registrationId) {
		C2dmRegistrar.register(context, registrationId);
	}

	@Override
	public void a(Context context) {
		C2dmRegistrar.unregister(context, C2dmState.getRegistrationId());
	}

	@Override
	public void a(Context context, String errorId) {
		// Tell the setup screen that the registration failed
		Intent intent = new Intent("com.torvedor.talkbox.c2dm.UPDATE_UI");
		// C2DMSetupActivity treats any Status other than 1 as a failure.
		intent.putExtra("Status", 4);
		context.sendBroadcast(intent);
	}

	@Override
	public void a(Context context, Intent intent) {
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			// Each number arrives as a string extra; a missing or non-numeric value makes parseInt
			// throw NumberFormatException.
			final int msgBadge = Integer.parseInt((String) extras.get("badge"));
			final int msgSound = Integer.parseInt((String) extras.get("sound"));
			final int msgType = Integer.parseInt((String) extras.get("type"));
			final int msgId = Integer.parseInt((String) extras.get("id"));
			final String msgMessage = (String) extras.get("message");
			application = (TalkBoxApplication) context.getApplicationContext();
			handler.post(new Runnable() {
				public void run() {
					application.dispatchNotification(msgType, msgBadge, msgId, msgSound, msgMessage);
				}
			});
		}
	}

}

// Stand-in for Google's C2DM registration helper (C2DMessaging). Google's push service is gone: a
// registration answers with an id only when the setting "talkbox.c2dm.registrationId" (a system
// property) gives one; otherwise it answers the error SERVICE_NOT_AVAILABLE. The answer goes, as the
// real service's did, to the app's <package>.C2DMReceiver.
package com.google.android.c2dm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class C2DMessaging {

	public static void register(Context context, String senderId) {
		String registrationId = System.getProperty("talkbox.c2dm.registrationId");
		Intent answer = new Intent(C2DMBaseReceiver.REGISTRATION_ACTION);
		if (registrationId != null) {
			answer.putExtra("registration_id", registrationId);
		} else {
			answer.putExtra("error", "SERVICE_NOT_AVAILABLE");
		}
		deliver(context, answer);
	}

	public static void unregister(Context context) {
		deliver(context, new Intent(C2DMBaseReceiver.REGISTRATION_ACTION).putExtra("unregistered", context.getPackageName()));
	}

	private static void deliver(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".C2DMReceiver"));
		context.startService(intent);
	}
}

package unnamed;

import android.content.Context;

import com.google.android.c2dm.C2DMessaging;

/** Starts the push registration for the device's Google account, with the app's sender account. */
public class AccountPicker {

	public static void register(Context context, String senderEmail) {
		C2DMessaging.register(context, senderEmail);
	}
}

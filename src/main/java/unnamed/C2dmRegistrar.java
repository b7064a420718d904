package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a push registration id to the server ("registerPushId") and tells the setup screen the outcome:
 * broadcast com.torvedor.talkbox.c2dm.UPDATE_UI with Status 1 (registered) or 4 (failed). Blocking:
 * called from the push receiver's worker thread.
 */
public class C2dmRegistrar {

	public static final String ACTION_UPDATE_UI = "com.torvedor.talkbox.c2dm.UPDATE_UI";

	public static void register(Context context, String registrationId) {
		C2dmState.setRegistrationId(registrationId);
		boolean ok = Preferences.getUserId() != 0
				&& ApiClient.registerPushId(AppGlobals.encodeId(String.valueOf(Preferences.getUserId())), registrationId).isSuccess();
		C2dmState.setRegistered(ok);
		context.sendBroadcast(new Intent(ACTION_UPDATE_UI).putExtra("Status", ok ? 1 : 4).setPackage(context.getPackageName()));
	}

	public static void unregister(Context context, String registrationId) {
		if (registrationId != null && Preferences.getUserId() != 0) {
			ApiClient.unregisterPushId(AppGlobals.encodeId(String.valueOf(Preferences.getUserId())), registrationId);
		}
		C2dmState.setRegistered(false);
		C2dmState.setRegistrationId(null);
	}
}

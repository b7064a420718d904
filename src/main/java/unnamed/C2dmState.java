/*
 * Each value is read from or written to the private "C2dm" preferences file on every call, so
 * AppGlobals.appContext must be set before first use; writes use commit and finish before
 * returning.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** The push setting: whether the user enabled push, and the registration id the server knows. */
public class C2dmState {

	private static SharedPreferences prefs() {
		return AppGlobals.appContext.getSharedPreferences("C2dm", Context.MODE_PRIVATE);
	}

	public static boolean isEnabled() { return prefs().getBoolean("enabled", false); }
	public static void setEnabled(boolean enabled) { prefs().edit().putBoolean("enabled", enabled).commit(); }
	public static boolean isRegistered() { return prefs().getBoolean("registered", false); }
	public static void setRegistered(boolean registered) { prefs().edit().putBoolean("registered", registered).commit(); }
	/**
	 * Null until an id is stored; storing null removes the key, so this returns null again.
	 */
	public static String getRegistrationId() { return prefs().getString("registrationId", null); }
	public static void setRegistrationId(String id) { prefs().edit().putString("registrationId", id).commit(); }
}

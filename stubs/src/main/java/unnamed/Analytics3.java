// Stand-in for the crash-report SDK (an outside service that is not rebuilt): it keeps the first-launch
// flag the app reads and logs the screens, events and account facts it would attach to a report.
package unnamed;

import android.content.Context;

public class Analytics3 {

	private static android.content.SharedPreferences prefs() {
		return AppGlobals.appContext.getSharedPreferences("Analytics3", Context.MODE_PRIVATE);
	}

	public static boolean isFirstLaunch() { return !prefs().getBoolean("launched", false); }
	public static void markLaunched() { prefs().edit().putBoolean("launched", true).commit(); }
	public static void logScreen(String screen) { Logger.debug("crash-report: screen " + screen); }
	public static void logEvent(String event) { Logger.debug("crash-report: event " + event); }
	public static void setLoginName(String name) { Logger.debug("crash-report: login " + name); }
	public static void setAccount(String serverUrl, String accountId, String accountName) {
		Logger.debug("crash-report: account " + accountId + " " + accountName + " at " + serverUrl);
	}
	public static void setClientInfo(String info) { Logger.debug("crash-report: client " + info); }
}

// Stand-in for the usage-analytics SDK the app reports sessions and events to (an outside service that
// is not rebuilt): it only writes what it would report to the app's log.
package unnamed;

import android.content.Context;

public class Analytics {

	/** The SDK's configuration, handed to SdkInitializer. */
	public static final String config = "analytics";

	public static void startSession(Context context) { Logger.debug("analytics: session start " + context.getClass().getSimpleName()); }
	public static void endSession(Context context) { Logger.debug("analytics: session end " + context.getClass().getSimpleName()); }
	public static void logEvent(String event) { Logger.debug("analytics: event " + event); }
	public static void logEvent(int category, float value, int type) { Logger.debug("analytics: event " + category + "/" + type + " " + value); }
	public static void setUserId(String userId) { Logger.debug("analytics: user " + userId); }
}

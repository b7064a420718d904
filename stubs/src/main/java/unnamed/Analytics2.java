// Stand-in for the second analytics SDK the app starts at launch (an outside service that is not
// rebuilt): it only logs its life cycle through the app's log.
package unnamed;

import android.content.Context;

public class Analytics2 {

	public static void create() { Logger.debug("analytics2: create"); }
	public static void attach(Context context) { Logger.debug("analytics2: attach"); }
	public static void start() { Logger.debug("analytics2: start"); }
	public static void stop() { Logger.debug("analytics2: stop"); }
}

// Stand-in for the analytics SDK's initializer (an outside service that is not rebuilt): it logs the start.
package unnamed;

import android.content.Context;

public class SdkInitializer {

	public static void init(Context context, String config) {
		Logger.debug("sdk init: " + config);
	}
}

package unnamed;

import android.os.Environment;

/** Where the app keeps its files: the external storage while mounted, else the app's own folder. */
public class StorageUtils {

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getExternalRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** Voices are stored on the SD card while it is mounted. */
	public static boolean isSdCardStorage() {
		return isExternalStorageAvailable();
	}
}

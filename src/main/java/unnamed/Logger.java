package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: logcat always, and the file <external>/TalkBox/Log/TBLog.txt while enabled (the app is
 * in front). reset() starts a new file, keeping the previous one as TBLog_Old.txt; the crash report
 * attaches both.
 */
public class Logger {

	public static boolean enabled = true;
	private static final String TAG = "TalkBox";
	private static final SimpleDateFormat STAMP = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

	public static void verbose(String msg) { write(Log.VERBOSE, "V", msg); }
	public static void trace(String msg) { write(Log.VERBOSE, "T", msg); }
	public static void debug(String msg) { write(Log.DEBUG, "D", msg); }
	public static void info(String msg) { write(Log.INFO, "I", msg); }
	public static void notice(String msg) { write(Log.INFO, "N", msg); }
	public static void warn(String msg) { write(Log.WARN, "W", msg); }
	public static void error(String msg) { write(Log.ERROR, "E", msg); }

	public static File getLogFolder() {
		return StorageUtils.isExternalStorageAvailable() ? new File(StorageUtils.getExternalRoot() + "/TalkBox/Log") : null;
	}

	public static synchronized void reset() {
		File folder = getLogFolder();
		if (folder == null) return;
		File current = new File(folder, "TBLog.txt");
		if (current.exists()) {
			File old = new File(folder, "TBLog_Old.txt");
			old.delete();
			current.renameTo(old);
		}
	}

	private static synchronized void write(int priority, String level, String msg) {
		Log.println(priority, TAG, String.valueOf(msg));
		if (!enabled) return;
		File folder = getLogFolder();
		if (folder == null || !(folder.isDirectory() || folder.mkdirs())) return;
		try {
			FileWriter out = new FileWriter(new File(folder, "TBLog.txt"), true);
			try {
				out.write(STAMP.format(new Date()) + " " + level + " " + msg + "\n");
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// the file log is best effort; logcat has the line
		}
	}
}

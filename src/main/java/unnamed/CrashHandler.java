package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records an uncaught exception (to the log and to files/crash_report.txt) before the default handler
 * ends the process; at the next start takeReport() tells the app a crash report is waiting.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String REPORT = "crash_report.txt";
	private final Thread.UncaughtExceptionHandler previous;

	public CrashHandler() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		Logger.error("crash in " + thread.getName() + ": " + trace);
		try {
			FileWriter out = new FileWriter(new File(AppGlobals.appContext.getFilesDir(), REPORT));
			out.write(trace.toString());
			out.close();
		} catch (Exception e) {
			// the log has it
		}
		if (previous != null) previous.uncaughtException(thread, error);
	}

	/** True once after a crash was recorded: the report is taken (deleted) by this call. */
	public static boolean takeReport(Context context) {
		File report = new File(context.getFilesDir(), REPORT);
		return report.exists() && report.delete();
	}
}

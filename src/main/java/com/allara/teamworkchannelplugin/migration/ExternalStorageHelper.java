package com.allara.teamworkchannelplugin.migration;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Storage state is kept in static flags shared by all callers. Each query re-reads the state
 * before answering.
 */
public class ExternalStorageHelper {

	/**
	 * Only current right after updateExternalStorageState(), so read them through the query
	 * methods.
	 */
	private static boolean mExternalStorageAvailable = false;
	private static boolean mExternalStorageWritable = false;

	/**
	 * Returns an instance of File pointing at the external storage directory
	 * for the application if it can be read. Otherwise it returns null.
	 */
	public static File getExternalStorageDirectory() {
		File directory = null;
		if (isExternalStorageAvailable()) {
			// This is the shared storage root, not a directory private to the application.
			directory = Environment.getExternalStorageDirectory();
		}
		return directory;
	}

	/**
	 * Returns an instance of File pointing at the private application directory
	 * on the external storage if the directory can be read. Otherwise returns
	 * null.
	 */
	public static File getPrivateExternalStorageDirectory(Context context) {
		File directory = null;
		if (isExternalStorageAvailable()) {
			// getExternalFilesDir can itself return null when shared storage is not available.
			directory = context.getExternalFilesDir(null);
		}
		return directory;
	}

	/**
	 * This method will inform the caller if the primary shared/external storage
	 * media is available or not. This method attempts to update the private
	 * boolean mExternalStorageAvailable and then returns the current value of
	 * mExternalStorageAvailable. Hence, repeated calls to this method will work
	 * as a poll to determine if the external storage is truly available.
	 * 
	 * @return True if external storage is mounted and readable
	 */
	public static boolean isExternalStorageAvailable() {
		updateExternalStorageState();
		return mExternalStorageAvailable;
	}

	/**
	 * This method will inform the caller if the primary shared/external storage
	 * exists and has write access available or not. This method attempts to
	 * update the private boolean mExternalStorageWritable and then returns the
	 * current value of mExternalStorageWritable. Hence, repeated calls to this
	 * method will work as a poll to determine if the external storage is truly
	 * writable.
	 * 
	 * @return True if external storage is mounted and is both readable and
	 *         writable
	 */
	public static boolean isExternalStorageWritable() {
		updateExternalStorageState();
		return mExternalStorageWritable;
	}

	/**
	 * MEDIA_MOUNTED sets both flags true, MEDIA_MOUNTED_READ_ONLY sets only "available", and every
	 * other state sets both false.
	 */
	private static void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWritable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWritable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWritable = false;
		}
	}
}

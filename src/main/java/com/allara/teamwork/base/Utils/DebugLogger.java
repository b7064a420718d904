package com.allara.teamwork.base.Utils;

import android.util.Log;

/**
 * The library's log: one place to turn its output off.
 */
public class DebugLogger {
    public static boolean isEnabled = true;

    public static void i(String tag, String message) {
        if (isEnabled) Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        if (isEnabled) Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        if (isEnabled) Log.e(tag, String.valueOf(message));
    }
}

package com.allara.tbaudioplugin

import android.util.Log

/**
 * The audio plugin's log: one place to turn its output off.
 */
object DebugLogger {
    var isEnabled = true

    fun i(tag: String, message: String) {
        if (isEnabled) Log.i(tag, message)
    }

    fun w(tag: String, message: String) {
        if (isEnabled) Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        if (isEnabled) Log.e(tag, message)
    }
}

/*
 * Forwards connection state to Flutter over an EventChannel: onListen stores the sink, onCancel
 * clears it, and both send methods do nothing while no listener is attached.
 */
package com.allara.teamworkchannelplugin

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink

class ConnectionStreamHandler: EventChannel.StreamHandler {
    private var connectionEvents: EventSink? = null

    override fun onListen(arguments: Any?, events: EventSink?) {
        connectionEvents = events
    }

    override fun onCancel(arguments: Any?) {
        connectionEvents = null
    }

    fun sendConnectionStateChange(state: String) {
        connectionEvents?.success(state)
    }

    /**
     * The error code goes out twice, as the error code string and in details under errorCode.
     */
    fun sendConnectionStateError(errorCode: Int, errorMessage: String) {
        val details: Map<String, String?> = mapOf("errorCode" to errorCode.toString())
        connectionEvents?.error(errorCode.toString(), errorMessage, details)
    }
}

/*
 * Builds migration progress events and sends them to Flutter over an EventChannel. Each companion
 * builder returns a map holding an event name, a data payload and flutterChannelPlatform set to
 * android. A caller passes that map to sendMigrationEvent, which forwards it only while the sink
 * from onListen is held. Errors go through sendMigrationError with null details.
 */
package com.allara.teamworkchannelplugin

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import java.util.HashMap

class MigrationStreamHandler: EventChannel.StreamHandler {
    companion object {
        private const val migrationMessageEvent = "migrationMessageEvent"
        private const val onFinishCleanupEvent = "onFinishCleanupEvent"
        private const val onFinishMigrateAccountEvent = "onFinishMigrateAccountEvent"
        private const val onFinishMigrationEvent = "onFinishMigrationEvent"
        private const val onStartMigrateAccountEvent = "onStartMigrateAccountEvent"
        private const val onStartMigrationEvent = "onStartMigrationEvent"

        /**
         * data is passed through as given, unlike the finish events, which wrap it under a result
         * key.
         */
        fun getMigrationMessageEvent(data: Any?): HashMap<String, Any?> {
            val map = hashMapOf<String, Any?>("event" to migrationMessageEvent, "data" to data)
            map["flutterChannelPlatform"] = "android"
            return map
        }

        fun getOnFinishCleanupEvent(data: Any?): HashMap<String, Any?> {
            val map = hashMapOf<String, Any?>("event" to onFinishCleanupEvent, "data" to mapOf("result" to data))
            map["flutterChannelPlatform"] = "android"
            return map
        }

        /**
         * The payload holds only the session id, under sessionTbId.
         */
        fun getOnFinishMigrateAccountEvent(sessionTbId: Int): HashMap<String, Any?> {
            val map = hashMapOf<String, Any?>("event" to onFinishMigrateAccountEvent, "data" to mapOf("sessionTbId" to  sessionTbId))
            map["flutterChannelPlatform"] = "android"
            return map
        }

        fun getOnFinishMigrationEvent(data: Any?): HashMap<String, Any?> {
            val map = hashMapOf<String, Any?>("event" to onFinishMigrationEvent, "data" to mapOf("result" to data))
            map["flutterChannelPlatform"] = "android"
            return map
        }

        /**
         * The second argument is sent under totalNoOfMessage, next to sessionTbId.
         */
        fun getOnStartMigrateAccountEvent(sessionTbId: Int, data: Any?): HashMap<String, Any?> {
            val map = hashMapOf<String, Any?>("event" to onStartMigrateAccountEvent, "data" to mapOf("sessionTbId" to sessionTbId, "totalNoOfMessage" to data))
            map["flutterChannelPlatform"] = "android"
            return map
        }

        fun getOnStartMigrationEvent(data: Any?): HashMap<String, Any?> {
            // A null data becomes an empty string, so this event never carries null data.
            val map = hashMapOf<String, Any?>("event" to onStartMigrationEvent, "data" to (data ?: ""))
            map["flutterChannelPlatform"] = "android"
            return map
        }
    }

    /**
     * Null until Flutter subscribes and again after cancel; both send methods check it with a safe
     * call.
     */
    private var migrationEvents: EventSink? = null

    override fun onCancel(arguments: Any?) {
        migrationEvents = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        migrationEvents = events
    }

    fun sendMigrationError(errorCode: String, errorMessage: String) {
        migrationEvents?.error(errorCode, errorMessage,null)
    }

    /**
     * The value is sent unchanged, so callers are expected to pass one of the maps built above.
     */
    fun sendMigrationEvent(event: Any) {
        migrationEvents?.success(event)
    }
}

/*
 * Turns a TBBaseMessage into a map of plain values and sends it to Flutter through the
 * EventChannel sink kept by onListen; nothing is sent once onCancel has cleared the sink.
 */
package com.allara.teamworkchannelplugin

import com.allara.teamwork.base.connection.message.TBBaseMessage
import com.allara.teamwork.base.connection.message.TBDataMessage
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import java.util.HashMap

class MessageStreamHandler: EventChannel.StreamHandler {
    private var messageEvents: EventSink? = null

    override fun onListen(arguments: Any?, events: EventSink?) {
        messageEvents = events
    }

    override fun onCancel(arguments: Any?) {
        messageEvents = null
    }

    /**
     * batchToken and batchSize are narrowed with toInt(), id is sent as its string form,
     * createDate as its time value, and flutterChannelPlatform tells the Dart side the map came
     * from android.
     */
    private fun convertTBBaseMessageToMap(tbBaseMessage: TBBaseMessage) : HashMap<String, Any?>{
        val map =  hashMapOf<String, Any?>("flutterChannelPlatform" to "android",
            "senderId" to tbBaseMessage.senderId,
            "receiverId" to tbBaseMessage.receiverId,
            "receiverType" to tbBaseMessage.receiverType,
            "batchToken" to tbBaseMessage.batchToken.toInt(),
            "batchSize" to tbBaseMessage.batchSize.toInt(),
            "resendType" to tbBaseMessage.resendType,
            "id" to tbBaseMessage.id.toString(),
            "localMsgId" to tbBaseMessage.localMsgId,
            "msgChunkNum" to tbBaseMessage.msgChunkNum,
            "createDate" to tbBaseMessage.createDate.time,
            "dataType" to tbBaseMessage.dataType)
        // Only TBDataMessage instances carry msgData; other messages have no msgData key at all.
        if (tbBaseMessage is TBDataMessage) {
            map["msgData"] = tbBaseMessage.msgData
        }
        return map
    }

    fun sendTBBaseMessage(tbBaseMessage: TBBaseMessage) {
        messageEvents?.success(convertTBBaseMessageToMap(tbBaseMessage))
    }
}

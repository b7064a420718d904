package com.allara.teamwork.base.connection

import com.allara.teamwork.base.connection.message.TBBaseMessage

/**
 * Message Listener to listening on the new message arrival
 */
interface TBMessageListener {
    /**
     * Listen on the TBConnection message when a new data pack arrival
     */
    fun onMessageReceived(message: TBBaseMessage)
}

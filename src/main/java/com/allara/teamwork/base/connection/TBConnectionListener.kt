package com.allara.teamwork.base.connection

/**
 * Listener to listening the state changed notification come from TBConnection
 */
interface TBConnectionListener {
    /**
     * Application should listening this connection state changed to do the appropriate action
     * @param connection the object which state changed, this will always be TBConnection object
     */
    fun onStateChanged(
        connection: TBConnection, connectionState: TBConnection.ConnectionState?,
        exception: java.lang.Exception?
    )
}

package com.allara.teamwork.base.connection

/**
 * As the name, here you can configure the TBConnection to support some more functions
 */
class TBTCPConnectionConfigure (
   /**
     * True means the Connection will use SSL to secure channel
     */
    var isSSLEnabled: Boolean,
    /**
     * True means the TBConnection will try to get the connector list from cache
     */
    var isUseConnectionListCache: Boolean,
    /**
     * If Connection retrieve an too old cloud message for an connection, then it will request to update message from online
     */
    var isRequestOnlineUpdate: Boolean,
    /**
     * When Connection retrieve un default cloud message, this will help it to request some internal online data from server
     */
    var cloudMessageOption: Int
) : TBConnectionConfigure()

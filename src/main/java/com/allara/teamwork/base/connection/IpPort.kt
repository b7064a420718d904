package com.allara.teamwork.base.connection

import java.io.Serializable

/**
 * IP and Port Definition used by Connection
 */
class IpPort : Serializable {
    /**
     * The IP String
     */
    var ip: String? = null

    /**
     * The TCP port
     */
    var tcpPort: Int = 0

    /**
     * The UDP port
     */
    var udpPort: Int = 0

    companion object {
        /**
         * Fixed so serialized instances stay readable while the fields stay compatible.
         */
        private const val serialVersionUID = 1L
    }
}

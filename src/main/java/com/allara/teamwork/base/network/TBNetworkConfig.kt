package com.allara.teamwork.base.network

import java.nio.ByteOrder

/**
 * All Network Config Like byte order
 */
object TBNetworkConfig {
    //Define default network byte order
    var BYTE_ORDER = ByteOrder.LITTLE_ENDIAN

    /**
     * * Define TBNetwork default byte order
     */
    fun setNetworkByteOrder(order: ByteOrder) {
        // Affects every later ByteConverter call that uses the default order.
        BYTE_ORDER = order
    }
}

package com.allara.teamworkchannelplugin.migration

object Hex {
    /** Two hex digits a byte, either case; an odd length or another character is refused. */
    fun decodeHex(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "Odd number of hex digits" }
        return ByteArray(hex.length / 2) { i ->
            val high = Character.digit(hex[2 * i], 16)
            val low = Character.digit(hex[2 * i + 1], 16)
            require(high >= 0 && low >= 0) { "Illegal hex digit at ${2 * i}" }
            ((high shl 4) or low).toByte()
        }
    }
}

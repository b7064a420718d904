package com.allara.teamwork.base.network

import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * Methods without an explicit order read TBNetworkConfig.BYTE_ORDER on each call. With the default
 * LITTLE_ENDIAN, a byte or short widens as unsigned and narrowing keeps the low-order bytes.
 */
object ByteConverter {
    /**
     * Convert four byte array to IP string
     * @param array the four byte array
     * @return IP string
     */
    fun IPtoString(array: ByteArray): String {
        var ip = ""
        for (i in 0 until array.size - 1) {
            ip = "$ip${byteToInt(array[i])}."
        }
        ip += "${byteToInt(array[array.size - 1])}"
        return ip
    }

    /**
     * Make BigInteger to byte array, this byte array represent the BigInteger with positive value
     * @param bi the big integer to convert to byte array
     * @return a byte array present this positive value
     */
    fun bigIntegerToByteArray(bi: BigInteger): ByteArray {
        val inputBytes = bi.toByteArray()
        var intextretable: ByteArray
        // toByteArray adds a leading zero sign byte when the top bit is set: 255 gives [0x00,
        // 0xFF], trimmed to [0xFF]. Zero gives an empty array.
        if (inputBytes[0].toInt() == 0) {
            intextretable = ByteArray(inputBytes.size - 1)
            System.arraycopy(inputBytes, 1, intextretable, 0, intextretable.size)
        } else {
            intextretable = inputBytes
        }
        return intextretable
    }

    /**
     * Convert byte array to positive big integer
     * @param bvalue the byte array which contains bytes
     * @return a big integer
     */
    fun byteToBigInteger(bvalue: ByteArray): BigInteger {
        // Signum 1 reads the bytes as an unsigned big-endian magnitude whatever BYTE_ORDER is; an
        // empty array gives zero.
        return BigInteger(1, bvalue)
    }

    /**
     * Convert byte buffer 4 bytes to float
     * @param bvalue the byte array which contains single bytes
     * @return a float
     */
    fun byteToFloat(bvalue: ByteArray): Float {
        // Fewer than 4 bytes leave the rest zero; more than 4 throw BufferOverflowException.
        val convertor = getByteBuffer(4)
        for (inputTmp: Any in bvalue) {
            convertor.put(inputTmp as Byte)
        }
        return convertor.getFloat(0)
    }

    /**
     * Convert byte to Hexadecimal string, eg:
     * <p>```
     * byteToHex( 25 ) => "19"
     * byteToHex( -12 ) => "F4"
     * ```
     * @param value byte
     * @return a zero-prefixed hex string
     */
    fun byteToHex(value: Byte): String {
        // Under little-endian order the int is 0 to 255, so the result is always two characters.
        return intToHex(byteToInt(value))
    }

    /**
     * Convert byte array to Hex String.
     * @param bytes the byte array
     * @return the String of Hex like 73FE8B7C
     */
    @JvmOverloads
    fun byteToHexString(bytes: ByteArray, byteSeparator: String = ""): String {
        var output = ""
        for (inputTmp: Any in bytes) {
            // The separator goes before every byte, the first included: [0x73, 0xFE] with ", 0x"
            // gives ", 0x73, 0xFE", which hexStringToByte(string, separator) reads back.
            output += (byteSeparator + byteToHex(inputTmp as Byte))
        }
        return output
    }

    /**
     * Convert byte to int
     * @param bvalue byte
     * @return int
     */
    fun byteToInt(bvalue: Byte): Int {
        val convertor = getByteBuffer(4)
        convertor.put(bvalue)
        // The byte lands at index 0. Little-endian makes it the low byte, so -12 gives 244;
        // big-endian would give 0xF4000000.
        return convertor.getInt(0)
    }

    /**
     * Convert byte buffer 4 bytes to integer
     * @param bvalue the byte array which contains four bytes
     * @return an integer
     */
    fun byteToInt(bvalue: ByteArray): Int {
        // Bytes fill from index 0, so under little-endian [0x01, 0x02] gives 0x0201 = 513. More
        // than 4 bytes throw BufferOverflowException.
        val convertor = getByteBuffer(4)
        for (inputTmp: Any in bvalue) {
            convertor.put(inputTmp as Byte)
        }
        val result = convertor.getInt(0)
        return result
    }

    /**
     * Convert byte to long long
     * @param value byte
     * @return long
     */
    fun byteToLong(value: Byte): Long {
        val convertor = getByteBuffer(8)
        convertor.put(value)
        return convertor.getLong(0)
    }

    /**
     * Read all the bytes in this byte array to get the long long value
     */
    fun byteToLong(bvalue: ByteArray?): Long {
        // assert only runs when JVM assertions are enabled. Otherwise null fails inside put, and
        // more than 8 bytes overflow the buffer.
        assert(bvalue != null && bvalue.size <= 8)
        val convertor = getByteBuffer(8)
        convertor.put(bvalue)
        return convertor.getLong(0)
    }

    /**
     * Convert byte array to two bytes short
     * @param bvalue the byte array which contains two bytes
     * @return short
     */
    fun byteToShort(bvalue: ByteArray): Short {
        // More than 2 bytes throw BufferOverflowException; fewer leave the rest zero.
        val convertor = getByteBuffer(2)
        for (b in bvalue) {
            convertor.put(b)
        }
        return convertor.getShort(0)
    }

    /**
     * Convert byte array (UTF8) to string
     * @param input byte array
     */
    fun byteToUTF8String(input: ByteArray): String {
        var result: String
        try {
            val charset: Charset = Charset.forName("UTF8")
            // Malformed UTF-8 sequences are replaced rather than thrown.
            result = String(input, charset)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            result = ""
        }
        return result
    }

    /**
     * Convert one float to byte array
     * @param value the float value to convert
     * @return byte array
     */
    fun floatToByteArray(value: Float): ByteArray {
        val convertor = getByteBuffer(4)
        convertor.putFloat(value)
        return convertor.array()
    }

    /**
     * Get byte buffer with special size and the default network byte order
     */
    fun getByteBuffer(bufferSize: Int): ByteBuffer {
        assert(bufferSize >= 0)
        val buffer = ByteBuffer.allocate(bufferSize)
        // Read on every call, so setNetworkByteOrder changes the result of every later conversion.
        buffer.order(TBNetworkConfig.BYTE_ORDER)
        return buffer
    }

    /**
     * Get byte buffer with special size and byte order
     * @param bufferSize the bytebuffer size
     * @param order the byte order
     */
    fun getByteBuffer(bufferSize: Int, order: ByteOrder): ByteBuffer {
        assert(bufferSize >= 0)
        val buffer = ByteBuffer.allocate(bufferSize)
        buffer.order(order)
        return buffer
    }

    /**
     * Convert Hex String to byte array
     * @param string Hex string without '0x' prefixed
     * @return byte array
     */
    fun hexStringToByte(string: String): ByteArray {
        var s = ""
        // Two characters per byte: "0A1B" gives [0x0A, 0x1B] and "FF" gives -1. An odd length
        // throws on the last unpaired character.
        val bytes = ByteArray(string.length / 2)
        var i = 0
        while (i < string.length) {
            s = "" + string[i]
            bytes[i / 2] = Integer.parseInt(s + string[i + 1], 16).toByte()
            i = i + 2
        }
        return bytes
    }

    /**
     * Convert Hex String to byte array
     * @param string    Hex string with '0x' prefixed
     * @param byteSeparator e.g.: ", ", ","(split by comma and blankspace), ", 0x"(split by "0x" with blankspace)
     * @return byte array
     */
    fun hexStringToByte(string: String, byteSeparator: String): ByteArray {
        // The separator is a regular expression. The piece before the first separator is always
        // dropped, so a byte is kept only when a separator precedes it.
        val stringRange = string.split(byteSeparator.toRegex()).dropLastWhile { it.isEmpty() }
        val stringHexToByte = stringRange.toTypedArray()
        val bytes = ByteArray(stringHexToByte.size - 1)
        for (i in stringHexToByte.indices) {
            if (i == 0) {
                continue
            }
            bytes[i - 1] = Integer.parseInt(stringHexToByte[i], 16).toByte()
        }
        return bytes
    }

    /**
     * @param value HEX(hexadecimal) string, without 0x prefixed
     * @return byte
     */
    fun hexToByte(value: String): Byte {
        return intToByte(hexToInt(value))
    }

    /**
     * @param value HEX(hexadecimal)
     * @return int
     */
    fun hexToInt(value: String): Int {
        // Only the first two characters are read: "1F" gives 31, and a shorter string throws.
        val firstDigit = "" + value[0]
        return Integer.parseInt(firstDigit + value[1], 16)
    }

    /**
     * @param value int
     * @return byte
     */
    fun intToByte(value: Int): Byte {
        val convertor = getByteBuffer(4)
        convertor.putInt(value)
        // Index 0 is the low byte under little-endian, so 0x1234 gives 0x34.
        return convertor.get(0)
    }

    /**
     * @param value int
     * @return byte array
     */
    fun intToByteArray(value: Int): ByteArray {
        val convertor = getByteBuffer(4)
        convertor.putInt(value)
        return convertor.array()
    }

    /**
     * Convert int to Hexadecimal string, if the result if only one character,
     * add '0' to prefix of result, eg:
     * <p>```
     * intToHex( 25 ) => "19"
     * intToHex( 182 ) => "B6"
     * ```
     * @param value int
     * @return a zero-prefixed Hex string
     */
    fun intToHex(value: Int): String {
        // Pads only to two characters, so 256 gives "100" and -1 gives "FFFFFFFF".
        var hexString = Integer.toHexString(value).uppercase()
        val length = hexString.length
        if (length == 1) {
            hexString = "0$hexString"
        }
        return hexString
    }

    /**
     * Convert four byte integer to long long
     * @param value four byte integer
     * @return long long
     */
    fun intToLong(value: Int): Long {
        val convertor = getByteBuffer(8)
        // Under little-endian the upper half stays zero, so -1 gives 4294967295.
        convertor.putInt(value)
        return convertor.getLong(0)
    }

    /**
     * Convert four byte integer to two bytes short
     * @param value four byte integer
     * @return two bytes short
     */
    fun intToShort(value: Int): Short {
        val convertor = getByteBuffer(4)
        convertor.putInt(value)
        // Under little-endian this keeps the low half, so 0x12345678 gives 0x5678.
        return convertor.getShort(0)
    }

    /**
     * Convert long long integer to a byte
     */
    fun longToByte(value: Long): Byte {
        val convertor = getByteBuffer(8)
        convertor.putLong(value)
        // Keeps the lowest byte under little-endian and the highest under big-endian.
        return convertor.get(0)
    }

    /**
     * @param value long long
     * @return byte array
     */
    fun longToByteArray(value: Long): ByteArray {
        val convertor = getByteBuffer(8)
        convertor.putLong(value)
        return convertor.array()
    }

    /**
     * Convert long long to four byte integer
     */
    fun longToInt(value: Long): Int {
        val convertor = getByteBuffer(8)
        convertor.putLong(value)
        // Keeps the low 32 bits under little-endian and the high 32 under big-endian.
        return convertor.getInt(0)
    }

    /**
     * Convert long long to two byte short
     * @return two byte short
     */
    fun longToShort(value: Long): Short {
        val convertor = getByteBuffer(8)
        convertor.putLong(value)
        return convertor.getShort(0)
    }

    /**
     * Reverse byte array, no matter what order the first source byte is,
     * you always get a new byte array with index 0 as the last index of source array
     * @param inputArray original byte array
     * @return the reversed byte array
     */
    fun reverseArray(inputArray: ByteArray): ByteArray {
        val output = ByteArray(inputArray.size)
        for (i in inputArray.indices) {
            // Writes into a new array and leaves the input unchanged.
            output[inputArray.size - 1 - i] = inputArray[i]
        }
        return output
    }

    /**
     * Convert one short to byte array
     * @param value the short value to convert
     * @return byte array
     */
    fun shortToByteArray(value: Short): ByteArray {
        val convertor = getByteBuffer(2)
        convertor.putShort(value)
        return convertor.array()
    }

    /**
     * Convert two bytes short to four bytes integer
     * @param value two bytes short
     * @return four bytes integer
     */
    fun shortToInt(value: Short): Int {
        val convertor = getByteBuffer(4)
        convertor.putShort(value)
        // Under little-endian -1 gives 65535, not -1.
        return convertor.getInt(0)
    }

    /**
     * Convert two bytes short to long long
     * @param value two bytes short
     * @return long long
     */
    fun shortToLong(value: Short): Long {
        val convertor = getByteBuffer(8)
        convertor.putShort(value)
        // Under little-endian the short widens as unsigned, so -1 gives 65535.
        return convertor.getLong(0)
    }

    /**
     * Convert String IP to four byte array, such as converting 192.168.8.100 to 0xC0A80864
     * @param IPAddress IP string
     * @return four byte array
     */
    fun stringIPToArray(IPAddress: String): ByteArray {
        val result = ByteArray(4)
        var indexStr = ""

        var l = 0
        var j = 0
        // Expects exactly three dots; a missing dot throws StringIndexOutOfBoundsException. Byte
        // order does not apply here, since bytes stay in text order.
        while (j <= 2) {
            while (IPAddress[l] != '.') {
                indexStr += IPAddress[l]
                l++
            }
            // Skips the dot. toShort then toByte keeps the low 8 bits, so "192" becomes -64 and
            // "256" wraps to 0. Values above 32767 or with spaces throw NumberFormatException.
            l++
            result[j] = indexStr.toShort().toByte()
            indexStr = ""
            j++
        }

        // The last part runs to the end of the string with no dot check.
        for (j in l until IPAddress.length) {
            indexStr += IPAddress[j]
        }
        result[3] = indexStr.toShort().toByte()
        return result
    }

    /**
     * Convert string to byte array (UTF8)
     * @param input string
     */
    fun utf8StringToByte(input: String?): ByteArray {
        try {
            // Null gives an empty array, not an exception.
            if (input != null) {
                val charset: Charset = Charset.forName("UTF8")
                val byteArray = input.toByteArray(charset)
                return byteArray
            }

        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return byteArrayOf()
    }
}

/*
 * Reads and writes unsigned integer fields in a ByteBuffer by widening each value into the next
 * larger Java type on read and masking it back to the field width on write. Relative variants
 * advance the buffer position and indexed variants leave it unchanged. Multi-byte fields follow
 * the buffer's byte order.
 */
package com.allara.teamwork.base.network;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class Unsigned {

    // getters
    public static short getUnsignedByte(ByteBuffer buffer) {
        // Masking with 0xFF drops the sign extension, so the byte 0xFF reads as 255 rather than
        // -1.
        return (short) ((short) buffer.get() & 0xFF);
    }

    public static short getUnsignedByte(ByteBuffer buffer, int index) {
        return (short) (buffer.get(index) & 0xFF);
    }

    public static long getUnsignedInt(ByteBuffer buffer) {
        // For example, bytes FF FF FF FF give the int -1, and the long mask turns that into
        // 4294967295.
        return (long) buffer.getInt() & 0xFFFFFFFFL;
    }

    public static long getUnsignedInt(ByteBuffer buffer, int index) {
        return (long) buffer.getInt(index) & 0xFFFFFFFFL;
    }

    public static BigInteger getUnsignedLong(ByteBuffer buffer) {
        // The mask is 2^64 - 1, so a stored -1 comes back as 18446744073709551615, which a long
        // can't hold.
        return BigInteger.valueOf(buffer.getLong()).and(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE));
    }

    public static int getUnsignedShort(ByteBuffer buffer) {
        return buffer.getShort() & 0xFFFF;
    }

    public static int getUnsignedShort(ByteBuffer buffer, int index) {
        return buffer.getShort(index) & 0xFFFF;
    }

    // putters
    public static void putUnsignedBigInteger(ByteBuffer buffer, BigInteger value) {
        // toByteArray gives two's complement with a sign byte, so 255 becomes {0x00, 0xFF} and the
        // leading zero is dropped to write one byte. The written length varies with the value, and
        // zero becomes an empty array that writes nothing.
        byte [] bytes = value.toByteArray();
        if (bytes[0] == 0) {
            byte [] tmp = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, tmp, 0, tmp.length);
            bytes = tmp;
        }
        buffer.put(bytes);
    }

    public static void putUnsignedByte(ByteBuffer buffer, int index, short value) {
        buffer.put(index, (byte) (value & 0xFF));
    }

    public static void putUnsignedByte(ByteBuffer buffer, short value) {
        buffer.put((byte)(value & 0xFF));
    }

    public static void putUnsignedInt(ByteBuffer buffer, int index, long value) {
        buffer.putInt(index, (int) (value & 0xFFFFFFFFL));
    }

    public static void putUnsignedInt(ByteBuffer buffer, long value) {
        buffer.putInt((int)(value & 0xFFFFFFFFL));
    }

    public static void putUnsignedLong(ByteBuffer buffer, BigInteger value) {
        // longValue keeps the low 64 bits, which undoes the mask in getUnsignedLong.
        buffer.putLong(value.longValue());
    }

    public static void putUnsignedShort(ByteBuffer buffer, int value) {
        buffer.putShort((short) (value & 0xFFFF));
    }

    public static void putUnsignedShort(ByteBuffer buffer, int index, int value) {
        buffer.putShort(index, (short) (value & 0xFFFF));
    }
}

/*
 * Reads and writes unsigned values in a ByteBuffer using the buffer's own byte order. Getters
 * widen a signed read and mask off the sign extension, and putters mask to the target width and
 * write the low bits. Overloads without an index advance the buffer's position; those with an
 * index leave it unchanged.
 */
package tb.audio.packet;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class Unsigned
{
    public static short getUnsignedByte(ByteBuffer buffer)
    {
        // Masking with 0xFF undoes sign extension, so byte -1 reads as 255.
        return (short)(buffer.get() & 0xFF);
    }

    public static short getUnsignedByte(ByteBuffer buffer, int index)
    {
        return (short)(buffer.get(index) & 0xFF);
    }

    public static long getUnsignedInt(ByteBuffer buffer)
    {
        return (long)buffer.getInt() & 0xFFFFFFFFL;
    }

    public static long getUnsignedInt(ByteBuffer buffer, int index)
    {
        return (long) buffer.getInt(index) & 0xFFFFFFFFL;
    }

    /**
     * The long is read as signed and widened to its unsigned value, so all-ones bytes give 2^64-1.
     */
    public static BigInteger getUnsignedLong(ByteBuffer buffer)
    {
        return BigInteger.valueOf(buffer.getLong()).and(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE));
    }

    public static int getUnsignedShort(ByteBuffer buffer)
    {
        return buffer.getShort() & 0xFFFF;
    }

    public static int getUnsignedShort(ByteBuffer buffer, int index)
    {
        return buffer.getShort(index) & 0xFFFF;
    }

    public static void putUnsignedBigInteger(ByteBuffer buffer, BigInteger bigInteger)
    {
        // Writes the minimal big-endian magnitude whatever the buffer's order: 255 writes the
        // single byte 0xFF, 256 writes 0x01 0x00, and zero writes nothing, so the written length
        // varies with the value.
        byte[] bytes = bigInteger.toByteArray();

        if(bytes[0] == 0x00) // trim off leading 0
        {
            byte[] more_trimmed_bytes = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, more_trimmed_bytes, 0, more_trimmed_bytes.length);
            bytes = more_trimmed_bytes;
        }

        buffer.put(bytes);
    }

    public static void putUnsignedByte(ByteBuffer buffer, int index, short value)
    {
        buffer.put(index, (byte)(value & 0xff));
    }

    public static void putUnsignedByte(ByteBuffer buffer, short value)
    {
        buffer.put((byte)(value & 0xff));
    }

    public static void putUnsignedInt(ByteBuffer buffer, int index, long value)
    {
        buffer.putInt(index, (int)(value & 0xFFFFFFFFL));
    }

    public static void putUnsignedInt(ByteBuffer buffer, long value)
    {
        buffer.putInt((int)(value & 0xFFFFFFFFL));
    }

    public static void putUnsignedLong(ByteBuffer buffer, BigInteger bigInteger)
    {
        // longValue keeps the low 64 bits, so 2^64-1 is written as all-ones and getUnsignedLong
        // reads it back unchanged.
        buffer.putLong(bigInteger.longValue());
    }

    public static void putUnsignedShort(ByteBuffer buffer, int value)
    {
        buffer.putShort((short)(value & 0xFFFF));
    }

    public static void putUnsignedShort(ByteBuffer buffer, int index, int value)
    {
        buffer.putShort(index, (short)(value & 0xFFFF));
    }
}

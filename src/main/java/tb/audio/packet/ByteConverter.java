/*
 * Static helpers that convert between Java primitives, byte arrays, hex text, dotted IPv4 text and
 * UTF-8 strings, used by the packet classes to encode and decode header fields. Most numeric
 * conversions write into a small ByteBuffer from getByteBuffer at index 0 and read a value back
 * from index 0. That buffer uses the shared TBNetworkConfig.BYTE_ORDER, so results depend on that
 * setting. Under the default little-endian order, widening gives zero-extended unsigned values and
 * narrowing keeps the low-order bytes. The BigInteger helpers use BigInteger's own big-endian
 * layout instead.
 */
package tb.audio.packet;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteConverter
{
    public static String IPtoString(byte[] ip)
    {
        String result = "";

        for(int a = 0; a < ip.length-1; ++a)
            result += byteToInt(ip[a]) + ".";

        result += byteToInt(ip[ip.length - 1]);

        return result;
    }

    /*
        Converts a BigInteger into a byte array, trimming off
        the leading 0 byte if it exists
     */

    public static byte[] bigIntegerToByteArray(BigInteger bi)
    {
        byte[] bytes = bi.toByteArray();

        // toByteArray adds a 0x00 sign byte when a positive value's top bit is set, e.g. 255 gives
        // {0x00,0xFF} and is returned as {0xFF}; zero gives {0x00} and so comes back as an empty
        // array.
        if(bytes[0] == 0x00)
        {
            byte[] more_trimmed_bytes = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, more_trimmed_bytes, 0, more_trimmed_bytes.length);
            bytes = more_trimmed_bytes;
        }

        return bytes;
    }

    /*
        Converts byte array into a non-negative
        BigInteger
     */

    public static BigInteger byteToBigInteger(byte[] bytes)
    {
        return new BigInteger(1, bytes);
    }

    public static float byteToFloat(byte[] value)
    {
        ByteBuffer buffer = getByteBuffer(4);

        // Bytes fill the buffer from index 0 and unfilled bytes stay zero; more than four bytes
        // overflow the buffer and throw.
        for(int a = 0; a < value.length; ++a)
            buffer.put(value[a]);

        return buffer.getFloat(0);
    }

    public static String byteToHex(byte b)
    {
        return intToHex(byteToInt(b));
    }

    public static String byteToHexString(byte[] bytes)
    {
        return byteToHexString(bytes, "");
    }

    public static String byteToHexString(byte[] bytes, String delimiter)
    {
        String result = "";

        // The delimiter goes before every byte, including the first, e.g. {0x01,0xAB} with ":"
        // gives ":01:AB"; hexStringToByte(String, String) relies on that leading delimiter.
        for(int a = 0; a < bytes.length; ++a)
            result += delimiter + byteToHex(bytes[a]);

        return result;
    }

    public static int byteToInt(byte value)
    {
        ByteBuffer buffer = getByteBuffer(4);
        // The byte sits at index 0, so little-endian order gives its unsigned value (0xFF becomes
        // 255) while big-endian makes it the most significant byte.
        buffer.put(value);

        return buffer.getInt(0);
    }

    public static int byteToInt(byte[] value)
    {
        ByteBuffer buffer = getByteBuffer(4);

        // Takes up to four bytes, least significant first under little-endian order, e.g.
        // {0x34,0x12} gives 0x1234 = 4660; TBTCPPacket reads its 2-byte fields this way.
        for(int a = 0; a < value.length; ++a)
            buffer.put(value[a]);

        return buffer.getInt(0);
    }

    public static long byteToLong(byte value)
    {
        ByteBuffer buffer = getByteBuffer(8);
        buffer.put(value);

        return buffer.getLong(0);
    }

    public static long byteToLong(byte[] value)
    {
        assert (value != null && value.length <= 8);

        ByteBuffer buffer = getByteBuffer(8);

        buffer.put(value);

        return buffer.getLong(0);
    }

    public static short byteToShort(byte[] value)
    {
        ByteBuffer buffer = getByteBuffer(2);

        // Accepts at most two bytes; with one byte under little-endian order, e.g. {0x11}, the
        // result is 17, which is how TBTCPVoicePacket reads its header length.
        for(int a = 0; a < value.length; ++a)
            buffer.put(value[a]);

        return buffer.getShort(0);
    }

    public static String byteToUTF8String(byte[] bytes)
    {
        try
        {
            // UTF-8 is a charset every Java platform must support, so the catch branch and its
            // empty-string result are not expected to run.
            return new String(bytes, "UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return "";
    }

    public static byte[] floatToByteArray(float value)
    {
        ByteBuffer buff = getByteBuffer(4);
        buff.putFloat(value);
        return buff.array();
    }

    public static ByteBuffer getByteBuffer(int size)
    {
        assert (size >= 0);
        return ByteBuffer.allocate(size).order(TBNetworkConfig.BYTE_ORDER);
    }

    public static ByteBuffer getByteBuffer(int size, ByteOrder byteOrder)
    {
        assert (size >= 0);
        return ByteBuffer.allocate(size).order(byteOrder);
    }

    public static byte[] hexStringToByte(String toConvert)
    {
        byte[] result = new byte[toConvert.length()/2];

        // Consumes two hex digits per byte, so the input must have even length; "FF" parses to 255
        // and casts to byte -1.
        for(int x = 0, resultIndex = 0; x < toConvert.length(); x += 2, resultIndex++)
        {
            String temp = "";
            temp += toConvert.charAt(x) + "";
            temp += toConvert.charAt(x + 1) + "";

            result[resultIndex] = (byte)Integer.parseInt(temp, 16);
        }

        return result;
    }

    public static byte[] hexStringToByte(String toConvert, String delimiter)
    {
        // split treats the delimiter as a regular expression; element 0 is the empty text before
        // the leading delimiter that byteToHexString emits, which is why the loop starts at 1 and
        // the result has length-1 bytes.
        String[] temp = toConvert.split(delimiter);

        byte[] result = new byte[temp.length-1];

        for(int x = 1; x < temp.length; x++)
            result[x-1] = (byte)Integer.parseInt(temp[x], 16);

        return result;
    }

    public static byte hexToByte(String value)
    {
        return intToByte(hexToInt(value));
    }

    public static int hexToInt(String value)
    {
        String temp = "";

        // Only the first two characters are parsed, e.g. "1F3" gives 0x1F = 31; shorter input
        // throws.
        temp += value.charAt(0) + "";
        temp += value.charAt(1) + "";

        return Integer.parseInt(temp, 16);
    }

    public static byte intToByte(int value)
    {
        ByteBuffer buffer = getByteBuffer(4);
        buffer.putInt(value);

        // Index 0 holds the low-order byte under little-endian order, so 0x12345678 gives 0x78;
        // big-endian would give the high byte 0x12.
        return buffer.get(0);
    }

    public static byte[] intToByteArray(int value)
    {
        ByteBuffer buff = getByteBuffer(4);
        buff.putInt(value);
        return buff.array();
    }

    public static String intToHex(int value)
    {
        // Negative values produce eight hex digits, e.g. -128 gives "FFFFFF80", so only values
        // 0..15 need the padding below.
        String result = Integer.toHexString(value).toUpperCase();

        // Pad single-digit values with a leading 0

        if(result.length() == 1)
            result = "0" + result;

        return result;
    }

    public static long intToLong(int value)
    {
        ByteBuffer buffer = getByteBuffer(8);
        buffer.putInt(value);

        // The four int bytes fill the low half under little-endian order, so -1 becomes 4294967295
        // rather than -1.
        return buffer.getLong(0);
    }

    public static short intToShort(int value)
    {
        ByteBuffer buffer = getByteBuffer(4);
        buffer.putInt(value);

        // Reads the first two bytes, the low 16 bits under little-endian order, e.g. 0x00012345
        // gives 0x2345.
        return buffer.getShort(0);
    }

    public static byte longToByte(long value)
    {
        ByteBuffer buffer = getByteBuffer(8);
        buffer.putLong(value);

        return buffer.get(0);
    }

    public static byte[] longToByteArray(long value)
    {
        ByteBuffer buffer = getByteBuffer(8);
        buffer.putLong(value);

        return buffer.array();
    }

    public static int longToInt(long value)
    {
        ByteBuffer buffer = getByteBuffer(8);
        buffer.putLong(value);

        return buffer.getInt(0);
    }

    public static short longToShort(long value)
    {
        ByteBuffer buffer = getByteBuffer(8);
        buffer.putLong(value);

        return buffer.getShort(0);
    }

    public static byte[] reverseArray(byte[] array)
    {
        byte[] result = new byte[array.length];

        for(int a = 0; a < array.length; ++a)
            result[array.length - 1 - a] = array[a];

        return result;
    }

    public static byte[] shortToByteArray(short value)
    {
        ByteBuffer buff = getByteBuffer(2);
        buff.putShort(value);
        return buff.array();
    }

    public static int shortToInt(short value)
    {
        ByteBuffer buffer = getByteBuffer(4);
        buffer.putShort(value);

        // Under little-endian order the short is zero-extended, e.g. (short)-1 gives 65535.
        return buffer.getInt(0);
    }

    public static long shortToLong(short value)
    {
        ByteBuffer buffer = getByteBuffer(8);
        buffer.putShort(value);

        return buffer.getLong(0);
    }

    public static byte[] stringIPToArray(String ip)
    {
        byte[] result = new byte[4];
        int index = 0;
        String value;

        // The first three octets must end at a dot and the fourth runs to the end of the string;
        // input with fewer than three dots runs past the string and throws.
        for(int a = 0; a < 3; ++a)
        {
            value = "";

            while(ip.charAt(index) != '.')
                value += ip.charAt(index++);

            ++index; // skip the .
            // Parsed as a short, then cast to keep the low 8 bits, so "255" becomes byte -1.
            result[a] = (byte)Short.parseShort(value);
        }

        value = "";

        while(index < ip.length())
            value += ip.charAt(index++);

        result[3] = (byte)Short.parseShort(value);

        return result;
    }

    public static byte[] utf8StringToByte(String value)
    {
        byte[] result = new byte[0];

        try
        {
            // A null string yields the empty array rather than an exception.
            if(value != null)
                result = value.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return result;
    }
}

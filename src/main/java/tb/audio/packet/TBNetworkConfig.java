/*
 * Holds the process-wide byte order that ByteConverter.getByteBuffer applies; it is little-endian
 * unless setNetworkByteOrder replaces it.
 */
package tb.audio.packet;

import java.nio.ByteOrder;

public class TBNetworkConfig
{
    public static ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    public static void setNetworkByteOrder(ByteOrder byteOrder)
    {
        BYTE_ORDER = byteOrder;
    }
}

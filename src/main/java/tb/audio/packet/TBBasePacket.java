/*
 * Common contract for packets that serialize themselves to a ByteBuffer or a byte array.
 */
package tb.audio.packet;

import java.nio.ByteBuffer;

public interface TBBasePacket
{
    ByteBuffer toByteBuffer();
    byte[] toBytes();
}

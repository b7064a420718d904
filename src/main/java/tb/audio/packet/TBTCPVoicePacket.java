/*
 * Models a voice packet whose 17-byte header holds a 1-byte header length and four unsigned 32-bit
 * fields (sequence, timestamp, span, payload size), followed by optional data. createFromBytes
 * reads the declared header length and returns null for input shorter than it or shorter than 17
 * bytes. It then decodes the fields at fixed offsets and copies any bytes past the declared header
 * length as data. toByteBuffer writes the same layout in the shared byte order, and compareTo
 * orders packets by ascending sequence.
 */
package tb.audio.packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TBTCPVoicePacket implements Comparable<TBTCPVoicePacket>, TBBasePacket
{
    private static final short HEADER_LENGTH_OFFSET = 0;
    private static final short HEADER_LENGTH_SIZE = 1;
    private static final short SEQUENCE_OFFSET = HEADER_LENGTH_OFFSET + HEADER_LENGTH_SIZE; // 0 + 1
    private static final short SEQUENCE_SIZE = 4;
    private static final short TIMESTAMP_OFFSET = SEQUENCE_OFFSET + SEQUENCE_SIZE; // 1 + 4
    private static final short TIMESTAMP_SIZE = 4;
    private static final short SPAN_OFFSET = TIMESTAMP_OFFSET + TIMESTAMP_SIZE; // 5 + 4
    private static final short SPAN_SIZE = 4;
    private static final short PAYLOAD_OFFSET = SPAN_OFFSET + SPAN_SIZE; // 9 + 4
    private static final short PAYLOAD_SIZE = 4;
    public static final short HEADER_LENGTH = PAYLOAD_OFFSET + PAYLOAD_SIZE; // 13 + 4 = 17

    private byte[] data;
    private long sequence;
    private long timestamp;
    private long span;
    private long payloadSize; // size of payload data

    public static TBTCPVoicePacket createFromBytes(byte[] src)
    {
        assert (src != null);

        // An empty array returns null before any header byte is read.
        if(src.length < 1)
            return null;

        byte[] headerLengthBytes = new byte[HEADER_LENGTH_SIZE];
        System.arraycopy(src, HEADER_LENGTH_OFFSET, headerLengthBytes, 0, HEADER_LENGTH_SIZE);
        // One byte under little-endian order gives 0..255, e.g. 17 for packets built by
        // toByteBuffer.
        short tempHeaderLength = ByteConverter.byteToShort(headerLengthBytes);

        if(src.length < tempHeaderLength || src.length < HEADER_LENGTH)
            return null;

        byte[] sequenceBytes = new byte[SEQUENCE_SIZE];
        byte[] timestampBytes = new byte[TIMESTAMP_SIZE];
        byte[] spanBytes = new byte[SPAN_SIZE];
        byte[] payloadSizeBytes = new byte[PAYLOAD_SIZE];

        // Fields are read at fixed offsets whatever header length the packet declares; bytes
        // between offset 17 and a larger declared length are skipped.
        System.arraycopy(src, SEQUENCE_OFFSET, sequenceBytes, 0, SEQUENCE_SIZE);
        System.arraycopy(src, TIMESTAMP_OFFSET, timestampBytes, 0, TIMESTAMP_SIZE);
        System.arraycopy(src, SPAN_OFFSET, spanBytes, 0, SPAN_SIZE);
        System.arraycopy(src, PAYLOAD_OFFSET, payloadSizeBytes, 0, PAYLOAD_SIZE);

        // Four bytes into byteToLong give 0..4294967295 under little-endian order, matching
        // putUnsignedInt on the writing side.
        long tempSequence = ByteConverter.byteToLong(sequenceBytes);
        long tempTimestamp = ByteConverter.byteToLong(timestampBytes);
        long tempSpan = ByteConverter.byteToLong(spanBytes);
        long tempPayloadSize = ByteConverter.byteToLong(payloadSizeBytes);

        TBTCPVoicePacket packet = new TBTCPVoicePacket();

        packet.setSequence(tempSequence);
        packet.setTimestamp(tempTimestamp);
        packet.setSpan(tempSpan);
        packet.setPayloadSize(tempPayloadSize);

        // With src of 25 bytes and header length 17, the 8 bytes from index 17 become data; with
        // exactly the header length, data stays null. payloadSize is not compared with the copied
        // length.
        if(src.length > tempHeaderLength)
        {
            int payloadLength = src.length - tempHeaderLength;
            packet.data = new byte[payloadLength];
            System.arraycopy(src, tempHeaderLength, packet.data, 0, payloadLength);
        }

        return packet;
    }

    @Override
    public int compareTo(TBTCPVoicePacket that)
    {
        // Lower sequence sorts first, the opposite of TBTCPPacket's chunk ordering.
        if(this.sequence < that.sequence)
            return -1;

        if(this.sequence > that.sequence)
            return 1;

        return 0;
    }

    public byte[] getData()
    {
        return data;
    }

    public long getPayloadSize()
    {
        return payloadSize;
    }

    public long getSequence()
    {
        return sequence;
    }

    public long getSpan()
    {
        return span;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setData(byte[] d)
    {
        data = d;
    }

    public void setPayloadSize(long s)
    {
        payloadSize = s;
    }

    public void setSequence(long s)
    {
        sequence = s;
    }

    public void setSpan(long s)
    {
        span = s;
    }

    public void setTimestamp(long t)
    {
        timestamp = t;
    }

    @Override
    public ByteBuffer toByteBuffer()
    {
        // A null data field serializes as a header-only 17-byte packet.
        int contentSize = HEADER_LENGTH + ((data != null) ? data.length : 0);
        ByteBuffer buffer = ByteConverter.getByteBuffer(contentSize);

        // Always writes the constant 17 as header length, so createFromBytes finds data right
        // after the fixed fields.
        Unsigned.putUnsignedByte(buffer, HEADER_LENGTH);
        // Values are masked to their low 32 bits, e.g. 4294967296 is written as 0.
        Unsigned.putUnsignedInt(buffer, sequence);
        Unsigned.putUnsignedInt(buffer, timestamp);
        Unsigned.putUnsignedInt(buffer, span);
        Unsigned.putUnsignedInt(buffer, payloadSize);

        if(data != null)
            buffer.put(data);

        ((Buffer) buffer).position(0);

        return buffer;
    }

    @Override
    public byte[] toBytes()
    {
        return toByteBuffer().array();
    }
}

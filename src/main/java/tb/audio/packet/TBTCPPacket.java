/*
 * Models a packet with an 8-byte header of four unsigned 16-bit fields (total packet count, token,
 * chunk number, data length) followed by data. createFromBytes decodes only the header, so the
 * returned packet has no data, and its size is the header plus the declared data length. A caller
 * must call setData before toByteBuffer or toBytes. Serialization writes the fields through
 * Unsigned in the shared byte order, and compareTo orders packets by descending chunk number.
 */
package tb.audio.packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TBTCPPacket implements Comparable<TBTCPPacket>, TBBasePacket
{
    private static final short TOTAL_PACKET_COUNT_OFFSET = 0;
    private static final short TOTAL_PACKET_COUNT_SIZE = 2;
    private static final short TOKEN_OFFSET = TOTAL_PACKET_COUNT_SIZE;
    private static final short TOKEN_SIZE = 2;
    private static final short CHUNK_NUM_OFFSET = TOKEN_OFFSET + TOKEN_SIZE;
    private static final short CHUNK_NUM_SIZE = 2;
    private static final short DATA_LENGTH_OFFSET = CHUNK_NUM_OFFSET + CHUNK_NUM_SIZE;
    private static final short DATA_LENGTH_SIZE = 2;
    public static final short HEADER_SIZE = TOTAL_PACKET_COUNT_SIZE + TOKEN_SIZE + CHUNK_NUM_SIZE + DATA_LENGTH_SIZE;

    protected int totalPacketCount;
    protected int token;
    protected int chunkNum;
    protected int dataLength;
    /**
     * Header plus declared data length as set by createFromBytes; toByteBuffer does not use it.
     */
    protected int size;
    protected byte[] data;

    public static TBTCPPacket createFromBytes(byte[] src)
    {
        assert (src != null && src.length >= HEADER_SIZE);

        byte[] totalPacketCountBytes = new byte[TOTAL_PACKET_COUNT_SIZE];
        byte[] tokenBytes = new byte[TOKEN_SIZE];
        byte[] chunkNumBytes = new byte[CHUNK_NUM_SIZE];
        byte[] dataLengthBytes = new byte[DATA_LENGTH_SIZE];

        System.arraycopy(src, TOTAL_PACKET_COUNT_OFFSET, totalPacketCountBytes, 0, TOTAL_PACKET_COUNT_SIZE);
        System.arraycopy(src, TOKEN_OFFSET, tokenBytes, 0, TOKEN_SIZE);
        System.arraycopy(src, CHUNK_NUM_OFFSET, chunkNumBytes, 0, CHUNK_NUM_SIZE);
        System.arraycopy(src, DATA_LENGTH_OFFSET, dataLengthBytes, 0, DATA_LENGTH_SIZE);

        // byteToInt on two bytes gives 0..65535 under little-endian order, matching the masking
        // done by putUnsignedShort, e.g. bytes {0x05,0x00} give 5.
        int tempTotalPacketCount = ByteConverter.byteToInt(totalPacketCountBytes);
        int tempToken = ByteConverter.byteToInt(tokenBytes);
        int tempChunkNum = ByteConverter.byteToInt(chunkNumBytes);
        int tempDataLength = ByteConverter.byteToInt(dataLengthBytes);

        // data is left null here; bytes of src past the header are not copied.
        TBTCPPacket packet = new TBTCPPacket();

        packet.setTotalPacketCount(tempTotalPacketCount);
        packet.setToken(tempToken);
        packet.setChunkNum(tempChunkNum);
        packet.setDataLength(tempDataLength);
        packet.setSize(HEADER_SIZE + tempDataLength);

        return packet;
    }

    @Override
    public int compareTo(TBTCPPacket that)
    {
        // Higher chunk numbers compare as smaller, so sorting chunks 1, 3, 2 yields 3, 2, 1, and a
        // PriorityQueue would yield the highest chunk first.
        if(this.chunkNum > that.chunkNum)
            return -1;

        if(this.chunkNum < that.chunkNum)
            return 1;

        return 0;
    }

    public int getChunkNum()
    {
        return chunkNum;
    }

    public byte[] getData()
    {
        return data;
    }

    public int getDataLength()
    {
        return dataLength;
    }

    public int getSize()
    {
        return size;
    }

    public int getToken()
    {
        return token;
    }

    public int getTotalPacketCount()
    {
        return totalPacketCount;
    }

    public void setChunkNum(int n)
    {
        chunkNum = n;
    }

    public void setData(byte[] d)
    {
        data = d;
    }

    public void setDataLength(int l)
    {
        dataLength = l;
    }

    public void setSize(int s)
    {
        size = s;
    }

    public void setToken(int t)
    {
        token = t;
    }

    public void setTotalPacketCount(int tpc)
    {
        totalPacketCount = tpc;
    }

    @Override
    public ByteBuffer toByteBuffer()
    {
        assert (data != null);

        // Buffer capacity follows data.length, while the length field written below comes from
        // dataLength; they are separate values that the caller keeps in step.
        ByteBuffer buffer = ByteConverter.getByteBuffer(HEADER_SIZE + data.length);

        // Each field is masked to 16 bits, e.g. a count of 70000 is written as 4464.
        Unsigned.putUnsignedShort(buffer, totalPacketCount);
        Unsigned.putUnsignedShort(buffer, token);
        Unsigned.putUnsignedShort(buffer, chunkNum);
        Unsigned.putUnsignedShort(buffer, dataLength);
        buffer.put(data);

        ((Buffer) buffer).position(0);

        // Position was reset to 0 above, so a reader of the returned buffer starts at the header.
        return buffer;
    }

    @Override
    public byte[] toBytes()
    {
        // array() is the backing array, exactly HEADER_SIZE + data.length bytes, independent of
        // the buffer's position.
        return toByteBuffer().array();
    }

    @Override
    public String toString()
    {
        String result = "";

        result += "------- TBPacket --------\n";
        result += "totalPacketCount: " + totalPacketCount + "\n";
        result += "token: " + token + "\n";
        result += "chunkNum: " + chunkNum + "\n";
        result += "dataLength: " + dataLength + "\n";
        result += "size: " + size + "\n";
        result += "-------------------------------";

        return result;
    }
}

/*
    Packet header format

    0                   1
    0 0 0 0 0 0 0 0 1 1 1 1 1 1
    0 1 2 3 4 5 6 7 8 9 0 1 2 3

    -------------------------------------
    |       Total Packet Count          |
    -------------------------------------
    |             Token                 |
    -------------------------------------
    |             Chunk Num             |
    -------------------------------------
    |          Packet Data Length       |
    -------------------------------------
    |         Packet Data               |
    *                                   *
    -------------------------------------
 */

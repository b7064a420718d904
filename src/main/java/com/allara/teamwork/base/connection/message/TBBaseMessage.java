/*
 * Holds the fixed 42-byte header of a message and converts it to and from bytes. toBytes writes
 * the fields in a fixed order and initFromBytes reads them back from the same offsets, so the two
 * must change together. createFromBytes is the entry point for parsing received bytes. Subclasses
 * append a body after these 42 bytes and override getSize, initFromBytes and toBytes to handle it.
 */
package com.allara.teamwork.base.connection.message;

import com.allara.teamwork.base.network.ByteConverter;
import com.allara.teamwork.base.network.Unsigned;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;

public class TBBaseMessage implements Comparable<TBBaseMessage> {
    /**
     * Wire size in bytes: 4+4+1+2+2+1 for the fields up to resendType, then 3 padding bytes, then
     * 8+4+4+8+1, which sums to 42. Both initFromBytes and toBytes depend on this layout.
     */
    public static final short HEADER_SIZE = 42;

    /**
     * These hold unsigned 16-bit wire values in floats. toBytes casts them to short, so only whole
     * numbers from 0 to 65535 survive a round trip.
     */
    protected float batchToken;
    protected float batchSize;

    /**
     * The trailing numbers on these fields give each field's width in bits on the wire, not the
     * width of the Java type.
     */
    protected BigInteger id; //64
    protected short resendType; //8
    protected Date createDate; //64
    protected int msgChunkNum; //32
    protected int senderId; //32
    protected int localMsgId; //32
    protected int receiverId; //32
    protected byte receiverType; //8
    protected short dataType; //8

    public static TBBaseMessage createFromBytes(byte[] data) {
        TBBaseMessage message = new TBBaseMessage();
        message.initFromBytes(data);
        return message;
    }

    @Override
    public int compareTo(TBBaseMessage another) {
        if(msgChunkNum > another.msgChunkNum) {
            return 1;
        } else if(msgChunkNum < another.msgChunkNum) {
            return -1;
        }
        return 0;
    }

    public float getBatchSize() {
        return batchSize;
    }

    public float getBatchToken() {
        return batchToken;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public short getDataType() {
        return dataType;
    }

    public BigInteger getId() {
        return id;
    }

    public int getLocalMsgId() {
        return localMsgId;
    }

    public int getMsgChunkNum() {
        return msgChunkNum;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public byte getReceiverType() {
        return receiverType;
    }

    public short getResendType() {
        return resendType;
    }

    public int getSenderId() {
        return senderId;
    }

    /**
     * Returns the header size only; TBDataMessage overrides this to add its body length.
     */
    public int getSize() {
        return HEADER_SIZE;
    }

    /**
     * Needs at least 42 bytes. The assert runs only when assertions are enabled; otherwise a
     * shorter array makes System.arraycopy throw IndexOutOfBoundsException. Bytes past offset 41
     * are ignored here.
     */
    public void initFromBytes(byte[] data) {
        assert (data != null && data.length >= HEADER_SIZE);

        long longVal;

        byte[] senderLocalIdBytes = new byte[4];
        byte[] receiverLocalIdBytes = new byte[4];
        byte[] receiverTypeBytes = new byte[1];
        byte[] batchTokenBytes = new byte[2];
        byte[] batchSizeBytes = new byte[2];
        byte[] resendTypeBytes = new byte[1];
        byte[] msgIdBytes = new byte[8];
        byte[] localMsgBytes = new byte[4];
        byte[] msgChunkNumBytes = new byte[4];
        byte[] createdTimeBytes = new byte[8];
        byte[] dataTypeBytes = new byte[1];

        System.arraycopy(data, 0, senderLocalIdBytes, 0, 4);
        System.arraycopy(data, 4, receiverLocalIdBytes, 0, 4);
        System.arraycopy(data, 8, receiverTypeBytes, 0, 1);
        System.arraycopy(data, 9, batchTokenBytes, 0, 2);
        System.arraycopy(data, 11, batchSizeBytes, 0, 2);
        System.arraycopy(data, 13, resendTypeBytes, 0, 1);
        // padding 24bit
        System.arraycopy(data, 17, msgIdBytes, 0, 8);
        System.arraycopy(data, 25, localMsgBytes, 0, 4);
        System.arraycopy(data, 29, msgChunkNumBytes, 0, 4);
        System.arraycopy(data, 33, createdTimeBytes, 0, 8);
        System.arraycopy(data, 41, dataTypeBytes, 0, 1);

        senderId = ByteConverter.INSTANCE.byteToInt(senderLocalIdBytes);
        receiverId = ByteConverter.INSTANCE.byteToInt(receiverLocalIdBytes);
        receiverType = receiverTypeBytes[0];

        ByteBuffer batchTokenByteBuffer = ByteConverter.INSTANCE.getByteBuffer(2);
        batchTokenByteBuffer.put(batchTokenBytes);
        // flip sets the limit to the 2 bytes just put and moves the position back to 0, so the
        // read starts at the first copied byte.
        batchTokenByteBuffer.flip();
        batchToken = Unsigned.getUnsignedShort(batchTokenByteBuffer);

        ByteBuffer batchSizeByteBuffer = ByteConverter.INSTANCE.getByteBuffer(2);
        batchSizeByteBuffer.put(batchSizeBytes);
        batchSizeByteBuffer.flip();
        batchSize = Unsigned.getUnsignedShort(batchSizeByteBuffer);

        // The buffer has room for 2 bytes but only 1 is put, so after flip the limit is 1 and
        // exactly that byte is readable.
        ByteBuffer resendByteBuffer = ByteConverter.INSTANCE.getByteBuffer(2);
        resendByteBuffer.put(resendTypeBytes[0]);
        resendByteBuffer.flip();
        resendType = Unsigned.getUnsignedByte(resendByteBuffer);

        longVal = ByteConverter.INSTANCE.byteToLong(msgIdBytes);
        // BigInteger.valueOf keeps the sign of the long, so an id with the top bit set comes out
        // negative.
        id = BigInteger.valueOf(longVal);
        localMsgId = ByteConverter.INSTANCE.byteToInt(localMsgBytes);
        msgChunkNum = ByteConverter.INSTANCE.byteToInt(msgChunkNumBytes);
        longVal = ByteConverter.INSTANCE.byteToLong(createdTimeBytes);
        // The 8 bytes are read as milliseconds since the epoch, which matches createDate.getTime()
        // in toBytes.
        createDate = new Date(longVal);
        ByteBuffer dataTypeByteBuffer = ByteConverter.INSTANCE.getByteBuffer(2);
        dataTypeByteBuffer.put(dataTypeBytes[0]);
        dataTypeByteBuffer.flip();
        dataType = Unsigned.getUnsignedByte(dataTypeByteBuffer);
    }

    public void setBatchSize(float batchSize) {
        this.batchSize = batchSize;
    }

    public void setBatchToken(float batchToken) {
        this.batchToken = batchToken;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setDataType(short dataType) {
        this.dataType = dataType;
    }

    public void setId(BigInteger id) {
        this.id = id;
    }

    public void setLocalMsgId(int localMsgId) {
        this.localMsgId = localMsgId;
    }

    public void setMsgChunkNum(int msgChunkNum) {
        this.msgChunkNum = msgChunkNum;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public void setReceiverType(byte receiverType) {
        this.receiverType = receiverType;
    }

    public void setResendType(short resendType) {
        this.resendType = resendType;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    /**
     * Writes the same layout that initFromBytes reads. id and createDate must be non-null, or this
     * throws NullPointerException.
     */
    public byte[] toBytes() {
        byte[] retBytes = null;

        ByteBuffer buffer = ByteConverter.INSTANCE.getByteBuffer(HEADER_SIZE);
        buffer.putInt(senderId);
        buffer.putInt(receiverId);
        buffer.put(receiverType);
        // The cast keeps the low 16 bits. For example, 40000.0f becomes short -25536, bit pattern
        // 0x9C40, which initFromBytes reads back as 40000.
        buffer.putShort((short) batchToken);
        buffer.putShort((short) batchSize);
        Unsigned.putUnsignedByte(buffer, resendType);
        Unsigned.putUnsignedByte(buffer, (short) 0); // padding 8 bit
        Unsigned.putUnsignedByte(buffer, (short) 0); // padding 8 bit
        Unsigned.putUnsignedByte(buffer, (short) 0); // padding 8 bit
        buffer.putLong(id.longValue());
        buffer.putInt(localMsgId);
        buffer.putInt(msgChunkNum);
        buffer.putLong(createDate.getTime());
        Unsigned.putUnsignedByte(buffer, dataType);
        buffer.flip();

        // array() returns the buffer's backing array itself, not a copy of the written range.
        retBytes = buffer.array();

        return retBytes;
    }
}

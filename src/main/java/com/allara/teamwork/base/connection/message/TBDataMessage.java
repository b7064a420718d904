/*
 * Extends the 42-byte header with a raw body, msgData, that follows it on the wire. On the first
 * chunk of certain data types, the body starts with a 4-byte length, then that many meta-data
 * bytes, then the payload. getMetaData and getPayload split the body along these lines and share
 * getMetaDataLength for the bounds check.
 */
package com.allara.teamwork.base.connection.message;

import com.allara.teamwork.base.network.ByteConverter;

public class TBDataMessage extends TBBaseMessage {
    /**
     * Width of the length prefix at the start of a first-chunk body.
     */
    public static final int META_DATA_LENGTH = 4;

    protected byte[] msgData;



    public static TBDataMessage createFromBytes(byte[] data) {
        TBDataMessage message = new TBDataMessage();
        message.initFromBytes(data);
        return message;
    }

    /**
     * Returns -1 unless this is chunk 1, the body holds at least the 4-byte prefix, and the prefix
     * value fits in the rest. For a 10-byte body, a prefix of 3 gives 3, while a prefix of 7
     * exceeds 10-4=6 and gives -1.
     */
    private int getMetaDataLength() {
        int len = -1;
        if(msgChunkNum == 1 && msgData != null && msgData.length >= META_DATA_LENGTH) {
            byte[] lenBytes = new byte[META_DATA_LENGTH];
            System.arraycopy(msgData, 0, lenBytes, 0, lenBytes.length);
            len = ByteConverter.INSTANCE.byteToInt(lenBytes);
            if(len < 0 || len > msgData.length - META_DATA_LENGTH) {
                len = -1;
            }
        }
        return len;
    }

    public int getDataSize() {
        if(msgData != null) {
            return msgData.length;
        }
        return 0;
    }

    public byte[] getMetaData() {
        byte[] metaBytes = null;
        int metaLen = getMetaDataLength();
        // A meta-data length of 0 is treated like an invalid one and yields null.
        if(metaLen > 0) {
            metaBytes = new byte[metaLen];
            System.arraycopy(msgData, META_DATA_LENGTH, metaBytes, 0, metaBytes.length);
        }
        return metaBytes;
    }

    public byte[] getMsgData() {
        return msgData;
    }

    /**
     * For the discrete and stream types, chunk 1 drops the prefix and the meta data: a 10-byte
     * body with prefix 3 gives payloadOff 7 and a 3-byte payload. It returns null if the prefix is
     * invalid or nothing follows the meta data. All other types get the body unchanged.
     */
    public byte[] getPayload() {
        int typeValue = this.getDataType();
        switch(typeValue) {
            case TBMessageProtocol.DataType.DISCRETE_SYNC:
            case TBMessageProtocol.DataType.DISCRETE_ASYNC:
            case TBMessageProtocol.DataType.STREAM_SYNC:
            case TBMessageProtocol.DataType.STREAM_ASYNC:
            case TBMessageProtocol.DataType.DISCRETE_ASYNC_UNREAD:
            case TBMessageProtocol.DataType.STREAM_ASYNC_UNREAD:
            case TBMessageProtocol.DataType.STREAM_END_FLAG:
                if(this.msgChunkNum != 1) {
                    return msgData; // only the first chunk starts with meta data
                }
                int metaLen = getMetaDataLength();
                if(metaLen < 0) {
                    return null;
                }
                int payloadOff = META_DATA_LENGTH + metaLen;
                if((msgData.length - payloadOff) > 0) {
                    byte[] payloadBytes = new byte[msgData.length - payloadOff];
                    System.arraycopy(msgData, payloadOff, payloadBytes, 0, payloadBytes.length);
                    return payloadBytes;
                }
                return null;

            default:
                return msgData;
        }
    }

    public int getSize() {
        int size = super.getSize();
        size += (msgData != null) ? msgData.length : 0;
        return size;
    }

    @Override
    public void initFromBytes(byte[] data) {
        super.initFromBytes(data);

        // super.getSize() is TBBaseMessage's version, the plain 42, so everything after the header
        // becomes the body. Input of exactly 42 bytes leaves msgData untouched.
        int dataLen = data.length - super.getSize();
        if(dataLen > 0) {
            msgData = new byte[dataLen];
            System.arraycopy(data, super.getSize(), msgData, 0, dataLen);
        }
    }

    public void setMsgData(byte[] data) {
        msgData = data;
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = super.toBytes();
        // A null or empty body yields the 42-byte header alone.
        if(msgData != null && msgData.length > 0) {
            byte[] retBytes = new byte[bytes.length+msgData.length];
            System.arraycopy(bytes, 0, retBytes, 0, bytes.length);
            System.arraycopy(msgData, 0, retBytes, bytes.length, msgData.length);
            bytes = retBytes;
        }
        return bytes;
    }

}

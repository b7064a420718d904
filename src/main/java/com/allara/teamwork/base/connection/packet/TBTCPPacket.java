/*
 * Represents one chunk of a message split over several packets: an 8-byte header of four unsigned
 * 16-bit fields (total packet count, token, chunk number, payload length) followed by the payload.
 * createFromBytes reads the header from raw bytes into a new packet. toByteBuffer writes the
 * header fields and the data array back out. compareTo orders packets by chunk number, which lets
 * a sorted collection hold them in chunk order.
 */
package com.allara.teamwork.base.connection.packet;

import com.allara.teamwork.base.network.ByteConverter;
import com.allara.teamwork.base.network.Unsigned;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TBTCPPacket implements TBBasePacket, Comparable<TBTCPPacket> {
	
	/**
	 * Being a constant true, every assert block guarded by it is skipped, so input is not checked
	 * before use.
	 */
	private static final boolean assertionsOff = true;
	
	private static final short TOTAL_PACKET_COUNT_SIZE = 2; 
	private static final short TOKEN_SIZE = 2;
	private static final short CHUNK_NUM_SIZE = 2;
	private static final short DATA_LENGTH_SIZE = 2;
	
	/**
	 * Offsets follow from the sizes: 0, 2, 4 and 6, giving a HEADER_SIZE of 8.
	 */
	private static final short TOTAL_PACKET_COUNT_OFFSET = 0;
	private static final short TOKEN_OFFSET = TOTAL_PACKET_COUNT_OFFSET + TOTAL_PACKET_COUNT_SIZE;
	private static final short CHUNK_NUM_OFFSET = TOKEN_OFFSET + TOKEN_SIZE;
	private static final short DATA_LENGTH_OFFSET = CHUNK_NUM_OFFSET + CHUNK_NUM_SIZE;
	public static final short HEADER_SIZE = DATA_LENGTH_OFFSET + DATA_LENGTH_SIZE;
	
	
	protected int totalPacketCount;
	
	protected int token;
	
	protected int chunkNum;
	
	protected int dataLength;
	
	/**
	 * Header plus payload length in bytes, as set by createFromBytes.
	 */
	protected int size;
	
	protected byte[] data;
	
	
	/**
	 *  Factory method to create a TCPPacket using a byte array
	 *  @param data the byte array to create a packet from
	 * @return the packet created from the byte array
	 */
	public static TBTCPPacket createFromBytes(byte[] data) {
		if (!assertionsOff) {
			assert (data != null && data.length >= HEADER_SIZE); 
		}
		
		byte[] totalPacketCountBytes = new byte[TOTAL_PACKET_COUNT_SIZE];
		byte[] tokenBytes = new byte[TOKEN_SIZE];
		byte[] chunkNumBytes = new byte[CHUNK_NUM_SIZE];
		byte[] dataLengthBytes = new byte[DATA_LENGTH_SIZE];
	
		// Each field is copied out of its fixed slot into its own 2-byte array before conversion;
		// only the header is read here, and the packet's data array is not set.
		System.arraycopy(data, TOTAL_PACKET_COUNT_OFFSET, totalPacketCountBytes, 0, TOTAL_PACKET_COUNT_SIZE);
		System.arraycopy(data, TOKEN_OFFSET, tokenBytes, 0, TOKEN_SIZE);
		System.arraycopy(data, CHUNK_NUM_OFFSET, chunkNumBytes, 0, CHUNK_NUM_SIZE);
		System.arraycopy(data, DATA_LENGTH_OFFSET, dataLengthBytes, 0, DATA_LENGTH_SIZE);
		
		int myTotalPacketCount = ByteConverter.INSTANCE.byteToInt(totalPacketCountBytes);
		int myToken = ByteConverter.INSTANCE.byteToInt(tokenBytes);
		int myChunkNum = ByteConverter.INSTANCE.byteToInt(chunkNumBytes);
		int myDataLength = ByteConverter.INSTANCE.byteToInt(dataLengthBytes);
		
		TBTCPPacket packet = new TBTCPPacket();
		packet.setTotalPacketCount(myTotalPacketCount);
		packet.setToken(myToken);
		packet.setChunkNum(myChunkNum);
		packet.setDataLength(myDataLength);
		// For a dataLength of 100 the size is 8 + 100 = 108.
		packet.setSize(HEADER_SIZE + myDataLength);
		
		return packet;
	}

	@Override
	public int compareTo(TBTCPPacket another) {
		// Orders by chunk number alone; two packets with the same chunk number compare as equal
		// even if their token or data differ.
		int ret = 0;
		if(this.chunkNum > another.chunkNum)
			ret = 1;
		else if(this.chunkNum < another.chunkNum)
			ret = -1;
		return ret;
	}

	///getter/setter///
	
	public int getChunkNum() {
		return chunkNum;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public int getDataLength() {
		return dataLength;
	}
	
	public int getSize() {
		return size;
	}
	
	public int getToken() {
		return token;
	}
	
	public int getTotalPacketCount() {
		return totalPacketCount;
	}
	
	public void setChunkNum(int chunkNum) {
		this.chunkNum = chunkNum;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}
	
	public void setSize(int size) {
		this.size = size;
	}

	public void setToken(int token) {
		this.token = token;
	}
	
	public void setTotalPacketCount(int totalPacketCount) {
		this.totalPacketCount = totalPacketCount;
	}

	@Override
	public ByteBuffer toByteBuffer() {
		if (!assertionsOff) {
			assert (data != null);
		}
		
		// Capacity is the header plus the actual data array, while the length field written below
		// comes from dataLength, so the two are set separately.
		ByteBuffer bb = ByteConverter.INSTANCE.getByteBuffer(HEADER_SIZE + data.length);
		
		Unsigned.putUnsignedShort(bb, totalPacketCount);
		Unsigned.putUnsignedShort(bb, token);
		Unsigned.putUnsignedShort(bb, chunkNum);
		Unsigned.putUnsignedShort(bb, dataLength);
		// After the header and data are written, the position sits at the end, so it is rewound to
		// 0 before returning and a reader sees the whole packet from the header on.
		bb.put(data);
		((Buffer) bb).position(0);
		return bb;
	}
	
	@Override
	public byte[] toBytes() {
		// Returns the buffer's backing array rather than a copy of its remaining bytes.
		return toByteBuffer().array();
	}
	
	@Override
	public String toString(){
		return "------- TBPacket --------" +
				"\ntotalPacketCount: " + totalPacketCount +
				"\ntoken: " + token + 
				"\nchunkNum: " + chunkNum + 
				"\ndataLength: " + dataLength +
				"\nsize: " + size + 
				"\n-------------------------------";
	}

	
}

/*
 * Holds one voice packet: a length byte and four unsigned 32-bit values (sequence number,
 * timestamp, span, payload size), optional header bytes up to the declared header length, then
 * recorded voice data. createFromBytes checks the length, reads the fixed fields and copies
 * everything past the declared header length as data. toByteBuffer writes a fixed 17-byte header
 * and the data. compareTo orders packets by sequence number.
 */
package com.allara.teamwork.base.connection.packet;

import com.allara.teamwork.base.network.ByteConverter;
import com.allara.teamwork.base.network.Unsigned;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TBTCPVoicePacket implements TBBasePacket, Comparable<TBTCPVoicePacket> {
	
	/*
	 * VP:
	 * size      meaning
	 * 8 bit     Header Length (HL)
	 * 32 bit    Sequence Num(SN)
	 * 32 bit    Timestamp (TIMESTAMP)
	 * 32 bit    Span (SPAN)
	 * 32 bit    Payload Size (PS)
	 * HL-17 byte    Header option and padding if any
	 * PS byte    Recorded Voice Data
	 * 
	 **/
	
	private static final boolean assertionsOff = true;
	
	// header length(byte) sequence(unsigned int) timestamp(unsigned int) span(unsigned int) payload size(unsigned int)
	public static final short HEADER_LENGTH = 17; //sizeof (byte) + sizeof (unsigned int) * 4
	
	private static final short HEADER_LENGTH_SIZE = 1; 
	private static final short SEQUENCE_SIZE = 4;
	private static final short TIMESTAMP_SIZE = 4;
	private static final short SPAN_SIZE = 4;
	private static final short PAYLOAD_SIZE = 4;
	
	/**
	 * Offsets are 0, 1, 5, 9 and 13; the last field ends at byte 17, matching HEADER_LENGTH.
	 */
	private static final short HEADER_LENGTH_OFFSET = 0;
	private static final short SEQUENCE_OFFSET = HEADER_LENGTH_OFFSET + HEADER_LENGTH_SIZE;
	private static final short TIMESTAMP_OFFSET = SEQUENCE_OFFSET + SEQUENCE_SIZE;
	private static final short SPAN_OFFSET = TIMESTAMP_OFFSET + TIMESTAMP_SIZE;
	private static final short PAYLOAD_OFFSET = SPAN_OFFSET + SPAN_SIZE;
	
	private long sequence;
	private long timestamp;
	private long span;
	private long payloadSize;
	private byte[] data;
	
	public TBTCPVoicePacket(){
	}
	
	public static TBTCPVoicePacket createFromBytes(byte[] data) {
		if(!assertionsOff){
			assert (data != null);
		}
		
		// An empty array yields null rather than an exception.
		if(data.length < HEADER_LENGTH_SIZE){
			return null;
		}
		
		byte[] headerlengthBytes = new byte[HEADER_LENGTH_SIZE];
		System.arraycopy(data, HEADER_LENGTH_OFFSET, headerlengthBytes, 0, HEADER_LENGTH_SIZE);
		short headerlength = ByteConverter.INSTANCE.byteToShort(headerlengthBytes);
		
		// Both the declared header length and the fixed 17 bytes must fit; a declared length below
		// 17 still passes if the array holds 17 bytes.
		if(data.length < headerlength || data.length < HEADER_LENGTH){
			return null;
		}
		
		byte[] sequenceBytes = new byte[SEQUENCE_SIZE];
		byte[] timestampBytes = new byte[TIMESTAMP_SIZE];
		byte[] spanBytes = new byte[SPAN_SIZE];
		byte[] payloadSizeBytes = new byte[PAYLOAD_SIZE];
		System.arraycopy(data, SEQUENCE_OFFSET, sequenceBytes, 0, SEQUENCE_SIZE);
		System.arraycopy(data, TIMESTAMP_OFFSET, timestampBytes, 0, TIMESTAMP_SIZE);
		System.arraycopy(data, SPAN_OFFSET, spanBytes, 0, SPAN_SIZE);
		System.arraycopy(data, PAYLOAD_OFFSET, payloadSizeBytes, 0, PAYLOAD_SIZE);
		
		TBTCPVoicePacket voicepacket = new TBTCPVoicePacket();
		voicepacket.sequence = ByteConverter.INSTANCE.byteToLong(sequenceBytes);
		voicepacket.timestamp = ByteConverter.INSTANCE.byteToLong(timestampBytes);
		voicepacket.span = ByteConverter.INSTANCE.byteToLong(spanBytes);
		// payloadSize comes from the header and is not compared with the number of bytes copied
		// below.
		voicepacket.payloadSize = ByteConverter.INSTANCE.byteToLong(payloadSizeBytes);
		
		// Data starts after the declared header length, so option bytes are skipped: with a
		// headerlength of 20 and 120 bytes in, data gets bytes 20 to 119. When nothing follows the
		// header, data stays null.
		if(data.length > headerlength){
			int payload_len = data.length - headerlength;
			byte[] payloadBytes = new byte[payload_len];
			System.arraycopy(data, headerlength, payloadBytes, 0, payload_len);
			voicepacket.data = payloadBytes;
		}
		
		return voicepacket;
	}

	@Override
	public int compareTo(TBTCPVoicePacket another) {
		// Sequence numbers compare numerically as longs; equal sequences give 0.
		int ret = 0;
		if (this.sequence < another.sequence){
			ret = -1;
		}
		else if (this.sequence > another.sequence){
			ret = 1;
		}
		return ret;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public long getPayloadSize() {
		return payloadSize;
	}
	
	public long getSequence() {
		return sequence;
	}
	
	public long getSpan() {
		return span;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
	public void setPayloadSize(long payloadSize) {
		this.payloadSize = payloadSize;
	}
	
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
	
	public void setSpan(long span) {
		this.span = span;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public ByteBuffer toByteBuffer() {
		// A null data array writes only the header: 17 bytes, or 117 with 100 bytes of data.
		int size = HEADER_LENGTH + (data != null ? data.length : 0);
		
		ByteBuffer bb = ByteConverter.INSTANCE.getByteBuffer(size);
		
		// Always writes 17, so option bytes read by createFromBytes are not written back.
		Unsigned.putUnsignedByte(bb, HEADER_LENGTH);
		Unsigned.putUnsignedInt(bb, sequence);
		Unsigned.putUnsignedInt(bb, timestamp);
		Unsigned.putUnsignedInt(bb, span);
		Unsigned.putUnsignedInt(bb, payloadSize);
		// The position is rewound to 0 after this, so the returned buffer reads from the header
		// onward.
		if(data != null){
			bb.put(data);
		}
			
		((Buffer) bb).position(0);
		return bb;
	}
	
	@Override
	public byte[] toBytes() {
		return toByteBuffer().array();
	}
}

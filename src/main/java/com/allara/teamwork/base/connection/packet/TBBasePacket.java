package com.allara.teamwork.base.connection.packet;

import java.nio.ByteBuffer;

public interface TBBasePacket {

	// all subclass should implement
	public ByteBuffer toByteBuffer();
	
	public byte[] toBytes();
}

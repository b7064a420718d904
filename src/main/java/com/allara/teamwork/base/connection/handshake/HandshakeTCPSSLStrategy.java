/*
 * Runs the handshake as a three-state machine. After startHandShake, unwrap waits for a two-byte
 * greeting and then asks for a wrap. wrap writes the length-prefixed HandshakeInfo text and moves
 * on to await the second reply. The next unwrap either throws TBConnectionError for a reject
 * packet or reads an 8-byte header and a 16-byte key, stores the key Base64-encoded and finishes.
 * Each step replaces the shared handShakeResult, whose two counts match the bytes that step read
 * and wrote.
 */
package com.allara.teamwork.base.connection.handshake;

import android.text.TextUtils;
import android.util.Base64;

import com.allara.teamwork.base.Utils.DebugLogger;
import com.allara.teamwork.base.connection.TBConnectionError;
import com.allara.teamwork.base.connection.packet.TBTCPPacket;
import com.allara.teamwork.base.network.ByteConverter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class HandshakeTCPSSLStrategy implements HandShakeStrategy {
	private static enum HandShakeState {
		waitingFirstHandShake,
		waitingSecondHandShake,
		finished
	}
	
	private static final byte[] HANDSHAKE = new byte[] {0x01, 0x00};
	private static final byte[] HANDSHAKE_REJECT_OLD = new byte[] {0x02, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00};
	private static final byte[] HANDSHAKE_REJECT = new byte[] {0x02, 0x00, 0x00, 0x00, 0x03, 0x00, 0x01, 0x00};
	
	private HandshakeInfo handshakeInfo;
	private HandShakeState handShakeState = HandShakeState.waitingFirstHandShake;
	/**
	 * Stays NOT_HANDSHAKING until startHandShake switches it to NEED_UNWRAP.
	 */
	private HandShakeResult handShakeResult = new HandShakeResult(HandShakeResult.HandShakeStatus.NOT_HANDSHAKING, 0, 0);
	private String sslKey;
	
	public HandshakeTCPSSLStrategy(HandshakeInfo handshakeInfo) {
		this.handshakeInfo = handshakeInfo;
	}
	
	/**
	 * Builds the expected 8 bytes from four shorts via ByteConverter and compares byte for byte;
	 * input of any other length or content returns false.
	 */
	private boolean checkSSLHeader(byte[] headerData) {
		ByteBuffer headerBuffer = ByteBuffer.allocate(8);
		headerBuffer.put(ByteConverter.INSTANCE.shortToByteArray((short) 2));
		headerBuffer.put(ByteConverter.INSTANCE.shortToByteArray((short) 0));
		headerBuffer.put(ByteConverter.INSTANCE.shortToByteArray((short) 4));
		headerBuffer.put(ByteConverter.INSTANCE.shortToByteArray((short) 128));

		if (Arrays.equals(headerData, headerBuffer.array()))
			return true;
		return false;
	}
	
	/**
	 * Returns an empty array for null or an unsupported charset, so wrap then sends only a
	 * two-byte length prefix of zero.
	 */
	private byte[] utf8StringToByte(String s) {
		if (s != null) {
			try {
				return s.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return new byte[0];
	}

	@Override
	public HandShakeResult getHandShakeResult() {
		return this.handShakeResult;
	}
	
	@Override
	public HandShakeResult startHandShake() {
		handShakeState = HandShakeState.waitingFirstHandShake;
		handShakeResult = new HandShakeResult(HandShakeResult.HandShakeStatus.NEED_UNWRAP, 0, 0);
		return handShakeResult;
	}
	
	@Override
	public HandShakeResult stopHandShake() {
		handShakeResult = new HandShakeResult(HandShakeResult.HandShakeStatus.NOT_HANDSHAKING, 0, 0);
		return handShakeResult;
	}
	
	@Override
	public HandShakeResult unwrap(ByteBuffer bb) throws TBConnectionError {
		switch (this.handShakeState) {
		case waitingFirstHandShake:
			// Fewer than two bytes changes nothing and consumes nothing, so the caller can retry
			// once more data arrives.
			if (bb == null || bb.remaining() < 2) {
				DebugLogger.i("TBTCPConnection", "HandShake Uwrap: Return with invalid data");
				return handShakeResult;
			}
			byte[] first2Bytes = new byte[2];
			// Two bytes are consumed either way; on a mismatch the state and the NEED_UNWRAP
			// result stay, so the next call reads the following two bytes.
			bb.get(first2Bytes);
			
			if (Arrays.equals(first2Bytes, HandshakeTCPSSLStrategy.HANDSHAKE)) {
				this.handShakeResult = new HandShakeResult(HandShakeResult.HandShakeStatus.NEED_WRAP, 2, 0);
			}
			break;
			
		case waitingSecondHandShake:
			// Unlike the first stage, short input here ends the handshake as NOT_HANDSHAKING
			// rather than waiting for more.
			if (bb == null || bb.remaining() < 8) {
				DebugLogger.i("TBTCPConnection", "HandShake Uwrap: Return with invalid data");
				handShakeResult = new HandShakeResult(HandShakeResult.HandShakeStatus.NOT_HANDSHAKING, 0, 0);
				return handShakeResult;
			}
			// Exactly eight bytes also ends as NOT_HANDSHAKING, since a reject needs a data byte
			// after the header and a key needs sixteen.
			if (bb.remaining() > 8) {
				byte[] bytes = new byte[8];
				bb.get(bytes);
				TBTCPPacket handshakeReply = TBTCPPacket.createFromBytes(bytes);
				// A rejected handshake carries one data byte that selects the error code
				if (handshakeReply != null && Arrays.equals(bytes, HandshakeTCPSSLStrategy.HANDSHAKE_REJECT)
						&& handshakeReply.getDataLength() == 1) {
					byte[] data = new byte[handshakeReply.getDataLength()];
					bb.get(data);
					handshakeReply.setData(data);
					// The code is "2031" followed by the decimal text of the converted data byte;
					// if byteToInt yields 3, the string is "20313" and errorCode is 20313.
					int errorCode = Integer.parseInt("2031" + ByteConverter.INSTANCE.byteToInt(handshakeReply.getData()));
					TBConnectionError exception = null;
					// Every branch builds the same kind of TBConnectionError with the derived code
					// and a null second argument, so only the code tells rejections apart.
					switch (errorCode) {
					case 20311:
					case 20312:
					case 20313:
					case 20314:
					case 20315:
					case 20316:
					case 20317:
						exception = new TBConnectionError(errorCode, null);
						break;
					default:
						exception = new TBConnectionError(errorCode, null);
						break;
					}
					throw exception;
				} else {
					// Otherwise expect the 8-byte SSL header followed by a 16-byte key
					bb.rewind();
					byte[] sslHeaderData = new byte[8];
					bb.get(sslHeaderData);
					// On a header mismatch or fewer than 16 key bytes, the state stays at the
					// second stage and the result keeps wrap's NEED_UNWRAP, with 8 bytes already
					// consumed.
					if (this.checkSSLHeader(sslHeaderData) && bb.remaining() >= 16) {
						byte[] sslKeyData = new byte[16];
						bb.get(sslKeyData);
						String keyData = Base64.encodeToString(sslKeyData, Base64.NO_WRAP);
						if (!TextUtils.isEmpty(keyData)) {
							this.sslKey = keyData;
							DebugLogger.i("TBTCPConnection", "HandShake SSL Key received");
						}
						this.handShakeState = HandShakeState.finished;
						// 24 is the 8 header bytes plus the 16 key bytes consumed in this step.
						this.handShakeResult = new HandShakeResult(HandShakeResult.HandShakeStatus.FINISHED, 24, 0);
					}
				}
			} else {
				handShakeResult = new HandShakeResult(HandShakeResult.HandShakeStatus.NOT_HANDSHAKING, 0, 0);
			}
			
			break;

		// Once finished, unwrap reads nothing and keeps returning the FINISHED result.
		case finished:
			break;
		default:
			handShakeResult = new HandShakeResult(HandShakeResult.HandShakeStatus.NOT_HANDSHAKING, 0, 0);
			break;
		}
		return handShakeResult;
	}
	
	@Override
	public HandShakeResult wrap(ByteBuffer bb) {
		switch (this.handShakeState) {
		case waitingFirstHandShake: {
			// The packet is a two-byte length from ByteConverter followed by the UTF-8 text; a
			// 30-byte string gives a 32-byte packet and a result reporting 32 produced. bb needs
			// that much room, or ByteBuffer.put throws before any state changes.
			byte[] bytes = this.utf8StringToByte(this.handshakeInfo.toString());
			byte[] packet = new byte[bytes.length + 2];
			System.arraycopy(ByteConverter.INSTANCE.shortToByteArray(ByteConverter.INSTANCE.intToShort(bytes.length)), 0, packet, 0, 2);
			System.arraycopy(bytes, 0, packet, 2, bytes.length);
			bb.put(packet);
			this.handShakeState = HandShakeState.waitingSecondHandShake;
			this.handShakeResult = new HandShakeResult(HandShakeResult.HandShakeStatus.NEED_UNWRAP, 0, 2 + bytes.length);
			break;
		}
			
		// In later states wrap writes nothing and returns the current result unchanged.
		case waitingSecondHandShake:
		default:
			break;
		}
		return handShakeResult;
	}
}

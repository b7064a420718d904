/*
 * Contract for a handshake stepped by its caller: start, then hand received bytes to unwrap and
 * let wrap write outgoing bytes. Every step returns a HandShakeResult that says what to do next.
 * unwrap may throw TBConnectionError, and getHandShakeResult repeats the latest result.
 */
package com.allara.teamwork.base.connection.handshake;

import java.nio.ByteBuffer;
import com.allara.teamwork.base.connection.TBConnectionError;

public interface HandShakeStrategy {
	public HandShakeResult startHandShake();
	public HandShakeResult stopHandShake();
	public HandShakeResult unwrap(ByteBuffer bb) throws TBConnectionError;
	public HandShakeResult wrap(ByteBuffer bb);
	public HandShakeResult getHandShakeResult();
}

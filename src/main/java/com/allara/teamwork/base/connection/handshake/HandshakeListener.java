/*
 * Callback that HandshakeHandler invokes from its timer thread when a handshake has not been
 * stopped before the timeout.
 */
package com.allara.teamwork.base.connection.handshake;

public interface HandshakeListener {
	public void onHandshakeTimeout();
}

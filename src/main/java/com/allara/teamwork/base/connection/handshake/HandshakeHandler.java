/*
 * Runs a HandShakeStrategy under a one-shot timeout. startHandShake starts the strategy and
 * schedules a task that reports onHandshakeTimeout to the listener. stopHandShake stops the
 * strategy and cancels that task, so callers must call it once the handshake completes or the
 * timeout still fires. The timeout callback runs on the Timer's own thread, not on the caller's.
 */
package com.allara.teamwork.base.connection.handshake;

import java.util.Timer;
import java.util.TimerTask;

public class HandshakeHandler {
	/**
	 * Fifteen seconds in milliseconds; also used whenever the configured timeout is zero or
	 * negative.
	 */
	private static final int DEFAULT_HANDSHAKE_TIMEOUT_INTERVAL = 15 * 1000;
	
	private HandShakeStrategy handShakeStrategy;
	private int handShakeTimeout = DEFAULT_HANDSHAKE_TIMEOUT_INTERVAL;
	private Timer handShakeTimer;
	private HandshakeListener listener;
	
	public HandshakeHandler(HandShakeStrategy handShakeStrategy) {
		this.handShakeStrategy = handShakeStrategy;
	}
	
	/**
	 * With no listener set, a timeout passes silently.
	 */
	private void handShakeTimeout() {
		if (listener != null)
			listener.onHandshakeTimeout();
	}
	
	public void setHandShakeTimeout(int handShakeTimeout) {
		this.handShakeTimeout = handShakeTimeout;
	}
	
	public void setHandshakeListener(HandshakeListener listener) {
		this.listener = listener; 
	}
	
	public void startHandShake() {
		handShakeStrategy.startHandShake();
		// Each call creates a new Timer and overwrites the field, so stopHandShake cancels only
		// the most recent one.
		handShakeTimer = new Timer();
		handShakeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handShakeTimeout();
			}
		}, handShakeTimeout > 0 ? handShakeTimeout : DEFAULT_HANDSHAKE_TIMEOUT_INTERVAL);
	}
	
	public void stopHandShake() {
		handShakeStrategy.stopHandShake();
		if (handShakeTimer != null) {
			handShakeTimer.cancel();
			handShakeTimer = null;
		}
	}
}

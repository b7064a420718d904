/*
 * Abstract base for a connection that tracks a three-value state and passes events to registered
 * listeners. Subclasses supply start, stop, reconnect, close, isOpened and sendMessage, and report
 * back through the package-private updateConnectionState and dispatchMessage. Listeners sit in
 * copy-on-write lists, so each dispatch loop walks a snapshot. A listener that adds or removes
 * listeners from inside its callback does not disturb the loop in progress.
 */
package com.allara.teamwork.base.connection;

import com.allara.teamwork.base.Utils.DebugLogger;
import com.allara.teamwork.base.connection.message.TBBaseMessage;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TBConnection {
	/**
	 * Package-private, so subclasses in this package can set it directly; here it is only stored
	 * and returned.
	 */
	boolean inBackground;
	
	public static enum ConnectionState {
		DISCONNECTED,
		CONNECTING,
		CONNECTED,
	}

	private ConnectionState connectionState = ConnectionState.DISCONNECTED;
	private CopyOnWriteArrayList<TBConnectionListener> connectionListeners = new CopyOnWriteArrayList<TBConnectionListener>();
	private CopyOnWriteArrayList<TBMessageListener> messageListeners = new CopyOnWriteArrayList<TBMessageListener>();
	
	public void addTBConnectionListener(TBConnectionListener listener) {
		// Null and already registered listeners are ignored, so one registration means one
		// callback per event.
		if (listener != null && !this.connectionListeners.contains(listener)) {
			this.connectionListeners.add(listener);
		}
	}
	
	public void addTBMessageListener(TBMessageListener listener) {
		if (listener != null && !this.messageListeners.contains(listener)) {
			this.messageListeners.add(listener);
		}
	}
	
	public abstract void close(Exception e);
	
	public ConnectionState getConnectionState() {
		return this.connectionState;
	}
	
	public boolean isConnected() {
		return this.connectionState == ConnectionState.CONNECTED;
	}
	
	public boolean isInBackground() {
		return this.inBackground;
	}
	
	public abstract boolean isOpened();
	
	public abstract void reconnect();
	
	public void removeTBConnectionListener(TBConnectionListener listener) {
		this.connectionListeners.remove(listener);
	}
	
	public void removeTBMessageListener(TBMessageListener listener) {
		this.messageListeners.remove(listener);
	}
	
	public abstract void sendMessage(TBBaseMessage message);
	
	public void setInBackground(boolean inBackground) {
		this.inBackground = inBackground;
	}
	
	public abstract void start();
	
	public abstract void stop();
	
	/**
	 * Only real transitions notify: setting the current state again does nothing, and its
	 * exception is dropped. The method is synchronized, so listeners run on the caller's thread
	 * while the lock is held, and a second transition waits until every listener has returned from
	 * the first.
	 */
	synchronized void updateConnectionState(ConnectionState newState, Exception exception) {
		if (this.connectionState != newState) {
			this.connectionState = newState;
			DebugLogger.i("TBConnection", "State changed: " + this.connectionState.name());
			for (TBConnectionListener listener : this.connectionListeners) {
				listener.onStateChanged(this, this.connectionState, exception);
			}
		}
	}
	
	/**
	 * Not synchronized, so messages are delivered on whatever thread the subclass calls this from,
	 * in listener registration order.
	 */
	void dispatchMessage(TBBaseMessage message) {
		for (TBMessageListener listener : this.messageListeners) {
			listener.onMessageReceived(message);
		}
	}

}

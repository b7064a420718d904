/*
 * Keeps one push connection alive as a bound Android service. onCreate registers a receiver for
 * connectivity broadcasts, and onDestroy unregisters it before disconnecting. connect either
 * creates and starts the first PushConnection or reconnects the current one, and
 * handleConnectivityChange reconnects only an existing connection. The connection field is shared
 * state: it is null until connect runs and goes back to null once disconnect closes it. Clients
 * reach the instance through PushBinder, and static accessors read or set the network type and
 * name for a given service.
 */
package com.torvedor.talkbox.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import unnamed.ConnectivityReceiver;
import unnamed.PushConnection;
import unnamed.Logger;

public class TBPushService extends Service {
	private int networkType;
	private TBConnectService connectService;
	protected PushConnection connection;
	
	/**
	 * The binder.
	 */
	private IBinder binder = new PushBinder();
	/**
	 * Handed this service when it is built, and registered only between onCreate and onDestroy.
	 */
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Logger.debug("TBPushService - onStart");
	    super.onStart(intent, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		Logger.debug("TBPushService - onCreate");
		
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Logger.debug("TBPushService - onDestroy");
		
		// Unregistering first means no connectivity broadcast can reach the service after
		// disconnect has cleared the connection.
		unregisterReceiver(connectivityReceiver);
		disconnect();
		super.onDestroy();
	}
	
	public static int getNetworkType(TBPushService push) {
		return push.networkType;
	}

	/**
	 * @param network the connectivity type
	 * @return a readable name of the network type
	 */
	private String networkName(int network) {
		// Example: TYPE_WIFI gives "Wifi", TYPE_MOBILE gives "Cellular", and any other value, such
		// as -1, gives "No network".
		if (network == ConnectivityManager.TYPE_WIFI) {
			return "Wifi";
		}

		if (network == ConnectivityManager.TYPE_MOBILE) {
			return "Cellular";
		}

		return "No network";
	}

	/**
	 * @param networkType
	 */
	public static void setNetworkType(TBPushService push, int networkType) {
		push.networkType = networkType;
	}

	/**
	 * @param networkType
	 */
	public static String getNetworkName(TBPushService push, int networkType) {
		return push.networkName(networkType);
	}

	/**
	 * Public method to trigger the '[onConnectivityChanged]' method.
	 * 
	 * @param push
	 */
	public static void handleConnectivityChange(TBPushService push) {
		push.onConnectivityChanged();
	}

	/**
	 * Called when network changed.
	 */
	private void onConnectivityChanged() {
		// With no connection yet, a network change is ignored rather than starting one; only
		// connect creates the connection.
		if (connection != null) {
			Logger.notice("Connectivity changed -> Reconnect push connection");
			Logger.trace("reconnect");
			connection.reconnect();
		}
	}

	private void ensureConnected() {
		if (connection == null || !connection.isConnected()) {
			connect();
		}
	}

	public void connect() {
		Logger.trace("connect");
		Logger.notice("Start connecting push connection");

		// Only the first call creates and starts a PushConnection, and later calls reuse it, so
		// the field holds at most one.
		if (connection == null) {
			connection = new PushConnection(this);
			connection.start();
		} else {
			connection.reconnect();
		}
	}
	
	public void setConnectService(TBConnectService connectService) {
		this.connectService = connectService;
	}

	public void disconnect() {
		// A connection whose getState() returns 0 is neither closed nor cleared, so a later
		// connect reconnects that same object.
		if (connection != null && connection.getState() != 0) {
			Logger.notice("Push connection disconnected");
			connection.close();
			connection = null;
		}
	}
	
	/**
	 * Binder class.
	 * 
	 * Internal use.
	 */
	public class PushBinder extends Binder {
		/**
		 * Gets the service.
		 * 
		 * @return the service
		 */
		public TBPushService getService() {
			return TBPushService.this;
		}
	}
}

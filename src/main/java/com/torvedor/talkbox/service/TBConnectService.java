package com.torvedor.talkbox.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ApiClient;
import unnamed.LoginCredentials;
import unnamed.LoginResult;
import unnamed.Logger;
import unnamed.ServiceCallback;
import unnamed.Session;

/**
 * The service TalkBoxApplication starts and binds: it logs in (the server's "login" operation) and
 * keeps one Session per account id, each with its store and live connection, while the app runs. It
 * binds TBPushService for as long as it runs.
 */
public class TBConnectService extends Service {

	public class LocalBinder extends Binder {
		public TBConnectService getService() {
			return TBConnectService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private final HashMap<Integer, Session> sessions = new HashMap<Integer, Session>();
	private final CopyOnWriteArrayList<ServiceCallback> callbacks = new CopyOnWriteArrayList<ServiceCallback>();

	/** The push service, bound while this one runs: it reconnects the current account on connectivity changes. */
	private final ServiceConnection pushConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			TBPushService push = ((TBPushService.PushBinder) service).getService();
			push.setConnectService(TBConnectService.this);
			push.connect();
		}

		public void onServiceDisconnected(ComponentName name) { }
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, TBPushService.class), pushConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unbindService(pushConnection);
		synchronized (this) {
			for (Session session : sessions.values()) session.close();
			sessions.clear();
		}
		super.onDestroy();
	}

	public synchronized Session getSession(int accountId) {
		return sessions.get(accountId);
	}

	/** The account's session, opened from its store on first use; null for account id 0. */
	public synchronized Session openSession(int accountId) {
		if (accountId == 0) return null;
		Session session = sessions.get(accountId);
		if (session == null) {
			session = new Session(this, accountId);
			sessions.put(accountId, session);
		}
		return session;
	}

	/** Ends the account's session: logs it out of the server connection and closes its store. */
	public synchronized void closeSession(int accountId) {
		Session session = sessions.remove(accountId);
		if (session != null) {
			session.setLoggedIn(false);
			session.clearSession();
			session.close();
		}
	}

	public void addServiceCallback(ServiceCallback callback) {
		callbacks.addIfAbsent(callback);
	}

	public void removeServiceCallback(ServiceCallback callback) {
		callbacks.remove(callback);
	}

	/** Logs in (blocking): on success the account's session takes the result and connects. */
	public LoginResult login(LoginCredentials credentials) {
		LoginResult result = ApiClient.login(credentials);
		if (result.isSuccess()) {
			Session session = openSession(result.getAccountId());
			if (session != null) session.applyLogin(result);
		}
		return result;
	}

	/** Logs in on a worker thread; the service callbacks hear start, server search and the result. */
	public void startLogin(final LoginCredentials credentials) {
		new Thread(new Runnable() {
			public void run() {
				for (ServiceCallback callback : callbacks) callback.onLoginStart(credentials);
				LoginResult result = ApiClient.login(credentials);
				Session session = null;
				if (result.isSuccess()) {
					for (ServiceCallback callback : callbacks) callback.onSearchingServer(credentials);
					session = openSession(result.getAccountId());
					if (session != null) session.applyLogin(result);
				}
				Logger.info("login " + (result.isSuccess() ? "succeeded" : "failed: " + result.getMessage()));
				for (ServiceCallback callback : callbacks) callback.onLoginComplete(credentials, result, session);
			}
		}, "login").start();
	}

	public synchronized void onAppForeground() {
		for (Session session : sessions.values()) session.setInBackground(false);
	}

	public synchronized void onAppBackground() {
		for (Session session : sessions.values()) session.setInBackground(true);
	}
}

/*
 * Keeps one network connection alive in a bound Android service and drives it from network
 * changes. A client binds with the LocalBinder action, gets the service, calls createConnection
 * and then startConnection, and can later close, stop or reconnect it. The single tbConnection
 * field is shared under the service's monitor, and every method that touches it is synchronized. A
 * connectivity receiver registered in onCreate calls reconnectConnection when a network is up and
 * disconnectConnection when it is lost. onDestroy unregisters that receiver and closes the
 * connection.
 */
package com.allara.teamwork.base.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.allara.teamwork.base.Utils.DebugLogger;
import com.allara.teamwork.base.api.TeamworkApiConfig;
import com.allara.teamwork.base.connection.IpPort;
import com.allara.teamwork.base.connection.TBConnection;
import com.allara.teamwork.base.connection.TBTCPConnection;
import com.allara.teamwork.base.connection.TBTCPConnectionConfigure;
import com.allara.teamwork.base.session.AccessToken;

import java.util.ArrayList;

public class TeamworkService extends JobIntentService {
    /**
     * Job id handed to JobIntentService for every enqueue of this class.
     */
    private static final int JOB_ID = 1;
    private final IBinder mBinder = new LocalBinder();
    /**
     * The only live connection, read and replaced only while holding this service's lock.
     */
    private TBConnection tbConnection = null;
    private boolean isBroadcastReceiverRegistered;

    /**
     * We need to call this method to start JobIntentService
     */
    public static void enqueueWork(Context context, Intent intent) {
        DebugLogger.i("TeamworkService", "TeamworkService enqueueWork.");
        // A null context or intent is dropped silently, with nothing queued.
        if (context == null)
            return;
        if (intent == null)
            return;
        enqueueWork(context, TeamworkService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Callback for new requests
    }

    public synchronized void closeConnection() {
        if (tbConnection != null) {
            // Captures the current instance so the worker thread closes this exact connection even
            // if the field is replaced meanwhile.
            final TBConnection connection = tbConnection;
            new Thread(new Runnable() {
                public void run() {
                    // Closing runs on its own thread, so callers such as onDestroy on the main
                    // thread do not wait for it.
                    connection.close(null);
                    synchronized (TeamworkService.this) {
                        // Clears the field only if it still holds the closed connection, so one
                        // made by a later createConnection is kept.
                        if (tbConnection == connection)
                            tbConnection = null;
                    }
                }
            }).start();
        }
    }

    public synchronized TBConnection createConnection(AccessToken accessToken, String appKey, String username,
                                                      String password, TBTCPConnectionConfigure tbtcpConnectionConfigure, ArrayList<IpPort> connectionList) {
        // Any previous connection is closed synchronously, under the lock, so at most one
        // connection exists at a time.
        if (tbConnection != null) {
            tbConnection.close(null);
            tbConnection = null;
        }

        // Default settings, used only when the caller passes no configuration.
        TBTCPConnectionConfigure config = new TBTCPConnectionConfigure(true, true, true, 1);
        if(tbtcpConnectionConfigure == null) {
            tbConnection = new TBTCPConnection(this.getApplicationContext(), accessToken, appKey, TeamworkApiConfig.INSTANCE.getAPI_DOMAIN(), username, password, config, connectionList);
        } else {
            tbConnection = new TBTCPConnection(this.getApplicationContext(), accessToken, appKey, TeamworkApiConfig.INSTANCE.getAPI_DOMAIN(), username, password, tbtcpConnectionConfigure, connectionList);
        }

        // Same instance that getTBConnection returns until the next create or close.
        return tbConnection;
    }

    public synchronized void disconnectConnection() {
        if (tbConnection != null) {
            final TBConnection connection = tbConnection;
            new Thread(new Runnable() {
                public void run() {
                    // stop leaves the field set, unlike closeConnection, so reconnectConnection
                    // can revive the same connection later.
                    connection.stop();
                }
            }).start();
        }
    }

    synchronized public TBConnection getTBConnection() {
        return tbConnection;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The application binds with LocalBinder's name as the action; the job scheduler binds
        // without one and gets the job engine's binder.
        return LocalBinder.class.getName().equals(intent.getAction()) ? mBinder : super.onBind(intent);
    }

    @Override
    public void onCreate() {
        // The receiver is registered on every create and paired with the unregister in onDestroy.
        super.onCreate();
        // Register broadcast receiver
        if (mBroadcastReceiver != null) {
            registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            isBroadcastReceiverRegistered = true;
        }

        DebugLogger.i("TeamworkService", "TeamworkService created.");
    }

    @Override
    public void onDestroy() {
        DebugLogger.i("TeamworkService", "TeamworkService destroyed.");

        // Unregister broadcast receiver
        if (mBroadcastReceiver != null) {
            if (isBroadcastReceiverRegistered) {
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered, so the error is logged rather than crashing teardown.
                    unregisterReceiver(mBroadcastReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                isBroadcastReceiverRegistered = false;
            }
        }

        // The close is started before super.onDestroy, on its own thread.
        closeConnection();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLogger.i("TeamworkService", "TeamworkService onStartCommand: " + intent + "/" + flags + "/" + startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        DebugLogger.i("TeamworkService", "TeamworkService onTaskRemoved.");
        super.onTaskRemoved(rootIntent);
    }

    synchronized public void reconnectConnection() {
        if (tbConnection != null) {
            final TBConnection connection = tbConnection;
            new Thread(new Runnable() {
                public void run() {
                    // Reconnect runs off the receiver's main thread.
                    connection.reconnect();
                }
            }).start();
        }
    }

    synchronized public void startConnection() {
        if (tbConnection != null) {
            // Unlike the other connection methods, start runs on the calling thread while the lock
            // is held.
            tbConnection.start();
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLogger.i("TeamworkService", "Broadcast received in TeamworkService: " + intent.getAction());
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A network that is still connecting counts as connected and triggers a reconnect.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

                if (isConnected) {
                    // Network connected, reconnect
                    reconnectConnection();
                } else {
                    // Network disconnected, stop the connection
                    disconnectConnection();
                }
            }
        }
    };

    /**
     * Handed out by onBind only to clients binding with this class's name as the action.
     */
    public class LocalBinder extends Binder {
        public TeamworkService getService() {
            // Return this instance of TeamworkService so clients can call public methods
            return TeamworkService.this;
        }
    }
}

/*
 * Sends repeating heartbeats through AlarmManager to Callback objects, using the same scheme as
 * AlarmTimerService but with its own action, URI and type. Each alarm gets an internal id in its
 * intent's data URI. The instance registers itself as the receiver when the first alarm is added
 * and unregisters when the last is removed. A broadcast looks up the alarm by id, takes a wake
 * lock and runs onSendHeartbeat on a thread pool. Alarms here repeat until they are cancelled.
 */
package com.allara.teamwork.base.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HeartbeatAlarmTimerService extends BroadcastReceiver {

    /**
     * Heartbeats are sent on this pool rather than on the broadcast thread.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    private static final String WAKELOCK_TAG = "TALKBOX_HEARTBEAT_LOCK";
    private static String ALARM_TIMER_INTENT_ACTION;
    private static Uri ALARM_TIMER_CONTENT_URI;
    private static String ALARM_TIMER_CONTENT_TYPE;
    /**
     * This is the internal id behind the map key and the data URI, separate from the caller's
     * alarmId.
     */
    private static int sNextId = 0;

    private final Context applicationContext;
    private final AlarmManager alarmManager;
    /**
     * The map is keyed by internal id. The receiver is registered exactly while it holds entries.
     */
    private final SparseArray<Alarm> alarms;
    private PowerManager.WakeLock wakeLock;
    private static HeartbeatAlarmTimerService instance;

    public interface Callback {
        void onSendHeartbeat(int alarmId);
    }

    static class Alarm {
        public PendingIntent alarmSender;
        public Callback callback;
        public int alarmId;
        public AlarmType type;
    }

    private class Worker implements Runnable {

        private final Alarm alarm;

        public Worker(Alarm alarm) {
            this.alarm = alarm;
        }

        @Override
        public void run() {
            // The hold taken in onReceive keeps the device awake while the heartbeat is sent. The
            // reference-counted lock lets overlapping workers each release their own hold.
            try {
                // Nothing removes the alarm after a heartbeat, so it keeps repeating until
                // cancelScheduledAlarm or stopAll.
                alarm.callback.onSendHeartbeat(alarm.alarmId);
            }
            finally {
                wakeLock.release();
            }
        }
    }

    public HeartbeatAlarmTimerService(Context context) {
        applicationContext = context;
        // Its own action and type keep these broadcasts apart from AlarmTimerService's filter even
        // though both use the package name.
        ALARM_TIMER_INTENT_ACTION = applicationContext.getPackageName() + ".intent.action.HEARTBEAT";
        ALARM_TIMER_CONTENT_URI = Uri.parse("content://" + applicationContext.getPackageName() + "/heartbeat");
        ALARM_TIMER_CONTENT_TYPE = "vnd." + applicationContext.getPackageName() + "/heartbeat";
        alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);

        PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);

        alarms = new SparseArray<>();
    }

    private synchronized void cancelAlarm(Alarm alarm) {
        alarmManager.cancel(alarm.alarmSender);
        int index = alarms.indexOfValue(alarm);
        if (index >= 0) {
            alarms.delete(alarms.keyAt(index));
        }

        // Checking index means only the call that removed the last entry unregisters the receiver,
        // so a second cancel can't throw.
        if (alarms.size() == 0 && index >= 0) {
            applicationContext.unregisterReceiver(this);
        }
    }

    private Alarm findAlarm(Callback callback, int alarmId) {
        int size = alarms.size();
        for (int i=0; i<size; i++) {
            Alarm alarm = alarms.valueAt(i);
            // An alarm matches on callback identity and alarmId together.
            if (alarm.callback == callback && alarm.alarmId == alarmId) {
                return alarm;
            }
        }
        return null;
    }

    public static HeartbeatAlarmTimerService getInstance(Context context) {
        // The first call creates the instance, and later calls return it and ignore their context.
        if (instance == null) {
            instance = new HeartbeatAlarmTimerService(context);
        }
        return instance;
    }

    private static synchronized int nextId() {
        return sNextId++;
    }

    private synchronized void setAlarm(Alarm alarm, long period) {
        // Only PERIODIC alarms are set, and scheduleAlarm always uses that type. A period of 30000
        // first fires about 30 seconds later, then roughly every 30 seconds because the repeat is
        // inexact.
        if (alarm.type == AlarmType.PERIODIC) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + period, period, alarm.alarmSender);
        }
    }

    public synchronized void cancelScheduledAlarm(Callback callback, int alarmId) {
        Alarm alarm = findAlarm(callback, alarmId);
        if (alarm != null) {
            cancelAlarm(alarm);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ALARM_TIMER_INTENT_ACTION)) {
            // The last segment of the data URI is the internal id used as the map key.
            int id = (int) ContentUris.parseId(intent.getData());
            Alarm alarm;
            synchronized (this) {
                alarm = alarms.get(id);
            }
            // The alarm may have been cancelled after its broadcast was sent.
            if (alarm == null) {
                return;
            }
            // The lock is taken before queueing, and the worker's finally block releases it.
            wakeLock.acquire();
            sExecutor.execute(new Worker(alarm));
        }
    }

    public enum AlarmType {
        PERIODIC, ONE_TIME
    }

    public synchronized void scheduleAlarm(Callback callback, int alarmId, long period) {
        Alarm alarm = findAlarm(callback, alarmId);
        if (alarm != null) {
            // Rescheduling keeps the id and PendingIntent and only replaces the pending firing
            // with a new period.
            alarmManager.cancel(alarm.alarmSender);
            alarm.type = AlarmType.PERIODIC;
        }
        else {
            alarm = new Alarm();
            int nextId = nextId();
            Uri uri = ContentUris.withAppendedId(ALARM_TIMER_CONTENT_URI, nextId);
            Intent intent = new Intent(ALARM_TIMER_INTENT_ACTION);
            intent.setDataAndType(uri, ALARM_TIMER_CONTENT_TYPE);
            // With request code 0 and flags 0, each PendingIntent is still distinct because its
            // data URI carries a different internal id.
            alarm.alarmSender = PendingIntent.getBroadcast(applicationContext, 0, intent, 0);

            alarm.callback = callback;
            alarm.alarmId = alarmId;
            alarm.type = AlarmType.PERIODIC;

            // The receiver is registered before the first entry is added, with a filter matching
            // the action plus the MIME type set above.
            if (alarms.size() == 0) {
                IntentFilter intentFilter = IntentFilter.create(ALARM_TIMER_INTENT_ACTION, ALARM_TIMER_CONTENT_TYPE);
                applicationContext.registerReceiver(this, intentFilter);
            }
            alarms.append(nextId, alarm);
        }

        setAlarm(alarm, period);
    }

    public synchronized void stopAll() {
        // cancelAlarm removes the entry, so walk from the end
        for (int i = alarms.size() - 1; i >= 0; i--) {
            cancelAlarm(alarms.valueAt(i));
        }
    }
}

/*
 * Schedules one-time and periodic alarms through AlarmManager and delivers them back to Callback
 * objects. Each alarm gets an internal id that becomes the last segment of its intent's data URI.
 * The same instance is dynamically registered as the receiver when the first alarm is added and
 * unregistered when the last one is removed. On a broadcast, onReceive finds the alarm by that id,
 * holds a wake lock and runs the callback on a thread pool. One-time alarms are then removed.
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

public class AlarmTimerService extends BroadcastReceiver {

    /**
     * Callbacks run on this pool rather than on the thread that delivers broadcasts.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    private static final String WAKELOCK_TAG = "TALKBOX_ALARM_TIMER_LOCK";
    /**
     * These are static but set by every constructor from the package name, and getInstance
     * normally builds only one instance.
     */
    private static String ALARM_TIMER_INTENT_ACTION;
    private static Uri ALARM_TIMER_CONTENT_URI;
    private static String ALARM_TIMER_CONTENT_TYPE;
    /**
     * This internal id keys the alarms map and ends each data URI. It is separate from the
     * caller's alarmId.
     */
    private static int sNextId = 0;

    private final Context applicationContext;
    private final AlarmManager alarmManager;
    /**
     * The map is keyed by internal id and holds only scheduled alarms. The receiver is registered
     * exactly while it is non-empty.
     */
    private final SparseArray<Alarm> alarms;
    private PowerManager.WakeLock wakeLock;
    private static AlarmTimerService instance;

    public interface Callback {
        void onTimerEvent(int alarmId);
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
            // The wake lock was acquired in onReceive before queueing and is released here.
            // Wake locks are reference counted by default, so overlapping workers each pair
            // their own acquire and release.
            try {
                alarm.callback.onTimerEvent(alarm.alarmId);

                if (alarm.type == AlarmType.ONE_TIME) {
                    // One-time alarms are removed after firing, while periodic ones stay until
                    // they are cancelled.
                    cancelAlarm(alarm);
                }
            }
            finally {
                wakeLock.release();
            }
        }
    }

    public AlarmTimerService(Context context) {
        applicationContext = context;
        ALARM_TIMER_INTENT_ACTION = applicationContext.getPackageName() + ".intent.action.ALARM_TIMER";
        ALARM_TIMER_CONTENT_URI = Uri.parse("content://" + applicationContext.getPackageName() + "/alarmtimer");
        ALARM_TIMER_CONTENT_TYPE = "vnd." + applicationContext.getPackageName() + "/alarmtimer";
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

        // The receiver is unregistered only when this call removed the last entry, so a repeat
        // cancel can't unregister a receiver that is no longer registered, which would throw.
        if (alarms.size() == 0 && index >= 0) {
            applicationContext.unregisterReceiver(this);
        }
    }

    private Alarm findAlarm(Callback callback, int alarmId) {
        int size = alarms.size();
        for (int i = 0; i < size; i++) {
            Alarm alarm = alarms.valueAt(i);
            // An alarm matches on callback identity plus alarmId, so one alarmId used with two
            // callbacks gives two separate alarms.
            if (alarm.callback == callback && alarm.alarmId == alarmId) {
                return alarm;
            }
        }
        return null;
    }

    public static AlarmTimerService getInstance(Context context) {
        // The first call creates the instance from its context, and later calls return that
        // instance.
        if (instance == null) {
            instance = new AlarmTimerService(context);
        }
        return instance;
    }

    private static synchronized int nextId() {
        // This uses the class lock, which is separate from the instance lock the callers hold.
        return sNextId++;
    }

    private synchronized void setAlarm(Alarm alarm, long period) {
        // One-time alarms use wall-clock time, so a period of 60000 fires about a minute from now.
        // Periodic alarms use elapsed realtime: the first fires after one period, then roughly
        // every period because the repeat is inexact.
        long time = System.currentTimeMillis() + period;

        if (alarm.type == AlarmType.ONE_TIME) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarm.alarmSender);
        }
        else if (alarm.type == AlarmType.PERIODIC) {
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
            // The data URI ends in the internal id, which parseId extracts for the lookup.
            int id = (int) ContentUris.parseId(intent.getData());
            Alarm alarm;
            synchronized (this) {
                alarm = alarms.get(id);
            }
            // The alarm may have been cancelled after its broadcast was already sent.
            if (alarm == null) {
                return;
            }
            // The lock is taken before queueing so the device stays awake until the worker's
            // finally block releases it.
            wakeLock.acquire();
            sExecutor.execute(new Worker(alarm));
        }
    }

    public enum AlarmType {
        PERIODIC, ONE_TIME
    }

    public synchronized void scheduleAlarm(Callback callback, int alarmId, long period, boolean periodic) {
        Alarm alarm = findAlarm(callback, alarmId);
        if (alarm != null) {
            // Rescheduling keeps the internal id and PendingIntent, cancels the pending firing and
            // may switch the type between one-time and periodic.
            alarmManager.cancel(alarm.alarmSender);
            alarm.type = periodic ? AlarmType.PERIODIC : AlarmType.ONE_TIME;
        }
        else {
            alarm = new Alarm();
            int nextId = nextId();
            Uri uri = ContentUris.withAppendedId(ALARM_TIMER_CONTENT_URI, nextId);
            Intent intent = new Intent(ALARM_TIMER_INTENT_ACTION).setDataAndType(uri, ALARM_TIMER_CONTENT_TYPE);
            // Request code and flags are both 0, but the PendingIntents stay distinct because
            // intent comparison includes the data URI, which differs by internal id.
            alarm.alarmSender = PendingIntent.getBroadcast(applicationContext, 0, intent, 0);
            alarm.callback = callback;
            alarm.alarmId = alarmId;
            alarm.type = periodic ? AlarmType.PERIODIC : AlarmType.ONE_TIME;

            // Registration happens before the first entry is added. The filter matches the action
            // plus the MIME type set on every intent.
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

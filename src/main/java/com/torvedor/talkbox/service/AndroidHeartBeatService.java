/*
 * Implements HeartBeatScheduler with one-shot AlarmManager wake-up alarms, keeping one entry per
 * listener, all broadcasting to this receiver. schedule registers the receiver on the first entry,
 * stores the repeat interval and arms the first alarm after the given delay. When an alarm fires,
 * onReceive finds the entry by the id in the Intent's URI, takes a wake lock and runs
 * HeartBeatTask on a shared pool. The task calls the listener and then, depending on isRepeating,
 * either arms the next one-shot alarm or removes the entry. The instance lock guards the entry
 * array across these threads.
 */
package com.torvedor.talkbox.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PowerManager;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppGlobals;
import unnamed.HeartBeatScheduler;
import unnamed.HeartBeatScheduler.HeartBeatListener;

public class AndroidHeartBeatService extends BroadcastReceiver implements HeartBeatScheduler {
    private static final String WAKE_LOCK_TAG = "TALKBOX_HEARTBEAT";
    private static final String ACTION = "com.torvedor.talkbox.intent.action.HEARTBEAT";
    private static final String MIME_TYPE = "vnd.torvedor.talkbox/heartbeat";
    private static final Uri HEARTBEAT_URI = Uri.parse("content://talkbox/heartbeat");

    private final Context context;
    private final AlarmManager alarmManager;
    private final SparseArray alarms;
    private PowerManager.WakeLock wakeLock;
    /**
     * Static counter, so ids stay unique across instances.
     */
    private static int nextId = 0;

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public AndroidHeartBeatService(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        this.wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        alarms = new SparseArray();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION)) {
            int id = (int)ContentUris.parseId(intent.getData());
            HeartBeatEntry entry;
            synchronized (this) {
                entry = (HeartBeatEntry)alarms.get(id);
            }
            // An id removed before its broadcast arrives finds no entry and is skipped.
            if (entry != null) {
                // Keeps the CPU awake until the next alarm is armed or removed.
                wakeLock.acquire();
                executor.execute(new HeartBeatTask(entry));
            }
        }
    }

    /**
     * interval is the delay before the first beat, and intervalMSecond is the delay used for each
     * re-arm. For example, schedule(l, 0, 30000) beats at once, then every 30 s while
     * l.isRepeating() returns true.
     */
    @Override
    public synchronized void schedule(HeartBeatListener listener, long interval, long intervalMSecond) {
        // Calling schedule again for the same listener reuses its entry and PendingIntent, so
        // there is only ever one entry per listener.
        HeartBeatEntry alarm = findEntry(listener);
        if (alarm == null)
        {
            alarm = new HeartBeatEntry();
            int id = nextRequestId();
            alarm.listener = listener;
            Uri uri = ContentUris.withAppendedId(HEARTBEAT_URI, id);
            Intent intent = new Intent(ACTION).setDataAndType(uri, MIME_TYPE);
            // Request code 0 is shared; the id in the data URI keeps each entry's PendingIntent
            // distinct.
            alarm.alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            alarm.intervalMillis = intervalMSecond;

            // first alarm, register a receiver for the alarm events
            if (alarms.size() == 0) {
                AppGlobals.registerOwnReceiver(context, this, IntentFilter.create(ACTION, MIME_TYPE));
            }
            alarms.append(id, alarm);
        }
        // Applies the new repeat interval to an existing entry as well.
        alarm.intervalMillis = intervalMSecond;

        // Setting an alarm with the same PendingIntent replaces any alarm still pending for it, so
        // rescheduling restarts the countdown.
        armAlarm(alarm, interval);
    }

    @Override
    public synchronized void cancel(HeartBeatListener listener) {
        HeartBeatEntry alarm = findEntry(listener);
        if (alarm != null) {
            removeAlarm(alarm);
        }
    }

    public synchronized void cancelAll() {
        // iterate backwards, removeAlarm shrinks the array
        for (int i = alarms.size() - 1; i >= 0; --i) {
            removeAlarm((HeartBeatEntry)alarms.valueAt(i));
        }
    }

    private HeartBeatEntry findEntry(HeartBeatListener listener) {
        for (int i = 0; i < alarms.size(); ++i) {
        	HeartBeatEntry alarm = (HeartBeatEntry)alarms.valueAt(i);
            // Listeners are matched by identity.
            if (alarm.listener == listener) {
                return alarm;
            }
        }
        return null;
    }

    private synchronized void armAlarm(HeartBeatEntry alarm, long interval) {
        long trigger = System.currentTimeMillis() + interval;
        // Always one-shot; repetition comes from HeartBeatTask arming the next alarm after each
        // beat.
        alarmManager.set(AlarmManager.RTC_WAKEUP, trigger, alarm.alarmIntent);
    }

    private synchronized void removeAlarm(HeartBeatEntry alarm) {
        alarmManager.cancel(alarm.alarmIntent);
        int index = alarms.indexOfValue(alarm);
        if (index >= 0) {
            alarms.delete(alarms.keyAt(index));
        }
        // Unregisters only when this call removed the last entry.
        if (alarms.size() == 0 && index >= 0) {
            context.unregisterReceiver(this);
        }
    }

    private static synchronized int nextRequestId() {
        return nextId++;
    }

    static class HeartBeatEntry {
        public PendingIntent alarmIntent;
        public HeartBeatListener listener;
        public long intervalMillis;
    }

    class HeartBeatTask implements Runnable {
        private final HeartBeatEntry entry;

        public HeartBeatTask(HeartBeatEntry entry) {
            this.entry = entry;
        }

        @Override
        public void run() {
            try {
            	entry.listener.onHeartBeat();
            	// Rearm
            	if(entry.listener.isRepeating()){
            		// isRepeating is asked after every beat, so a listener can end the series by
            		// returning false.
            		armAlarm(entry, entry.intervalMillis);
            	}else{
            		// No arm
            		removeAlarm(entry);            		
            	}
            	
            }
            finally {
                // Released even if the listener throws, pairing with the acquire in onReceive. A
                // throw skips both the re-arm and the removal, which leaves the entry stored with
                // no alarm pending.
                wakeLock.release();
            }
        }
    }

}

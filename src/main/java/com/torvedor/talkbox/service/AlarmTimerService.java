/*
 * Multiplexes many timers onto AlarmManager wake-up alarms that all broadcast to this one
 * receiver, each timer keyed by a listener and request code. schedule creates or updates an entry
 * in the id-keyed SparseArray, registers the receiver when the first entry is added, and arms the
 * alarm. cancel and removeAlarm drop entries and unregister the receiver once none are left. When
 * an alarm fires, onReceive maps the id in the Intent's URI back to its entry, takes a wake lock
 * and runs the listener on a shared thread pool; there one-time entries are removed and the lock
 * is released. The instance lock guards the array across the broadcast and worker threads.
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

/**
 * This class is a wrapper around Android's {@link android.app.AlarmManager}, allowing for multiple
 * timers to be created within a single process.  Since the AlarmManager requires a unique PendingIntent
 * for each timer, this class allocates them from shared broadcast receiver.
 * Timers can optionally automatically re-arm, which is suitable for periodic timers.
 */
public class AlarmTimerService extends BroadcastReceiver {
    private static final String WAKE_LOCK_TAG = "TALKBOX_ALARM_TIMER";
    private static final String ALARM_ACTION = "com.torvedor.talkbox.intent.action.ALARM_TIMER";
    private static final String ALARM_MIME_TYPE = "vnd.torvedor.talkbox/alarmtimer";
    private static final Uri ALARM_URI = Uri.parse("content://talkbox/alarmtimer");

    /**
     * Static, so all instances share one pool, which creates threads as alarm callbacks need them.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Context context;
    private final AlarmManager alarmManager;
    private final SparseArray alarms;
    private PowerManager.WakeLock wakeLock;
    /**
     * Static counter, so ids stay unique across every instance in the process.
     */
    private static int nextId = 0;

    public AlarmTimerService(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        this.wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        alarms = new SparseArray();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ALARM_ACTION)) {
            // The id is the last path segment of the alarm URI built in schedule.
            int id = (int)ContentUris.parseId(intent.getData());
            AlarmEntry entry;
            synchronized (this) {
                entry = (AlarmEntry)alarms.get(id);
            }
            // A broadcast for an id that has already been removed finds no entry and is ignored.
            if (entry != null) {
                // Acquired here and released in AlarmTask's finally block, so the CPU stays awake
                // while the listener runs on another thread.
                wakeLock.acquire();
                executor.execute(new AlarmTask(entry));
            }
        }
    }

    public synchronized void schedule(AlarmListener listener, int requestCode, long timeUntilNext, boolean reArm) {
        AlarmEntry alarm = findAlarm(listener, requestCode);
        // An existing timer keeps its id and PendingIntent; only its pending alarm is cancelled
        // and its mode updated before it is armed again.
        if (alarm != null) {
            alarmManager.cancel(alarm.pendingIntent);
            alarm.mode = reArm ? AlarmMode.PERIODIC : AlarmMode.ONE_TIME;
        }
        else {
            alarm = new AlarmEntry();
            int id = nextRequestId();
            Uri uri = ContentUris.withAppendedId(ALARM_URI, id);
            Intent intent = new Intent(ALARM_ACTION).setDataAndType(uri, ALARM_MIME_TYPE);
            // Request code 0 is shared, but the id in the data URI makes each Intent distinct, so
            // each timer gets its own PendingIntent.
            alarm.pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            alarm.listener = listener;
            alarm.requestCode = requestCode;
            alarm.mode = reArm ? AlarmMode.PERIODIC : AlarmMode.ONE_TIME;

            // first alarm, register a receiver for the alarm events
            if (alarms.size() == 0) {
                AppGlobals.registerOwnReceiver(context, this, IntentFilter.create(ALARM_ACTION, ALARM_MIME_TYPE));
            }
            alarms.append(id, alarm);
        }

        // Both branches arm with the new delay, so rescheduling an existing timer restarts its
        // countdown.
        armAlarm(alarm, timeUntilNext);
    }

    public synchronized void cancel(AlarmListener listener, int requestCode) {
        AlarmEntry alarm = findAlarm(listener, requestCode);
        if (alarm != null) {
            removeAlarm(alarm);
        }
    }

    public synchronized void cancelAll() {
        // iterate backwards, removeAlarm shrinks the array
        for (int i = alarms.size() - 1; i >= 0; --i) {
            removeAlarm((AlarmEntry)alarms.valueAt(i));
        }
    }

    private AlarmEntry findAlarm(AlarmListener listener, int requestCode) {
        int count = alarms.size();
        for (int i = 0; i < count; ++i) {
            AlarmEntry alarm = (AlarmEntry)alarms.valueAt(i);
            // Listeners are matched by identity, so two equal but distinct listener objects count
            // as separate timers.
            if (alarm.listener == listener && alarm.requestCode == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    private synchronized void armAlarm(AlarmEntry alarm, long timeUntilNext) {
        // The trigger is a wall-clock time. A delay of 60000 at time T fires at T + 60000, and a
        // periodic alarm then repeats every 60000 ms, because the delay doubles as the period.
        long trigger = System.currentTimeMillis() + timeUntilNext;
        if (alarm.mode == AlarmMode.ONE_TIME) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, trigger, alarm.pendingIntent);
        }else if (alarm.mode == AlarmMode.PERIODIC) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, trigger, timeUntilNext, alarm.pendingIntent);
        }
    }

    private synchronized void removeAlarm(AlarmEntry alarm) {
        alarmManager.cancel(alarm.pendingIntent);
        int index = alarms.indexOfValue(alarm);
        if (index >= 0) {
            alarms.delete(alarms.keyAt(index));
        }
        // Unregisters only when this call removed the last entry, so removing an entry that is
        // already gone never unregisters a second time.
        if (alarms.size() == 0 && index >= 0) {
            context.unregisterReceiver(this);
        }
    }

    /**
     * Synchronized on the class because nextId is static and shared by all instances.
     */
    private static synchronized int nextRequestId() {
        return nextId++;
    }

    /**
     * Listener interface for receiving scheduled alarms.
     */
    public interface AlarmListener {
        /**
         * Called when a scheduled alarm is triggered.
         * @param requestCode Request code supplied with the scheduled alarm.
         */
        void onAlarm(int requestCode);
    }

    public enum AlarmMode{PERIODIC, ONE_TIME}

    static class AlarmEntry {
        public PendingIntent pendingIntent;
        public AlarmListener listener;
        public int requestCode;
        public AlarmMode mode;
    }

    /**
     * Runs on a pool thread; the listener is called without holding the instance lock.
     */
    class AlarmTask implements Runnable {
        private final AlarmEntry entry;

        public AlarmTask(AlarmEntry entry) {
            this.entry = entry;
        }

        @Override
        public void run() {
            try {
                // notify listener of expiration
                entry.listener.onAlarm(entry.requestCode);

                // Periodic entries stay registered because AlarmManager repeats them itself;
                // one-time entries are dropped after their single callback.
                if (entry.mode == AlarmMode.ONE_TIME) {
                    removeAlarm(entry);
                }
            }
            finally {
                // Released even if the listener throws, pairing with the acquire in onReceive.
                wakeLock.release();
            }
        }
    }

}

package unnamed;

import android.content.Context;
import android.os.PowerManager;

/**
 * The wake lock that turns the screen on for an arriving message (the "auto screen on" setting);
 * released when the chat screen is left.
 */
public class WakeLockHelper {
    private static final long TIMEOUT_MS = 10000;

    private final Context context;
    private PowerManager.WakeLock lock;

    public WakeLockHelper(Context context) {
        this.context = context;
    }

    /** Turns the screen on for a while, when the setting asks for it. */
    @SuppressWarnings("deprecation")
    public synchronized void acquire() {
        if (!Preferences.isAutoScreenOnEnabled() || (lock != null && lock.isHeld())) {
            return;
        }
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        lock = power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "talkbox:message");
        lock.acquire(TIMEOUT_MS);
    }

    public synchronized void release() {
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
        lock = null;
    }
}

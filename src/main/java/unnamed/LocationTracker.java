/*
 * Registers this listener with the GPS and network providers while tracking is on. start and stop
 * are synchronized, and they use a flag to avoid registering twice. Fixes that arrive are not
 * stored here.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Asks the GPS and network providers for location updates while a chat tags its messages with
 * the place (start/stop, paired by the chat screen), so the last known location a message takes
 * is fresh.
 */
public class LocationTracker implements LocationListener {
    /**
     * Each update is requested at most every 30 s, and after a move of at least 50 m.
     */
    private static final long INTERVAL_MS = 30000;
    private static final float DISTANCE_M = 50;

    private boolean tracking;

    /**
     * Returns null until AppGlobals.appContext is set. Every caller treats that as having no
     * location service.
     */
    private LocationManager manager() {
        return AppGlobals.appContext == null ? null
            : (LocationManager) AppGlobals.appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isProviderEnabled(String provider) {
        LocationManager manager = manager();
        // A RuntimeException, such as a SecurityException when permission is missing, counts as
        // the provider being disabled.
        try {
            return manager != null && manager.isProviderEnabled(provider);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public synchronized void start() {
        LocationManager manager = manager();
        // Calling start again while tracking does nothing, so the listener is never registered
        // twice.
        if (tracking || manager == null) {
            return;
        }
        // Each enabled provider is registered on its own. A failure in one does not stop the
        // other, and tracking becomes true if at least one registration succeeds.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    // Using the main looper makes callbacks arrive on the main thread, whatever
                    // thread calls start.
                    manager.requestLocationUpdates(provider, INTERVAL_MS, DISTANCE_M, this,
                        Looper.getMainLooper());
                    tracking = true;
                }
            } catch (RuntimeException e) {
                Logger.warn("location " + provider + ": " + e);
            }
        }
    }

    public synchronized void stop() {
        LocationManager manager = manager();
        if (tracking && manager != null) {
            // removeUpdates drops this listener's registrations with both providers at once.
            manager.removeUpdates(this);
        }
        // The flag is cleared even when the manager is null.
        tracking = false;
    }

    public synchronized boolean isTracking() {
        return tracking;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

/*
 * Checks, under Robolectric, the answers that DartSide gets back on the TB and audio method
 * channels. It checks device facts, the network type as the active network changes, clearing of
 * posted notifications, and the not-implemented reply for an unknown method.
 */
package com.allara.talkboxmessengerflutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import example.DartSide;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void deviceFactsAnswerOnTbMethod() {
        DartSide dart = new DartSide();
        // The OS version is "Android " followed by the platform release string.
        assertEquals("Android " + Build.VERSION.RELEASE, dart.call(DartSide.TB_METHOD, "getSystemOSVersion", null).value);
        Object uuid = dart.call(DartSide.TB_METHOD, "getDeviceUUID", null).value;
        assertNotNull(uuid);
        // A second DartSide must get the same UUID, so the value stays the same across instances.
        assertEquals(uuid, new DartSide().call(DartSide.TB_METHOD, "getDeviceUUID", null).value);
        assertFalse(((String) dart.call(DartSide.TB_METHOD, "getLocaleCountryName", null).value).isEmpty());
        assertFalse(((String) dart.call(DartSide.TB_METHOD, "getIMEI", null).value).isEmpty());
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        DartSide dart = new DartSide();
        ConnectivityManager cm = (ConnectivityManager) dart.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow ConnectivityManager's active network is swapped in place, and each call reads
        // whatever is active at that moment.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("Wifi", dart.call(DartSide.TB_METHOD, "getNetworkType", null).value);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // A mobile network whose subtype is LTE is reported as "4G".
        assertEquals("4G", dart.call(DartSide.TB_METHOD, "getNetworkType", null).value);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the answer is "Unknown", not an error.
        assertEquals("Unknown", dart.call(DartSide.TB_METHOD, "getNetworkType", null).value);
    }

    @Test
    public void cancelAllNotificationRemovesPostedNotifications() {
        DartSide dart = new DartSide();
        NotificationManager nm = (NotificationManager) dart.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification, id 7, is posted straight to the shadow manager, so the test can see
        // the call remove it.
        nm.notify(7, new Notification());
        assertEquals(1, shadowOf(nm).size());
        assertEquals(true, dart.call(DartSide.TB_METHOD, "cancelAllNotification", null).value);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void audioChannelInitsAndUnknownMethodIsNotImplemented() {
        DartSide dart = new DartSide();
        assertEquals(true, dart.call(DartSide.AUDIO_METHOD, "initAudioChannel", null).value);
        // An unknown method name gets a not-implemented reply rather than an error or a value.
        assertTrue(dart.call(DartSide.TB_METHOD, "noSuchMethod", null).notImplemented);
    }
}

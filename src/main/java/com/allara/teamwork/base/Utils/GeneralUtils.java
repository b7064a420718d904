package com.allara.teamwork.base.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

/**
 * Device facts the connection and the plugin send to the server.
 */
public class GeneralUtils {
    private static final String DEVICE_DATA = "DeviceData";
    private static final String UUID_KEY = "UUID";

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /** The language and country, such as en_US. */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getLocaleCountryName() {
        return Locale.getDefault().getDisplayCountry(Locale.ENGLISH);
    }

    /**
     * Made once and kept in the app's data, so it stays the same across launches: it keys the
     * secret SecurityManager stores.
     */
    public static synchronized String getUuid(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(DEVICE_DATA, Context.MODE_PRIVATE);
        String uuid = prefs.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(UUID_KEY, uuid).commit();
        }
        return uuid;
    }

    /**
     * The phone's IMEI where the phone gives it; else fallbackId, else the Android id, else the
     * app's uuid. Never null.
     */
    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context, String fallbackId) {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                deviceId = tm.getDeviceId();
            }
        } catch (SecurityException | UnsupportedOperationException e) {
            DebugLogger.w("GeneralUtils", "No device id: " + e.getMessage());
        }
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = fallbackId;
        }
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = getUuid(context);
        }
        return deviceId;
    }
}

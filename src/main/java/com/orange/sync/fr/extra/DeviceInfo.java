package com.orange.sync.fr.extra;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * What the sync sends about this device: its identifier, maker, model and line number.
 */
public final class DeviceInfo {

    public final TelephonyManager telephonyManager;

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The device's Android id; the model stands in on a device that reports none.
     */
    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null && !id.isEmpty() ? id : Build.MODEL.replace(' ', '_');
    }

    /** The id the backend files this device's prefs and calendar lock under. */
    public String getDeviceKey() {
        return getDeviceId();
    }

    /** The id the backend files this device's SMS prefs and lock under. */
    public String getClientId() {
        return getDeviceId();
    }

    /**
     * The device description the SyncML client sends.
     */
    public com.gallavio.syncml.spds.DeviceConfig getDeviceConfig() {
        com.gallavio.syncml.spds.DeviceConfig config = new com.gallavio.syncml.spds.DeviceConfig();
        config.deviceId = getDeviceId();
        config.manufacturer = getManufacturer();
        config.model = getModel();
        return config;
    }

    public static String getManufacturer() {
        return capitalize(Build.MANUFACTURER);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /** "samsung" gives "Samsung"; null or "" come back unchanged. */
    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}

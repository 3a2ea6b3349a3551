/*
 * Builds a device identifier from IMEI, Wi-Fi MAC and ANDROID_ID. If any lookup throws, it falls
 * back to a random UUID generated once and persisted in shared preferences.
 */
package com.jalrafen.sdk.utils.common.app;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdUtils {

    private static String tag = DeviceIdUtils.class.getSimpleName();

    /**
     * The fully qualified class name serves as the preferences file name.
     */
    private static final String SP_NAME = DeviceIdUtils.class.getName();
    private static final String SP_KEY__UUID = "key_uuid";

    private static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    private static String getTelephonyDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * The UUID is saved on first use, so later calls return the same value.
     */
    private static String getSpUuid(Context context) {
        SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(context, SP_NAME);
        String result = sharedPreferencesUtils.load(SP_KEY__UUID);
        if (TextUtils.isEmpty(result)) {
            result = UUID.randomUUID().toString();
            sharedPreferencesUtils.save(SP_KEY__UUID, result);
        }
        return result;
    }

    public static String getUniqueDeviceId(Context context) {
        String result;
        try {
            String mac = getMacAddress(context);
            String imei = getTelephonyDeviceId(context);
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null imei or androidId is concatenated as the text "null". A null MAC throws on
            // replace and falls back to the UUID, as does a SecurityException from a missing
            // permission.
            result = imei + mac.replace(":", "") + androidId;
        } catch (Exception e) {
            result = getSpUuid(context);
        }
        return result;
    }
}

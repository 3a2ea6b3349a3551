/*
 * Tests whether Build.MANUFACTURER, lower-cased, contains one maker's name; a null value gives
 * false.
 */
package com.jalrafen.sdk.utils.common.os;

import android.os.Build;

/**
 * 小米 MIUI 系统判断
 */
public class MIUIUtils {

    public static boolean isMIUI() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null && manufacturer.toLowerCase().contains("xiaomi");
    }
}

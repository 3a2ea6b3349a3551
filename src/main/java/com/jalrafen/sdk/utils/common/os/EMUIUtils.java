/*
 * Holds two public mutable static fields and tests whether Build.MANUFACTURER, lower-cased,
 * contains one maker's name; a null value gives false.
 */
package com.jalrafen.sdk.utils.common.os;

import android.os.Build;

/**
 * 华为 EMUI 系统判断及其推送 token
 */
public class EMUIUtils {

    public static String token;
    public static boolean isNeedToVerify = false;

    public static boolean isEMUI() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null && manufacturer.toLowerCase().contains("huawei");
    }
}

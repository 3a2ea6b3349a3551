/*
 * Static pass-throughs to SharedPref for boolean, int and string values by key, with fixed
 * defaults for the int and string reads.
 */
package com.evrodor.dingbox.common;

import com.evrodor.dingbox.common.sharepref.SharedPref;

public class LocalConfig {

    public static boolean getBooleanPref(String key, boolean defVal) {
        return SharedPref.getBooleanOrDefault(key, defVal);
    }

    public static void putBooleanPref(String key, boolean val) {
        SharedPref.putBoolean(key, val);
    }

    public static int getIntPref(String key) {
        // A missing int key reads as -1.
        return SharedPref.getIntOrDefault(key, -1);
    }

    public static void putIntPref(String key, int val) {
        SharedPref.putInt(key, val);
    }

    public static String getStringPref(String key) {
        // A missing string key reads as the empty string rather than null.
        return SharedPref.getStringOrDefault(key, "");
    }

    public static void putStringPref(String key, String val) {
        SharedPref.putString(key, val);
    }
}

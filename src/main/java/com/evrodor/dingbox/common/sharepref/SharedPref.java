/*
 * Static facade over SharePrefWrapper that reads and writes strings, booleans and ints, with every
 * call going to the store named 'sp_default'. init just passes the context on to the wrapper.
 */
package com.evrodor.dingbox.common.sharepref;

import android.content.Context;

public class SharedPref {
    public static void init(Context context) {
        SharePrefWrapper.init(context);
    }

    /**
     * String read/write
     */
    public static final void putString(String key, String value) {
        SharePrefWrapper.putString("sp_default", key, value);
    }

    public static final String getStringOrDefault(String key, String defValue) {
        return SharePrefWrapper.getString("sp_default", key, defValue);
    }

    public static String getString(String key) {
        // Passes null as the default value to getStringOrDefault.
        return getStringOrDefault(key, null);
    }

    /**
     * Boolean read/write
     */
    public static final void putBoolean(String key, boolean value) {
        SharePrefWrapper.putBoolean("sp_default", key, value);
    }

    public static final boolean getBooleanOrDefault(String key, boolean defValue) {
        return SharePrefWrapper.getBoolean("sp_default", key, defValue);
    }

    /**
     * Integer read/write
     */
    public static final void putInt(String key, int value) {
        SharePrefWrapper.putInt("sp_default", key, value);
    }

    public static final int getIntOrDefault(String key, int defValue) {
        return SharePrefWrapper.getInt("sp_default", key, defValue);
    }
}

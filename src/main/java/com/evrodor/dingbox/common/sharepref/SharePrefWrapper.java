package com.evrodor.dingbox.common.sharepref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in named SharedPreferences files.
 */
public class SharePrefWrapper {

    private static SharePrefWrapper instance;
    private final Context context;

    private SharePrefWrapper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new SharePrefWrapper(context);
        }
    }

    public static SharePrefWrapper getInstance() {
        return instance;
    }

    private static SharedPreferences sp(String file) {
        return instance.context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void putString(String file, String key, String value) {
        sp(file).edit().putString(key, value).apply();
    }

    public static String getString(String file, String key, String defValue) {
        return sp(file).getString(key, defValue);
    }

    public static void putBoolean(String file, String key, boolean value) {
        sp(file).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String file, String key, boolean defValue) {
        return sp(file).getBoolean(key, defValue);
    }

    public static void putInt(String file, String key, int value) {
        sp(file).edit().putInt(key, value).apply();
    }

    public static int getInt(String file, String key, int defValue) {
        return sp(file).getInt(key, defValue);
    }
}

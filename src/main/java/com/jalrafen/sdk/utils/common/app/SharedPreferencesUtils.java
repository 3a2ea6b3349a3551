/*
 * Thin wrapper that stores and reads string values in one named SharedPreferences file.
 */
package com.jalrafen.sdk.utils.common.app;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

    private SharedPreferences mSharedPreferences;
    private Context mContext;

    public SharedPreferencesUtils(Context context, String sharedPreferencesName) {
        this.mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(sharedPreferencesName, Context.MODE_APPEND);
    }

    public void save(String key, String val) {
        // commit writes synchronously on the calling thread.
        mSharedPreferences.edit().putString(key, val).commit();
    }

    public String load(String key) {
        // Returns null when the key was never saved.
        return mSharedPreferences.getString(key, null);
    }

}

/*
 * Reads a string from a Bundle and falls back to the default when the bundle is null or when the
 * key is absent or maps to null.
 */
package com.jalrafen.sdk.utils.tools;

import android.os.Bundle;

public class IntentUtils {

    public static String getString(Bundle bundle, String key, String defaultValue) {
        if (bundle == null) {
            return defaultValue;
        }
        String value = bundle.getString(key);
        return value == null ? defaultValue : value;
    }
}

/*
 * Supplies the login Intent from a loginer installed through init and kept in a static field.
 */
package com.jalrafen.sdk.core.sdk.utils;

import android.content.Context;
import android.content.Intent;

public class LoginUtils {
    private static IMemoLoginer loginer;

    /**
     * Returns null when init has not been called or was given null, so callers must check before
     * starting an activity with it.
     */
    public static Intent getLoginIntent(Context context) {
        Intent intent = null;
        if (loginer != null) {
            intent = loginer.getLoginIntent(context);
        }
        return intent;
    }

    public static void init(IMemoLoginer loginer) {
        LoginUtils.loginer = loginer;
    }

    public interface IMemoLoginer {
        /**
         * 获取登录的Intent(startActivity)
         */
        Intent getLoginIntent(Context context);

        void startScaleLogoActivity(Context context);
    }

}

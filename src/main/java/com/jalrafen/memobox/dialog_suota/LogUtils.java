/*
 * Static wrappers that pass each tag with a message, or with an exception, to the same-named
 * method of the SDK's LogUtils. They add no filtering or formatting of their own.
 */
package com.jalrafen.memobox.dialog_suota;

/**
 * Firmware update log, through the SDK's logger.
 */
public class LogUtils {

    public static void i(String tag, String msg) {
        com.jalrafen.sdk.core.sdk.utils.LogUtils.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        com.jalrafen.sdk.core.sdk.utils.LogUtils.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        com.jalrafen.sdk.core.sdk.utils.LogUtils.e(tag, msg);
    }

    public static void e(String tag, Exception ex) {
        com.jalrafen.sdk.core.sdk.utils.LogUtils.e(tag, ex);
    }
}

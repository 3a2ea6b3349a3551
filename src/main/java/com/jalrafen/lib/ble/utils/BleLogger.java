/*
 * Static logging front end that sends every message through one replaceable ILogger under the
 * fixed Android tag "BleConnection", putting the caller's own tag inside the message text. Each
 * level method builds "[tag] msg", optionally adding the device id and name, and debug messages
 * get a long arrow prefix. timeout logs at error level with a "#timeout" marker. A DefaultLogger
 * writing to android.util.Log is used until setLogger installs another.
 */
package com.jalrafen.lib.ble.utils;

import android.util.Log;

import com.jalrafen.lib.ble.device.IBleDevice;

public final class BleLogger {

    private static final String TAG = "BleConnection";

    /**
     * Shared by every caller in the process; replacing it affects all later log calls at once.
     */
    private static ILogger logger = new DefaultLogger();

    public static void setLogger(ILogger logger) {
        // A null argument is ignored, so the previous logger stays in place.
        if(logger != null) {
            BleLogger.logger = logger;
        }
    }

    public static void i(String tag, String msg, IBleDevice device) {
        logger.i(TAG, getMessage(tag, msg, device));
    }

    public static void i(String tag, String msg) {
        logger.i(TAG, getMessage(tag, msg));
    }

    public static void w(String tag, String msg, IBleDevice device) {
        logger.w(TAG, getMessage(tag, msg, device));
    }

    public static void w(String tag, String msg) {
        logger.w(TAG, getMessage(tag, msg));
    }

    public static void e(String tag, String msg, IBleDevice device) {
        logger.e(TAG, getMessage(tag, msg, device));
    }

    public static void e(String tag, String msg) {
        logger.e(TAG, getMessage(tag, msg));
    }

    public static void timeout(String tag, String msg) {
        logger.e(TAG, getTimeoutMessage(tag, msg));
    }

    private static String getTimeoutMessage(String tag, String msg) {
        // %-20s left-justifies the tag and pads it to 20 characters without cutting longer tags,
        // e.g. tag "Scan" gives "[Scan                ] #timeout msg".
        return String.format("[%-20s] #timeout %s",tag, msg);
    }

    private static String getMessage(String tag, String msg) {
        return String.format("[%-20s] %s",tag, msg);
    }

    /**
     * The device must be non-null because its id and name are read directly; the name is padded to
     * 20 characters like the tag.
     */
    private static String getMessage(String tag, String msg, IBleDevice device) {
        return String.format("[%-20s][%s--%-20s] %s",
                tag,
                device.getDeviceId(),
                device.getName(),
                msg);
    }

    public static void d(String tag, String s) {
        logger.d(TAG, "--------------------------------------------------> " + getMessage(tag, s));

    }
    public static void d(String tag, String s, IBleDevice device) {
        logger.d(TAG, "--------------------------------------------------> " + getMessage(tag, s, device));
    }


    /**
     * Used until setLogger is called; each level maps straight to the matching android.util.Log
     * method.
     */
    private static class DefaultLogger implements ILogger {
        @Override
        public void i(String tag, String msg) {
            Log.i(tag, msg);
        }

        @Override
        public void e(String tag, String msg) {
            Log.e(tag, msg);
        }

        @Override
        public void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public void w(String tag, String msg) {
            Log.w(tag, msg);
        }
    }

    public interface ILogger {
        void i(String tag, String msg);
        void w(String tag, String msg);
        void e(String tag, String msg);
        void d(String tag, String msg);
    }
}

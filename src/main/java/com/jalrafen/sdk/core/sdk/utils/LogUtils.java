/*
 * Forwards log calls to one logger supplied through init and held in a static field shared by all
 * callers. Every level has a two-argument form and a form with a method name, each passed to the
 * matching logger method; when no logger is set, every call does nothing.
 */
package com.jalrafen.sdk.core.sdk.utils;

public class LogUtils {

    /**
     * Stays null until init runs; passing null to init again turns logging off.
     */
    private static IMemoLogger logger = null;

    public static void init(IMemoLogger logger) {
        LogUtils.logger = logger;
    }

    public static void d(final String tag, String msg) {
        if (logger != null) logger.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        traceEven(tag, null, msg);
        if (logger != null) logger.e(tag, msg);
    }

    public static void e(String tag, Exception ex) {
        // Reads ex.getMessage() before the null check on the logger, so ex must not be null even
        // when no logger is set.
        traceEven(tag, ex, ex.getMessage());
        if (logger != null) logger.e(tag, ex);
    }

    private static void traceEven(String tag, Exception ex, String message) {
    }

    public static void w(String tag, String msg) {
        if (logger != null) logger.w(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (logger != null) logger.i(tag, msg);
    }

    public static void d(String tag, String mtd, String msg) {
        if (logger != null) logger.d(tag, mtd, msg);
    }

    public static void e(String tag, String mtd, String msg) {
        // The tracing hook gets the method name folded into the text, e.g. mtd "scan" and msg
        // "fail" give "(scan)fail", while the logger still receives them as separate arguments.
        traceEven(tag, null, "(" + mtd + ")" + msg);
        if (logger != null) logger.e(tag, mtd, msg);
    }

    public static void w(String tag, String mtd, String msg) {
        if (logger != null) logger.w(tag, mtd, msg);
    }

    public static void i(String tag, String mtd, String msg) {
        if (logger != null) logger.i(tag, mtd, msg);
    }

    public static void printHexString(String hint, byte[] b) {
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
        }
    }

    public interface IMemoLogger {
        void d(String tag, String msg);
        void e(String tag, String msg);
        void e(String tag, Exception ex);
        void w(String tag, String msg);
        void i(String tag, String msg);

        void d(String tag, String mtd, String msg);
        void e(String tag, String mtd, String msg);
        void w(String tag, String mtd, String msg);
        void i(String tag, String mtd, String msg);
    }

}

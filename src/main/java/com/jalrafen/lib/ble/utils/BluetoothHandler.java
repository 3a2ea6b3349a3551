/*
 * Static wrapper that sends every Runnable and Message to one Handler bound to the main looper, so
 * work posted from any thread runs on the main thread in queue order. The private constructor
 * keeps it from being instantiated.
 */
package com.jalrafen.lib.ble.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class BluetoothHandler {

    private BluetoothHandler() {
    }

    /**
     * Created when the class loads; Looper.getMainLooper is available from any thread, so the
     * first caller's thread does not matter.
     */
    private static Handler operationHandler = new Handler(Looper.getMainLooper());

    private static Handler getOperationHandler() {
        return operationHandler;
    }

    public static void post(Runnable r) {
        getOperationHandler().post(r);
    }
    public static void post(Runnable r, long delayMillis) {
        getOperationHandler().postDelayed(r, delayMillis);
    }
    public static void postAtFrontOfQueue(Runnable r) {
        getOperationHandler().postAtFrontOfQueue(r);
    }
    /**
     * uptimeMillis uses the SystemClock.uptimeMillis time base, not wall-clock time.
     */
    public static void postAtTime(Runnable r, long uptimeMillis) {
        getOperationHandler().postAtTime(r, uptimeMillis);
    }
    public static void postAtTime(Runnable r, Object token, long uptimeMillis) {
        getOperationHandler().postAtTime(r, token, uptimeMillis);
    }

    public static void sendMessage(Message message) {
        getOperationHandler().sendMessage(message);
    }
    public static void sendMessageDelayed(Message msg, long delayMillis) {
        getOperationHandler().sendMessageDelayed(msg, delayMillis);
    }
    public static void sendMessageAtFrontOfQueue(Message msg) {
        getOperationHandler().sendMessageAtFrontOfQueue(msg);
    }
    public static void sendMessageAtTime(Message msg, long uptimeMillis) {
        getOperationHandler().sendMessageAtTime(msg, uptimeMillis);
    }

    public static void sendEmptyMessage(int what) {
        getOperationHandler().sendEmptyMessage(what);
    }

    /**
     * Takes the time first and the message code second, the reverse of Handler's own order, and
     * swaps them in the call below.
     */
    public static void sendEmptyMessageAtTime(long uptimeMillis, int what) {
        getOperationHandler().sendEmptyMessageAtTime(what, uptimeMillis);
    }

    public static void sendEmptyMessageDelayed(int what, long delayMillis) {
        getOperationHandler().sendEmptyMessageDelayed(what, delayMillis);

    }

}

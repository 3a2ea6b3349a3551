/*
 * Singleton that runs one-shot timeouts. scheduleTimeout queues a WHAT_TIMEOUT message carrying
 * the ITimeoutable on a background HandlerThread, and removeSchedule drops pending messages for
 * that same object. When a delay expires, the background handler posts onTimeout to the main
 * thread, so callbacks run alongside other main-thread work.
 */
package com.jalrafen.lib.ble.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class TimeoutManager {
    private static final String TAG = TimeoutManager.class.getSimpleName();

    public static final int WHAT_TIMEOUT = 0x00;
    /**
     * Created eagerly, so the timeout thread starts as soon as the class loads.
     */
    private static TimeoutManager INSTANCE = new TimeoutManager();

    private Handler timeoutHandler;

    public static TimeoutManager getInstance() {
        return INSTANCE;
    }

    private TimeoutManager() {
        timeoutHandler = TimeoutHandler.create();
    }

    public void scheduleTimeout(ITimeoutable timeoutable, long timeMillis) {
        BleLogger.i(TAG, String.format("Schedule Timeout Task with Timeoutable:%s, time:%d", timeoutable, timeMillis));
        // Scheduling the same object twice queues two messages, and each fires unless it is
        // removed first.
        timeoutHandler.sendMessageDelayed(Message.obtain(timeoutHandler, WHAT_TIMEOUT, timeoutable), timeMillis);
    }

    public void removeSchedule(ITimeoutable timeoutable) {
        BleLogger.i(TAG, String.format("Remove Timeout Task with Timeoutable:%s", timeoutable));
        // Matches by object identity and removes every pending message for this timeoutable; a
        // timeout already handed to the main thread still runs.
        timeoutHandler.removeMessages(WHAT_TIMEOUT, timeoutable);
    }

    private static class TimeoutHandler extends Handler {
        public static TimeoutHandler create() {
            // The thread is started here and is not stopped anywhere in this class.
            HandlerThread timeoutThread = new HandlerThread("timeout_thread");
            timeoutThread.start();
            return new TimeoutHandler(timeoutThread);
        }

        private Handler eventHandler;

        private TimeoutHandler(HandlerThread timeoutThread) {
            super(timeoutThread.getLooper());
            eventHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case WHAT_TIMEOUT:
                    final ITimeoutable timeoutable = (ITimeoutable) msg.obj;
                    // Moves the callback from the timeout thread to the main thread, so onTimeout
                    // never runs on the background thread.
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            BleLogger.i(TAG, String.format("OnTimeout with Timeoutable:%s", timeoutable));
                            timeoutable.onTimeout();
                        }
                    });
                    break;
            }
            super.dispatchMessage(msg);
        }
    }

    public interface ITimeoutable {
        void onTimeout();
    }
}

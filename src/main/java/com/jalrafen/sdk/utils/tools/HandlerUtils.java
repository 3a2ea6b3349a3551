/*
 * Gives the app a main-thread Handler and two lazily started background HandlerThreads, one behind
 * the shared sub handler and one exposed only as a Looper. Each thread is created once under its
 * own lock with a double null check, and getLooper waits until the new thread's looper is ready.
 * Runnables posted without delay through the sub handler run one at a time, in posting order, on
 * that single thread.
 */
package com.jalrafen.sdk.utils.tools;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class HandlerUtils {
    private static volatile HandlerThread handerThread = null;
    /**
     * Bound to the main looper when the class loads, so runUITask posts work to the UI thread from
     * any thread.
     */
    private static Handler uiHandler = new Handler(Looper.getMainLooper());
    public static Handler mSubHandler = null;
    private static byte[] lock = new byte[0];
    private static byte[] msgLoopLock = new byte[0];
    private static volatile HandlerThread mMsgLoopThread = null;

    public static Handler getSubHandler() {
        if (mSubHandler == null) {
            synchronized (lock) {
                if (mSubHandler == null) {
                    // Creating the handler here also starts the thread behind getNUILooper on
                    // first use.
                    mSubHandler = new Handler(getNUILooper());
                }
            }
        }

        return mSubHandler;
    }

    public static void postNotUIHandler(Runnable r) {
        getSubHandler().post(r);
    }

    public static void postNotUIHandlerDelayed(Runnable r, long ms) {
        getSubHandler().postDelayed(r, ms);
    }

    public static Looper getNUIMsgLooper() {
        if (mMsgLoopThread == null) {
            synchronized (msgLoopLock) {
                if (mMsgLoopThread == null) {
                    HandlerThread thread = new HandlerThread("HandlerUtils.getNUIMsgLooper");
                    thread.start();
                    mMsgLoopThread = thread;
                }
            }
        }
        return mMsgLoopThread.getLooper();
    }

    public static Looper getNUILooper() {
        if (handerThread == null) {
            synchronized (HandlerUtils.class) {
                if (handerThread == null) {
                    HandlerThread thread = new HandlerThread("TheadUtils.handerThread");
                    thread.start();
                    handerThread = thread;
                }
            }
        }

        return handerThread.getLooper();

    }

    public static void runUITask(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public static void runUITask(Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(runnable, delayMillis);
    }
}

/*
 * Provides two lazily created HandlerThreads, one for file and database work and one
 * general-purpose, plus two cached thread pools for sub-thread and network tasks. Work posted to a
 * handler runs one task at a time, in post order, on its thread, while pool tasks run in parallel
 * with no ordering. Nothing here shuts down these threads or pools, so they live as long as the
 * process.
 */
package com.jalrafen.sdk.utils.tools;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {

    private static HandlerThread sFileThread;
    private static Handler sFileHandler;
    private static HandlerThread sSubThread;
    private static Handler sSubHandler;
    private static final ExecutorService sSubExecutor = Executors.newCachedThreadPool();
    private static final ExecutorService sNetWorkExecutor = Executors.newCachedThreadPool();

    /**
     * 文件/数据库操作线程
     */
    public static synchronized Handler getFileThreadHandler() {
        // The method is synchronized so that concurrent first calls create only one thread. The
        // thread is started before getLooper, which waits until the looper exists.
        if (sFileHandler == null) {
            sFileThread = new HandlerThread("memo_file_thread");
            sFileThread.start();
            sFileHandler = new Handler(sFileThread.getLooper());
        }
        return sFileHandler;
    }

    public static synchronized Handler getSubThreadHandler() {
        if (sSubHandler == null) {
            sSubThread = new HandlerThread("memo_sub_thread");
            sSubThread.start();
            sSubHandler = new Handler(sSubThread.getLooper());
        }
        return sSubHandler;
    }

    /**
     * Creates the sub HandlerThread on first use, as getSubThreadHandler does.
     */
    public static Looper getSubThreadLooper() {
        return getSubThreadHandler().getLooper();
    }

    public static void executeOnSubThread(Runnable runnable) {
        // Runs on the cached pool, not on the sub HandlerThread, so these tasks may overlap and
        // have no order relative to handler posts.
        sSubExecutor.execute(runnable);
    }

    public static void executeOnNetWorkThread(Runnable runnable) {
        sNetWorkExecutor.execute(runnable);
    }
}

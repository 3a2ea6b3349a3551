/*
 * Lowers the priority of the other threads while the UI is busy and restores them afterwards.
 * Callers report busy or idle through moniterThreadPriority, which posts a message to a
 * main-looper handler. Saving, lowering and restoring therefore all run on the main thread, and
 * the saved-priority map needs no locking. A busy report lowers threads once and arms a
 * seven-second resume; later busy reports only push that resume back, and an idle report or the
 * timer restores the saved priorities.
 */
package com.jalrafen.sdk.utils.tools;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.LongSparseArray;

public class ThreadPriorityManager {

    private static final long DELAY_RESUME = 7000;
    private static int lowPriority = Thread.MIN_PRIORITY;
    /**
     * Maps thread id to its priority before lowering; a non-empty map means threads are currently
     * lowered.
     */
    private static LongSparseArray<Integer> lastPrioritys = new LongSparseArray<Integer>(40);

    private static final int MSG_RESUME = 1;
    private static final int MSG_SET = 2;
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESUME:
                    resumeLastPrioritys();
                    break;
                case MSG_SET:
                    setThreadRunInLowPriority();
                    break;
            }
        }
    };

    private static void setThreadRunInLowPriority() {
        // Re-arming the resume on every busy message brings priorities back at most seven seconds
        // after the last busy report, even if no idle report arrives.
        mHandler.removeMessages(MSG_RESUME);
        mHandler.sendEmptyMessageDelayed(MSG_RESUME, DELAY_RESUME);
        // Lowers only when nothing is saved, so a second busy message cannot overwrite the
        // originals with the already-lowered value.
        if (lastPrioritys.size() <= 0) {
            Thread[] threads = getThreads();
            // With fewer than two slots in the group there is nothing to lower, so the pending
            // resume is cancelled.
            if (threads.length < 2) {
                mHandler.removeMessages(MSG_RESUME);
            } else {
                for (Thread t : threads) {
                    // Skips the thread whose id is 1, empty array slots and threads that have
                    // ended.
                    if (t != null && t.getId() != 1 && t.isAlive()) {
                        lastPrioritys.put(t.getId(), t.getPriority());
                        t.setPriority(lowPriority);
                    }
                }
            }
        }
    }

    private static Thread[] getThreads() {
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        int aliveCount = tg.activeCount();
        Thread[] threads = new Thread[aliveCount];
        // activeCount is an estimate; enumerate fills at most the array's length and leaves any
        // spare slots null, which is why callers check for null.
        tg.enumerate(threads);
        return threads;
    }

    private static void resumeLastPrioritys() {
        if (lastPrioritys.size() > 0) {
            Thread[] threads = getThreads();
            for (Thread t : threads) {
                if (t != null && t.isAlive()) {
                    // 0 is the default for ids that were not saved, including threads started
                    // after the lowering. Thread priorities run from 1 to 10, so 0 never marks a
                    // saved entry.
                    int priority = lastPrioritys.get(t.getId(), 0);
                    if (priority != 0) {
                        t.setPriority(priority);
                    }
                }
            }
            // Clearing allows lowering again on the next busy message and drops entries for
            // threads that have died.
            lastPrioritys.clear();
        }
    }

    public static void moniterThreadPriority(boolean uiBusy) {
        mHandler.sendEmptyMessage(uiBusy ? MSG_SET : MSG_RESUME);
    }
}

/*
 * Relays user actions on alarms (added, deleted, skipped, delayed, taken) to one feedback handler
 * set through init. Each static method checks for a handler and forwards the same alarm; with none
 * set the call is dropped. The device-event dispatcher uses onTaken and onSkipped when a new
 * record report arrives.
 */
package com.jalrafen.sdk.core.sdk.utils;

import com.jalrafen.sdk.core.sdk.MemoAlarm;

public class UserFeedbackUtils {

    /**
     * Static and shared by every caller; a later init replaces the earlier handler.
     */
    private static IMemoUserFeedback memoUserFeedback = null;

    public static void init(IMemoUserFeedback memoUserFeedback) {
        UserFeedbackUtils.memoUserFeedback = memoUserFeedback;
    }

    public static void onAddAlarm(MemoAlarm memoAlarm) {
        if (memoUserFeedback != null) {
            memoUserFeedback.onAddAlarm(memoAlarm);
        }
    }

    public static void onDeleteAlarm(MemoAlarm memoAlarm) {
        if (memoUserFeedback != null) {
            memoUserFeedback.onDeleteAlarm(memoAlarm);
        }
    }

    public static void onSkipped(MemoAlarm memoAlarm) {
        if (memoUserFeedback != null) {
            memoUserFeedback.onSkipped(memoAlarm);
        }
    }

    /**
     * The delay value is forwarded as given, with no range check.
     */
    public static void onDelayed(MemoAlarm memoAlarm, int delay) {
        if (memoUserFeedback != null) {
            memoUserFeedback.onDelayed(memoAlarm, delay);
        }
    }

    public static void onTaken(MemoAlarm memoAlarm) {
        if (memoUserFeedback != null) {
            memoUserFeedback.onTaken(memoAlarm);
        }
    }

    public interface IMemoUserFeedback {
        /**
         * 添加完闹铃之后的通知
         */
        void onAddAlarm(MemoAlarm memoAlarm);
        /**
         * 删除闹铃时
         */
        void onDeleteAlarm(MemoAlarm memoAlarm);

        /**
         * 跳过此次服药
         */
        void onSkipped(MemoAlarm memoAlarm);

        /**
         * 延迟此次服药
         */
        void onDelayed(MemoAlarm memoAlarm, int delay);

        /**
         * 服用、吃完药、已服
         */
        void onTaken(MemoAlarm memoAlarm);
    }
}

/*
 * Passes alarms to one notifier set through init and reports whether it succeeded.
 */
package com.jalrafen.sdk.core.sdk.utils;

import com.jalrafen.sdk.core.sdk.MemoAlarm;

public class NotifyUtils {

    private static IMemoNotifier memoNotifier = null;

    public static void init(IMemoNotifier memoNotifier) {
        NotifyUtils.memoNotifier = memoNotifier;
    }

    /**
     * Returns false without calling anything when no notifier is set; otherwise returns the
     * notifier's own result.
     */
    public static boolean onNotify(MemoAlarm memoAlarm) {
        return memoNotifier != null && memoNotifier.onNotify(memoAlarm);
    }

    public interface IMemoNotifier {
        /**
         * 收到提醒时的处理
         * 可以是震动、播放铃声、弹窗等
         * @return true 代表成功，false 代表不成功
         */
        boolean onNotify(MemoAlarm memoAlarm);
    }

}

/*
 * Holds a user-feedback callback and an alarm notifier, set through chained with-methods that each
 * return this instance so both can be set in one expression; each getter returns null until its
 * setter has been called.
 */
package com.jalrafen.sdk.core.sdk.listener;

import com.jalrafen.sdk.core.sdk.utils.NotifyUtils;
import com.jalrafen.sdk.core.sdk.utils.UserFeedbackUtils;

public class MemoSDKListener {
    private UserFeedbackUtils.IMemoUserFeedback memoUserFeedback;
    private NotifyUtils.IMemoNotifier memoNotifier;

    public MemoSDKListener withUserFeedback(UserFeedbackUtils.IMemoUserFeedback memoUserFeedback) {
        this.memoUserFeedback = memoUserFeedback;
        return this;
    }

    public MemoSDKListener withAlarmNotifier(NotifyUtils.IMemoNotifier memoNotifier) {
        this.memoNotifier = memoNotifier;
        return this;
    }

    public UserFeedbackUtils.IMemoUserFeedback getMemoUserFeedback() {
        return memoUserFeedback;
    }

    public NotifyUtils.IMemoNotifier getMemoNotifier() {
        return memoNotifier;
    }
}

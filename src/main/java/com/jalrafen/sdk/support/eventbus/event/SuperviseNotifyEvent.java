/*
 * Carries one MemoBox.SuperviseUserMsg for subscribers. The constructor and setter store the
 * reference unchecked, so it may be null or replaced after posting.
 */
package com.jalrafen.sdk.support.eventbus.event;

import com.jalrafen.protocol.memobox.MemoBox;

public class SuperviseNotifyEvent {

    private MemoBox.SuperviseUserMsg superviseUserMsg;

    public SuperviseNotifyEvent(MemoBox.SuperviseUserMsg superviseUserMsg) {
        this.superviseUserMsg = superviseUserMsg;
    }

    public MemoBox.SuperviseUserMsg getSuperviseUserMsg() {
        return superviseUserMsg;
    }

    public void setSuperviseUserMsg(MemoBox.SuperviseUserMsg superviseUserMsg) {
        this.superviseUserMsg = superviseUserMsg;
    }
}

/*
 * Carries an int reason code, fixed at construction and only readable afterwards.
 */
package com.jalrafen.sdk.support.eventbus.event;

/**
 * 登出事件
 */

public class LogoutEvent {
    private int reason;

    public LogoutEvent(int reason) {
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}

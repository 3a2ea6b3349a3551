/*
 * Carries an int result code. Only 0 counts as success, so any other value, e.g. 3, makes
 * isSuccess false.
 */
package com.jalrafen.sdk.support.eventbus.event;

/**
 * 登录事件
 */

public class LoginEvent {
    /**
     * 登录成功
     */
    public static final int RESULT_CODE_SUCCESS         = 0;

    /**
     * Always overwritten by the only constructor.
     */
    private int code = 0;

    public LoginEvent(int code) {
        this.code = code;
    }

    /**
     * 是否操作成功
     */
    public boolean isSuccess() {
        return code == RESULT_CODE_SUCCESS;
    }

    public int getCode() {
        return code;
    }
}

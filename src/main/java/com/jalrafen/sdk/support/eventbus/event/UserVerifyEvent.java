/*
 * Unlike LoginEvent, success here is code 1; RESULT_CODE_FAILURE (2) and any other value make
 * isSuccess false.
 */
package com.jalrafen.sdk.support.eventbus.event;

/**
 * 帐号验证
 */

public class UserVerifyEvent {
    /**
     * 登录成功
     */
    public static final int RESULT_CODE_SUCCESS         = 1;
    /**
     * 登录失败
     */
    public static final int RESULT_CODE_FAILURE         = 2;


    /**
     * Always replaced by the constructor; no getter exposes the code.
     */
    private int code = 0;

    public UserVerifyEvent(int code) {
        this.code = code;
    }

    /**
     * 是否操作成功
     */
    public boolean isSuccess() {
        return code == RESULT_CODE_SUCCESS;
    }
}

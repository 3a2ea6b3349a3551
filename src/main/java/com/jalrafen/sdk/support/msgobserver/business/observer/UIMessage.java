/*
 * Plain data holder delivered to observers through onUpdate; every field is public and none is
 * checked.
 */
package com.jalrafen.sdk.support.msgobserver.business.observer;

public class UIMessage {

    /**
     * 命令
     */
    public String mCmd;

    public int mCmdCode;

    /**
     * 用于回调的类名
     */
    public String className;

    /**
     * 用于回调的对象
     */
    public Object obj;

    public int code;
}

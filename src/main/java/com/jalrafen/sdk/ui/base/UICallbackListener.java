package com.jalrafen.sdk.ui.base;

/**
 * Description: 消息处理接口
 */
public interface UICallbackListener {

    /**
     * 命令执行成功
     */
    public boolean onSuccess(int reqCode, Object rspObj, String className);

    /**
     * 命令执行失败
     */
    public boolean onFailure(int reqCode, int errCode, Object rspObj, String className);

}

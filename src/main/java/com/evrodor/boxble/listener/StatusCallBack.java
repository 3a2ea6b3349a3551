package com.evrodor.boxble.listener;

/**
 * 设备状态回调接口
 */

public interface StatusCallBack {
    /**
     * 设备状态准备完毕时回调
     */
    public void onStatusReady();

    /**
     * 状态变化是回调
     * @param protocolStatus
     */
    public void onStatusChanged(int protocolStatus);

    /**
     * 获取状态失败时回调
     */
    public void onStatusError();
}

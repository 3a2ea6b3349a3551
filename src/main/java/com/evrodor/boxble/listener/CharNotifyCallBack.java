package com.evrodor.boxble.listener;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Notify 回调事件接口
 */

public interface CharNotifyCallBack {
    /**
     * 当前特征-notification 已打开
     */
    void onNotifyEnabled();

    /**
     * 设置特征-notification 后的结果回调
     * @param descriptor
     */
    void onNotifyEnableResult(BluetoothGattDescriptor descriptor);

    /**
     * 当前特征-notification 已关闭
     */
    void onNotifyDisabled();

    /**
     * 取消特征-notification 后的结果回调
     * @param descriptor
     */
    void onNotifyDisableResult(BluetoothGattDescriptor descriptor);
}

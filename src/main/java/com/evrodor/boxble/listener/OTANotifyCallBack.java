package com.evrodor.boxble.listener;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Has the same four events as CharNotifyCallBack, but every method name carries an Ota prefix.
 * This lets one class implement both interfaces without the methods clashing.
 */
public interface OTANotifyCallBack {
    /**
     * 当前特征-notification 已打开
     */
    void onOtaNotifyEnabled();

    /**
     * 设置特征-notification 后的结果回调
     * @param descriptor
     */
    void onOtaNotifyEnableResult(BluetoothGattDescriptor descriptor);

    /**
     * 当前特征-notification 已关闭
     */
    void onOtaNotifyDisabled();

    /**
     * 取消特征-notification 后的结果回调
     * @param descriptor
     */
    void onOtaNotifyDisableResult(BluetoothGattDescriptor descriptor);
}

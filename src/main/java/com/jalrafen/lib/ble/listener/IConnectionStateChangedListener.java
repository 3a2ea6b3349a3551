/*
 * Callback receiving the device whose Bluetooth connection state has just changed.
 */
package com.jalrafen.lib.ble.listener;

import com.jalrafen.lib.ble.device.IBleDevice;

public interface IConnectionStateChangedListener {
    /**
     * 蓝牙连接状态变化事件。
     *
     * @param device 连接状态发生改变的设备。
     */
    void onConnectionStateChanged(IBleDevice device);
}

package com.evrodor.boxble.listener;

import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * 连接回调接口
 */

public interface ConnectCallBack {
    /**
     * 连接至Gatt Service成功
     */
    void onConnected();

    /**
     * 断开连接
     */
    void onDisconnected();

    /**
     * 连接失败
     */
    void onConnectFailed();

    /**
     * 连接超时
     */
    void onConnectTimeout();

    /**
     * 连接上服务
     */
    void onServicesDiscovered(List<BluetoothGattService> gattServices);
}

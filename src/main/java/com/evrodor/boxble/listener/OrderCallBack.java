/*
 * Abstract callback for a single order, tagged with a key given at construction. Subclasses handle
 * the response, the written acknowledgement and the timeout.
 */
package com.evrodor.boxble.listener;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class OrderCallBack {
    /**
     * Set only by the constructor and read through getOrderKey. There is no setter.
     */
    private String orderKey;

    public OrderCallBack(String orderKey) {
        this.orderKey = orderKey;
    }

    /**
     * 指令回调
     *
     * @param status 0为成功
     */
    public abstract void onOrderResponse(int status, BluetoothGattCharacteristic characteristic);

    /**
     * 指令已写入
     */
    public abstract void onOrderWritten(BluetoothGattCharacteristic characteristic);

    /**
     * 指令超时
     */
    public abstract void onOrderTimeout();

    public String getOrderKey() {
        return orderKey;
    }
}

/*
 * Callback for OTA order events: a response with a status and its characteristic, an
 * acknowledgement that the order was written, and a start signal.
 */
package com.evrodor.boxble.listener;

import android.bluetooth.BluetoothGattCharacteristic;

public interface OTAOrderCallBack {
    /**
     * 指令回调
     * @param status 0为成功
     */
    void onOtaOrderResponse(int status, BluetoothGattCharacteristic characteristic);

    /**
     * 指令已写入
     */
    void onOtaOrderWritten(BluetoothGattCharacteristic characteristic);

    void onOtaOrderStart();
}

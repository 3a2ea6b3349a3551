/*
 * Abstract scan listener whose subclasses implement the start, device-found and stop hooks. Its
 * built-in legacy LE scan callback forwards each scan result to onDeviceFound.
 */
package com.evrodor.boxble.listener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;

public abstract class OnDeviceScanListener {

    /**
     * The RSSI argument is dropped here, so subclasses see only the device and its raw scan record
     * bytes.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            onDeviceFound(device,scanRecord);
        }
    };
    ScanCallback scanCallback;


    /**
     *在蓝牙开始扫描时回调
     */
    public abstract void onScanStart();

    /**
     * 当发现设备时调用
     *
     * @param device     搜到的设备
     * @param scanRecord 扫描的记录(字节码中包含箱子的配置信息)
     */
    public abstract void onDeviceFound(BluetoothDevice device, byte[] scanRecord);

    /**
     * 当扫描停止时调用
     */
    public abstract void onScanStop();




    public BluetoothAdapter.LeScanCallback getLeScanCallback() {
        return leScanCallback;
    }

    public ScanCallback getScanCallback() {
        return scanCallback;
    }
}

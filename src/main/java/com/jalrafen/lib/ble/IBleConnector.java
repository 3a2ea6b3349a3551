package com.jalrafen.lib.ble;

import android.bluetooth.BluetoothGatt;

import com.jalrafen.lib.ble.listener.IConnectionStateChangedListener;
import com.jalrafen.lib.ble.listener.IOnConnectListener;
import com.jalrafen.lib.ble.listener.IOnDisconnectListener;
import com.jalrafen.lib.ble.listener.OnBluetoothGattCallbackListener;
import com.jalrafen.lib.ble.protocol.IProtocol;

/**
 * A tool to manage {@link android.bluetooth.BluetoothGatt}.
 */
public interface IBleConnector<PROTOCOL extends IProtocol> {

    /**
     * Connectors are built by BleLib.registerBleDevice and reached through
     * IBleDevice.getConnector. BleDeviceDiscovery resumes scanning only from the connect
     * listener's callbacks, so connect must always end in either onConnected or onConnectFailure.
     */
    PROTOCOL getProtocolInterface();

    /**
     * Get BluetoothGatt object.
     *
     * @return if the connection had not been connected, this method will return null.
     */
    BluetoothGatt getBluetoothGatt();

    /**
     * If the Gatt was connected.
     */
    boolean isConnected();

    /**
     * If the Gatt was connecting.
     */
    boolean isConnecting();

    /**
     * If the Gatt was disconnected.
     */
    boolean isDisconnected();

    /**
     * If the Gatt was disconnecting the connection.
     */
    boolean isDisconnecting();

    /**
     * Connect to this IBleDevice.
     *
     * @param listener connection listener.
     */
    void connect(IOnConnectListener listener);

    /**
     * Disconnect from this IBleDevice.
     *
     * @param listener disconnection result listener.
     */
    void disconnect(IOnDisconnectListener listener);

    void registerConnectionStateChangedListener(IConnectionStateChangedListener listener);

    void unregisterConnectionStateChangedListener(IConnectionStateChangedListener listener);

    void registerBluetoothGattCallbackListener(OnBluetoothGattCallbackListener listener);

    void unregisterBluetoothGattCallbackListener(OnBluetoothGattCallbackListener listener);

    /**
     * 清除缓存
     */
    boolean refreshCache();
}

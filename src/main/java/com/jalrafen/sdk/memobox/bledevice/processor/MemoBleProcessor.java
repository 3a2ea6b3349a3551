/*
 * Adapts the generic BLE library to MemoBox boxes, parsing each scan record with
 * MemoDeviceUtils.parseUuids into an id, a service UUID list and a protocol flag. The processor is
 * its own discovery filter, admitting only advertisements with a MemoBox service UUID whose id the
 * local device manager does not already hold. Found devices become unbound MemoBoxDeviceEntity
 * objects, which the factory and connect matcher returned here later use to connect and pick the
 * protocol version.
 */
package com.jalrafen.sdk.memobox.bledevice.processor;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.jalrafen.lib.ble.BleConnector;
import com.jalrafen.lib.ble.BleDeviceDiscovery;
import com.jalrafen.lib.ble.IBleProcessor;
import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.protocol.IProcessorFactory;
import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.memobox.bledevice.protocol.MemoProcessorFactory;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;

import java.util.UUID;

/**
 * MemoBox的设备处理器
 *
 */

public class MemoBleProcessor implements IBleProcessor, BleDeviceDiscovery.IDiscoveryMatcher {
    private static final String TAG = MemoBleProcessor.class.getSimpleName();
    private Context context;

    public MemoBleProcessor(Context context) {
        this.context = context;
    }

    /**
     * Derives the id the same way createDevice and both matchers do, so ids from discovery,
     * creation and connection compare equal.
     */
    @Override
    public String getDeviceId(BluetoothDevice bleDevice, int rssi, byte[] scanRecord) {
        MemoDeviceUtils.BleAdvertiseData data = MemoDeviceUtils.parseUuids(scanRecord);
        return MemoDeviceUtils.convertToDiviceId(data.deviceId);
    }

    @Override
    public IBleDevice createDevice(BluetoothDevice bleDevice, int rssi, byte[] scanRecord) {
        MemoDeviceUtils.BleAdvertiseData data = MemoDeviceUtils.parseUuids(scanRecord);
        // 创建device
        MemoBoxDeviceEntity deviceInfo = new MemoBoxDeviceEntity();
        deviceInfo.setName(bleDevice.getName());
        deviceInfo.setDeviceId(MemoDeviceUtils.convertToDiviceId(data.deviceId));
        deviceInfo.setIsBind(false);
        BleLogger.i(TAG, "#ScanForDiscoverCallback onDeviceFound | device : " + bleDevice.getName() + " | " + bleDevice.getAddress() + " | isNewProtocol? " + data.isNewProtoVersion);
        return deviceInfo;
    }

    /**
     * Expects the MemoBoxDeviceEntity that createDevice builds; any other IBleDevice type fails
     * the cast with ClassCastException.
     */
    @Override
    public IProcessorFactory getProtocolProcessorFactory(IBleDevice device) {
        return new MemoProcessorFactory((MemoBoxDeviceEntity) device);
    }

    /**
     * Returns a fresh matcher whatever the device; the target id is read from the device passed to
     * its match call instead.
     */
    @Override
    public BleConnector.IConnectMatcher getConnectMatcher(IBleDevice ibleDevice) {
        return new MemoConnectMatcher();
    }

    @Override
    public BleDeviceDiscovery.IDiscoveryMatcher getDiscoveryMatcher() {
        return this;
    }

    @Override
    public boolean match(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        boolean isMemoboxDevice = false;
        MemoDeviceUtils.BleAdvertiseData data = MemoDeviceUtils.parseUuids(scanRecord);

        for (UUID uuid : data.uuids) {
            if (uuid != null && AppConstants.UUID.MEMO_BOX_SERVICE_UUID.equals(uuid.toString())) {
                isMemoboxDevice = true;
                break;
            } else if (uuid != null && AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID.equals(uuid.toString())) {
                isMemoboxDevice = true;
                break;
            }
        }

        // Advertisements whose dayPos lies from 2 through 7 are rejected even with a matching
        // UUID; a dayPos of 1 or 8 keeps the result.
        if (data.dayPos > 1 && data.dayPos < 8) {
            isMemoboxDevice = false;
        }

        // 判断是否与本地缓存不重复
        isMemoboxDevice &= !BaseApplication.mQQCore.mMemoBoxDeviceManager.contains(MemoDeviceUtils.convertToDiviceId(data.deviceId));


        if (isMemoboxDevice) {
            BleLogger.i(TAG, "on found: " + bluetoothDevice.getAddress() + "  | Is new memobox device?" + isMemoboxDevice);
        }
        return isMemoboxDevice;
    }
}

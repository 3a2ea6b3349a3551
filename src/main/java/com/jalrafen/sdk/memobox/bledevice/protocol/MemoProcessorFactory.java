/*
 * Chooses the protocol processor for a MemoBox at connect time, based on the version flag parsed
 * from the scan record seen at that moment.
 */
package com.jalrafen.sdk.memobox.bledevice.protocol;

import android.bluetooth.BluetoothDevice;

import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.engine.IBleIO;
import com.jalrafen.lib.ble.protocol.IProcessorFactory;
import com.jalrafen.lib.ble.protocol.ProtocolProcessor;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;

public class MemoProcessorFactory implements IProcessorFactory {
    private IBleDevice device;

    public MemoProcessorFactory(MemoBoxDeviceEntity device) {
        this.device = device;
    }

    @Override
    public ProtocolProcessor getProcessor(BluetoothDevice bluetoothDevice, IBleIO bleIO, int rssi, byte[] scanRecord) {
        ProtocolProcessor processor = null;

        // False only when a null device was passed to the constructor, in which case the caller
        // receives null.
        if (device instanceof MemoBoxDeviceEntity) {
            MemoDeviceUtils.BleAdvertiseData data = MemoDeviceUtils.parseUuids(scanRecord);
            // New-protocol advertisements get ProtocolV2Processor, all others ProtocolV1Processor,
            // both bound to the same entity and BLE IO.
            if (data.isNewProtoVersion) {
                processor = new ProtocolV2Processor((MemoBoxDeviceEntity) device, bleIO);
            } else {
                processor = new ProtocolV1Processor((MemoBoxDeviceEntity) device, bleIO);
            }

        }

        return processor;
    }

}

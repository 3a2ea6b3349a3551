/*
 * Scans for nearby devices whose advertised name starts with DingBox and passes each new one to a
 * ScanDevicesCommandListenr. execute starts a scan only when the manager is not already scanning;
 * otherwise the listener gets error 0. Found devices are collected in a list local to that execute
 * call, so each device is reported once, and the whole list is handed over when the scan stops.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothDevice;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OnDeviceScanListener;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.modle.BTDevice;
import com.evrodor.boxble.order.command.base.BaseCommand;

import java.util.ArrayList;
import java.util.List;

public class ScanDevicesCommand extends BaseCommand {

    public ScanDevicesCommand(ScanDevicesCommandListenr<BTDevice> listener) {
        super(listener, null);
        cancel();
    }

    @Override
    public void execute(final BLEManager bleConn) {
        super.execute(bleConn);

        if (!getBleManager().isScanning()) {
            final List<BTDevice> devices = new ArrayList<>();

            getBleManager().startScan(new OnDeviceScanListener() {
                @Override
                public void onDeviceFound(BluetoothDevice device, byte[] scanRecord) {
                    BTDevice btDevice = new BTDevice(device, scanRecord);
                    if (isDingBoxDevice(device)) {
                        // The duplicate check relies on BTDevice equality; a device seen again is
                        // neither stored nor reported.
                        if (!devices.contains(btDevice)) {
                            devices.add(btDevice);
                            getScanListener().onDeviceFound(btDevice);
                        }
                    }
                }

                @Override
                public void onScanStart() {
                    // The start of the scan is reported to the listener as onComplete.
                    getScanListener().onComplete();
                }

                @Override
                public void onScanStop() {
                    getScanListener().onScanFinished(devices);
                }
            });
        } else {
            getListener().onError(0);
        }
    }

    @Override
    public OrderCallBack createCallBack() {
        // No order is written to the device, so no order callback is created.
        return null;
    }

    public boolean isDingBoxDevice(BluetoothDevice devicesName) {
        String deviceName = devicesName.getName();

        // Devices that report no name are rejected.
        return deviceName != null && deviceName.startsWith("DingBox");
    }

    @SuppressWarnings("unchecked")
    public ScanDevicesCommandListenr<BTDevice> getScanListener() {
        return (ScanDevicesCommandListenr<BTDevice>) super.getListener();
    }

    public interface ScanDevicesCommandListenr<T> extends CommandListener {

        void onDeviceFound(T device);

        void onScanFinished(List<T> devices);
    }
}

/*
 * Repeatedly scans for nearby BLE devices that the processor's discovery matcher accepts, connects
 * to each new one, reports it to the discover listeners once connected, and then disconnects it.
 * All start and stop requests are turned into messages on a main-looper Handler, and a scan only
 * starts while isDiscovering is true. A match stops scanning, creates and registers the device
 * with BleLib, and keeps it in connectingDevices until the connect result arrives. The next scan
 * is then scheduled 100 ms later. BleLib must be initialised before construction, because the
 * constructor calls getDiscoveryMatcher on its processor.
 */
package com.jalrafen.lib.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.listener.IOnConnectListener;
import com.jalrafen.lib.ble.listener.IOnDisconnectListener;
import com.jalrafen.lib.ble.scanner.BleScanner;
import com.jalrafen.lib.ble.scanner.callback.BleScanCallback;
import com.jalrafen.lib.ble.scanner.callback.ScanForAllCallback;
import com.jalrafen.lib.ble.utils.BleLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The BLE device discovery class.
 * 此类用于发现周围的设备。
 */
@TargetApi(18)
public class BleDeviceDiscovery {

    private static final String TAG = BleDeviceDiscovery.class.getSimpleName();
    private static final int WHAT_START_SCAN = 0;
    private static final int WHAT_START_DISCOVERING = 2;
    private static final int WHAT_STOP_DISCOVERING = 3;
    private final BluetoothAdapter bluetoothAdapter;
    private BleScanner scanner;
    private List<IBleDevice> devices;
    private List<IOnDiscoverListener> listeners;
    private HashMap<String, IBleDevice> connectingDevices;
    /**
     * Set and cleared only inside the handler; WHAT_START_SCAN messages do nothing while it is
     * false, which is what ends the rescan loop.
     */
    private boolean isDiscovering = false;
    private Context context;
    /**
     * Counts consecutive scan start failures; the retry delay grows linearly: 1000 ms after the
     * first failure, 2000 ms after the second, and so on until a scan starts.
     */
    private int retryForScanCount = 0;
    private IBleProcessor bleProcessor;
    private IDiscoveryMatcher matcher;
    /**
     * Runs every state change on the main thread, so the flag checks and scanner calls below are
     * ordered with each other.
     */
    private Handler eventHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case WHAT_START_SCAN:
                    if (isDiscovering) {
                        scanner.startScan(scanForDiscoverCallback);
                    }
                    break;

                case WHAT_START_DISCOVERING:
                    // A second start while discovering, or while the scanner is already busy, is
                    // dropped; start(0) then queues an immediate WHAT_START_SCAN.
                    if (!isDiscovering && !scanner.isScanning()) {
                        isDiscovering = true;
                        start(0);
                    }
                    break;

                case WHAT_STOP_DISCOVERING:
                    if (isDiscovering) {
                        isDiscovering = false;
                        // Drops any scan already scheduled by a timeout, failure or connect
                        // result.
                        eventHandler.removeMessages(WHAT_START_SCAN);
                        scanner.stopScan(scanForDiscoverCallback);
                        // Devices still connecting are disconnected but left in connectingDevices;
                        // their connect callbacks may still call start(100), which queues a scan
                        // that is ignored because isDiscovering is now false.
                        for (IBleDevice device : connectingDevices.values()) {
                            device.getConnector().disconnect(new IOnDisconnectListener() {
                                @Override
                                public void onDisconnected(IBleDevice device) {
                                    BleLogger.i(TAG, "Stop scan & disconnected", device);
                                }

                                @Override
                                public void onDisconnectFailure(IBleDevice device) {
                                    BleLogger.e(TAG, "Stop scan & disconnect fail...", device);
                                }
                            });
                        }
                        BleLogger.i(TAG, "Stop scan & connecting size : " + connectingDevices.size());
                    }
                    break;

                default:
                    super.dispatchMessage(msg);
                    break;
            }
        }
    };
    /**
     * One instance serves every scan, so stopScan is given the same callback that startScan used.
     */
    private ScanForDiscoverCallback scanForDiscoverCallback;

    public BleDeviceDiscovery(Context context) {
        this.context = context;
        bleProcessor = BleLib.asBleLib().getBleProcessor();
        matcher = bleProcessor.getDiscoveryMatcher();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        devices = new ArrayList<>();
        listeners = new ArrayList<>();
        connectingDevices = new HashMap<>();
        scanner = new BleScanner(context, bluetoothAdapter);
        scanForDiscoverCallback = new ScanForDiscoverCallback();
    }

    /**
     * 注册一个新设备监听。
     */
    public void registerDicoverListener(IOnDiscoverListener listener) {
        // Duplicates, judged by the listener's equals, are ignored.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 解除一个新设备监听。
     */
    public void unregisterDicoverListener(IOnDiscoverListener listener) {
        listeners.remove(listener);
    }

    /**
     * 通知所有注册上去的监听器，发现一个新设备。
     */
    private void notifyListener(IBleDevice device) {
        for (IOnDiscoverListener listener : listeners) {
            listener.onDiscoverNewDevice(device);
        }
    }

    /**
     * 此方法被调用之后，会开始不停地发现新设备。
     */
    public void start() {
        // With Bluetooth off this does nothing and reports nothing.
        if (bluetoothAdapter.isEnabled()) {
            eventHandler.sendEmptyMessage(WHAT_START_DISCOVERING);
        }
    }

    /**
     * 开始发现设备
     *
     * @param delay 延迟多久再开始进行设备发现
     */
    private void start(long delay) {
        BleLogger.i(TAG, "schedule for starting scanning with delay: " + delay);
        // Coalesces requests: if a scan is already pending, the new delay is ignored. For example,
        // with a 5000 ms rescan queued after a timeout, a later start(100) leaves the 5000 ms
        // message in place.
        if (!eventHandler.hasMessages(WHAT_START_SCAN)) {
            eventHandler.sendEmptyMessageDelayed(WHAT_START_SCAN, delay);
        }
    }

    /**
     * 停止发现设备
     */
    public void stop() {
        // Pending scans are removed at once, and the stop itself runs on the handler, so it
        // follows any start message already posted.
        eventHandler.removeMessages(WHAT_START_SCAN);
        eventHandler.sendEmptyMessage(WHAT_STOP_DISCOVERING);
    }

    /**
     * 此方法被调用，会断开全部设备（如果已经进行了连接的话）。
     */
    public void close() {
        // Leaves isDiscovering and any running scan untouched; only the in-flight devices and both
        // collections are affected.
        for (IBleDevice device : connectingDevices.values()) {
            device.getConnector().disconnect(new IOnDisconnectListener() {
                @Override
                public void onDisconnected(IBleDevice device) {
                    BleLogger.i(TAG, "On close & disconnect successfully device", device);
                }

                @Override
                public void onDisconnectFailure(IBleDevice device) {
                    BleLogger.e(TAG, "On close & disconnect failure device", device);
                }
            });
        }
        devices.clear();
        connectingDevices.clear();
    }

    public boolean isScanning() {
        return scanner.isScanning();
    }

    private void addDevice(IBleDevice device) {
        BleLogger.i(TAG, "Add device", device);
        // Relies on IBleDevice equality; a second add of an equal device is only logged and no
        // listener is notified.
        if (!devices.contains(device)) {
            devices.add(device);
            notifyListener(device);
        } else {
            BleLogger.e(TAG, "Add the same device more then once. ", device);
        }
    }

    /**
     * Looks in both the discovered list and the in-flight map, so a device is neither reconnected
     * while connecting nor rediscovered after success. The list is scanned linearly by id.
     */
    private boolean contains(String deviceId) {
        for (IBleDevice device : devices) {
            if (device.getDeviceId().equals(deviceId)) {
                return true;
            }
        }
        return connectingDevices.containsKey(deviceId);
    }

    /**
     * Returns the internal list itself, so callers see later additions and can modify it.
     */
    public List<IBleDevice> getDevices() {
        return devices;
    }

    public interface IOnDiscoverListener {
        void onDiscoverNewDevice(IBleDevice device);
    }

    /**
     * Filter applied to raw scan results to decide which devices are candidates at all.
     */
    public interface IDiscoveryMatcher {
        boolean match(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    private class ScanForDiscoverCallback extends ScanForAllCallback {

        private ScanForDiscoverCallback() {
            super(scanner);
        }

        @Override
        protected boolean match(BleScanCallback.BluetootchDeviceWrapper deviceWrapper) {
            // The id is derived from the same device, RSSI and scan record that the processor
            // later uses in createDevice.
            String targetId = bleProcessor.getDeviceId(deviceWrapper.getDevice(), deviceWrapper.getRssi(), deviceWrapper.getScanRecord());
            return matcher.match(deviceWrapper.getDevice(), deviceWrapper.getRssi(), deviceWrapper.getScanRecord())
                    && !contains(targetId);
        }

        @Override
        protected void onDeviceFound(BleScanCallback.BluetootchDeviceWrapper deviceWrapper) {
            // Checks the id again, since match and onDeviceFound are separate calls; a device that
            // is already known is only logged.
            if (contains(bleProcessor.getDeviceId(deviceWrapper.getDevice(), deviceWrapper.getRssi(), deviceWrapper.getScanRecord()))) {
                BluetoothDevice device = deviceWrapper.getDevice();
                BleLogger.e(TAG, "#ScanForDiscoverCallback already contains device | device : " +
                        device.getName() + " | " + device.getAddress());
                return;
            }
            stopScan();
            // registerBleDevice attaches the connector to the device, so getConnector below works
            // only after this call.
            final IBleDevice bleDevice = bleProcessor.createDevice(deviceWrapper.getDevice(), deviceWrapper.getRssi(), deviceWrapper.getScanRecord());
            BleLib.getInstance().registerBleDevice(context, bleDevice);
            // Put in the map before connecting, so contains rejects further reports of this device
            // while the connection is in progress.
            connectingDevices.put(bleDevice.getDeviceId(), bleDevice);

            bleDevice.getConnector().connect(new IOnConnectListener() {
                @Override
                public void onConnected(final IBleDevice device) {
                    // On success: the device leaves the in-flight map, the next scan is queued 100
                    // ms ahead, the device is added and announced, and the connection is closed
                    // again.
                    connectingDevices.remove(device.getDeviceId());
                    start(100);
                    BleLogger.i(TAG, "#ScanForDiscoverCallback onConnected Successfully", device);
                    addDevice(device);
                    device.getConnector().disconnect(new IOnDisconnectListener() {
                        @Override
                        public void onDisconnected(IBleDevice device) {
                            BleLogger.i(TAG, "disconnect device successfully after read info", device);
                        }

                        @Override
                        public void onDisconnectFailure(IBleDevice device) {
                            BleLogger.e(TAG, "disconnect device failure after read info", device);
                        }
                    });
                }

                @Override
                public void onConnectFailure(IBleDevice device) {
                    // Removing the id lets the same device match again on the next scan, so a
                    // failed device is retried.
                    connectingDevices.remove(device.getDeviceId());
                    BleLogger.e(TAG, "#ScanForDiscoverCallback onConnected Failure", device);
                    start(100);
                }
            });
        }

        @Override
        public void onTimeout() {
            super.onTimeout();
            BleLogger.i(TAG, "Start Scan Again After Timeout 5_000L");
            // After a timeout, scanning resumes 5 s later unless discovery was stopped in the
            // meantime.
            start(5_000L);
        }

        @Override
        public void onScanStarted() {
            super.onScanStarted();
            //进行重置操作
            if (retryForScanCount != 0) {
                retryForScanCount = 0;
            }
        }

        @Override
        public void onScanStartFailure() {
            BleLogger.e(TAG, "start to scan fail...");
            ++retryForScanCount;
            // Example: a third consecutive failure makes the count 3 and schedules a retry after
            // 3000 ms.
            start(retryForScanCount * 1000L);
        }
    }
}

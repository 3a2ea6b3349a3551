/*
 * Drives one BLE device from scan to a ready protocol connection through an integer state machine,
 * and tears that connection down again. connect starts a scan whose callback matches the target
 * device, builds a ProtocolProcessor for it and opens a GATT connection. GATT connection events
 * then move the state through connected and services-discovered, and the processor's onDeviceReady
 * moves it to ready. setInnerState is the one place where a state change has effects: it schedules
 * and cancels the connect and disconnect timeouts, closes the GATT handle and posts listener
 * notifications to BluetoothHandler. Characteristic and descriptor events go first to registered
 * GATT callback listeners and reach the engine or processor only when no listener consumed them.
 */
package com.jalrafen.lib.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.jalrafen.lib.ble.cache.ConnectionCacher;
import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.engine.BleEngine;
import com.jalrafen.lib.ble.listener.IConnectionStateChangedListener;
import com.jalrafen.lib.ble.listener.IOnConnectListener;
import com.jalrafen.lib.ble.listener.IOnDisconnectListener;
import com.jalrafen.lib.ble.listener.OnBluetoothGattCallbackListener;
import com.jalrafen.lib.ble.protocol.IProcessorFactory;
import com.jalrafen.lib.ble.protocol.IProtocol;
import com.jalrafen.lib.ble.protocol.ProtocolProcessor;
import com.jalrafen.lib.ble.scanner.BleScanner;
import com.jalrafen.lib.ble.scanner.callback.BleScanCallback;
import com.jalrafen.lib.ble.scanner.callback.ScanForOneCallback;
import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.lib.ble.utils.BluetoothHandler;
import com.jalrafen.lib.ble.utils.TimeoutManager;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * the connection processor for connecting a certain device<br/>
 *
 */
@TargetApi(18)
public class BleConnector<PROTOCOL extends IProtocol> implements ProtocolProcessor.IOnDeviceReadyListener, IBleConnector<PROTOCOL> {

    private static final String TAG = BleConnector.class.getSimpleName();

    private static final boolean ENABLE_CACHE = false;
    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BleScanner scanner;
    /**
     * Created once in the constructor and reused for every scan, so the stopScan call in
     * disconnect is given the same object that startScan received.
     */
    private ScanForOneCallback scanToConnectCallback;
    private BleEngine bleEngine;
    /**
     * The target device passed in at construction; it is handed to the matcher and to every
     * listener callback as the device the event concerns.
     */
    private IBleDevice device;
    /**
     * Replaced each time a device is found; it stays null until the first onDeviceFound, and the
     * GATT callbacks call it without a null check.
     */
    private ProtocolProcessor protocolProcessor;
    /**
     * Set by connectGatt, replaced by the callback's gatt on a successful connect, and closed and
     * nulled when the state becomes DISCONNECTED.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * These timestamps only feed the duration log lines; connect sets startConnectTime and
     * startScanTime to the same instant.
     */
    private long startConnectTime;
    private long startScanTime;
    private long startGattConnectTime;
    private long startWatingReadTime;
    private long startServiceDiscoverTime;
    private long startGattDisconnectTime;

    /**
     * Only DEVICE_READY counts as connected; SCANNING, CONNECT_WITH_CACHE, CONNECTING, CONNECTED
     * and SERVICES_DISCOVERED all count as connecting in isConnecting.
     */
    private static final int INNER_STATE_DISCONNECTED = 0;
    private static final int INNER_STATE_DISCONNECTING = 1;
    private static final int INNER_STATE_SCANNING = 2;
    private static final int INNER_STATE_CONNECTING = 3;
    private static final int INNER_STATE_CONNECTED = 4;
    private static final int INNER_STATE_SERVICES_DISCOVERED = 5;
    private static final int INNER_STATE_DEVICE_READY = 6;
    private static final int INNER_STATE_CONNECT_WITH_CACHE = 7;
    /**
     * Read and written only through the synchronized getInnerState and setInnerState, so state
     * checks share the connector's monitor with connect and disconnect.
     */
    private int innerState = INNER_STATE_DISCONNECTED;

    private IProcessorFactory processorFactory;

    /**
     * Package-private hook that receives the raw integer states before and after every real
     * transition.
     */
    interface IInnerStateChangedListener {
        void onInnerStateChanged(BleConnector connector, int oldState, int newState);
    }

    /**
     * Copy-on-write sets let the posted notification tasks iterate while other threads register or
     * unregister, and adding the same listener twice keeps only one entry.
     */
    private Set<IInnerStateChangedListener> innerStateChangedListeners = new CopyOnWriteArraySet<>();

    private Set<IConnectionStateChangedListener> connectionStateChangedListeners = new CopyOnWriteArraySet<>();

    private Set<IOnConnectListener> connectListeners = new CopyOnWriteArraySet<>();

    private Set<IOnDisconnectListener> disconnectListeners = new CopyOnWriteArraySet<>();

    /**
     * These listeners see each read, write, descriptor and change event before the engine or the
     * processor does, and can claim it by returning true.
     */
    private Set<OnBluetoothGattCallbackListener> bluetoothGattCallbackListeners = new CopyOnWriteArraySet<>();

    /**
     * device matcher
     */
    public interface IConnectMatcher {
        /**
         * check if the found device match the device to be connect
         */
        boolean match(IBleDevice targetDevice, BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);
    }

    /**
     * Only fetches the adapter and builds the engine, scanner and scan callback; no scan or
     * connection starts until connect is called.
     */
    BleConnector(Context context, IBleDevice device, IProcessorFactory processorFactory, IConnectMatcher connectProcessor) {
        this.context = context;
        this.device = device;
        this.processorFactory = processorFactory;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        bleEngine = new BleEngine();
        scanner = new BleScanner(context, bluetoothAdapter);
        scanToConnectCallback = new ScanToConnectCallback(scanner, connectProcessor);

        BleLogger.i(TAG, "init new bluetooth connector, " + device);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * scans for the target device and connects to it once found
     */
    private class ScanToConnectCallback extends ScanForOneCallback {

        /**
         * Decides whether a scanned device is the target; it is called with the connector's device
         * plus the scan's device, RSSI and scan record.
         */
        private IConnectMatcher scanToConnectProcessor;

        public ScanToConnectCallback(BleScanner scanner, IConnectMatcher scanToConnectProcessor) {
            super(scanner);
            this.scanToConnectProcessor = scanToConnectProcessor;
        }

        @Override
        public void onScanStartFailure() {
            // The reset only happens while still SCANNING, so a state that has already moved on is
            // not overwritten; the connect listeners are told of the failure either way.
            if (getInnerState() == INNER_STATE_SCANNING) {
                setInnerState(INNER_STATE_DISCONNECTED);
            }

            notifyConnectListener(false);
        }

        @Override
        public void onScanStarted() {

            BleLogger.i(TAG, "#ScanToConnectCallback onScanStarted", device);

            // startScanForConnect already sets SCANNING before it starts the scan, so this only
            // changes the state when the scan was started from DISCONNECTED some other way.
            if (getInnerState() == INNER_STATE_DISCONNECTED) {
                setInnerState(INNER_STATE_SCANNING);
            }

            super.onScanStarted();
        }

        @Override
        public void onScanStopped() {
            super.onScanStopped();

            BleLogger.i(TAG, "#ScanToConnectCallback onScanStopped", device);
        }

        @Override
        protected boolean match(BleScanCallback.BluetootchDeviceWrapper deviceWrapper) {
            // Passes the target device and the raw scan data straight to the matcher, so all
            // matching rules live in the IConnectMatcher given to the constructor.
            return scanToConnectProcessor.match(device, deviceWrapper.getDevice(), deviceWrapper.getRssi(), deviceWrapper.getScanRecord());
        }

        @Override
        protected void onDeviceFound(BleScanCallback.BluetootchDeviceWrapper deviceWrapper) {

            BleLogger.i(TAG, "#USING_TIME scan device using time: " + (System.currentTimeMillis() - startScanTime), device);

            // The state must be CONNECTING before connectGatt is called, because the
            // STATE_CONNECTED branch of the GATT callback only proceeds from CONNECTING or
            // CONNECT_WITH_CACHE.
            setInnerState(INNER_STATE_CONNECTING);

            BleLogger.i(TAG, "#ScanToConnectCallback onDeviceFound & start to connect device address: " + deviceWrapper.getDevice().getAddress() + " | rssi: " + deviceWrapper.getRssi(), device);

            //set protocol processor
            setProtocolProcessor(processorFactory.getProcessor(deviceWrapper.getDevice(), bleEngine, deviceWrapper.getRssi(), deviceWrapper.getScanRecord()));

            // The processor is set before the GATT connection so that onServicesDiscovered and
            // onDeviceReady have a processor to use; connectGatt is called with autoConnect false.
            startGattConnectTime = System.currentTimeMillis();

            //connect gatt services
            bluetoothGatt = deviceWrapper.getDevice().connectGatt(context, false, bluetoothGattCallback);
        }

        @Override
        public void onTimeout() {
            // The base class handles the scanner's own timeout; afterwards, if the state is still
            // SCANNING, moving to DISCONNECTED cancels the timeouts and tells connect listeners of
            // failure inside setInnerState.
            BleLogger.e(TAG, "#ScanToConnectCallback onTimeout", device);
            super.onTimeout();

            if (getInnerState() == INNER_STATE_SCANNING) {
                setInnerState(INNER_STATE_DISCONNECTED);
            }

        }
    }

    /**
     * bluetooth gatt callback
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {


        // Maps the platform's connection state plus status onto the inner state; what a report
        // does depends on both values and on the current inner state.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BleLogger.i(TAG, "#BluetoothGattCallback onConnectionStateChange | status: " + status + " | newState: " + newState, device);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // A connected report with a non-success status is a failed connect: the cache
                    // path falls back to scanning, and any other path moves to DISCONNECTING
                    // through disconnect.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        BleLogger.e(TAG, "gatt connect fail...code: " + status, device);
                        if (getInnerState() == INNER_STATE_CONNECT_WITH_CACHE) {
                            startScanForConnect();
                            break;
                        }
                        disconnect(null);
                        break;
                    }
                    // The connection is only taken up while a connect is in progress; in any other
                    // state, such as a disconnect already under way, the report changes nothing.
                    if (getInnerState() == INNER_STATE_CONNECTING || getInnerState() == INNER_STATE_CONNECT_WITH_CACHE) {

                        BleLogger.i(TAG, "#USING_TIME connect gatt using time: " + (System.currentTimeMillis() - startGattConnectTime), device);

                        // Takes the callback's gatt as the handle, so later close and disconnect
                        // calls act on the connected instance.
                        bluetoothGatt = gatt;

                        // The engine gets the gatt before service discovery starts;
                        // onServicesDiscovered then moves to SERVICES_DISCOVERED only if the state
                        // set below is CONNECTED.
                        bleEngine.onConnected(gatt);

                        //discover services
                        startServiceDiscoverTime = System.currentTimeMillis();
                        gatt.discoverServices();
                        setInnerState(INNER_STATE_CONNECTED);
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // A failed attempt while CONNECTING closes the gatt here; the move to
                    // DISCONNECTED then cancels both timeouts and tells connect listeners of
                    // failure.
                    if (status != BluetoothGatt.GATT_SUCCESS && getInnerState() == INNER_STATE_CONNECTING) {
                        BleLogger.e(TAG, "connect fail with status : " + status, device);
                        gatt.disconnect();
                        gatt.close();
                        setInnerState(INNER_STATE_DISCONNECTED);

                    } else if (status != BluetoothGatt.GATT_SUCCESS && getInnerState() == INNER_STATE_CONNECT_WITH_CACHE) {
                        // When the cached address cannot be reached, the attempt is retried by
                        // scanning; as the old state is CONNECT_WITH_CACHE, the running 30 s
                        // connect timeout is kept, not restarted.
                        BleLogger.i(TAG, "connect with cache address fail, try to scan to connect ...", device);

                        //try to connect from scan result
                        startScanForConnect();
                    } else {
                        // Covers normal disconnects and any failure that is not in a connecting
                        // state: the engine is told, and DISCONNECTED closes the gatt and reports
                        // disconnect success.
                        BleLogger.i(TAG, "disconnected from states : " + getInnerState(), device);
                        BleLogger.i(TAG, "disconnect gatt using time: " + (System.currentTimeMillis() - startGattDisconnectTime), device);
                        bleEngine.onDisconnected();
                        setInnerState(INNER_STATE_DISCONNECTED);
                    }
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    // The platform's connecting report only advances the state when the connector
                    // still thinks it is scanning.
                    if (getInnerState() == INNER_STATE_SCANNING) {
                        setInnerState(INNER_STATE_CONNECTING);
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    // This stops a disconnecting report from moving an already DISCONNECTED
                    // connector back to DISCONNECTING, which would call disconnect on the gatt and
                    // start a new 200 ms timeout.
                    if (getInnerState() != INNER_STATE_DISCONNECTING && getInnerState() != INNER_STATE_DISCONNECTED) {
                        setInnerState(INNER_STATE_DISCONNECTING);
                    }
                    break;
                default:

                    // Any other newState value is passed to the base class and leaves the inner
                    // state unchanged.
                    super.onConnectionStateChange(gatt, status, newState);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            BleLogger.i(TAG, "#BluetoothGattCallback onServicesDiscoveredd | status: " + status, device);

            // The processor checks the discovered services; if it returns false, disconnect moves
            // to DISCONNECTING and onDeviceReady will not be reached.
            if (!protocolProcessor.onServicesDiscovered(gatt, status)) {
                BleLogger.i(TAG, "#BluetoothGattCallback onServicesDiscoveredd but check fail...", device);
                disconnect(null);
            } else {
                BleLogger.i(TAG, "#USING_TIME services discovered using time: " + (System.currentTimeMillis() - startServiceDiscoverTime), device);
                // Marks the start of the wait for the processor's onDeviceReady; the move to
                // SERVICES_DISCOVERED happens only from CONNECTED.
                startWatingReadTime = System.currentTimeMillis();
                if (getInnerState() == INNER_STATE_CONNECTED)
                    setInnerState(INNER_STATE_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            BleLogger.i(TAG, "#BluetoothGattCallback onCharacteristicRead: " + characteristic.getUuid().toString() + " status: " + status, device);

            boolean consumed = false;
            // The flags are ORed, so every listener is called even after one has consumed the
            // event; the engine is only used when none of them returned true.
            for (OnBluetoothGattCallbackListener listener : bluetoothGattCallbackListeners) {
                consumed |= listener.onCharacteristicRead(gatt, characteristic, status);
            }

            if (!consumed) {
                // Engine exceptions are logged and not rethrown, so they do not leave the GATT
                // callback.
                try {
                    bleEngine.onCharacteristicRead(gatt, characteristic, status);
                } catch (Exception e) {
                    e.printStackTrace();
                    BleLogger.e(TAG, e.getMessage());
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            BleLogger.i(TAG, "#BluetoothGattCallback onCharacteristicChanged: " + characteristic.getUuid().toString(), device);

            boolean consumed = false;
            for (OnBluetoothGattCallbackListener listener : bluetoothGattCallbackListeners) {
                consumed |= listener.onCharacteristicChanged(gatt, characteristic);
            }

            // Notifications and indications go to the protocol processor, not the engine, when no
            // listener consumes them.
            if (!consumed) {
                try {
                    protocolProcessor.onCharacteristicChanged(gatt, characteristic);
                } catch (Exception e) {
                    e.printStackTrace();
                    BleLogger.e(TAG, e.getMessage());
                }
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            BleLogger.i(TAG, "#BluetoothGattCallback onCharacteristicWrite: " + characteristic.getUuid().toString() + " status: " + status, device);

            boolean consumed = false;
            for (OnBluetoothGattCallbackListener listener : bluetoothGattCallbackListeners) {
                consumed |= listener.onCharacteristicWrite(gatt, characteristic, status);
            }

            if (!consumed) {
                try {
                    // Same pattern as reads: listeners first, then the engine only when none
                    // consumed the write, with engine exceptions logged.
                    bleEngine.onCharacteristicWrite(gatt, characteristic, status);
                } catch (Exception e) {
                    e.printStackTrace();
                    BleLogger.e(TAG, e.getMessage());
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            BleLogger.i(TAG, "#BluetoothGattCallback onDescriptorWrite: " + descriptor.getUuid().toString() + " status: " + status, device);

            boolean consumed = false;
            for (OnBluetoothGattCallbackListener listener : bluetoothGattCallbackListeners) {
                consumed |= listener.onDescriptorWrite(gatt, descriptor, status);
            }

            if (!consumed) {
                try {
                    // Descriptor writes use the same routing; the engine handles them when no
                    // listener claims them.
                    bleEngine.onDescriptorWrite(gatt, descriptor, status);
                } catch (Exception e) {
                    e.printStackTrace();
                    BleLogger.e(TAG, e.getMessage());
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            BleLogger.i(TAG, "#BluetoothGattCallback onDescriptorRead: " + descriptor.getUuid().toString() + " status: " + status, device);

            boolean consumed = false;
            for (OnBluetoothGattCallbackListener listener : bluetoothGattCallbackListeners) {
                consumed |= listener.onDescriptorRead(gatt, descriptor, status);
            }

            if (!consumed) {
                try {
                    // Descriptor reads use the same routing; the engine handles them when no
                    // listener claims them.
                    bleEngine.onDescriptorRead(gatt, descriptor, status);
                } catch (Exception e) {
                    e.printStackTrace();
                    BleLogger.e(TAG, e.getMessage());
                }
            }
        }
    };

    /**
     * Called by the processor once the device is usable; it only acts in SERVICES_DISCOVERED, so a
     * late call after a disconnect starts does nothing.
     */
    @Override
    public void onDeviceReady(boolean success) {
        if (getInnerState() == INNER_STATE_SERVICES_DISCOVERED) {
            BleLogger.i(TAG, "#USING_TIME waiting device ready using time: " + (System.currentTimeMillis() - startWatingReadTime), device);

            if (success) {
                // DEVICE_READY cancels the connect timeout and tells connect listeners of success
                // inside setInnerState.
                setInnerState(INNER_STATE_DEVICE_READY);
                BleLogger.i(TAG, "#USING_TIME connect device using time: " + (System.currentTimeMillis() - startConnectTime), device);
            } else {
                BleLogger.e(TAG, "device dose not ready, may be read/write box info fail..., try to refresh cache", device);
                // On failure the cached address is dropped and the gatt refreshed before moving to
                // DISCONNECTING.
                refreshCache();
                disconnect(null);
            }
        }
    }


    /**
     * Each new processor replaces the old one and gets this connector as its ready listener, so
     * onDeviceReady only comes from the current processor.
     */
    private void setProtocolProcessor(ProtocolProcessor protocolProcessor) {
        this.protocolProcessor = protocolProcessor;
        this.protocolProcessor.setOnDeviceReadyListener(this);
    }

    @Override
    public PROTOCOL getProtocolInterface() {
        // Returns the current processor cast to the caller's protocol type; it is null until a
        // device has been found.
        return (PROTOCOL) protocolProcessor;
    }

    @Override
    public synchronized void connect(IOnConnectListener listener) {

        // The listener is added before the state checks, so a caller that arrives while a connect
        // is already running still gets that attempt's result.
        if (listener != null && !connectListeners.contains(listener))
            connectListeners.add(listener);

        // If already ready, success is posted at once and no new connect is started.
        if (getInnerState() == INNER_STATE_DEVICE_READY) {
            notifyConnectListener(true);
            return;
        }

        if (isConnecting()) {
            BleLogger.w(TAG, "warning: try to connect again", device);
            return;
        }

        // With the adapter off, failure is reported right away and the state stays unchanged.
        if (!bluetoothAdapter.isEnabled()) {
            notifyConnectListener(false);
            return;
        } else {
            startConnectTime = startScanTime = System.currentTimeMillis();
            BleLogger.i(TAG, "start to connect...", device);
        }

        // Every new connect begins with a scan; the 30 s connect timeout starts when the state
        // becomes SCANNING.
        startScanForConnect();

    }

    private void startScanForConnect() {
        // SCANNING is set before the scan starts; coming from CONNECT_WITH_CACHE, setInnerState
        // does not restart the 30 s timeout, so the cache attempt and the scan share one window.
        setInnerState(INNER_STATE_SCANNING);
        scanner.startScan(scanToConnectCallback);
    }

    private boolean tryToConnectWithCacheAddress() {
        boolean flag = false;
        BluetoothDevice bluetoothDevice;
        String cachedAddress = ConnectionCacher.getInstance().getAddressCache(device);
        if (cachedAddress != null && (bluetoothDevice = bluetoothAdapter.getRemoteDevice(cachedAddress)) != null) {
            flag = true;

            setInnerState(INNER_STATE_CONNECT_WITH_CACHE);
            BleLogger.i(TAG, "scan from cache", device);
            setProtocolProcessor(processorFactory.getProcessor(bluetoothDevice, bleEngine, -1, ConnectionCacher.getInstance().getScanRecordCache(device)));

            startGattConnectTime = System.currentTimeMillis();
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback);

            refreshCache();
        }

        return flag;
    }

    @Override
    public synchronized void disconnect(IOnDisconnectListener listener) {

        // Disconnect listeners are one-shot like connect listeners: they are cleared after the
        // next disconnect notification.
        if (listener != null && !disconnectListeners.contains(listener))
            disconnectListeners.add(listener);

        // Already disconnected: success is posted at once. While scanning there is no gatt yet, so
        // stopping the scan and moving straight to DISCONNECTED is enough.
        if (getInnerState() == INNER_STATE_DISCONNECTED) {
            notifyDisconnectListener(true);
        } else if (getInnerState() == INNER_STATE_SCANNING) {
            scanner.stopScan(scanToConnectCallback);
            setInnerState(INNER_STATE_DISCONNECTED);
        } else if (getInnerState() != INNER_STATE_DISCONNECTING) {
            // Any other active state goes to DISCONNECTING, which calls disconnect on the gatt and
            // finishes when the callback reports DISCONNECTED or the 200 ms timeout fires.
            setInnerState(INNER_STATE_DISCONNECTING);
        }
    }

    private synchronized int getInnerState() {
        return innerState;
    }

    /**
     * A call with the current state only logs; a real change notifies inner-state listeners and
     * then runs the effects for the new state below.
     */
    private synchronized void setInnerState(final int newInnerState) {
        BleLogger.i(TAG, "set inner state : " + innerState + " --> " + newInnerState, device);

        if (innerState != newInnerState) {
            int oldState = innerState;
            innerState = newInnerState;
            notifyInnerStateChanged(oldState, innerState);

            switch (newInnerState) {
                case INNER_STATE_DEVICE_READY:
                    TimeoutManager.getInstance().removeSchedule(connectTimeoutable);
                    notifyConnectListener(true);
                    notifyConnectionStateChanged();
                    break;
                case INNER_STATE_CONNECT_WITH_CACHE:
                    // A 30000 ms connect timeout starts; if the device is not ready by then,
                    // connectTimeoutable calls disconnect.
                    TimeoutManager.getInstance().scheduleTimeout(connectTimeoutable, 30000L);
                    notifyConnectionStateChanged();
                    break;
                case INNER_STATE_SCANNING:
                    // Example: CONNECT_WITH_CACHE at t=0 with a fallback scan at t=5000 still
                    // times out at t=30000, because the timeout is not rescheduled.
                    if (oldState != INNER_STATE_CONNECT_WITH_CACHE) {
                        TimeoutManager.getInstance().scheduleTimeout(connectTimeoutable, 30000L);
                        notifyConnectionStateChanged();
                    }
                    break;
                case INNER_STATE_DISCONNECTED:
                    // Both timeouts are cancelled, the gatt is closed, refreshed and nulled, and
                    // then connect failure and disconnect success are posted.
                    TimeoutManager.getInstance().removeSchedule(connectTimeoutable);
                    TimeoutManager.getInstance().removeSchedule(disconnectTimeoutable);

                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                        refreshCache();
                        bluetoothGatt = null;
                    }
                    notifyConnectListener(false);
                    notifyDisconnectListener(true);
                    notifyConnectionStateChanged();
                    break;

                case INNER_STATE_DISCONNECTING:
                    TimeoutManager.getInstance().removeSchedule(connectTimeoutable);
                    // Starts a 200 ms disconnect timeout; if the callback has not reported
                    // DISCONNECTED by then, disconnectTimeoutable forces that state.
                    TimeoutManager.getInstance().scheduleTimeout(disconnectTimeoutable, 200L);

                    startGattDisconnectTime = System.currentTimeMillis();
                    bluetoothGatt.disconnect();
                    notifyConnectionStateChanged();
                    break;
            }
        }
    }

    private void notifyConnectionStateChanged() {
        // Listener calls run when BluetoothHandler runs the posted task, not inside setInnerState,
        // so listeners run outside the connector's monitor.
        BluetoothHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IConnectionStateChangedListener listener : connectionStateChangedListeners) {
                    listener.onConnectionStateChanged(device);
                }
            }
        });
    }

    private void notifyInnerStateChanged(final int oldState, final int newState) {
        // Passes the captured old and new states, so listeners see each transition even if the
        // state has changed again before the task runs.
        BluetoothHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IInnerStateChangedListener listener : innerStateChangedListeners) {
                    listener.onInnerStateChanged(BleConnector.this, oldState, newState);
                }
            }
        });
    }

    private void notifyConnectListener(final boolean success) {
        BluetoothHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IOnConnectListener listener : connectListeners) {
                    if (success)
                        listener.onConnected(device);
                    else
                        listener.onConnectFailure(device);
                }

                // Connect listeners are one-shot: the set is cleared inside the task, so a
                // listener added between the post and the run also gets this result and is then
                // dropped.
                connectListeners.clear();
            }
        });
    }

    private void notifyDisconnectListener(final boolean success) {
        BluetoothHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IOnDisconnectListener listener : disconnectListeners) {
                    if (success)
                        listener.onDisconnected(device);
                    else
                        listener.onDisconnectFailure(device);
                }
                // Cleared in the same way, so each connect or disconnect call is answered at most
                // once per listener.
                disconnectListeners.clear();
            }
        });
    }

    /**
     * timeout manger for connect/disconnect
     */
    private TimeoutManager.ITimeoutable connectTimeoutable = new TimeoutManager.ITimeoutable() {

        @Override
        public void onTimeout() {
            // Example: a scan starting at t=0 that finds nothing by t=30000 lands here; disconnect
            // then stops the scan and DISCONNECTED tells connect listeners of failure.
            if (getInnerState() != INNER_STATE_DEVICE_READY) {
                BleLogger.e(TAG, "[ConnectTimeoutable] connecting timeout...", device);
                disconnect(null);
            }
        }
    };
    private TimeoutManager.ITimeoutable disconnectTimeoutable = new TimeoutManager.ITimeoutable() {

        @Override
        public void onTimeout() {
            // Only acts while still DISCONNECTING, so a real DISCONNECTED report that arrived
            // first leaves nothing to do.
            if (getInnerState() == INNER_STATE_DISCONNECTING) {
                BleLogger.e(TAG, "[ConnectTimeoutable] disconnecting timeout...", device);
                setInnerState(INNER_STATE_DISCONNECTED);
            }
        }
    };

    @Override
    public void registerConnectionStateChangedListener(IConnectionStateChangedListener listener) {
        // The set ignores duplicates, so registering twice still gives one callback per state
        // change.
        connectionStateChangedListeners.add(listener);
    }

    @Override
    public void unregisterConnectionStateChangedListener(IConnectionStateChangedListener listener) {
        connectionStateChangedListeners.remove(listener);
    }

    void registerInnerStateChangedListener(IInnerStateChangedListener listener) {
        // Package-private; these listeners get raw inner states, unlike the public
        // connection-state listeners.
        innerStateChangedListeners.add(listener);
    }

    void unregisterInnerStateChangedListener(IInnerStateChangedListener listener) {
        innerStateChangedListeners.remove(listener);
    }

    @Override
    public void registerBluetoothGattCallbackListener(OnBluetoothGattCallbackListener listener) {
        // Registered listeners get first refusal on every read, write, descriptor and change
        // event.
        bluetoothGattCallbackListeners.add(listener);
    }

    @Override
    public void unregisterBluetoothGattCallbackListener(OnBluetoothGattCallbackListener listener) {
        bluetoothGattCallbackListeners.remove(listener);
    }

    /**
     * Refreshes device cache in BLE service
     *
     * @return boolean
     */
    @Override
    public boolean refreshCache() {
        try {
            // The cached address is removed before the refresh, so it is cleared even when the
            // refresh call fails.
            ConnectionCacher.getInstance().remove(device);
            // refresh is looked up by reflection on BluetoothGatt; any failure, including a null
            // bluetoothGatt making invoke throw, is logged and the method returns false.
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            if (refresh != null) {
                boolean success = (Boolean) refresh.invoke(this.bluetoothGatt);
                BleLogger.i(TAG, "Refreshing result: " + success, device);
                return success;
            }
        } catch (Exception e) {
            BleLogger.e(TAG, "An exception occured while refreshing device: " + e.getMessage(), device);
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isConnected() {
        // Only DEVICE_READY counts; CONNECTED and SERVICES_DISCOVERED are still connecting because
        // the processor has not confirmed the device.
        return getInnerState() == INNER_STATE_DEVICE_READY;
    }

    @Override
    public boolean isConnecting() {
        // Every state between starting a scan and the device being ready counts as connecting,
        // which is what makes connect ignore a second call.
        return getInnerState() == INNER_STATE_SCANNING || getInnerState() == INNER_STATE_CONNECT_WITH_CACHE
                || getInnerState() == INNER_STATE_CONNECTING || getInnerState() == INNER_STATE_CONNECTED
                || getInnerState() == INNER_STATE_SERVICES_DISCOVERED;
    }

    @Override
    public boolean isDisconnecting() {
        return getInnerState() == INNER_STATE_DISCONNECTING;
    }

    @Override
    public boolean isDisconnected() {
        return getInnerState() == INNER_STATE_DISCONNECTED;
    }

    @Override
    public BluetoothGatt getBluetoothGatt() {
        // Null before the first connectGatt and again after the state reaches DISCONNECTED.
        return bluetoothGatt;
    }

}

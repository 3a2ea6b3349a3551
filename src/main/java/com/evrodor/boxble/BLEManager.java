/*
 * Scans for and connects to one BLE device and routes its GATT traffic to callbacks. startScan
 * runs a legacy LE scan that a Timer ends after the configured timeout, unless stopScan ends it
 * first. connect removes every bonded device and opens a GATT client over LE. Once connected, it
 * discovers services after 500 ms unless the device is bonding. The shared gatt field backs all
 * writes, lookups and notify setup. Any state change other than a successful connection refreshes
 * its cache, closes it and sets it to null. Notifications go to the box callback on a prefix
 * match, else to an order callback matched by their second byte, else to the OTA callback.
 */
package com.evrodor.boxble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.boxble.listener.BoxNotifyCallBack;
import com.evrodor.boxble.listener.CharNotifyCallBack;
import com.evrodor.boxble.listener.ConnectCallBack;
import com.evrodor.boxble.listener.OTANotifyCallBack;
import com.evrodor.boxble.listener.OTAOrderCallBack;
import com.evrodor.boxble.listener.OnDeviceScanListener;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.listener.StatusCallBack;
import com.evrodor.boxble.utils.BLETools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 负责 蓝牙设备的扫描，连接，
 */
public class BLEManager implements BLEOperater, BLEScaner {
    private static final String TAG = BLEManager.class.getSimpleName();
    /**
     * Descriptor UUID fetched from a characteristic by enableCharNotify and enableOtaNotify. It is
     * written with an enable value to switch on indications or notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // 上下文对象
    private Context context;
    /**
     * Package-private so ScanTimeoutTask can reach it. It is set by initBluetooth and fetched
     * again on every connect(name, address, callBack).
     */
    BluetoothAdapter bluetoothAdapter;

    //BLE 服务
    private BluetoothManager bluetoothManager;
    //连接客户端
    private BluetoothGatt gatt;
    /**
     * Only three values are used: CONNECTING set by both connect methods, CONNECTED on a
     * successful state change, and DISCONNECTED on any other change. writeOrder and writeOtaOrder
     * write only while it is CONNECTED.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private ConnectCallBack connectCallBack;//连接回调
    private StatusCallBack statusCallBack;//蓝牙状态回调
    //BBOX特殊配置
    private BLEConfig config;
    //盒子通知
    private BoxNotifyCallBack boxNotifyCallBack;
    //通用通知
    private CharNotifyCallBack charNotifyCallBack;
    //通用ota特征通知
    private OTANotifyCallBack otaNotifyCallBack;

    /**
     * Listener of the scan in progress. Both stop paths set it to null, and each checks it first,
     * so only one of them runs the stop callbacks.
     */
    OnDeviceScanListener scanListener;
    private Timer scanTimer;
    boolean scanning = false;

    /**
     * Pending order callbacks, at most one per order key compared case-insensitively.
     * Notifications and write responses are matched to them by the second byte of the value's hex
     * text.
     */
    private List<OrderCallBack> orderCallBacks = new ArrayList<>();
    /**
     * A single OTA callback, replaced by each writeOtaCharacteristic call. It gets every write
     * response, plus every notification that neither the box prefix nor an order key claims.
     */
    private OTAOrderCallBack otaOrderCallBack;

    public BLEManager(Context context, BLEConfig config) {
        this.context = context;
        this.config = config;
        initBluetooth();
    }

    //==============================  init  ==============================
    public void initBluetooth() {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Fetches the adapter from the system service on each call rather than using the cached field.
     * removeAllBondedDevices reads the bonded set through it.
     */
    public BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    //==============================  scan  ==============================

    public boolean isScanning() {
        return scanning;
    }

    public void startScan(OnDeviceScanListener scanListener) {
        startScanInternal(scanListener);
    }

    /**
     * Replaces any earlier listener and timeout. The timeout task takes the same lock as stopScan
     * and stops whatever listener is current when it fires. Example: with a 10000 ms timeout,
     * onScanStop arrives 10 s after onScanStart unless stopScan cancels the timer first.
     */
    private void startScanInternal(final OnDeviceScanListener scanListener) {
        this.scanListener = scanListener;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (BLEManager.this) {
                    scanning = false;
                    if (BLEManager.this.scanListener != null) {
                        bluetoothAdapter.stopLeScan(BLEManager.this.scanListener.getLeScanCallback());
                        BLEManager.this.scanListener.onScanStop();
                        BLEManager.this.scanListener = null;
                    }
                }
            }
        };
        // A new Timer is created per scan; the previous scan's timer is cancelled first.
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        scanTimer = new Timer();
        // Timer.schedule takes the delay in milliseconds, so getScanTimeout is read as
        // milliseconds.
        scanTimer.schedule(timerTask, config.getScanTimeout());
        scanning = true;
        // The same LeScanCallback object must be passed to stopLeScan later. Both stop paths get
        // it again from the stored listener.
        bluetoothAdapter.startLeScan(this.scanListener.getLeScanCallback());
        this.scanListener.onScanStart();
    }

    /**
     * Does nothing when no scan is running. Otherwise it also cancels the timeout timer, so its
     * task cannot report onScanStop a second time.
     */
    public synchronized void stopScan() {
        if (scanning && scanListener != null) {
            // Cleared first, as the timeout does: a listener that stops the scan again from
            // onScanStop (a bind whose scan did not see its box) would otherwise recurse.
            scanning = false;
            bluetoothAdapter.stopLeScan(scanListener.getLeScanCallback());
            scanListener.onScanStop();
            scanTimer.cancel();
            scanListener = null;
        }
        scanning = false;
    }
    //==============================   connect  ==============================

    public void clearConnectCallBack() {
        connectCallBack = null;
    }

    public boolean isLollipopOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * 连接远程设备
     *
     * @param address 设备地址
     * @return bool
     */
    @CheckResult
    public boolean connect(String name, String address, ConnectCallBack callBack) {
        // Returns false without calling any callback when there is no adapter, the address is
        // empty, or no device is returned. True means only that an attempt was started; the
        // outcome arrives through connectCallBack. An address that is not a valid Bluetooth
        // address makes getRemoteDevice throw IllegalArgumentException.
        if (bluetoothAdapter == null) {
            return false;
        }
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        // The previous client is closed first, so at most one GATT client is held and the old one
        // sends no further events.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        //Get Adapter
        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        //Connect Gatt
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        // Set before the client opens so that gattCallback reports a DISCONNECTED event during the
        // attempt as onConnectFailed.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        connectGatt(device);
        this.connectCallBack = callBack;
        if (connectCallBack != null) {
            connectCallBack.onDisconnected();
        }
        if (statusCallBack != null) {
            statusCallBack.onStatusError();
        }
        return true;
    }

    /**
     * Reconnects the current GATT client to its device. False when there is none (after
     * release() or before the first connect).
     */
    public boolean connect() {
        if (gatt == null) {
            return false;
        }
        connectionState = BluetoothProfile.STATE_CONNECTING;
        if (statusCallBack != null) {
            statusCallBack.onStatusError();
        }
        // Asks the stack to reconnect the existing client; the stack's answer is returned, and the
        // outcome again arrives through gattCallback.
        return gatt.connect();
    }

    /**
     * removeBond is hidden from the public BluetoothDevice API, so it is called through
     * reflection. Any lookup, invocation or cast failure is printed and gives false.
     */
    private boolean removeBond(BluetoothDevice device) {
        boolean result = false;
        try {
            Class<?> bluetoothDeviceClass = device.getClass();
            Method removeBondMethod = bluetoothDeviceClass.getMethod("removeBond");
            Object state = removeBondMethod.invoke(device);
            result = (boolean) state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void logBondList(Set<BluetoothDevice> mDevices){
        for (BluetoothDevice device : mDevices) {
            Log.d(TAG, "logAllBondList: " + device.getAddress() + "--" + device.getName()+"--"+ device.getBondState());
        }
    }

    /**
     * Removes every bond the adapter holds, not only the target device's, and logs the bonded set
     * before and after. It blocks the calling thread for one second between the removals and the
     * re-read, but only when there were bonds to remove.
     */
    public void removeAllBondedDevices(){
        Set<BluetoothDevice> mDevices = getAdapter().getBondedDevices();
        if (mDevices.isEmpty()) {
            Log.d(TAG, "before removeAllBondedDevices: no bond devices");
        } else {
            Log.d(TAG, "before removeAllBondedDevices: " + mDevices.size());
            logBondList(mDevices);
        }
        // remove all bond devices
        for (BluetoothDevice device : mDevices) {
            boolean result = removeBond(device);
            Log.d(TAG, "logAllBondList: " + device.getAddress() + "--" + device.getName()+"--"+ device.getBondState()+"--remove result:"+result);
        }
        if (!mDevices.isEmpty()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mDevices = getAdapter().getBondedDevices();
        if (mDevices.isEmpty()) {
            Log.d(TAG, "after removeAllBondedDevices: no bond devices");
        } else {
            Log.d(TAG, "after removeAllBondedDevices: " + mDevices.size());
            logBondList(mDevices);
        }
    }

    /**
     * Runs removeAllBondedDevices first, then opens the client with autoConnect from
     * shouldAutoConnect and the LE transport. Lookup or invocation errors are printed and leave
     * gatt unchanged; a missing method returns false.
     */
    private boolean connectGatt(BluetoothDevice device) {

        removeAllBondedDevices();

        // False asks Android for a direct connection attempt instead of waiting in the background
        // for the device to appear.
        boolean autoConnect = shouldAutoConnect();
        //Connect Gatt
        if (isLollipopOrLater()) {
            Method connectGatt = null;
            try {
                connectGatt = device.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (connectGatt == null) {
                return false;
            }
            try {
                // TRANSPORT_LE makes a dual-mode device connect over LE instead of classic
                // Bluetooth.
                gatt = (BluetoothGatt) connectGatt.invoke(device, context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, autoConnect, gattCallback);
        }
        return true;
    }

    /**
     * Calls BluetoothGatt's hidden refresh through reflection, which clears the stack's cached
     * services for the device. It returns false when gatt is null, the method is missing or the
     * call fails.
     */
    private boolean refreshGattCache() {
        boolean result = false;
        /**
         * refresh() 方法不可见, 需通过反射调用
         */
        Method refresh = null;
        try {
            if (gatt != null) {
                refresh = gatt.getClass().getMethod("refresh");
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        try {
            if (refresh != null) {
                result = (Boolean) refresh.invoke(gatt);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }
    //==============================  call back  ==============================


    public void setStatusCallBack(StatusCallBack statusCallBack) {
        this.statusCallBack = statusCallBack;
    }

    public void setBoxNotifyCallBack(BoxNotifyCallBack boxNotifyCallBack) {
        this.boxNotifyCallBack = boxNotifyCallBack;
    }

    /**
     * Case-sensitive, so the configured prefix must match the letter case that
     * BLETools.bytesToHexString produces. hexString must not be null.
     */
    public boolean matchesPrefix(String hexString) {
        return hexString.startsWith(config.getBoxNotifyPrefix());
    }


    /**
     * Always false, so connectGatt never asks for background auto-connection.
     */
    public boolean shouldAutoConnect() {
        return false;
    }

    /**
     * True means only that a client existed. The stack then reports the state change, and
     * gattCallback releases the client.
     */
    public boolean disconnect() {
        boolean result = false;
        if (gatt != null) {
            gatt.disconnect();

            result = true;
        }
        return result;
    }

    /**
     * Closing unregisters gattCallback for this client, so no more events arrive for it.
     */
    public void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * After this, connect() returns false and writes fail until connect(name, address, callBack)
     * opens a new client.
     */
    public void release() {
        disconnect();
        closeGatt();
        gatt = null;
    }

    /**
     * The stack calls these methods on a Binder thread, not the main thread, so every listener
     * called from them runs there too.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange--status:" + status + "--newState:" + newState);
            // Only success together with CONNECTED counts as a connection. Any other pair,
            // including a failed status with CONNECTED, takes the else branch and tears the client
            // down.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                if (connectCallBack != null) {
                    connectCallBack.onConnected();
                }

                // A new Timer for each connection. Its task cancels the timer after its single
                // run, which ends the timer thread.
                final Timer timer = new Timer();
                // 延时发现服务，配对中时不发现
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        // Reads the field, not the callback's gatt parameter, so a client released
                        // during the 500 ms wait is skipped. Discovery is not attempted while the
                        // device is still bonding.
                        if (BLEManager.this.gatt != null && BLEManager.this.gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
                            boolean result = BLEManager.this.gatt.discoverServices();
                            if (!result) {
                                if (connectCallBack != null) {
                                    connectCallBack.onConnectFailed();
                                }
                            }
                        }
                    }
                };
                timer.schedule(timerTask, 500);
            } else {
                // onConnectFailed fires only for a drop while CONNECTING. A drop after a
                // successful connection reaches only statusCallBack, with the raw status.
                if (connectionState == BluetoothProfile.STATE_CONNECTING && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connectCallBack != null) {
                        connectCallBack.onConnectFailed();
                    }
                }
                if (statusCallBack != null) {
                    statusCallBack.onStatusChanged(status);
                }
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                // Runs before release, because release sets gatt to null and refreshGattCache does
                // nothing without it.
                refreshGattCache();
                release();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is reported as onConnectTimeout, not onConnectFailed, and the
            // client stays open.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (connectCallBack != null) {
                    connectCallBack.onServicesDiscovered(gatt.getServices());
                }
                if (statusCallBack != null) {
                    statusCallBack.onStatusReady();
                }
            } else {
                if (connectCallBack != null) {
                    connectCallBack.onConnectTimeout();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A null value leaves hexValue null. That skips the prefix and order checks, so the
            // value goes to the OTA callback or the log.
            String hexValue = null;
            if (characteristic.getValue() != null) {
                hexValue = BLETools.bytesToHexString(characteristic.getValue());
            }
            // A prefix match is consumed even when no box callback is set, so it never reaches the
            // order or OTA callbacks.
            if (!TextUtils.isEmpty(hexValue) && matchesPrefix(hexValue)) {
                if (boxNotifyCallBack != null) {
                    boxNotifyCallBack.onNotify(hexValue);
                }
                return;
            }
            // At least four hex characters are required because findOrderCallBack reads characters
            // 2 and 3; a shorter string would make substring throw.
            if (!orderCallBacks.isEmpty() && hexValue != null && hexValue.length() >= 4) {
                OrderCallBack orderCallBack = findOrderCallBack(hexValue);
                if (orderCallBack != null) {
                    // A matched order consumes the notification, so the OTA callback sees only
                    // values that no order claims.
                    orderCallBack.onOrderWritten(characteristic);
                    return;
                }
            }
            if (otaOrderCallBack != null) {
                otaOrderCallBack.onOtaOrderWritten(characteristic);
            } else {
                Log.d(TAG, "onCharacteristicChanged——错过的信息：" + hexValue);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String hexValue = null;
            if (characteristic.getValue() != null) {
                hexValue = BLETools.bytesToHexString(characteristic.getValue());
            }
            // Unlike notifications, a write response goes both to the matching order callback and
            // to the OTA callback.
            if (!orderCallBacks.isEmpty() && hexValue != null && hexValue.length() >= 4) {
                OrderCallBack orderCallBack = findOrderCallBack(hexValue);
                if (orderCallBack != null) {
                    orderCallBack.onOrderResponse(status, characteristic);
                }
            }
            if (otaOrderCallBack != null) {
                otaOrderCallBack.onOtaOrderResponse(status, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Both notify callbacks receive every descriptor write, whichever characteristic it
            // belongs to. A status other than success is reported as the disable result.
            if (charNotifyCallBack != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    charNotifyCallBack.onNotifyEnableResult(descriptor);
                } else {
                    charNotifyCallBack.onNotifyDisableResult(descriptor);
                }
            }
            if (otaNotifyCallBack != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    otaNotifyCallBack.onOtaNotifyEnableResult(descriptor);
                } else {
                    otaNotifyCallBack.onOtaNotifyDisableResult(descriptor);
                }
            }
        }
    };

    /**
     * First removes an entry equal to the argument. Failing that, it removes the first entry whose
     * order key matches case-insensitively. An empty list returns false. The fallback calls
     * getOrderKey on the argument, so the argument must not be null there.
     */
    public boolean removeOrderCallBack(OrderCallBack orderCallBack) {
        boolean result = false;
        if (!orderCallBacks.isEmpty()) {
            result = orderCallBacks.remove(orderCallBack);
            if (!result) {
                int removeIndex = -1;
                for (int i = 0; i < orderCallBacks.size(); i++) {
                    OrderCallBack callBack = orderCallBacks.get(i);
                    if (TextUtils.equals(orderCallBack.getOrderKey().toLowerCase(), callBack.getOrderKey().toLowerCase())) {
                        removeIndex = i;
                        break;
                    }
                }
                if (removeIndex != -1) {
                    OrderCallBack remove = orderCallBacks.remove(removeIndex);
                    if (remove != null) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The key is the second byte of the value, characters 2 and 3 of the hex string, compared
     * case-insensitively; the first match wins, else null. Example: "a10b22" gives "0b", which
     * matches an order keyed "0B".
     */
    public OrderCallBack findOrderCallBack(String hexString) {
        OrderCallBack compatOrderCallBack = null;
        String substring = hexString.substring(2, 4);
        for (int i = 0; i < orderCallBacks.size(); i++) {
            OrderCallBack orderCallBack = orderCallBacks.get(i);
            if (TextUtils.equals(substring.toLowerCase(), orderCallBack.getOrderKey().toLowerCase())) {
                compatOrderCallBack = orderCallBack;
                break;
            }
        }
        return compatOrderCallBack;
    }

    public void clearOtaOrderCallBack() {
        otaOrderCallBack = null;
    }

    /**
     * Requires the CONNECTED state, a client, and the characteristic under the configured service.
     * True means the stack accepted the write request, not that the device answered.
     */
    public boolean writeOrder(UUID characterUuid, byte[] order, OrderCallBack orderCallBack) {
        boolean result = false;
        if (connectionState == BluetoothProfile.STATE_CONNECTED && gatt != null) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(config.getServiceUuid(), characterUuid);
            if (characteristic != null) {
                characteristic.setValue(order);
                result = writeCharacteristic(characteristic, orderCallBack);
            }
        }
        return result;
    }

    /**
     * Same checks as writeOrder, but it writes through writeOtaCharacteristic, which forces the
     * no-response write type.
     */
    public boolean writeOtaOrder(UUID characterUuid, byte[] order, OTAOrderCallBack orderCallBack) {
        boolean result = false;
        BluetoothGatt gatt = this.gatt;
        if (connectionState == BluetoothProfile.STATE_CONNECTED && gatt != null) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(config.getServiceUuid(), characterUuid);
            if (characteristic != null) {
                characteristic.setValue(order);
                result = writeOtaCharacteristic(characteristic, orderCallBack);
            }
        }

        return result;
    }


    /**
     * Null when there is no client or the service or characteristic is absent. getService finds
     * nothing until service discovery has completed.
     */
    public BluetoothGattCharacteristic getCharacteristic(
            UUID serviceUuid,
            UUID characterUuid) {
        BluetoothGattCharacteristic characteristic = null;
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service != null) {
                BluetoothGattCharacteristic targetCharacteristic = service.getCharacteristic(characterUuid);
                if (targetCharacteristic != null) {
                    characteristic = targetCharacteristic;
                }
            }
        }
        return characteristic;
    }

    /**
     * Whether the device has given service?
     *
     * @param serviceUuid Target service UUID
     * @return is target service exist in this device?
     */
    @CheckResult
    public boolean hasService(UUID serviceUuid) {
        // Also false before service discovery completes.
        return gatt != null && gatt.getService(serviceUuid) != null;
    }

    // ==================================通用接口==============================
    public void clearCharNotifyCallBack() {
        charNotifyCallBack = null;
    }

    public void clearOtaNotifyCallBack() {
        otaNotifyCallBack = null;
    }

    /**
     * Returns false without calling callBack when there is no client, service or characteristic.
     * Otherwise the result is the descriptor write when a descriptor exists, else the local
     * setCharacteristicNotification result. The device's real answer arrives later in
     * onDescriptorWrite. callBack must not be null once the characteristic is found.
     */
    public boolean enableCharNotify(CharNotifyCallBack callBack) {
        boolean result = false;
        BluetoothGatt gatt = this.gatt;
        if (gatt == null) {
            return false;
        }

        BluetoothGattService service = gatt.getService(getServiceUuid());
        if (service == null) {
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(getCharacteristicUuid());
        if (characteristic == null) {
            return false;
        }

        result = gatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            // Writes the indication value; enableOtaNotify writes the notification value instead.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            result = gatt.writeDescriptor(descriptor);
        }
        if (result) {
            charNotifyCallBack = callBack;
            charNotifyCallBack.onNotifyEnabled();
        } else {
            callBack.onNotifyDisabled();
        }
        return result;
    }


    /**
     * Writes the descriptor before enabling local notification and ignores the writeDescriptor
     * result. The return value comes only from setCharacteristicNotification.
     */
    public boolean enableOtaNotify(OTANotifyCallBack callBack) {
        boolean result = false;
        BluetoothGatt gatt = this.gatt;
        if (gatt == null) {
            return false;
        }

        BluetoothGattService service = gatt.getService(getServiceUuid());
        if (service == null) {
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(getOtaCharacteristicUuid());
        if (characteristic == null) {
            return false;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        result = gatt.setCharacteristicNotification(characteristic, true);

        if (result) {
            otaNotifyCallBack = callBack;
            otaNotifyCallBack.onOtaNotifyEnabled();
        } else {
            callBack.onOtaNotifyDisabled();
        }
        return result;
    }


    public UUID getServiceUuid() {
        return config.getServiceUuid();
    }

    public UUID getCharacteristicUuid() {
        return config.getCharacteristicUuid();
    }

    public UUID getOtaCharacteristicUuid() {
        return config.getOtaCharacteristicUuid();
    }

    /**
     * A characteristic with neither WRITE nor WRITE_NO_RESPONSE is refused before its callback is
     * registered. Example: a READ-only property of 0x02 masked with 0x08 | 0x04 gives 0, so it
     * returns false.
     */
    public final boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, OrderCallBack orderCallBack) {
        boolean result = false;
        BluetoothGatt gatt = this.gatt;
        if (gatt == null || characteristic == null) {
            return result;
        }

        int props = characteristic.getProperties();
        if ((props & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return result;
        }

        // If an entry with the same key is already pending, that entry is kept. Responses for this
        // order are then routed to the earlier callback object.
        addOrderCallBack(orderCallBack);
        // onOrderTimeout fires even if writeCharacteristic() then returns false.
        orderCallBack.onOrderTimeout();
        result = gatt.writeCharacteristic(characteristic);
        return result;
    }

    /**
     * Duplicates are judged by lower-cased order key, so the new callback and every entry need a
     * non-null key.
     */
    private void addOrderCallBack(OrderCallBack orderCallBack) {
        boolean matches = false;
        for (OrderCallBack callBack : orderCallBacks) {
            if (TextUtils.equals(callBack.getOrderKey().toLowerCase(), orderCallBack.getOrderKey().toLowerCase())) {
                matches = true;
            }
        }
        if (!matches) {
            orderCallBacks.add(orderCallBack);
        }
    }

    /**
     * Sets the no-response write type on the characteristic object, and it stays set for later
     * writes of that object. The callback is replaced and onOtaOrderStart is called before the
     * write, even if the stack then refuses it.
     */
    public boolean writeOtaCharacteristic(BluetoothGattCharacteristic characteristic, OTAOrderCallBack callBack) {
        BluetoothGatt localGatt = gatt;

        boolean result = false;
        if (localGatt == null || characteristic == null) {
            return result;
        }
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        otaOrderCallBack = callBack;
        otaOrderCallBack.onOtaOrderStart();

        result = localGatt.writeCharacteristic(characteristic);
        return result;
    }

}

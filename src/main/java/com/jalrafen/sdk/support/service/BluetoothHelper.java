/*
 * Wraps one Android BLE GATT client connection and serialises its reads, writes and descriptor
 * writes so only one request is in flight at a time. Callers first run the static initialize to
 * get the shared manager and adapter, then connect by address. The GATT callback tracks connection
 * state, starts service discovery and forwards events to a single static listener. Each request
 * becomes a BleOperationHelper that is either sent at once or queued, and the matching completion
 * callback clears the busy flag and starts the next one. A Handler timeout re-sends a stalled
 * request up to three attempts, then moves on to the queue.
 */
package com.jalrafen.sdk.support.service;

import android.annotation.TargetApi;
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
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.utils.common.sensor.BluetoothUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(18)
public class BluetoothHelper {
    private static final String TAG = BluetoothHelper.class.getSimpleName();
    /**
     * Static, so every instance shares the manager and adapter set by initialize; until that
     * succeeds, connect and most operations below return early.
     */
    private static BluetoothManager mBluetoothManager;
    private static BluetoothAdapter mBluetoothAdapter;

    /**
     * Returns one of the helper's STATE_ constants: STATE_CONNECT_ERR (-1) when not initialised,
     * the address is empty or no device is found, STATE_CONNECTED (2) when the same address is
     * already connected, otherwise STATE_CONNECTING (1) after starting a connection whose outcome
     * arrives later in onConnectionStateChange.
     */
    public int connect(String address) {
        // Starting at the error value lets each early return below report failure without setting
        // it again.
        mConnectionState = BluetoothHelper.STATE_CONNECT_ERR;
        if (mBluetoothAdapter == null || TextUtils.isEmpty(address)) {
            LogUtils.e(TAG, "mBluetoothAdapter == null || TextUtils.isEmpty(address).");
            return mConnectionState;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            // The existing GATT object is reused only while the platform still reports it
            // connected; otherwise it is disconnected and closed, which also empties the request
            // queue, so a fresh connectGatt starts from a clean state.
            int state = mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT_SERVER);
            if (state != BluetoothProfile.STATE_CONNECTED) {
                LogUtils.i(TAG, "restart connect, do disconnect");
                disconnect();
                close();
            } else {
                mConnectionState = BluetoothHelper.STATE_CONNECTED;
                return mConnectionState;
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtils.e(TAG, "Device not found.  Unable to connect." + address);
            return mConnectionState;
        }
        // Closes any GATT object left from a different address so the single mBluetoothGatt field
        // and the queue belong only to the new device.
        if (mBluetoothGatt != null) {
            close();
        }
        // autoConnect is false, so the platform makes a direct connection attempt instead of
        // waiting for the device to appear; mGattCallback receives the result.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        LogUtils.i(TAG, "device connectGatt, device = " + address);
        mBluetoothDeviceAddress = address;
        mConnectionState = BluetoothHelper.STATE_CONNECTING;
        return mConnectionState;
    }

    /**
     * Reports the platform's connection state for the current device as BluetoothProfile values,
     * or -1 when initialize has not succeeded or there is no GATT object.
     */
    public int getBleConnectState() {
        int state = -1;
        if (mBluetoothAdapter != null && mBluetoothManager != null && mBluetoothGatt != null) {
            state = mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT_SERVER);
        } else {
            LogUtils.e(TAG, "getBleConnectState: mBluetoothManager || mBluetoothAdapter || mBluetoothGatt  == null.");
        }
        return state;
    }

    /**
     * Returns the helper's own STATE_ value, which can differ from the platform state, or -1 under
     * the same missing-object conditions as getBleConnectState.
     */
    public int getHelperConnectState() {
        int mHelClbleState = -1;
        if (mBluetoothAdapter != null && mBluetoothManager != null && mBluetoothGatt != null) {
            mHelClbleState = mConnectionState;
        } else {
            LogUtils.e(TAG, "getBleConnectState: mBluetoothManager || mBluetoothAdapter || mBluetoothGatt  == null.");
        }
        return mHelClbleState;
    }

    /**
     * Lets callers override the tracked state, for example with STATE_WAITING_CONNECT, which
     * nothing in this class sets itself.
     */
    public void setHelperConnectState(int state) {
        mConnectionState = state;
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.w(TAG, "disconnect() BluetoothAdapter not initialized");
            return;
        }
        LogUtils.d(TAG, "start disconnect " + mBluetoothDeviceAddress);
        // Queued requests are dropped before disconnecting so none is sent to a link that is going
        // away; the busy flag and last request remain until close or the disconnect callback
        // clears them, and mBluetoothGatt is kept so close can still release it.
        mWriteQueue.clear();
        mBluetoothGatt.disconnect();
        int state = mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT_SERVER);
        LogUtils.e(TAG, String.format("after disconnect %s, state %d", mBluetoothDeviceAddress, state));
    }

    /**
     * Fully releases the connection; connect calls disconnect first when it wants the link torn
     * down before release.
     */
    public void close() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.w(TAG, "disconnect() BluetoothAdapter not initialized");
            return;
        }
        LogUtils.d(TAG, "start disconnect " + mBluetoothDeviceAddress);
        int state = mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT_SERVER);
        LogUtils.e(TAG, String.format("going to disconnect %s, state %d", mBluetoothDeviceAddress, state));
        mConnectionState = BluetoothHelper.STATE_DISCONNECTED;
        // The pending timeout is cancelled before the data is cleared so the handler cannot
        // re-send the last request after the GATT object is gone.
        removeCheckTimeout();
        clearData();
        mBluetoothGatt.close();
        // Nulling the field makes later requests fail their guards and lets connect build a new
        // GATT object.
        mBluetoothGatt = null;
    }

    /**
     * Looks up a characteristic by service and characteristic UUID strings and queues a read whose
     * result reaches the listener through onCharacteristicRead. UUID.fromString throws
     * IllegalArgumentException on a malformed string, and lookups find nothing until service
     * discovery has completed, so earlier calls do nothing.
     */
    public void readValue(String serviceUUIDstr, String characteristicUUIDstr) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.w(TAG, "readValue BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattService gattservice = mBluetoothGatt.getService(UUID.fromString(serviceUUIDstr));
        if (gattservice == null) {
            LogUtils.d(TAG, "readValue BluetoothGattService service is null");
            return;
        }
        BluetoothGattCharacteristic gattctic = gattservice.getCharacteristic(UUID.fromString(characteristicUUIDstr));
        if (gattctic == null) {
            LogUtils.d(TAG, "readValue BluetoothGattCharacteristic gattctic is null");
            return;
        }
        final int charaProp = gattctic.getProperties();
        readCharacteristic(gattctic);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.w(TAG, "readCharacteristic BluetoothAdapter not initialized");
            return;
        }
        read(characteristic);
    }

    /**
     * Enables local notification delivery, then queues a write of desValue to the characteristic's
     * client configuration descriptor so the remote side starts sending; without that descriptor
     * only the local part happens.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, byte[] desValue) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.w(TAG, "setCharacteristicNotification BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic,true);
        UUID uuid = UUID.fromString(AppConstants.UUID.CLIENT_CHARACTERISTIC_CONFIG);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
        if (descriptor != null) {
            descriptor.setValue(desValue);
            write(descriptor, uuid.toString());
        }
    }

    /**
     * Same as the overload above but resolves the characteristic by UUID strings and always writes
     * the standard enable-notification value; the byte-array overload is the way to write any
     * other descriptor value.
     */
    public void setCharacteristicNotification(String serviceUUIDstr, String characteristicUUIDstr) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.w(TAG, "setCharacteristicNotification BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattService gattservice = mBluetoothGatt.getService(UUID.fromString(serviceUUIDstr));
        if (gattservice == null) {
            LogUtils.d(TAG, "setCharacteristicNotification BluetoothGattService service is null");
            return;
        }
        BluetoothGattCharacteristic gattctic = gattservice.getCharacteristic(UUID.fromString(characteristicUUIDstr));
        if (gattctic == null) {
            LogUtils.d(TAG, "setCharacteristicNotification BluetoothGattCharacteristic gattctic is null");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(gattctic,true);
        UUID uuid = UUID.fromString(AppConstants.UUID.CLIENT_CHARACTERISTIC_CONFIG);
        BluetoothGattDescriptor descriptor = gattctic.getDescriptor(uuid);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            write(descriptor, uuid.toString());
        }
    }

    public void writeValue(String serviceUUIDstr, String characteristicUUIDstr, byte[] data, int writeType) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.w(TAG, "writeValue BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUUIDstr));
        if (service == null) {
            LogUtils.e(TAG, "writeValue not found service for write");
            return;
        }
        BluetoothGattCharacteristic gattctic = service.getCharacteristic(UUID.fromString(characteristicUUIDstr));
        if (gattctic == null) {
            LogUtils.e(TAG, String.format("writeValue not found characteristic for write: %s", characteristicUUIDstr));
            return;
        }
        // The write type is applied to the characteristic now, while the bytes are copied into it
        // only when the request is sent, so each queued request keeps its own data.
        gattctic.setWriteType(writeType);
        BleOperationHelper helper = new BleOperationHelper();
        helper.UUIDStr = characteristicUUIDstr;
        helper.data = data;
        helper.operation = BleOperationHelper.WRITE;
        helper.target = gattctic;
        writeHelper(helper);
    }

    /**
     * Queues a write with no data attached, so whatever value the caller already set on the
     * characteristic is sent.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        write(characteristic, characteristic.getUuid().toString());
    }

    /**
     * writeHelper, read and write share one rule: a request goes straight to the radio only when
     * nothing is queued and nothing is in flight, otherwise it joins the tail of the queue,
     * keeping submission order. They are synchronized on the helper so this check is not
     * interleaved with nextWrite.
     */
    private synchronized void writeHelper(BleOperationHelper helper) {
        if (!mWriteQueue.isEmpty() || mIsWriting.get()) {
            mWriteQueue.add(helper);
        } else {
            doWrite(helper);
        }
    }

    private synchronized void read(BluetoothGattCharacteristic target) {
        BleOperationHelper helper = new BleOperationHelper();
        helper.UUIDStr = target.getUuid().toString();
        helper.target = target;
        helper.operation = BleOperationHelper.READ;

        if (!mWriteQueue.isEmpty() || mIsWriting.get()) {
            mWriteQueue.add(helper);
        } else {
            doWrite(helper);
        }
    }

    private synchronized void write(Object target, String UUIDStr) {
        BleOperationHelper helper = new BleOperationHelper();
        helper.UUIDStr = UUIDStr;
        helper.target = target;
        helper.operation = BleOperationHelper.WRITE;

        if (!mWriteQueue.isEmpty() || mIsWriting.get()) {
            mWriteQueue.add(helper);
        } else {
            doWrite(helper);
        }
    }

    /**
     * Runs after each completion and after a timeout gives up; it cancels the running timeout and
     * sends the head of the queue.
     */
    private synchronized void nextWrite() {
        removeCheckTimeout();

        // With nothing queued, or a request still marked busy, mLastWrite is cleared so a later
        // timeout has nothing to retry.
        if (mWriteQueue.isEmpty() || mIsWriting.get()) {
            mLastWrite = null;
        } else {
            BleOperationHelper helper = mWriteQueue.poll();
            doWrite(helper);
        }
    }

    /**
     * Sends one request. retry counts attempts, so the first send makes it 1, and the timeout
     * handler re-sends while retry is below MAX_RETRY (3).
     */
    private synchronized void doWrite(BleOperationHelper helper) {
        helper.retry++;
        // With no GATT object there is nothing to send to, so the whole queue is discarded rather
        // than retried.
        if (mBluetoothGatt == null) {
            clearData();
            return;
        }
        // The timeout is armed before the platform call so a request that never gets a callback
        // still unblocks the queue.
        sendCheckTimeout(ble_check_timeout);
        Object target = helper.target;
        if (target instanceof BluetoothGattCharacteristic) {
            // mLastWrite and the busy flag mark this request as in flight; the completion
            // callback, the timeout handler or clearData clears the flag.
            mLastWrite = helper;
            mIsWriting.set(true);

            if (helper.operation == BleOperationHelper.WRITE) {
                // Get Write Type
                helper.writeType = (((BluetoothGattCharacteristic) target).getWriteType());
                // A write without response still completes through onCharacteristicWrite, so the
                // busy flag stays set until then and a later request waits in the queue.

                // Set Value
                if (helper.data != null) {
                    ((BluetoothGattCharacteristic) target).setValue(helper.data);
                }

                // Do Write
                mBluetoothGatt.writeCharacteristic(((BluetoothGattCharacteristic) target));
            } else {
                mBluetoothGatt.readCharacteristic(((BluetoothGattCharacteristic) target));
            }
        } else if (target instanceof BluetoothGattDescriptor) {
            mLastWrite = helper;
            mIsWriting.set(true);

            if (helper.operation == BleOperationHelper.WRITE) {
                mBluetoothGatt.writeDescriptor(((BluetoothGattDescriptor) target));
            } else {
                mBluetoothGatt.readDescriptor(((BluetoothGattDescriptor) target));
            }
        } else {
            // A target that is neither a characteristic nor a descriptor is skipped and the next
            // queued request is tried.
            nextWrite();
        }
    }

    /**
     * Resets the request pipeline: nothing in flight, nothing to retry, nothing queued.
     */
    private void clearData() {
        mLastWrite = null;
        mIsWriting.set(false);
        mWriteQueue.clear();
    }

    /**
     * Returns null without a GATT object; otherwise the services found by discovery, which is
     * empty before discovery completes.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return (mBluetoothGatt == null) ? null : mBluetoothGatt.getServices();
    }

    private String mBluetoothDeviceAddress;
    public BluetoothGatt mBluetoothGatt;
    /**
     * Helper-level states returned by connect and getHelperConnectState, separate from the
     * platform's BluetoothProfile values returned by getBleConnectState.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_WAITING_CONNECT = 3;
    public static final int STATE_CONNECT_ERR = -1;
    private int mConnectionState = BluetoothHelper.STATE_DISCONNECTED;

    /**
     * Pending requests, drained one at a time by nextWrite; a concurrent queue because callers,
     * GATT callbacks and the timeout handler can add or drain it from different threads.
     */
    private final Queue<BleOperationHelper> mWriteQueue = new ConcurrentLinkedQueue<BleOperationHelper>();
    /**
     * True while a request awaits its callback.
     */
    private AtomicBoolean mIsWriting = new AtomicBoolean();
    /**
     * The request currently in flight, kept so the timeout handler can re-send it.
     */
    private BleOperationHelper mLastWrite;
    private Context mContext;

    //mCallBack
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A callback for a different GATT object replaces the tracked one, so later requests
            // go to the object the platform is reporting on.
            if (gatt != mBluetoothGatt) {
                LogUtils.e(TAG, String.format("gatt is not equal current! %s %d %d", gatt.getDevice().getAddress(), status, newState));
                mBluetoothGatt = gatt;
            }
            LogUtils.i(TAG, "onConnectionStateChange, device = " + gatt.getDevice().getAddress() + ", newState = " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {  // 连接成功
                mBluetoothGattMap.put(gatt.getDevice().getAddress(), gatt);
                mConnectionState = BluetoothHelper.STATE_CONNECTED;
                // Discovery starts on every connection; the UUID lookups in readValue, writeValue
                // and setCharacteristicNotification only succeed after onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {  // 连接断开
                mConnectionState = STATE_DISCONNECTED;
                // Queued requests belong to the lost link, so they are dropped on disconnect.
                clearData();
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // Any other state reported with a failure status also drops the queue, without
                // changing mConnectionState.
                clearData();
            }

            // The listener is told after the helper updates its own state, so
            // getHelperConnectState already shows the new state.
            if (null != mBluetoothInterface) {
                mBluetoothInterface.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> list = mBluetoothGatt.getServices();
            if (null != mBluetoothInterface) {
                mBluetoothInterface.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (null != mBluetoothInterface) {
                mBluetoothInterface.onCharacteristicRead(gatt, characteristic, status);
            }
            // Each completion callback clears the busy flag before nextWrite, which would
            // otherwise see the request as still running and stall the queue; this happens
            // whatever the status, so a failed request is not retried here.
            mIsWriting.set(false);
            nextWrite();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (null != mBluetoothInterface) {
                mBluetoothInterface.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (null != mBluetoothInterface) {
                mBluetoothInterface.onCharacteristicWrite(gatt, characteristic, status);
            }
            mIsWriting.set(false);
            nextWrite();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor reads only advance the queue; they are not passed to the listener.
            super.onDescriptorRead(gatt, descriptor, status);

            mIsWriting.set(false);
            nextWrite();

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (null != mBluetoothInterface) {
                mBluetoothInterface.onDescriptorWrite(gatt, descriptor, status);
            }
            mIsWriting.set(false);
            nextWrite();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    };

    //mBluetoothInterface
    private static BluetoothInterface mBluetoothInterface = null;

    /**
     * The listener is static, so one listener receives events from every BluetoothHelper instance
     * and each call replaces the previous one.
     */
    public static void setBluetoothInterface(BluetoothInterface inter) {
        mBluetoothInterface = inter;
    }

    public static interface BluetoothInterface {

        public abstract void onConnectionStateChange(BluetoothGatt gatt, int stat, int newState);

        public abstract void onServicesDiscovered(BluetoothGatt gatt, int stat);

        public abstract void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic bluecha, int stat);

        public abstract void onCharacteristicRead(BluetoothGatt bluegatt, BluetoothGattCharacteristic bluecha, int stat);

        public abstract void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic bluecha);

        public abstract void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor bluedese, int stat);

        /**
         * Called when a timed-out request is a write other than a characteristic write without
         * response; reads and timeouts with nothing in flight do not trigger it.
         */
        public abstract void onOperationTimeout(String bluetoothDeviceAddress);


    }


    //常量计时器
    public static final int BLE_CHECK_TIMEOUT_MSG = 10101010;
    /**
     * Timeouts in milliseconds; ble_check_timeout is static and public, so changing it affects the
     * next request sent by every instance.
     */
    public static final int BLE_CHECK_TIMEOUT_FAST = 3000;
    public static final int BLE_CHECK_TIMEOUT_SLOW = 10000;
    public static int ble_check_timeout = BLE_CHECK_TIMEOUT_SLOW;
    /**
     * Created with Handler's no-argument constructor, so it runs on the Looper of the thread that
     * constructs the helper, which must have one.
     */
    MyHandler mHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        /**
         * A weak reference, so a pending timeout message does not keep the helper alive.
         */
        private WeakReference<BluetoothHelper> mBTHelper;

        MyHandler(BluetoothHelper bt) {
            mBTHelper = new WeakReference<BluetoothHelper>(bt);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            BluetoothHelper local = mBTHelper.get();

            if (local == null) {
                return;
            }

            switch (message.what) {
                case BLE_CHECK_TIMEOUT_MSG:
                    // The stalled request stops counting as in flight before deciding whether to
                    // re-send it or move on.
                    local.mIsWriting.set(false);
                    BleOperationHelper last = local.mLastWrite;
                    LogUtils.e(TAG, "ble operation timeout! " + last);
                    if (last != null && last.operation == BleOperationHelper.WRITE && last.writeType != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE &&
                            mBluetoothInterface != null) {
                        mBluetoothInterface.onOperationTimeout(local.mBluetoothDeviceAddress);
                    }
                    // Example: a request sent once has retry 1, so it is re-sent twice (retry 2,
                    // then 3); the next timeout finds 3, not below MAX_RETRY, and nextWrite moves
                    // on. With no request in flight, nextWrite just sends the queue head, if any.
                    if (last != null && last.retry < BleOperationHelper.MAX_RETRY) {
                        local.doWrite(last);
                    } else {
                        local.nextWrite();
                    }
                    break;
            }
        }
    }

    public void sendCheckTimeout(int timeoutMs)
    {
        // Removing any pending message first keeps at most one timeout armed, counted from the
        // latest send.
        mHandler.removeMessages(BLE_CHECK_TIMEOUT_MSG);
        mHandler.sendEmptyMessageDelayed(BLE_CHECK_TIMEOUT_MSG, timeoutMs);
    }

    public void removeCheckTimeout()
    {
        mHandler.removeMessages(BLE_CHECK_TIMEOUT_MSG);
    }

    public BluetoothHelper(Context context){
        mContext = context;
    }

    /**
     * Must succeed before connect; returns false when BLE is unsupported, the system service is
     * unavailable or there is no adapter. The manager is cached once, while the adapter is fetched
     * again on each call.
     */
    public static boolean initialize(Context context) {
        boolean result = false;
        if(BluetoothUtils.isSupportBle())
        {
            result = true;
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    LogUtils.e(TAG, "Unable to initialize BluetoothManager.");
                    return false;
                }
            }
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                LogUtils.e(TAG, "Unable to obtain a BluetoothAdapter.");
                result = false;
            }
        }

        return result;
    }

    /**
     * Connected GATT objects keyed by device address, filled in onConnectionStateChange.
     */
    private Map<String, BluetoothGatt> mBluetoothGattMap = new HashMap<String, BluetoothGatt>();

    /**
     * One queued GATT request: the characteristic or descriptor to act on, read or write, optional
     * bytes to send, the write type captured when sent and the number of attempts so far.
     */
    private static class BleOperationHelper{
        public static final int READ = 0;
        public static final int WRITE = 1;
        public static final int MAX_BYTES = 20;
        public static final int MAX_RETRY = 3;
        public String UUIDStr;
        public byte[] data;
        public Object target;
        public int operation;
        public int writeType;
        public int retry = 0;


        @Override
        public String toString() {
            return "BleOperationHelper{" +
                    "operation=" + operation +
                    ", UUIDStr='" + UUIDStr + '\'' +
                    '}';
        }
    }
}

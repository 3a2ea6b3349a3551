/*
 * Runs Bluetooth LE scans through a handler bound to the main looper. startScan and stopScan only
 * post messages. The handler then starts or stops the adapter's scan and reports the outcome to
 * the callback carried in the message. Because every state change happens inside that handler,
 * isScanning is written only on the main thread and lags behind the calls that request it.
 */
package com.jalrafen.lib.ble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrafen.lib.ble.scanner.callback.IBleScanCallball;
import com.jalrafen.lib.ble.utils.BleLogger;

@TargetApi(18)
public class BleScanner {

    private static final String TAG = BleScanner.class.getSimpleName();

    /**
     * Message codes that tell the handler's two cases apart; any other code falls through to the
     * default Handler dispatch.
     */
    private static final int WHAT_START_SCAN = 969;
    private static final int WHAT_STOP_SCAN = 970;

    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    private boolean isScanning;

    public BleScanner(Context context, BluetoothAdapter bluetoothAdapter) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.isScanning = false;
    }

    private Handler eventHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case WHAT_START_SCAN:
                    // Classic discovery is cancelled first so the LE scan does not start while it
                    // is still running.
                    if (bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }
                    IBleScanCallball callball = (IBleScanCallball) msg.obj;
                    boolean isSuccess = bluetoothAdapter.startLeScan(callball);
                    if (isSuccess) {
                        isScanning = true;
                        callball.onScanStarted();
                        BleLogger.i(TAG, "start scanner successfully.");
                    } else {
                        isScanning = false;
                        callball.onScanStartFailure();
                        BleLogger.e(TAG, "start scanner fail...");
                    }
                    break;

                case WHAT_STOP_SCAN:
                    BleLogger.i(TAG, "stop scanner");
                    IBleScanCallball stopCallback = (IBleScanCallball) msg.obj;
                    isScanning = false;
                    // The callback's onScanStopped runs even if stopLeScan throws, so listeners
                    // such as a scheduled timeout still learn that the scan ended.
                    try {
                        bluetoothAdapter.stopLeScan(stopCallback);
                    } catch (Exception e) {
                        BleLogger.e(TAG, e.getMessage());
                    }
                    stopCallback.onScanStopped();

                    break;
                default:
                    super.dispatchMessage(msg);
            }
        }
    };

    public void startScan(IBleScanCallball callball) {
        // A disabled adapter fails at once and nothing is posted; with a null callback the start
        // message is still posted.
        if (!bluetoothAdapter.isEnabled()  && callball != null) {
            callball.onScanStartFailure();
            return;
        }
        eventHandler.sendMessage(eventHandler.obtainMessage(WHAT_START_SCAN, callball));
    }

    public void stopScan(IBleScanCallball callball) {
        eventHandler.sendMessage(eventHandler.obtainMessage(WHAT_STOP_SCAN, callball));
    }

    /**
     * Stays false right after startScan until the main looper has handled the start message.
     */
    public boolean isScanning() {
        return isScanning;
    }
}

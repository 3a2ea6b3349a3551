/*
 * Listens for the system Bluetooth adapter state broadcast. When the adapter reaches off, it
 * disconnects every MemoBox device. When it reaches on, it reconnects them all. Both actions
 * happen only while the app is in the foreground, and reconnecting also needs a logged-in account.
 * The receiver registers itself, so register and unregister must be paired on the same context.
 */
package com.jalrafen.sdk.memobox.bledevice;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.sdk.core.app.AppLifecycleManager;
import com.jalrafen.sdk.core.app.BaseApplication;

public class BluetoothStateChangedReceiver extends BroadcastReceiver {
    private final static String TAG = BluetoothStateChangedReceiver.class.getSimpleName();

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to 0, which matches none of the adapter states below and falls
        // through to default.
        int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

        switch (blueState) {
            case BluetoothAdapter.STATE_OFF:
                BleLogger.i(TAG, "blueState: STATE_OFF");
                if (AppLifecycleManager.getInstance().isRunningForeground()){
                    BaseApplication.mQQCore.mMemoBoxDeviceManager.disconnectAllDevice();
                }
                break;

            // The intermediate states are only logged; devices are acted on only at the final off
            // or on state.
            case BluetoothAdapter.STATE_TURNING_OFF:
                BleLogger.i(TAG, "blueState: STATE_TURNING_OFF");
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                BleLogger.i(TAG, "blueState: STATE_TURNING_ON");
                break;

            case BluetoothAdapter.STATE_ON:
                BleLogger.i(TAG, "blueState: STATE_ON");
                if (AppLifecycleManager.getInstance().isRunningForeground() && BaseApplication.mQQCore.mAccountManager.isHasLogin()){
                    BaseApplication.mQQCore.mMemoBoxDeviceManager.connectAllDevice(null);
                }
                break;

            default:
                break;
        }
    }
}

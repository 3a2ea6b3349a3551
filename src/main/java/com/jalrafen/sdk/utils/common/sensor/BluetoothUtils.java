/*
 * Checks for Bluetooth LE support and whether the adapter is on, and drives the system request to
 * turn Bluetooth on. The Activity passed to enabledBluetoothForResult must forward its
 * onActivityResult arguments to onActivityResult here. That method calls the listener only for
 * REQUEST_ENABLE_BT with RESULT_OK.
 */
package com.jalrafen.sdk.utils.common.sensor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.jalrafen.sdk.core.app.BaseApplication;

public class BluetoothUtils {

    public static final int REQUEST_ENABLE_BT = 0x1b1e;

    public interface OnEnableBluetoothListener {
        void onEnableBluetooth();
    }

    public static boolean isSupportBle() {
        // Needs both the LE feature and an adapter, and reads both through BaseApplication's
        // context rather than a passed one.
        return BaseApplication.getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getAdapter(BaseApplication.getContext()) != null;
    }

    public static boolean isEnabled(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 请求用户打开蓝牙，结果交给 onActivityResult
     */
    public static void enabledBluetoothForResult(Activity activity) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, OnEnableBluetoothListener listener) {
        // A cancelled request, another request code or a null listener does nothing.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK && listener != null) {
            listener.onEnableBluetooth();
        }
    }

    private static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device offers no Bluetooth service.
        return manager == null ? null : manager.getAdapter();
    }
}

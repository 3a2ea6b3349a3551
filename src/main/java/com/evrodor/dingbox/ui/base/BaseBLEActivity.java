/*
 * Activity base that checks Bluetooth LE support after BaseActivity's setup and routes permission
 * and enable-Bluetooth results through request codes 12 and 11 to overridable hooks. Results are
 * forwarded first to the fragment registered through setCurrentFragment and then handled here.
 */
package com.evrodor.dingbox.ui.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evrodor.boxble.utils.BLESupportChecker;

public abstract class BaseBLEActivity extends BaseActivity {

    public boolean bleSupported = false;

    private BaseFragment currentFragment;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, which has already called initView and initData, so
        // bleSupported is still false inside those.
        bleSupported = checkBleSupport();
    }

    public void setCurrentFragment(BaseFragment fragment){
        currentFragment = fragment;
    }

    // 不满足条件时以请求码12申请权限
    private boolean checkBleSupport() {
        // Below API 18 it returns false without asking; otherwise false also means permissions
        // were just requested with code 12, and the outcome arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 18) {
            if (BLESupportChecker.isSupported(this)) {
                return true;
            }
            BLESupportChecker.requestPermissions(this, 12);
        }
        return false;
    }

    public boolean isBleSupported() {
        // Returns BLESupportChecker's Bluetooth-enabled state, separate from the bleSupported
        // field set at creation.
        return BLESupportChecker.isBluetoothEnabled();
    }

    // 以请求码11请求开启蓝牙
    public void requestEnableBle() {
        BLESupportChecker.requestEnableBluetooth(this, 11);
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        // The registered fragment gets every result first, whatever its code.
        if (currentFragment != null) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (requestCode == 12) {
            if (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Log.d(className, "onRequestPermissionsResult: bleChecker is enable");
                onBlePermissionGranted();
            } else {
                onBlePermissionDenied();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @CallSuper @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
        // Only code 11, from requestEnableBle, reaches the enable hooks; any result other than
        // RESULT_OK counts as cancelled.
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                onBleEnabled();
            } else {
                onBleEnableCancelled();
            }
        }
    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void onBlePermissionGranted() {
    }

    public void onBlePermissionDenied() {
    }

    public void onBleEnabled() {
    }

    public void onBleEnableCancelled() {
    }
}

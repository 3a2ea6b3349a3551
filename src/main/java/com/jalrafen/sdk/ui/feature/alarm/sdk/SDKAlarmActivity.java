/*
 * Hosts a screen with two buttons that open the record screen and the devices screen. It stays
 * registered with the default event bus for its whole lifetime. While loading data, it hides the
 * devices button when BLE is not reported as supported. In that case, if the device manager
 * already has real devices, it schedules a one-second delayed UI task that either connects them or
 * asks the user to turn Bluetooth on. The answer to that request comes back through
 * onActivityResult, which then connects the devices.
 */
package com.jalrafen.sdk.ui.feature.alarm.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.feature.device.sdk.SDKDevicesActivity;
import com.jalrafen.sdk.ui.feature.record.sdk.SDKRecordActivity;
import com.jalrafen.sdk.utils.common.sensor.BluetoothUtils;
import com.jalrafen.sdk.utils.tools.HandlerUtils;

public class SDKAlarmActivity extends BaseActivity {
    /**
     * Builds an explicit intent for this screen, which callers pass to startActivity.
     */
    public static Intent newIntent(@NonNull Context context) {
        return new Intent(context, SDKAlarmActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the registration spans the activity's
        // lifetime.
        EventBus.defaultBus().register(this);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_sdk_alarm);
    }

    /**
     * Left empty so no toolbar setup runs here; initView hides the title bar instead.
     */
    @Override
    protected void setToolbarView() {
    }


    @Override
    protected void initView() {
        hideTitleBar();
        // Both buttons use this activity as the listener, so taps arrive in onDebounceClick.
        findViewById(R.id.record_button).setOnClickListener(this);
        findViewById(R.id.devices_button).setOnClickListener(this);
    }

    @Override
    protected void initData() {


        //check device manager
        if (!BluetoothUtils.isSupportBle()) {
            findViewById(R.id.devices_button).setVisibility(View.GONE);
            if (BaseApplication.mQQCore.mMemoBoxDeviceManager.getAllRealDevices().size() > 0) {
                //no support ble and have device binded ,we need enable bluetooth and connect the device

                HandlerUtils.runUITask(new Runnable() {
                    @Override
                    public void run() {
                        //enable bluetooth
                        if (BluetoothUtils.isSupportBle()) {
                            if (BluetoothUtils.isEnabled(SDKAlarmActivity.this)) {
                                BaseApplication.mQQCore.mMemoBoxDeviceManager.connectAllDevice(null);
                            } else {
                                BluetoothUtils.enabledBluetoothForResult(SDKAlarmActivity.this);
                            }
                        }
                    }
                }, 1000L);

            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to BluetoothUtils, whose listener callback calls connectAllDevice with
        // a null argument, the same call used when Bluetooth was already on.
        BluetoothUtils.onActivityResult(requestCode, resultCode, data, new BluetoothUtils.OnEnableBluetoothListener() {
            @Override
            public void onEnableBluetooth() {
                BaseApplication.mQQCore.mMemoBoxDeviceManager.connectAllDevice(null);
            }
        });
    }

    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        if (id == R.id.record_button) {
            startActivity(SDKRecordActivity.newIntent(this));
        } else if (id == R.id.devices_button) {
            startActivity(SDKDevicesActivity.newIntent(this));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.defaultBus().unregister(this);
    }
}

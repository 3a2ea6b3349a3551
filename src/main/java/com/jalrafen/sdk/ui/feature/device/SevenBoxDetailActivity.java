/*
 * Shows and drives one day's box out of a seven-box set. The day index and Bluetooth address come
 * from the intent; the set is looked up in the shared device manager, and the day's device is
 * taken from it. onStart registers this activity for connection-state changes and starts a
 * connect. Each state change redraws the status views and pushes the set's alarm list to the box.
 * Button clicks connect or ping the box, but only while Bluetooth is on. onDestroy unregisters the
 * listener, and disconnects the box if it is no longer the set's current day.
 */
package com.jalrafen.sdk.ui.feature.device;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.listener.IConnectionStateChangedListener;
import com.jalrafen.lib.ble.listener.IOnConnectListener;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.memobox.bledevice.DeviceSyncedHelper;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.utils.common.sensor.BluetoothUtils;
import com.jalrafen.sdk.utils.tools.DialogUtils;

import java.util.List;

public class SevenBoxDetailActivity extends BaseActivity implements IConnectionStateChangedListener {
    /**
     * Index into the seven-day set and into the R.array.seven_day labels; defaults to 0 when the
     * extra is missing.
     */
    private int boxDay;
    private MemoBoxSevenDeviceEntity device;
    private MemoBoxSevenSetDeviceEntity sevenDevice;
    private TextView txt_day;
    private TextView txt_battery;
    private TextView txt_battery_lable;
    private TextView connect_btn;
    private TextView ping_btn;
    private boolean mIsConnecting;
    private LinearLayout ll_connected_info;
    private TextView txt_disconnected;


    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.layout_sevenbox_detail);

    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.setting));
        setLeftTitle(getString(R.string.tab_more));
    }

    @Override
    protected boolean getIntentBundle() {
        boxDay = getIntent().getIntExtra("box_day", 0);
        String deviceID = getIntent().getStringExtra("bleAddress");
        // The cast assumes the entry stored under this address is a seven-box set; the method
        // returns true unconditionally.
        sevenDevice = (MemoBoxSevenSetDeviceEntity) BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(deviceID);
        // May be null; every method except the state callback checks it, and that callback is only
        // registered when it is non-null.
        device = sevenDevice.getDevice(boxDay);
        return true;
    }

    @Override
    protected void initView() {
        txt_day = (TextView) findViewById(R.id.txt_day);
        txt_battery = (TextView) findViewById(R.id.txt_battery);
        txt_battery_lable = (TextView) findViewById(R.id.txt_battery_lable);
        connect_btn = (TextView) findViewById(R.id.connect_btn);
        ping_btn = (TextView) findViewById(R.id.ping_btn);
        ll_connected_info = (LinearLayout) findViewById(R.id.ll_connected_info);
        txt_disconnected = (TextView) findViewById(R.id.txt_disconnected);

        connect_btn.setOnClickListener(this);
        ping_btn.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        showDeviceStatus();
        // boxDay picks the label directly, so it must be a valid index into the seven_day array.
        txt_day.setText(this.getResources().getStringArray(R.array.seven_day)[boxDay]);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (device != null) {
            if (sevenDevice.getDayPosition() != device.getDayPosition()) {
                device.disconnect();//切换日期，断开原来的盒子。
            }
            // Pairs with the registration in onStart, so later state changes no longer touch this
            // destroyed activity's views.
            device.getConnector().unregisterConnectionStateChangedListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (device != null) {
            device.getConnector().registerConnectionStateChangedListener(this);
            // No callback is passed; the connect result reaches the UI only through
            // onConnectionStateChanged.
            device.connect(null);
        }

    }


    @Override
    public void onDebounceClick(View v) {
        if (device == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.connect_btn) {
            // With Bluetooth off, the tap only asks the user to enable it, and they must tap again
            // afterwards.
            if (!BluetoothUtils.isEnabled(this)) {
                BluetoothUtils.enabledBluetoothForResult(this);
            } else {
                // An already-connected box is left alone; showDeviceStatus also disables this
                // button in that state.
                if (!device.isConnected()) {
                    mIsConnecting = true;
                    // Shows the connecting style at once; the next showDeviceStatus call from a
                    // state change overwrites it.
                    connect_btn.setText(getString(R.string.connecting));
                    connect_btn.setTextColor(getResources().getColor(R.color.title_bar_text_color));
                    connect_btn.setBackgroundResource(R.drawable.button_login_bg);
                    device.connect(new IOnConnectListener() {
                        @Override
                        public void onConnected(IBleDevice device) {
                        }

                        @Override
                        public void onConnectFailure(final IBleDevice device) {
                            // The failure dialog is shown through runOnUiThread so it is created
                            // on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.alertDialg(SevenBoxDetailActivity.this, getString(R.string.device_disconnected_not_found, device.getName()));
                                }
                            });

                        }
                    });
                }

            }
        } else if (id == R.id.ping_btn) {
            if (!BluetoothUtils.isEnabled(this)) {
                BluetoothUtils.enabledBluetoothForResult(this);
            } else {
                if (device.isConnected()) {
                    // The ping result is ignored; the button look is driven only by the fixed
                    // timer below.
                    device.ping(new IOnWriteDataListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure(Exception exc) {
                        }
                    });
                    // The Handler is created in a click handler, so it posts to the main looper,
                    // and the button reverts to its normal look 3000 ms later. Posting before the
                    // pinging look is set is harmless because of the delay.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ping_btn.setBackgroundResource(R.drawable.xlj_selector_btn_green);
                            ping_btn.setText(R.string.box_oprate_ping);
                        }
                    }, 3000);
                    ping_btn.setBackgroundResource(R.drawable.button_pinging);
                    ping_btn.setText(R.string.box_oprate_pinging);
                } else {
                    // Not connected: redrawing the status disables the ping button and offers
                    // connect again.
                    showDeviceStatus();
                }
            }
        }
    }

    /**
     * Switches the screen between the connected layout (battery and ping enabled, connect
     * disabled) and the disconnected layout (connect enabled, ping disabled). Call it after any
     * change to the device's connection state.
     */
    private void showDeviceStatus() {
        if (device == null) {
            return;
        }
        if (device.isConnected()) {
            txt_disconnected.setVisibility(View.GONE);
            ll_connected_info.setVisibility(View.VISIBLE);
            txt_battery_lable.setVisibility(View.VISIBLE);
            connect_btn.setTextColor(getResources().getColor(R.color.title_bar_text_color));
            connect_btn.setBackgroundResource(R.drawable.button_login_bg);
            connect_btn.setText(getString(R.string.connected));
            txt_battery.setText(device.getLowBatteryPercentage() + "%");
            txt_battery.setVisibility(View.VISIBLE);
            // A reading exactly equal to MemoBoxCommon.LOW_BATTERY_LEVEL already counts as low and
            // is drawn red.
            if (device.getLowBatteryPercentage() <= MemoBoxCommon.LOW_BATTERY_LEVEL) {
                txt_battery.setTextColor(getResources().getColor(R.color.basic_red));
            } else {
                txt_battery.setTextColor(getResources().getColor(R.color.title_bar_text_color));
            }
            ping_btn.setEnabled(true);
            connect_btn.setEnabled(false);
        } else {
            txt_disconnected.setVisibility(View.VISIBLE);
            ll_connected_info.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the label's space so the layout does not shift
            // between states.
            txt_battery_lable.setVisibility(View.INVISIBLE);
            // While a connect is in progress the button keeps the connecting style and text;
            // otherwise it shows the green connect style.
            connect_btn.setTextColor(device.isConnecting() ? getResources().getColor(R.color.title_bar_text_color) : getResources().getColor(R.color.basic_white));
            connect_btn.setBackgroundResource(device.isConnecting() ? R.drawable.button_login_bg : R.drawable.xlj_selector_btn_green);
            connect_btn.setText(device.isConnecting() ? getString(R.string.connecting) : getString(R.string.connect));
            ping_btn.setEnabled(false);
            txt_battery.setVisibility(View.INVISIBLE);
            connect_btn.setEnabled(true);
        }
    }

    @Override
    public void onConnectionStateChanged(IBleDevice bleDevice) {
        showDeviceStatus();
        // Alarms are fetched by the set's ID, not the single box's, and are sent on every state
        // change whatever the new state is.
        final List<BoxAlarm> boxAlarms = BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList(sevenDevice.getDeviceId());

        device.sendAlarm(boxAlarms, new IOnWriteDataListener() {
            @Override
            public void onSuccess() {
                DeviceSyncedHelper.setAlarmSynced(device, boxAlarms);//发送成功后就标记为已一同步
            }

            // On failure nothing is marked synced, so these alarms stay unsynced until a later
            // send succeeds.
            @Override
            public void onFailure(Exception exc) {

            }
        });

    }


}

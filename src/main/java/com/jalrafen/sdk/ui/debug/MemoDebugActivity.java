/*
 * Debug screen with a switch that turns logcat output on or off through the MemoDebugManager
 * singleton, and a label showing this device's Wi-Fi IPv4 address as an http address on port 8080.
 */
package com.jalrafen.sdk.ui.debug;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.memobox.debug.MemoDebugManager;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.SlideSwitch;

/**
 * 方便调试的开关
 */

public class MemoDebugActivity extends BaseActivity {

    private SlideSwitch logcatSwitch;
    private TextView dbAddressTextView;

    /**
     * Builds the intent that starts this screen; it carries no extras.
     */
    public static Intent newIntent(Context context){
        return new Intent(context, MemoDebugActivity.class);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_memo_debug);
    }

    @Override
    protected void setToolbarView() {
        setToolbarTitle(R.string.activity_memo_debug_name);
    }

    @Override
    protected void initView() {
        logcatSwitch = (SlideSwitch) findViewById(R.id.logcat_switch);
        dbAddressTextView = (TextView) findViewById(R.id.db_address);
    }

    @Override
    protected void initData() {
        // The switch takes the manager's current state before its listener is attached, so this
        // initial setState cannot reach the listener.
        logcatSwitch.setState(MemoDebugManager.getInstance().isLogcatEnable());
        logcatSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void open() {
                MemoDebugManager.getInstance().setLogcatEnable(true);
            }

            @Override
            public void close() {
                MemoDebugManager.getInstance().setLogcatEnable(false);
            }
        });

        dbAddressTextView.setText(String.format("http://%s:8080", getDebugDBAddress()));
    }

    @Override
    public void onDebounceClick(View v) {
        switch (v.getId()){

        }
    }

    public String getDebugDBAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        // WifiManager gives the address as an int with the first octet in the lowest byte, so each
        // octet is read by shifting 8 more bits: 0x0100A8C0 prints as 192.168.0.1. The & 0xff mask
        // drops sign-extended bits from the top byte, and with no Wi-Fi connection the int is 0,
        // printing 0.0.0.0.
        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff)
        );
    }
}

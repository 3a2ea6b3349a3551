/*
 * Shows how many alarms were transferred to the device. The success and failure counts are read
 * from extras, a TRANSALARM analytics event is sent, and the layout is chosen by whether any alarm
 * failed. The button and the toolbar's left button both close the screen.
 */
package com.jalrafen.sdk.ui.feature.device.add;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.ui.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class UpdateAlarmToBoxEndActivity extends BaseActivity {
    private TextView btn_updatebox_success;
    private TextView txt_success_update_count;
    private int successNum;
    private int failedNum;
    private Map<String, Object> attributes = new HashMap<String, Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setContentViewCreate() {
        // Missing extras default to 0, which leads to the plain success layout.
        successNum = getIntent().getIntExtra("success_update_count", 0);
        failedNum = getIntent().getIntExtra("failed_update_count", 0);
        attributes.put("SuccCount", successNum);
        attributes.put("FailCount", failedNum);
        // Sent during content setup, so it repeats whenever the activity is created again.
        AnaliticsEvents.trackEvent(AnaliticsEvents.TRANSALARM, attributes);
        // Any failure selects the summary layout, e.g. 3 succeeded and 1 failed fills the format
        // with the strings "3" and "1".
        if (failedNum > 0) {
            setContentView(R.layout.activity_updatalarmtobox_complete);
            txt_success_update_count = (TextView) findViewById(R.id.txt_success_update_count);
            txt_success_update_count.setText(String.format(getString(R.string.update_alarmtobox_count), "" + successNum, "" + failedNum));
        } else {
            setContentView(R.layout.activity_updatalarmtobox_success);
        }
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.update_alarm_to_box));
        setLeftTitle(getString(R.string.cancel));
    }

    @Override
    protected void initView() {
        // Both layouts must contain btn_updatebox_success, or the listener call below throws
        // NullPointerException.
        btn_updatebox_success = (TextView) findViewById(R.id.btn_updatebox_success);
        btn_updatebox_success.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onLeftButtonClicked() {
        super.onLeftButtonClicked();
        finish();
    }

    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_updatebox_success) {
            finish();
        }
    }
}

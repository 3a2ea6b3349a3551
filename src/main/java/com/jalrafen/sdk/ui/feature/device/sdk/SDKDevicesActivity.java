/*
 * Screen that hosts the memo boxes layout: it sets a centred title and a back button in the
 * toolbar. It has no view or data setup of its own, and newIntent is the way to build its launch
 * intent.
 */
package com.jalrafen.sdk.ui.feature.device.sdk;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.base.BaseActivity;

public class SDKDevicesActivity extends BaseActivity {
    public static Intent newIntent(Context context) {
        return new Intent(context, SDKDevicesActivity.class);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_sdk_devices);
    }

    @Override
    protected void setToolbarView() {
        setCenterTitle(R.string.memo_boxes);
        setTitleText(LEFT, R.string.back, R.drawable.xlj_selector_back_btn);
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onDebounceClick(View v) {
    }
}

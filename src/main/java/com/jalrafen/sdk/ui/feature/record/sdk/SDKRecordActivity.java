/*
 * Screen that only shows the activity_sdk_record layout with the title bar hidden; newIntent
 * builds its launch intent, while its toolbar, data and click hooks do nothing.
 */
package com.jalrafen.sdk.ui.feature.record.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.base.BaseActivity;

public class SDKRecordActivity extends BaseActivity {

    /**
     * Builds a plain explicit intent for this screen, with no extras attached.
     */
    public static Intent newIntent(@NonNull Context context) {
        return new Intent(context, SDKRecordActivity.class);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_sdk_record);
    }

    @Override
    protected void setToolbarView() {

    }

    @Override
    protected void initView() {
        hideTitleBar();
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onDebounceClick(View v) {

    }
}

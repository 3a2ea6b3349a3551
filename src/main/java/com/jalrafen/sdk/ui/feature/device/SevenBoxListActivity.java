/*
 * Lists the boxes of one seven-box set. The set is looked up in the shared device manager by the
 * Bluetooth address in the intent, and SevenBoxAdapter renders it. The list is redrawn whenever
 * the screen resumes.
 */
package com.jalrafen.sdk.ui.feature.device;

import android.view.View;
import android.widget.ListView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.ui.base.BaseActivity;

public class SevenBoxListActivity extends BaseActivity {
    private ListView listview;
    private SevenBoxAdapter adapter;
    private String deviceID;
    private MemoBoxSevenSetDeviceEntity setDeviceEntity;


    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.layout_seven_box);
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.setting));
        setLeftTitle(getString(R.string.tab_more));
    }

    @Override
    protected boolean getIntentBundle() {
        deviceID = getIntent().getStringExtra("bleAddress");
        setDeviceEntity = (MemoBoxSevenSetDeviceEntity) BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(deviceID);
        // Unlike the detail screen, this defers the return value to the base class.
        return super.getIntentBundle();
    }

    @Override
    protected void initView() {
        listview = (ListView) findViewById(R.id.listview);
        adapter = new SevenBoxAdapter(this, setDeviceEntity);
        listview.setAdapter(adapter);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onDebounceClick(View v) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // Redraws the rows on every resume, so connection or battery changes made while
            // another screen was on top show up here.
            adapter.notifyDataSetChanged();
        }


    }


}

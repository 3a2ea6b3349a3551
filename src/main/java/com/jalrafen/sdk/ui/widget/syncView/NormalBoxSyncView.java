/*
 * Single-label sync badge for a normal reminder box: a centered TextView over a background
 * drawable. updataView and updataViewForSupervise pick text, color and background from
 * BoxAlarm.isUnsynced. Clicking the view toggles the label between visible and gone through
 * open/close, animated by the LayoutTransition, and each click also records an analytics event.
 */
package com.jalrafen.sdk.ui.widget.syncView;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.ui.widget.pickerview.lib.DensityUtil;
import com.jalrafen.sdk.utils.common.sensor.BluetoothUtils;

/**
 * 普通提醒盒的设备同步状态
 */
public class NormalBoxSyncView extends BaseSyncView implements View.OnClickListener {

    private TextView textView;
    private int padding;
    /**
     * Tracks whether the label is visible; starts true because the TextView is added visible, and
     * only open/close change it.
     */
    private boolean isShowing = true;

    public NormalBoxSyncView(Context context) {
        super(context);
        // initData must run before initView because initView reads padding for the label.
        initData();
        initView();
    }

    public NormalBoxSyncView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
        initView();
    }

    public NormalBoxSyncView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData();
        initView();
    }

    private void initData() {
        padding = DensityUtil.dip2px(mContext, 3);
    }

    private void initView() {
        setOrientation(LinearLayout.HORIZONTAL);
        // The view starts with the disconnected background until the first updataView call
        // replaces it.
        setBackgroundResource(R.drawable.disconnected_box);
        textView = new TextView(mContext);
        textView.setPadding(padding, 0, padding, 0);
        textView.setTextColor(getResources().getColor(R.color.basic_white));
        textView.setTextSize(12);
        addView(textView);
        setGravity(Gravity.CENTER);
        LayoutTransition layoutTransition = new LayoutTransition();
        setLayoutTransition(layoutTransition);
        setOnClickListener(this);
    }


    @Override
    public void open() {
        if (null != textView) {
            textView.setVisibility(View.VISIBLE);
            isShowing = true;
        }
    }

    @Override
    public void close() {
        if (null != textView) {
            textView.setVisibility(View.GONE);
            isShowing = false;
        }
    }

    @Override
    public void updataView(BoxAlarm boxAlarm) {
        // The device name is shown when the alarm is synced or when BLE is unsupported; e.g. an
        // unsynced alarm on a phone without BLE still shows the name rather than the Unsynced
        // text.
        if (!boxAlarm.isUnsynced() || !BluetoothUtils.isSupportBle()) {
            textView.setText(boxAlarm.getDevice().getName());
            textView.setTextColor(getResources().getColor(R.color.textc_listitem_alarm_boxstatus));
            setBackgroundResource(R.drawable.name_box);
        } else {
            textView.setText(R.string.Unsynced);
            textView.setTextColor(getResources().getColor(R.color.basic_white));
            setBackgroundResource(R.drawable.disconnected_box);
        }
    }

    public void updataViewForSupervise(BoxAlarm boxAlarm) {
        // Unlike updataView, this ignores BLE support and shows a synced or unsynced string with a
        // matching icon background.
        if (boxAlarm.isUnsynced()) {
            textView.setText(R.string.un_synced);
            textView.setTextColor(getResources().getColor(R.color.basic_white));
            setBackgroundResource(R.drawable.icon_unsynced);
        } else {
            textView.setText(R.string.is_synced);
            textView.setTextColor(getResources().getColor(R.color.textc_listitem_alarm_boxstatus));
            setBackgroundResource(R.drawable.icon_issynced);
        }
    }

    @Override
    public void onClick(View v) {
        if (isShowing) {
            close();
        } else {
            open();
        }
        // Logged on every click, whichever way the label was toggled.
        AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_DEVICE_NAME, "Entry", 1);
    }
}

/*
 * A LinearLayout, not a Dialog, that inflates the sync layout into itself from every constructor
 * and opens the sync-alarm help page when its add button is tapped. setOnCloseListener looks up
 * the close id in that inflated layout.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.FAQUtil;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;

public class AlarmSyncDialog extends LinearLayout {

    public AlarmSyncDialog(Context context) {
        super(context);
        initView(context);
    }

    public AlarmSyncDialog(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AlarmSyncDialog(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void setOnCloseListener(OnClickListener listener) {
        findViewById(R.id.xljgg_layout_alarm_guide__close).setOnClickListener(listener);
    }

    private void initView(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_alarm_sync, this);
        // 打开同步提醒的帮助页面
        view.findViewById(R.id.btn_add_gprsbox).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The help page opens through the app's setting proxy with the FAQ target from
                // FAQUtil and an empty extra argument; when no proxy is available the tap does
                // nothing.
                InnerProxy.ISettingProxy settingProxy = BaseApplication.app.getInnerProxy().getSettingProxy();
                if (settingProxy != null) {
                    settingProxy.startHelpCenterDetail(context, FAQUtil.getSyncAlarmFAQ(), "");
                }
            }
        });
    }
}

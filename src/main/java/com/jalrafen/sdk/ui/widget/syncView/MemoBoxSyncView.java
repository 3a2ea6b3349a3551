/*
 * Vertical container that holds one SevenBoxSyncView and one NormalBoxSyncView and shows only the
 * one matching the alarm's device. Both children are built once in initView from every
 * constructor. updataView picks a child by device type, hides the other and forwards the alarm,
 * while updataViewForSupervise always uses the normal child.
 */
package com.jalrafen.sdk.ui.widget.syncView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;

/**
 * 提醒盒同步状态
 */
public class MemoBoxSyncView extends LinearLayout {
    private SevenBoxSyncView sevenBoxSyncView;

    private NormalBoxSyncView normalBoxSyncView;

    public MemoBoxSyncView (Context context) {
        super(context);
        initView(context);
    }

    public MemoBoxSyncView (Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MemoBoxSyncView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    private void initView(Context mContext) {
        setOrientation(LinearLayout.VERTICAL);
        sevenBoxSyncView = new SevenBoxSyncView(mContext);
        normalBoxSyncView = new NormalBoxSyncView(mContext);
        addView(sevenBoxSyncView);
        addView(normalBoxSyncView);
    }

    public void updataView(BoxAlarm boxAlarm) {
        MemoBoxDeviceEntity device = boxAlarm.getDevice();
        // The seven-set type is tested first so such devices get the seven-slot view instead of
        // the generic branch; a null device fails both instanceof tests and leaves both children's
        // visibility unchanged.
        if (device instanceof MemoBoxSevenSetDeviceEntity) {
            normalBoxSyncView.setVisibility(View.GONE);
            sevenBoxSyncView.setVisibility(View.VISIBLE);
            sevenBoxSyncView.updataView(boxAlarm);
        } else if (device instanceof MemoBoxDeviceEntity) {
            sevenBoxSyncView.setVisibility(View.GONE);
            normalBoxSyncView.setVisibility(View.VISIBLE);
            normalBoxSyncView.updataView(boxAlarm);
        }
    }

    /**
     * Skips the device-type check entirely and renders through the normal view's supervise
     * variant.
     */
    public void updataViewForSupervise(BoxAlarm boxAlarm) {
        sevenBoxSyncView.setVisibility(View.GONE);
        normalBoxSyncView.setVisibility(View.VISIBLE);
        normalBoxSyncView.updataViewForSupervise(boxAlarm);
    }
}

/*
 * Row of seven icons, one per box slot, showing each slot's alarm state from a BoxAlarm.
 * updataView stores the alarm in the inherited boxAlarm field and sets each icon. open, close and
 * onClick then consult isAllSynced on that stored alarm. Collapsing hides slots 1 to 6 and leaves
 * slot 0 visible.
 */
package com.jalrafen.sdk.ui.widget.syncView;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.ui.widget.pickerview.lib.DensityUtil;

/**
 * 七格提醒盒的同步状态
 */
public class SevenBoxSyncView extends BaseSyncView implements View.OnClickListener {
    private final int BOX_COUNT = 7;
    private int iconWidth;

    private boolean isShowing = true;

    public SevenBoxSyncView(Context context) {
        super(context);
        // initData must precede initView since the icon layout size comes from iconWidth.
        initData();
        initView();
    }

    public SevenBoxSyncView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
        initView();
    }

    public SevenBoxSyncView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData();
        initView();
    }

    @Override
    public void open() {
        if (isAllSynced()) {
            // Starts at 1 so the first icon stays visible while the row is collapsed.
            for (int i = 1; i < BOX_COUNT; i++) {
                getChildAt(i).setVisibility(View.VISIBLE);
            }
            isShowing = true;
        }
    }

    @Override
    public void close() {
        if (isAllSynced()) {
            for (int i = 1; i < BOX_COUNT; i++) {
                getChildAt(i).setVisibility(View.GONE);
            }
            isShowing = false;
        }
    }

    @Override
    public void updataView(BoxAlarm boxAlarm) {
        this.boxAlarm = boxAlarm;
        // When isAllSynced is false the row is forced fully open, so a collapsed row is expanded
        // again by the new alarm state.
        if (!isAllSynced()) {
            for (int i = 0; i < BOX_COUNT; i++) {
                getChildAt(i).setVisibility(View.VISIBLE);
            }
        }

        for (int i = 0; i < BOX_COUNT; i++) {
            int drawableID = R.drawable.icon_alarm_disconnected;
            // Default is the disconnected icon; a slot whose customized time alarm is disabled
            // gets the cancel icon, and an enabled slot for which isUnsynced(i) is true gets the
            // connected icon. Example: slot 3 enabled with isUnsynced(3) false keeps
            // icon_alarm_disconnected.
            if (!boxAlarm.getAlarm().isTimeAlarmCustomizeEnabled(i)) {
                drawableID = R.drawable.icon_alarm_cancel;
            } else {
                if (boxAlarm.isUnsynced(i)) {
                    drawableID = R.drawable.icon_alarm_connected;
                }
            }
            ((ImageView) getChildAt(i)).setImageResource(drawableID);
        }
    }

    private void initData() {
        iconWidth = DensityUtil.dip2px(mContext, 17);
    }

    private void initView() {
        // Constructors start with no children, so this builds the seven icons; the count check
        // stops a second call from adding more.
        if (getChildCount() != BOX_COUNT) {
            setOrientation(LinearLayout.HORIZONTAL);
            setBackgroundResource(R.drawable.icon_sevenbox_connect_bg);
            setOnClickListener(this);
            LayoutTransition layoutTransition = new LayoutTransition();
            setLayoutTransition(layoutTransition);
            for (int i = 0; i < BOX_COUNT; i++) {
                ImageView imageView = new ImageView(mContext);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconWidth, iconWidth);
                imageView.setLayoutParams(params);
                imageView.setImageResource(R.drawable.icon_alarm_disconnected);
                imageView.setPadding(0, 0, 10, 0);
                addView(imageView);
            }
        }
    }

    /**
     * Returns true only when boxAlarm.isUnsynced(i) is true for all seven slots, stopping at the
     * first false one.
     */
    private boolean isAllSynced() {
        boolean isAllSynced = false;
        for (int i = 0; i < BOX_COUNT; i++) {
            isAllSynced = boxAlarm.isUnsynced(i);
            if (!isAllSynced) {
                break;
            }
        }
        return isAllSynced;
    }

    @Override
    public void onClick(View view) {
        // The null check keeps a click before the first updataView from dereferencing boxAlarm
        // inside isAllSynced.
        if (null != boxAlarm) {
            if (isAllSynced()) {
                if (!isShowing) {
                    open();
                } else {
                    close();
                }
            }
        }
    }
}

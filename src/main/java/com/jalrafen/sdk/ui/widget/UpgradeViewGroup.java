/*
 * Stacks seven UpgradeView rows, one per index from 0 to 6, each labelled from the seven_day
 * string array and tagged with the id of the device at that index. Each initData overload rebuilds
 * the rows and marks each one WAITING or ALREADY_UPGRADED using UpgradeUtils. One overload uses
 * checkVersion and the other compares against a given version string with checkVersionForNet.
 * Later status and progress updates find a row by its device-id tag and pass the value on.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.utils.tools.UpgradeUtils;

public class UpgradeViewGroup extends LinearLayout {
    private Context context;

    /**
     * Status codes read by UpgradeView.setConnectstatus, which compares against each one, so every
     * value must stay distinct.
     */
    public static final int CONNECTING = 0;
    public static final int CONNECTED = 1;
    public static final int DISCONNECT = 2;
    public static final int CONNECT_ERROR = 3;
    public static final int UPGRAD_ERROR = 4;
    public static final int UPGRAD_FINISH = 5;

    public static final int  WAITING = 6 ;

    public static final int   ALREADY_UPGRADED = 7;

    public UpgradeViewGroup(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public UpgradeViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.main_backgroud));
    }

    public void initData(MemoBoxSevenSetDeviceEntity setDeviceEntity) {
        removeAllViews();
        for (int i = 0; i < 7; i++) {
                UpgradeView upgradeView = new UpgradeView(context);
            // An index with no device gets no tag, so no notify call can reach that row. It still
            // gets a name and a status from UpgradeUtils, which is passed the null device.
            if (setDeviceEntity.getDevice(i) != null) {
                upgradeView.setTag(setDeviceEntity.getDevice(i).getDeviceId());
            }
                // The seven_day array needs at least seven entries for this index.
                upgradeView.setBoxname(getResources().getStringArray(R.array.seven_day)[i]);
            upgradeView.setConnectstatus(UpgradeUtils.checkVersion(setDeviceEntity.getDevice(i), context.getApplicationContext())?WAITING:ALREADY_UPGRADED);
                addView(upgradeView);

        }
    }

    public void initData(MemoBoxSevenSetDeviceEntity setDeviceEntity,String newVersion) {
        removeAllViews();
        for (int i = 0; i < 7; i++) {
            UpgradeView upgradeView = new UpgradeView(context);
            if (setDeviceEntity.getDevice(i) != null) {
                upgradeView.setTag(setDeviceEntity.getDevice(i).getDeviceId());
            }
            upgradeView.setBoxname(getResources().getStringArray(R.array.seven_day)[i]);
            upgradeView.setConnectstatus(UpgradeUtils.checkVersionForNet(setDeviceEntity.getDevice(i),newVersion)?WAITING:ALREADY_UPGRADED);
            addView(upgradeView);

        }
    }

    public void notifyViewConnectStatus(String deviceId, int status) {
        // findViewWithTag matches tags with equals, so deviceId must be one tagged by initData.
        // Otherwise the lookup returns null and the next call throws.
        UpgradeView upgradeView = (UpgradeView) findViewWithTag(deviceId);
        upgradeView.setConnectstatus(status);
    }

    public void notifyViewProgress(String deviceId, int progress) {
        UpgradeView upgradeView = (UpgradeView) findViewWithTag(deviceId);
        upgradeView.setProgress(progress);
    }

}

/*
 * Renders a vertical list of box device rows from a list handed in by the caller, rebuilding every
 * row on each call to notifyDataChanged. setListData only stores the list reference, so rows
 * change only when notifyDataChanged runs afterwards. Each row's text colour, icon and tip badge
 * come from the device's connected, battery and upgrade state. A tap on a row goes to the one
 * registered click listener, which is looked up at tap time.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.MemoUpgradeHelper;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;

import java.util.List;

public class BoxListView extends LinearLayout{

    private Context mContext;

    public BoxListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public BoxListView(Context context) {
        super(context);
        initView(context);
    }

    public BoxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        mContext = context;
    }

    /**
     * Holds the caller's list itself; later changes to that list appear only after
     * notifyDataChanged.
     */
    List<MemoBoxDeviceEntity> mDeviceList;

    public void setListData(List<MemoBoxDeviceEntity> list) {
        mDeviceList = list;
    }

    /**
     * Requires setListData to have been called with a non-null list first, since this field starts
     * out null.
     */
    public void notifyDataChanged() {
        // Clearing all children first keeps rows from piling up when this is called more than
        // once.
        this.removeAllViews();
        for (int i = 0; i < mDeviceList.size(); i++) {
            this.addView(getView(mDeviceList.get(i), i));
        }
    }

    private View getView(final MemoBoxDeviceEntity deviceEntity, int pos) {
        // The row is inflated with no parent, so the layout's root size params are not applied and
        // addView uses this LinearLayout's defaults.
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_device_list, null);
        SettingItem setsItem = (SettingItem) convertView.findViewById(R.id.adapter_device_list_item);
        ImageView tag_view = (ImageView)convertView.findViewById(R.id.tip_image);
        setsItem.getTextView().setText(deviceEntity.getName());
        setsItem.getTextView().setTextColor(getResources().getColor(deviceEntity.isConnected() ? R.color.basic_black : R.color.tip));
        setsItem.getImageView().setImageResource(deviceEntity.isConnected() ? R.drawable.more_icon_memobox : R.drawable.more_icon_memobox_d);

        // The badge follows a priority order: low battery beats a new firmware version, and with
        // neither the badge is hidden.
        if (deviceEntity.isLowBattery()) {
            tag_view.setVisibility(VISIBLE);
            tag_view.setImageResource(R.drawable.more_memobox_battery);
        } else if (MemoUpgradeHelper.hasNewVersion(deviceEntity)) {
            tag_view.setVisibility(VISIBLE);
            tag_view.setImageResource(R.drawable.icon_new_tip);
        } else {
            tag_view.setVisibility(GONE);
        }
        // This check runs after the choice above and can override it: a seven-set entity with any
        // low-battery sub-device shows the battery badge even if the new-version tip was chosen.
        if (deviceEntity instanceof MemoBoxSevenSetDeviceEntity) {
            boolean isLow = ((MemoBoxSevenSetDeviceEntity) deviceEntity).hasLowBatteryDevice();
            if (isLow) {
                tag_view.setVisibility(VISIBLE);
                tag_view.setImageResource(R.drawable.more_memobox_battery);
            }
        }

        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the tap happens, so one set after the rows are built
                // still gets clicks; with no listener, no analytics event is tracked either.
                if (lisenter != null) {
                    AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_DEVICE);
                    lisenter.onItemClick(deviceEntity);
                }
            }
        });


        return convertView;
    }

    private OnItemClickLisenter lisenter;

    public void setOnItemClickLisenter(OnItemClickLisenter lisenter) {
        this.lisenter = lisenter;
    }

    public interface OnItemClickLisenter {
        public void onItemClick(MemoBoxDeviceEntity memoBoxDeviceEntity);
    }
}

/*
 * Lists the seven day slots of one seven-set box. Each row shows the day name and a low-battery
 * mark when that slot holds a device reporting low battery, and tapping a row opens the detail
 * screen for that slot with its day index and the box id.
 */
package com.jalrafen.sdk.ui.feature.device;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.ui.widget.SettingItem;

public class SevenBoxAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Replaced in the constructor by the seven_day array. getView indexes it with positions 0 to
     * 6, so that array needs at least seven entries.
     */
    private String[] day = new String[7];
    private MemoBoxSevenSetDeviceEntity deviceEntity;

    public SevenBoxAdapter(Context context, MemoBoxSevenSetDeviceEntity deviceEntity) {
        mContext = context;
        this.deviceEntity = deviceEntity;
        day = mContext.getResources().getStringArray(R.array.seven_day);
    }

    @Override
    public int getCount() {
        // The row count is fixed at seven whether or not every slot holds a device.
        return 7;
    }

    @Override
    public Object getItem(int position) {
        // The item is just its position, which doubles as the day index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_sevenbox, null);
        SettingItem set = (SettingItem) view.findViewById(R.id.settingitem);
        set.getTextView().setText(day[position]);
        ImageView iv = (ImageView) view.findViewById(R.id.tip_image);
        // An empty slot shows no mark; a filled slot shows it only when that device reports low
        // battery.
        if (deviceEntity.getDevice(position) == null) {
            iv.setVisibility(View.GONE);
        } else if (deviceEntity.getDevice(position).isLowBattery()) {
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SevenBoxDetailActivity.class);
                // The row's position is passed as "box_day" together with the parent box's id.
                intent.putExtra("box_day", position);
                intent.putExtra("bleAddress", deviceEntity.getDeviceId());
                mContext.startActivity(intent);
            }
        });
        return view;
    }
}

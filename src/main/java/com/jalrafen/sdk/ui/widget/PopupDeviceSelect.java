/*
 * A bottom popup with a wheel listing device names. The constructor copies each device's name into
 * deviceStringList and builds the wheel adapter from it. When the wheel stops scrolling, the
 * listener receives the wheel index, which matches the position in the list given to the
 * constructor. Done only dismisses. showAtLocation hides the soft keyboard and preselects an index
 * before showing.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.ui.widget.pickerview.lib.ArrayWheelAdapter;
import com.jalrafen.sdk.ui.widget.pickerview.lib.OnWheelScrollListener;
import com.jalrafen.sdk.ui.widget.pickerview.lib.WheelView;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class PopupDeviceSelect extends PopupWindow implements View.OnClickListener {
    Context    mContext;
    TextView   mDone;
    WheelView  mDevice;

    public interface OnDeviceSelectedListener {
        /**
         * num is the wheel index, i.e. the position in the device list passed to the constructor.
         */
        public void selected(int num);
    }

    OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {
        }

        public void onScrollingFinished(WheelView wheel) {
            // Fires each time scrolling settles, not when Done is pressed, so the caller may
            // receive several selections while the popup is open.
            mDeviceSelectedListener.selected(wheel.getCurrentItem());
        }
    };

    ArrayList<String>      deviceStringList = new ArrayList<String>();
    OnDeviceSelectedListener mDeviceSelectedListener;

    public PopupDeviceSelect(Context context, List<MemoBoxDeviceEntity> deviceList, OnDeviceSelectedListener onDeviceSelectedListener) {
        super(context);
        mContext = context;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setAnimationStyle(R.style.timepopwindow_anim_style);
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View rootView = mLayoutInflater.inflate(R.layout.popup_device_select, null);

        setContentView(rootView);

        // This overrides the setOutsideTouchable(true) above, so the effective value is false.
        setOutsideTouchable(false);
        mDone = (TextView) rootView.findViewById(R.id.done);
        mDone.setOnClickListener(this);
        mDevice = (WheelView) rootView.findViewById(R.id.device);

        mDeviceSelectedListener = onDeviceSelectedListener;

        // Tracks the longest name length. With an empty list it stays 0 and the adapter gets 4.
        int max = 0;
        for (int i = 0; i < deviceList.size(); i++) {
            String name = deviceList.get(i).getName();
            deviceStringList.add(name);
            if (name.length() > max) {
                max = name.length();
            }
        }

        // The second argument is the longest name length plus four; for example, with "A" and
        // "Kitchen" it is 7 + 4 = 11.
        mDevice.setAdapter(new ArrayWheelAdapter<String>(deviceStringList, max + 4));
        mDevice.setVisibleItems(5);

        int text_size = ScreenUtils.getSpValue(mContext, mContext.getResources().getInteger(R.integer.font_size_large_num));

        // The text size is written straight into the wheel's public field after the adapter is
        // set, converted from the integer resource via getSpValue.
        mDevice.TEXT_SIZE = text_size;

        mDevice.addScrollingListener(wheelScrollListener);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.done) {
            dismiss();
        }
    }

    public void showAtLocation(View parent, int gravity, int x, int y, int index) {
        ScreenUtils.hideSoftInputFromWindlw(mContext, parent);

        // The index must be a valid wheel position. It is set before showing so the wheel opens on
        // it, and update() applies the popup's current state.
        mDevice.setCurrentItem(index);
        update();

        super.showAtLocation(parent, gravity, x, y);
    }
}

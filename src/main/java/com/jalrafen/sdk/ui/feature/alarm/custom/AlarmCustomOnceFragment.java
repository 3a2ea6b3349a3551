/*
 * Shows seven per-day alarm rows in a list and lets the user pick the time of the clicked row on a
 * bottom wheel, with at most one row enabled at a time. initData takes the shared BoxAlarmEntity
 * from GlobalStaticData, zeroes its per-day offsets, builds the rows and disables all but row 0.
 * It then builds the wheel adapter, and it relies on the list and wheel views found in initView.
 * The list adapter calls back showClickWheelView, open and close, and finishing a wheel scroll
 * writes an offset and a time into the last clicked row. Callers read the edited rows through
 * getAlarmCustomInfoList.
 */
package com.jalrafen.sdk.ui.feature.alarm.custom;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.GlobalStaticData;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.ui.base.BaseFragment;
import com.jalrafen.sdk.ui.widget.pickerview.lib.CustomTimeAdapter;
import com.jalrafen.sdk.ui.widget.pickerview.lib.OnWheelScrollListener;
import com.jalrafen.sdk.ui.widget.pickerview.lib.WheelView;
import com.jalrafen.sdk.utils.tools.ObjectChangeUtils;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

import java.util.ArrayList;

public class AlarmCustomOnceFragment extends BaseFragment implements AlarmCustomAdapter.ShowClickWheelViewLisenter, AlarmCustomAdapter.ItemSlideListener {

    WheelView mWheelView;
    View xljgg_top_view;
    View xljgg_layout_timepiker_layout;
    TextView xljgg_layout_timpiker__done;

    private ListView xljgg_activity_alarm_custom__list;
    private AlarmCustomAdapter adapter;
    private ArrayList<AlarmCustomInfo> mAlarmCustomInfoList;

    private BoxAlarmEntity mBoxAlarmEntity;
    private String[] mWeekNames;
    CustomTimeAdapter mCustomTimeAdapter;
    private ObjectChangeUtils mObjectChangeUtils;


    @Override
    protected int setLayoutInflaterID() {
        // Either layout must contain every id looked up in initView, or findViewById returns null
        // and the calls that follow fail.
        return SDKSetting.IS_MEMO_APP ? R.layout.xljgg_activity_alarm_custom : R.layout.sdk_xljgg_activity_alarm_custom;
    }

    @Override
    protected void initView(View view) {


        xljgg_activity_alarm_custom__list = (ListView) view.findViewById(R.id.xljgg_activity_alarm_custom__list);
        xljgg_top_view = view.findViewById(R.id.xljgg_top_view);
        xljgg_layout_timepiker_layout = view.findViewById(R.id.xljgg_layout_timepiker_layout);
        // The picker starts hidden and is shown only by showClickWheelView for an enabled row.
        xljgg_layout_timepiker_layout.setVisibility(View.GONE);

        xljgg_layout_timpiker__done = (TextView) view.findViewById(R.id.xljgg_layout_timpiker__done);
        xljgg_layout_timpiker__done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xljgg_layout_timepiker_layout.setVisibility(View.GONE);
            }
        });
        mWheelView = (WheelView) view.findViewById(R.id.xljgg_layout_timpiker__wheel);

    }

    /**
     * Needs mBoxAlarmEntity, so it is called only at the end of initData. The wheel items are
     * built from the entity's base alarm time, span and interval. getItemValue yields an offset
     * from that base, which onScrollingFinished adds back to getTimeAlarmInit.
     */
    private void initTimeWheelView() {
        mWheelView.setVisibleItems(5);
        mWheelView.setCyclic(false);
        mCustomTimeAdapter = new CustomTimeAdapter(mBoxAlarmEntity.getTimeAlarmInit(), SDKSetting.Alarm.ALARM_CUSTOM_TIMESPAN, SDKSetting.Alarm.ALARM_CUSTOM_INTERVAL);
        mWheelView.setAdapter(mCustomTimeAdapter);


        mWheelView.addScrollingListener(mScrollingListener);
        xljgg_top_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xljgg_layout_timepiker_layout.setVisibility(View.GONE);
            }
        });
        //设置WheelView条目字体颜色
        mWheelView.setValueTextColor(getResources().getColor(R.color.basic_blue_bright));
        mWheelView.setItemsTextColor(getResources().getColor(R.color.basic_gray));
        // TEXT_SIZE is a field written directly, converted from the integer resource through
        // ScreenUtils.getSpValue.
        mWheelView.TEXT_SIZE = ScreenUtils.getSpValue(getActivity(), getResources().getInteger(R.integer.font_size_large_num));
    }

    @Override
    protected void initData() {
        mBoxAlarmEntity = GlobalStaticData.getBoxAlarmEntity();
        mWeekNames = getResources().getStringArray(R.array.text_week);
        mAlarmCustomInfoList = new ArrayList<>();
        // Must run before the loop: the entity's offsets are zeroed and stored back, so
        // getCustomizeOffset(i) below always returns 0 here.
        resetOffset();
        for (int i = 0; i < 7; i++) {
            AlarmCustomInfo alarmCustomInfo = new AlarmCustomInfo(i,
                    mBoxAlarmEntity.getWeekDayAlarmBeginTime(i),
                    mBoxAlarmEntity.isTimeAlarmCustomizeEnabled(i));
            alarmCustomInfo.setOffset(mBoxAlarmEntity.getCustomizeOffset(i));
            mAlarmCustomInfoList.add(alarmCustomInfo);
        }
        // Only row 0 keeps its stored enabled state, so at most one row starts enabled.
        setOtherAlarmeEnabled(0);
        adapter = new AlarmCustomAdapter(mAlarmCustomInfoList, getActivity(), mWeekNames, this, this);
        xljgg_activity_alarm_custom__list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        mObjectChangeUtils = new ObjectChangeUtils(mAlarmCustomInfoList);


        initTimeWheelView();
    }

    @Override
    public void showFragment() {

    }

    @Override
    protected void hideFragment() {

    }

    @Override
    public void onDebounceClick(View v) {

    }

    private void resetOffset() {
        for (int i = 0; i < 7; i++) {
            mBoxAlarmEntity.setCustomizeOffset(i, 0);
        }
        GlobalStaticData.setBoxAlarmEntity(mBoxAlarmEntity);
    }


    /**
     * Index of the row whose wheel was last opened; it stays 0 until the first click and is read
     * by the scroll listener.
     */
    private int mCurrClickPosition;

    /**
     * 当点击 头部某一个 item 内容的时候 要显示底部滚轮
     *
     * @param position
     */
    @Override
    public void showClickWheelView(int position) {
        mCurrClickPosition = position;
        AlarmCustomInfo info = mAlarmCustomInfoList.get(position);
        // A click on a disabled row does nothing, and the picker stays hidden.
        if (info.isEnabled()) {
            // Moves the wheel to the item matching the row's current time before showing it.
            mWheelView.setCurrentItem(mCustomTimeAdapter.getIndex(info.getSecondsGMT()));
            xljgg_layout_timepiker_layout.setVisibility(View.VISIBLE);
        }
    }

    OnWheelScrollListener mScrollingListener = new OnWheelScrollListener() {


        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Writes to the last clicked row, not to a row tied to the wheel itself.
            AlarmCustomInfo info = mAlarmCustomInfoList.get(mCurrClickPosition);
            int currItem = wheel.getCurrentItem();
            int itemValue = mCustomTimeAdapter.getItemValue(currItem);
            info.setOffset(itemValue);
            // The row time is always rebuilt from the base, not from the old row time, so a base
            // of 28800 with an item value of 600 gives 29400.
            info.setSecondsGMT(mBoxAlarmEntity.getTimeAlarmInit() + itemValue);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Disables every row except position; it does not enable position itself.
     */
    private void setOtherAlarmeEnabled(int position) {
        for (int i = 0; i < mAlarmCustomInfoList.size(); i++) {
            if (i != position) {
                mAlarmCustomInfoList.get(i).setEnabled(false);
            }
        }
    }

    /**
     * 闹钟响应 true 是打开， false 是关闭
     *
     * @param provstate
     * @param position
     */
    @Override
    public void open(boolean provstate, int position) {

        /**
         * 打开闹钟
         * 1.将当前 位置闹钟打开
         * 2.将其他位置闹钟关闭
         */
        if (!provstate) {
            // Acts only when the previous state was off. It enables this row, then disables all
            // others, keeping a single enabled row.
            mAlarmCustomInfoList.get(position).setEnabled(true);
            setOtherAlarmeEnabled(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the shared entity, fetched fresh from GlobalStaticData, as custom repeat. It then
     * returns this fragment's own list reference, so later edits here show through to the caller.
     */
    public ArrayList<AlarmCustomInfo> getAlarmCustomInfoList() {
        GlobalStaticData.getBoxAlarmEntity().setRepeatCustomize();
        return mAlarmCustomInfoList;
    }

    /**
     * 关闭闹钟
     *
     * @param provstate
     * @param position
     */
    @Override
    public void close(boolean provstate, int position) {
        // Acts only when the previous state was on; other rows are left as they are.
        if (provstate) {
            mAlarmCustomInfoList.get(position).setEnabled(false);
            adapter.notifyDataSetChanged();
        }
    }
}

/*
 * Shows the same seven-row alarm list and time wheel as the single-day editor, but any number of
 * rows may be enabled, and a weekend mode shifts rows 5 and 6 later by 7200. initData keeps stored
 * offsets only for enabled days. isWeekendMode rebuilds the rows in place after zeroing the shared
 * entity's offsets, and it uses the adapter, so it must come after initData. Clicking a row while
 * weekend mode is on clears the flag and notifies modeChangeLisenter, which must be set
 * beforehand. Wheel scrolling writes an offset and a time into the clicked row.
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

public class AlarmCustomWeekendFragment extends BaseFragment implements AlarmCustomAdapter.ItemSlideListener, AlarmCustomAdapter.ShowClickWheelViewLisenter {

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
    /**
     * Set by isWeekendMode and cleared by the first row click after it; it only decides whether
     * showClickWheelView notifies the listener.
     */
    private boolean isWeekendMode = false;


    /**
     * Must be called before any row is clicked in weekend mode, because showClickWheelView calls
     * the listener without a null check.
     */
    public void setModeChangeLisenter(WeekendWithNomalModeChangeLisenter modeChangeLisenter) {
        this.modeChangeLisenter = modeChangeLisenter;
    }

    private WeekendWithNomalModeChangeLisenter modeChangeLisenter;


    @Override
    protected int setLayoutInflaterID() {
        return SDKSetting.IS_MEMO_APP ? R.layout.xljgg_activity_alarm_custom : R.layout.sdk_xljgg_activity_alarm_custom;
    }

    @Override
    protected void initView(View rootView) {
        xljgg_activity_alarm_custom__list = (ListView) rootView.findViewById(R.id.xljgg_activity_alarm_custom__list);
        xljgg_top_view = rootView.findViewById(R.id.xljgg_top_view);
        xljgg_layout_timepiker_layout = rootView.findViewById(R.id.xljgg_layout_timepiker_layout);
        xljgg_layout_timepiker_layout.setVisibility(View.GONE);

        xljgg_layout_timpiker__done = (TextView) rootView.findViewById(R.id.xljgg_layout_timpiker__done);
        xljgg_layout_timpiker__done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xljgg_layout_timepiker_layout.setVisibility(View.GONE);

            }
        });
        mWheelView = (WheelView) rootView.findViewById(R.id.xljgg_layout_timpiker__wheel);
    }

    private void initTimeWheelView() {

        mWheelView.setVisibleItems(5);
        mWheelView.setCyclic(false);
        // The wheel items are built from the base alarm time, span and interval. getItemValue
        // returns an offset that onScrollingFinished adds to getTimeAlarmInit.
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
        mWheelView.setItemsTextColor(getResources().getColor(R.color.basic_gray));//设置其他条目字体颜色
        mWheelView.TEXT_SIZE = ScreenUtils.getSpValue(getActivity(), getResources().getInteger(R.integer.font_size_large_num));
    }

    @Override
    protected void initData() {


        mBoxAlarmEntity = GlobalStaticData.getBoxAlarmEntity();
        mWeekNames = getResources().getStringArray(R.array.text_week);
        mAlarmCustomInfoList = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            AlarmCustomInfo alarmCustomInfo = new AlarmCustomInfo(i,
                    mBoxAlarmEntity.getWeekDayAlarmBeginTime(i),
                    mBoxAlarmEntity.isTimeAlarmCustomizeEnabled(i));
            // Unlike the single-day editor, offsets are not reset here: enabled days keep the
            // stored offset and disabled days show 0.
            alarmCustomInfo.setOffset(mBoxAlarmEntity.isTimeAlarmCustomizeEnabled(i) ? mBoxAlarmEntity.getCustomizeOffset(i) : 0);
            mAlarmCustomInfoList.add(alarmCustomInfo);
        }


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

    /**
     * 设置周末模式
     *
     * @param isWeekendMode
     */
    public void isWeekendMode(boolean isWeekendMode) {
        this.isWeekendMode = isWeekendMode;
        if (isWeekendMode) {
            initWeekendData();
        } else {
            initNomalData();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 初始化普通，即 一般模式
     */
    private void initNomalData() {
        resetOffset();
        // The list is cleared rather than replaced, because the adapter and callers of
        // getAlarmCustomInfoList hold this reference.
        mAlarmCustomInfoList.clear();
        for (int i = 0; i < 7; i++) {
            AlarmCustomInfo alarmCustomInfo = new AlarmCustomInfo(i,
                    mBoxAlarmEntity.getWeekDayAlarmBeginTime(i),
                    mBoxAlarmEntity.isTimeAlarmCustomizeEnabled(i));
            // This always reads 0 here, because resetOffset has just zeroed every day.
            alarmCustomInfo.setOffset(mBoxAlarmEntity.getCustomizeOffset(i));
            mAlarmCustomInfoList.add(alarmCustomInfo);
        }
    }

    /**
     * 初始化周末模式数据
     */
    private void initWeekendData() {
        resetOffset();
        mAlarmCustomInfoList.clear();
        for (int i = 0; i < 7; i++) {
            AlarmCustomInfo alarmCustomInfo = new AlarmCustomInfo(i,
                    mBoxAlarmEntity.getWeekDayAlarmBeginTime(i),
                    mBoxAlarmEntity.isTimeAlarmCustomizeEnabled(i));
            alarmCustomInfo.setOffset(mBoxAlarmEntity.getCustomizeOffset(i));
            mAlarmCustomInfoList.add(alarmCustomInfo);
        }
        // 加 2 个小时
        mAlarmCustomInfoList.get(5).setSecondsGMT(mAlarmCustomInfoList.get(5).getSecondsGMT() + 7200);
        mAlarmCustomInfoList.get(6).setSecondsGMT(mAlarmCustomInfoList.get(6).getSecondsGMT() + 7200);
        // 偏移量 7200
        mAlarmCustomInfoList.get(5).setOffset(7200);
        mAlarmCustomInfoList.get(6).setOffset(7200);

    }

    /**
     * Zeroes all seven offsets in the shared entity and stores it back in GlobalStaticData, so
     * other readers see the reset too.
     */
    private void resetOffset() {
        for (int i = 0; i < 7; i++) {
            mBoxAlarmEntity.setCustomizeOffset(i, 0);
        }
        GlobalStaticData.setBoxAlarmEntity(mBoxAlarmEntity);
    }


    private int mCurrClickPosition;

    @Override
    public void showClickWheelView(int position) {
        mCurrClickPosition = position;
        // Clicking a row in weekend mode only clears the flag and notifies the listener. The
        // weekend-shifted rows are not rebuilt here.
        if (isWeekendMode) {
            isWeekendMode = false;
            modeChangeLisenter.nomalModeChange();
        }

        AlarmCustomInfo info = mAlarmCustomInfoList.get(position);
        // Disabled rows ignore the click, and the picker stays hidden.
        if (info.isEnabled()) {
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
            // Applies to the last clicked row. A base of 28800 and an item value of 600 set the
            // row time to 29400 and its offset to 600.
            AlarmCustomInfo info = mAlarmCustomInfoList.get(mCurrClickPosition);
            int currItem = wheel.getCurrentItem();
            int itemValue = mCustomTimeAdapter.getItemValue(currItem);
            info.setOffset(itemValue);
            info.setSecondsGMT(mBoxAlarmEntity.getTimeAlarmInit() + itemValue);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void open(boolean provstate, int position) {
        // Acts only when the previous state was off, and enables just this row; other rows keep
        // their states.
        if (!provstate) {
            mAlarmCustomInfoList.get(position).setEnabled(true);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void close(boolean provstate, int position) {
        // Acts only when the previous state was on.
        if (provstate) {
            mAlarmCustomInfoList.get(position).setEnabled(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the shared entity as custom repeat, then returns this fragment's own list reference,
     * not a copy.
     */
    public ArrayList<AlarmCustomInfo> getAlarmCustomInfoList() {
        GlobalStaticData.getBoxAlarmEntity().setRepeatCustomize();
        return mAlarmCustomInfoList;
    }

    /**
     * Callback raised from showClickWheelView when a row click leaves weekend mode.
     */
    public interface WeekendWithNomalModeChangeLisenter {
        void nomalModeChange();
    }
}

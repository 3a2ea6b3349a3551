/*
 * Shows the every-two-days alarm choice: a two-row list picks whether the cycle starts on the
 * initial day or the next, backed by seven AlarmCustomInfo items built from the shared
 * BoxAlarmEntity. A hidden wheel picker sets an item's offset from the entity's initial alarm time
 * and updates its seconds when scrolling stops. initData builds the items, the list adapter and
 * then the wheel adapter, and the scroll listener relies on all three. getAlarmCustomInfoList
 * writes the chosen start day and two-day repeat mode back to the entity and GlobalStaticData
 * before returning the seven items to the activity.
 */
package com.jalrafen.sdk.ui.feature.alarm.custom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.GlobalStaticData;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.ui.base.BaseFragment;
import com.jalrafen.sdk.ui.widget.pickerview.lib.CustomTimeAdapter;
import com.jalrafen.sdk.ui.widget.pickerview.lib.OnWheelScrollListener;
import com.jalrafen.sdk.ui.widget.pickerview.lib.WheelView;
import com.jalrafen.sdk.utils.tools.ObjectChangeUtils;
import com.jalrafen.sdk.utils.tools.ScreenUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;

public class AlarmCustomNextDayFragment extends BaseFragment implements AlarmCustomAdapter.ShowClickWheelViewLisenter, AlarmCustomAdapter.ItemSlideListener {

    /**
     * Index of the item the wheel edits; set in showClickWheelView and read when scrolling
     * finishes.
     */
    private int mCurrClickPosition;
    CustomTimeAdapter mCustomTimeAdapter;
    private ObjectChangeUtils mObjectChangeUtils;
    private ArrayList<AlarmCustomInfo> mAlarmCustomInfoList;
    private String[] mWeekNames;
    private BoxAlarmEntity mBoxAlarmEntity;
    private ListView xljgg_activity_alarm_custom__list;
    WheelView mWheelView;
    TextView xljgg_activity_alarm_custom__title;
    View xljgg_top_view;
    View xljgg_layout_timepiker_layout;
    TextView xljgg_layout_timpiker__done;
    private MyAdapter adapter;
    @Override
    protected int setLayoutInflaterID() {
        // Layout picked by SDKSetting.IS_MEMO_APP, like the hosting activity's layout.
        return SDKSetting.IS_MEMO_APP  ? R.layout.xljgg_activity_alarm_custom : R.layout.sdk_xljgg_activity_alarm_custom;
    }

    @Override
    protected void initView(View rootView) {
        xljgg_activity_alarm_custom__list = (ListView) rootView.findViewById(R.id.xljgg_activity_alarm_custom__list);
        xljgg_activity_alarm_custom__title = (TextView) rootView.findViewById(R.id.xljgg_activity_alarm_custom__title);
        xljgg_activity_alarm_custom__title.setText(getString(R.string.xljgg_activity_alarm_twoday));
        xljgg_top_view = rootView.findViewById(R.id.xljgg_top_view);
        xljgg_layout_timepiker_layout = rootView.findViewById(R.id.xljgg_layout_timepiker_layout);
        // The picker starts hidden and is shown only by showClickWheelView; the done button and,
        // once the wheel is set up, the top view hide it again.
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
        // The wheel adapter is built from the entity's initial alarm time with the span and
        // interval from SDKSetting.Alarm, and converts between item indexes and offset values.
        mWheelView.setAdapter(mCustomTimeAdapter = new CustomTimeAdapter(mBoxAlarmEntity.getTimeAlarmInit(), SDKSetting.Alarm.ALARM_CUSTOM_TIMESPAN, SDKSetting.Alarm.ALARM_CUSTOM_INTERVAL));
        mWheelView.addScrollingListener(mScrollingListener);
        xljgg_top_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xljgg_layout_timepiker_layout.setVisibility(View.GONE);
            }
        });
        mWheelView.setValueTextColor(getResources().getColor(R.color.basic_blue_bright));
        mWheelView.setItemsTextColor(getResources().getColor(R.color.basic_gray));
        // Text size comes from an integer resource converted by ScreenUtils.getSpValue.
        mWheelView.TEXT_SIZE = ScreenUtils.getSpValue(getActivity(), getResources().getInteger(R.integer.font_size_large_num));
    }

    /**
     * Set timewheel selected time.
     */

    OnWheelScrollListener mScrollingListener = new OnWheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Turns the wheel position into an offset and stores both it and the absolute time,
            // e.g. an initial time of 25200 and an item value of 1800 give offset 1800 and seconds
            // 27000. It edits the item at mCurrClickPosition, the one last opened.
            AlarmCustomInfo info = mAlarmCustomInfoList.get(mCurrClickPosition);
            int currentItem = wheel.getCurrentItem();
            int offset = mCustomTimeAdapter.getItemValue(currentItem);
            info.setOffset(offset);
            info.setSecondsGMT(mBoxAlarmEntity.getTimeAlarmInit() + offset);
            adapter.notifyDataSetChanged();
        }

    };


    @Override
    protected void initData() {
        // All rows, the wheel adapter and getAlarmCustomInfoList work on this same shared
        // instance.
        mBoxAlarmEntity = GlobalStaticData.getBoxAlarmEntity();
        // Labels come from the today/tomorrow array indexed by weekday, and MyAdapter reads only
        // indexes 0 and 1.
        mWeekNames = getResources().getStringArray(R.array.text_today_tomorrow);
        mAlarmCustomInfoList = new ArrayList<AlarmCustomInfo>();
        // Seven items, one per day index 0 to 6, are built though only two are listed, because the
        // activity reads all seven offsets when saving.
        for (int i = 0; i < 7; i++) {
            AlarmCustomInfo alarmCustomInfo = new AlarmCustomInfo(i, mBoxAlarmEntity.getWeekDayAlarmBeginTime(i), mBoxAlarmEntity.isTimeAlarmCustomizeEnabled(i));
            alarmCustomInfo.setOffset(mBoxAlarmEntity.getCustomizeOffset(i));
            mAlarmCustomInfoList.add(alarmCustomInfo);

        }

         adapter = new MyAdapter();
        xljgg_activity_alarm_custom__list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        mObjectChangeUtils = new ObjectChangeUtils(mAlarmCustomInfoList);
        // Must run after mBoxAlarmEntity is set, since the wheel adapter is built from its initial
        // time.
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

    @Override
    public void showClickWheelView(int position) {
        mCurrClickPosition = position;
        AlarmCustomInfo info = mAlarmCustomInfoList.get(position);
        if (info.isEnabled()) {
            mWheelView.setCurrentItem(mCustomTimeAdapter.getIndex(info.getSecondsGMT()));
            xljgg_layout_timepiker_layout.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void open(boolean provstate, int position) {
         if (!provstate) {
             mAlarmCustomInfoList.get(position).setEnabled(true);
             adapter.notifyDataSetChanged();
         }

    }

    @Override
    public void close(boolean provstate, int position) {
         if (provstate) {
             mAlarmCustomInfoList.get(position).setEnabled(false);
             adapter.notifyDataSetChanged();
         }

    }

    private static class Holder {
        View v;
        TextView weekday;
        TextView time;
        ImageView img_adapter_alarm_custom_select;
    }
    /**
     * Row chosen in MyAdapter: 0 keeps the initial day, 1 starts a day later; read by
     * getAlarmCustomInfoList.
     */
    private int selectPostion=0;
    /**
     * Lists only the first two items, showing their times in gray and a marker on the selected
     * row; getItem and getItemId return null and 0.
     */
    class MyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final  int position, View convertView, ViewGroup viewGroup) {
            final Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_alarmcustom_nextday, null);
                holder.v = convertView;
                holder.weekday = (TextView) convertView.findViewById(R.id.xljgg_adapter_alarm_custom__weekday);
                holder.time = (TextView) convertView.findViewById(R.id.xljgg_adapter_alarm_custom__time);
                holder.img_adapter_alarm_custom_select=(ImageView) convertView.findViewById(R.id.img_adapter_alarm_custom_select);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            AlarmCustomInfo info = mAlarmCustomInfoList.get(position);
            holder.weekday.setText(mWeekNames[info.getWeekday()]);
            holder.time.setTextColor(getActivity().getResources().getColor(R.color.basic_gray_x));
            holder.time.setText(TimeUtils.getTime(info.getSecondsGMT()));
            if(selectPostion==position){
                holder.img_adapter_alarm_custom_select.setVisibility(View.VISIBLE);
            }else{
                holder.img_adapter_alarm_custom_select.setVisibility(View.INVISIBLE);
            }
            holder.v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap moves the selection and redraws so the marker follows it.
                selectPostion=position;
                notifyDataSetChanged();
            }
            });
            return convertView;
        }
    }

    /**
     * With row 1 selected the entity's initial time grows by AppConstants.TimeSecondsInterval.DAY,
     * otherwise the same time is written back; the shift applies to the current value on each
     * call. Then two-day repeat is set and the entity stored globally before the list is returned.
     */
    public   ArrayList<AlarmCustomInfo>  getAlarmCustomInfoList(){
        if(selectPostion==0) { mBoxAlarmEntity.setAlarm_time_init(mBoxAlarmEntity.getTimeAlarmInit());}else
        {mBoxAlarmEntity.setAlarm_time_init(mBoxAlarmEntity.getTimeAlarmInit()+AppConstants.TimeSecondsInterval.DAY);}

        mBoxAlarmEntity.setRepeatEverytWoday();
        GlobalStaticData.setBoxAlarmEntity(mBoxAlarmEntity);
        return mAlarmCustomInfoList;
    }

}

/*
 * Binds AlarmCustomInfo items to rows showing a weekday label, an alarm time and a slide switch,
 * reusing row views through a tagged Holder. It never changes the items itself: switch moves and
 * row taps go to the two callbacks given to the constructor, together with the row position, and
 * the owner updates the list and calls notifyDataSetChanged.
 */
package com.jalrafen.sdk.ui.feature.alarm.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.widget.SlideSwitch;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.List;

public class AlarmCustomAdapter extends BaseAdapter {

	private List<AlarmCustomInfo> mAlarmCustomInfoList;
	private ShowClickWheelViewLisenter lisenter;
	/**
	 * Labels indexed by AlarmCustomInfo.getWeekday(), so there must be an entry for every weekday
	 * value in the list.
	 */
	private String[] mWeekNames;
	private Context context;
	private ItemSlideListener slideListener;

	public AlarmCustomAdapter(List<AlarmCustomInfo> alarmCustomInfoList,Context context,String[] mWeekNames,ShowClickWheelViewLisenter lisenter,ItemSlideListener slideListener) {
		this.lisenter=lisenter;
		this.context=context;
		this.mAlarmCustomInfoList=alarmCustomInfoList;
		this.mWeekNames=mWeekNames;
		this.slideListener=slideListener;
	}

	@Override
	public int getCount() {
		return mAlarmCustomInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAlarmCustomInfoList.get(position);
	}

	@Override
	public long getItemId(final int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		// A new row is inflated and its child views cached in a Holder stored as the view tag; a
		// recycled row gets its Holder back from that tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.xljgg_adapter_alarm_custom, null);
			holder.v = convertView;
			holder.weekday = (TextView) convertView.findViewById(R.id.xljgg_adapter_alarm_custom__weekday);
			holder.time = (TextView) convertView.findViewById(R.id.xljgg_adapter_alarm_custom__time);
        	holder.enable = (SlideSwitch) convertView.findViewById(R.id.xljgg_adapter_alarm_custom__enable);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
        AlarmCustomInfo info=mAlarmCustomInfoList.get(position);
        holder.weekday.setText(mWeekNames[info.getWeekday()]);
        // The listener is cleared before setState and set again after, so a recycled switch's old
        // listener, bound to another position, is not attached while this position's state is
        // applied.
        holder.enable.setSlideListener(null);
        holder.enable.setState(info.isEnabled());
        holder.enable.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void open() {
                // Passes the enabled flag as it stands before the move, letting the owner act only
                // when the state really flips.
                slideListener.open(mAlarmCustomInfoList.get(position).isEnabled(), position);
            }

            @Override
            public void close() {
                slideListener.close(mAlarmCustomInfoList.get(position).isEnabled(), position);
            }
        });
        // Enabled days show the stored seconds formatted by TimeUtils.getTime in blue; disabled
        // days show a gray no-alarm text and ignore the seconds.
        if (info.isEnabled()) {
            holder.time.setTextColor(context.getResources().getColor(R.color.basic_blue_bright));
            holder.time.setText(TimeUtils.getTime(info.getSecondsGMT()));
        } else {
            holder.time.setTextColor(context.getResources().getColor(R.color.basic_gray_x));
            holder.time.setText(R.string.xljgg_adapter_alarm_custom__noalarm);
        }
				// A tap anywhere on the row asks the owner to open the time picker for this
				// position.
				holder.v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
						lisenter.showClickWheelView(position);
			}
		});

		return convertView;
	}

	private static class Holder {
		View v;
		TextView weekday;
		TextView time;
        SlideSwitch enable;
	}

	public interface ShowClickWheelViewLisenter{
		 void  showClickWheelView(int position);
	}

	  /**
	   * Callbacks for switch moves; b is the item's enabled flag before the move.
	   */
	  public interface  ItemSlideListener{
		  void open(boolean b,int position);
		  void close(boolean b,int position);
	  }



}

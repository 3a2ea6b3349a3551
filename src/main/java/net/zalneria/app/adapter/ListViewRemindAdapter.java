/*
 * Lists reminder events, each with a colored one-character type badge, a title, a description and
 * a toggle for push delivery. Toggling recolors the row at once. When the new state differs from
 * the event's isPush, the shared progress bar appears and a background thread sends the change
 * through AppContext, with the outcome handed to a Handler created on the listener's thread.
 * Success stores the new isPush. An error result or an exception shows a toast and flips the
 * toggle back, which re-enters the listener, restores the color and stops at the state check
 * without sending another request.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.RemindEvent;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.UIHelper;

public class ListViewRemindAdapter extends BaseAdapter {
	private Context context;// 运行上下文
	private List<RemindEvent> listItems;// 数据集合
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	/**
	 * Progress bar supplied by the caller; it is shown while a toggle request runs and hidden when
	 * the handler receives the result.
	 */
	private ProgressBar progressBar;

	static class ListItemView { // 自定义控件集合
		public TextView type_hint;
		public TextView content_txt;
		public TextView content_desc;
		public ToggleButton tglBtn;

	}

	public ListViewRemindAdapter(Context context, List<RemindEvent> data,
			int resource, ProgressBar progressBar) {
		this.context = context;
		listContainer = LayoutInflater.from(this.context); // 创建视图容器并设置上下文
		itemViewResource = resource;
		listItems = data;
		this.progressBar = progressBar;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	// 获取 view 控件 id( UI 组件 ), 设置控件内容
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null); // 获取
																				// list_item
																				// 布局文件的视图
			listItemView = new ListItemView(); // 获取控件对象

			listItemView.type_hint = (TextView) convertView
					.findViewById(R.id.type_hint);
			listItemView.content_txt = (TextView) convertView
					.findViewById(R.id.content_txt);
			listItemView.content_desc = (TextView) convertView
					.findViewById(R.id.content_desc);
			listItemView.tglBtn = (ToggleButton) convertView
					.findViewById(R.id.tglButton);
			convertView.setTag(listItemView); // 设置控件集到 convertView
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 为控件赋值
		RemindEvent re = listItems.get(position);
		GradientDrawable drawable = (GradientDrawable) listItemView.type_hint
				.getBackground();
		// Types 0 to 4 each choose a label and a badge color; the background drawable is recolored
		// in place, so it must be a GradientDrawable.
		switch (re.getEventType()) {
		case 0:
			listItemView.type_hint.setText("自");
			drawable.setColor(Color.parseColor("#9fd1f8"));
			break;
		case 1:
			listItemView.type_hint.setText("药");
			drawable.setColor(Color.parseColor("#86e8b3"));
			break;
		case 2:
			listItemView.type_hint.setText("查");
			drawable.setColor(Color.parseColor("#f8cd8e"));
			break;
		case 3:
			listItemView.type_hint.setText("诊");
			drawable.setColor(Color.parseColor("#f2acca"));
			break;
		case 4:
			listItemView.type_hint.setText("门");
			drawable.setColor(Color.parseColor("#bcd975"));
			break;
		}
		listItemView.content_txt.setText(re.getEventTitle());
		listItemView.content_txt.setTag(re);
		listItemView.content_desc.setText(re.getEventDesc());
		// The event is stored in the default tag and the row view under the tglButton key, which
		// is how the shared listener finds both.
		listItemView.tglBtn.setTag(re);
		listItemView.tglBtn.setTag(R.id.tglButton, convertView);
		// The listener is attached before setChecked, so binding can fire it; the listener then
		// sees the state already matching isPush and returns after only recoloring.
		listItemView.tglBtn.setOnCheckedChangeListener(listener);
		if (re.getIsPush() == 1) {
			listItemView.tglBtn.setChecked(true);
			convertView.setBackgroundColor(Color.WHITE);
		} else {
			listItemView.tglBtn.setChecked(false);
			convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
		}

		return convertView;
	}

	private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(final CompoundButton buttonView,
				final boolean isChecked) {
			final RemindEvent re = (RemindEvent) buttonView.getTag();
			View convertView = (View) buttonView.getTag(R.id.tglButton);
			if (isChecked) {
				convertView.setBackgroundColor(Color.WHITE);
			} else {
				convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
			}
			// Only a real change is sent. A state equal to the stored isPush, as after binding or
			// after a rollback, stops here.
			if (re.getIsPush() == 1 && isChecked)
				return;
			if (re.getIsPush() == 0 && !isChecked)
				return;

			// Created on the listener's thread, so results are handled there; what is 1 for
			// success, 0 for an error result and -1 for an AppException.
			final Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					progressBar.setVisibility(View.INVISIBLE);
					if (msg.what == 1) {
						// isPush is updated only on success, so the guard above compares later
						// toggles against the last confirmed state.
						re.setIsPush(isChecked ? 1 : 0);
						Result rs = (Result) msg.obj;
						// The toggle may have changed again while waiting; send its current state.
						if (buttonView.getTag() == re && buttonView.isChecked() != isChecked)
							ListViewRemindAdapter.this.listener.onCheckedChanged(buttonView, !isChecked);
					} else {
						if (msg.what == 0) {
							Result rs = (Result) msg.obj;
							UIHelper.ToastMessage(buttonView.getContext(),
									rs.getErrorMessage());
						} else {
							((AppException) msg.obj).makeToast(buttonView
									.getContext());
						}
						// Rolling back the toggle re-enters the listener with the old state, which
						// restores the row color and then returns at the guard, because isPush was
						// not changed.
						buttonView.setChecked(isChecked?false:true);
					}
				}
			};
			progressBar.setVisibility(View.VISIBLE);
			// The request runs off the UI thread; a success, an error result or an AppException
			// each become one message to the handler, which hides the progress bar.
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					try {
						// 11: turn push on, 10: turn push off
						Result rs = ((AppContext) context
								.getApplicationContext())
								.deleteRemindEvent(
										re.getEventId(),
										isChecked ? 11 : 10);
						if (rs.OK()) {
							msg.what = 1;
							msg.obj = rs;
						} else {
							msg.what = 0;
							msg.obj = rs;
						}
					} catch (AppException e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e;
					}
					mHandler.sendMessage(msg);
				}
			}.start();

		}
	};
}

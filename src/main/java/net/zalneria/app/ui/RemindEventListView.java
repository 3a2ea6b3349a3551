/*
 * Shows the user's remind events in a pull-to-refresh list and reloads it on start and whenever a
 * remind_fresh broadcast arrives. loadLvResData fetches the list on a worker thread and posts a
 * Message to the handler built by getLvHandler. In that Message, what is the event count or a
 * negative error code, arg1 is the action code and arg2 is the object type 13. The handler runs on
 * the main thread and calls handleLvData to update lvResData, which the adapter also holds. It
 * then sets the list tag and the footer text from the count.
 */
package net.zalneria.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.ListViewRemindAdapter;
import net.zalneria.app.bean.RemindEvent;
import net.zalneria.app.bean.RemindEventList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;

public class RemindEventListView extends BaseActivity {

	private AppContext appContext;
	private DataChangedReceiver receiver;

	private ImageButton backBtn; // 返回
	private TextView add_alarm_text;				//右上角提醒图标
	private ProgressBar prgressBar1;

	/**
	 * Shared with lvResAdapter; handleLvData changes it in place and the handler then calls
	 * notifyDataSetChanged.
	 */
	private List<RemindEvent> lvResData = new ArrayList<RemindEvent>();
	private ListViewRemindAdapter lvResAdapter;
	private PullToRefreshListView lvRes;
	private Handler lvResHandler;
	/**
	 * Set to the fetched count on actions 1, 2 and 4, and increased by it on action 3.
	 */
	private int lvResSumData;
	private BitmapManager bmpManager;

	private View lvRes_footer;
	private TextView lvRes_foot_more;
	private ProgressBar lvRes_foot_progress;
	/**
	 * Once a result asks for re-login, this stays true and the handler ignores every later
	 * message.
	 */
	private boolean unlogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_remindevent_lst);
		appContext = (AppContext) this.getApplication();
		// 注册广播
		receiver = new DataChangedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.zalneria.app.action.remind_fresh");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);	
		prgressBar1=(ProgressBar)this.findViewById(R.id.prgressBar1);
		// Hidden until a load with action 1 starts; the handler hides it again on every message.
		prgressBar1.setVisibility(ProgressBar.GONE);
		//提醒图标
		add_alarm_text=(TextView)findViewById(R.id.add_alarm_text);
		backBtn = (ImageButton) findViewById(R.id.back_btn);				//返回按钮
		backBtn.setOnClickListener(UIHelper.finish(this));
		//右上角提醒图标
		add_alarm_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showRemindNew(RemindEventListView.this);
			}
		});
		
		// initListView must run first, because lvResHandler is only created at its end and would
		// otherwise be null here.
		this.initListView();
		this.loadLvResData(0, 0, lvResHandler, 1);
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	private void initListView() {
		lvResAdapter = new ListViewRemindAdapter(this, lvResData,
				R.layout.remind_listitem, prgressBar1);
		lvRes_footer = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		lvRes_footer.setBackgroundResource(R.color.white);
		lvRes_footer.setClickable(false);
		lvRes_foot_more = (TextView) lvRes_footer
				.findViewById(R.id.listview_foot_more);
		lvRes_foot_progress = (ProgressBar) lvRes_footer
				.findViewById(R.id.listview_foot_progress);

		// 设置初始监听更多按钮不可见
		lvRes_foot_more.setVisibility(View.INVISIBLE);
		lvRes_foot_progress.setVisibility(View.INVISIBLE);

		lvRes = (PullToRefreshListView) findViewById(R.id.frame_remindevent_listview);
		lvRes.getHeadView().setVisibility(View.INVISIBLE);
		lvRes.addFooterView(lvRes_footer);
		lvRes.setAdapter(lvResAdapter);
		// 单击行事件
		lvRes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 and the footer row open nothing. The event is read from the tag of
				// the content_txt view, and a null tag is ignored.
				if (position == 0 || view == lvRes_footer)
					return;
				TextView tRtv = (TextView) (view.findViewById(R.id.content_txt));
				RemindEvent tRe = (RemindEvent) tRtv.getTag();
				if (tRe != null) {
					UIHelper.showRemindView(view.getContext(), tRe.getEventId());
				}
			}
		});
		lvRes.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvRes.onScrollStateChanged(view, scrollState);
				// 数据为空--不用继续下面代码了
				if (lvResData.isEmpty())
					return;

				// 是否滚动到底部
				boolean scrollEnd = false;
				// The list is at its end when the footer's position equals the last visible
				// position. Any exception from the lookup counts as not at the end.
				try {
					if (view.getPositionForView(lvRes_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvRes.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		lvRes.setOnRefreshListener(new net.zalneria.app.widget.PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadLvResData(0, 0, lvResHandler, 2);
			}
		});

		// Page size 20 decides between the load_full and load_more footer texts.
		lvResHandler = this.getLvHandler(lvRes, lvResAdapter, lvRes_foot_more,
				lvRes_foot_progress, 20);
	}



	private void loadLvResData(final long minId, final long maxId,
			final Handler handler, final int action) {
		// Action 1 (first load or broadcast) shows the spinner and fetches. Action 2
		// (pull-to-refresh) posts what -3 and returns without fetching. The handler matches no
		// branch for -3, so it only closes the refresh header with a new timestamp.
		if (action == 1) {
			prgressBar1.setVisibility(ProgressBar.VISIBLE);
		} else if (action == 2) {			
			Message msg = handler.obtainMessage();
			msg.what = -3;
			msg.arg1 = action;// 形参
			msg.arg2 = 13;
			handler.sendMessage(msg);
			return;
		} 

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					RemindEventList list = appContext.getRemindEventList();
					Result rs = list.getValidate();
					if (rs.OK()) {
						// A count of zero or more means success. -2 carries the failing Result and
						// -1 the AppException.
						msg.what = list.getRemindEventCount();
						msg.obj = list;
					} else {
						msg.what = -2;
						msg.obj = rs;
					}

				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;
				// Type 13 selects the RemindEventList branch in handleLvData.
				msg.arg2 = 13;
				handler.sendMessage(msg);
			}
		}.start();
	}

	private Handler getLvHandler(final PullToRefreshListView lv,
			final BaseAdapter adapter, final TextView more,
			final ProgressBar progress, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				if(prgressBar1 != null)
					prgressBar1.setVisibility(ProgressBar.GONE);
				if (unlogin)
					return;

				if (msg.what >= 0) {
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);

					// With 7 events the tag becomes 3 and the footer shows load_full. With exactly
					// 20 the tag becomes 1 and it shows load_more. Counts above 20 take neither
					// branch.
					if (msg.what < pageSize) {
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
					lv.setVisibility(View.VISIBLE);
				} else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(RemindEventListView.this);
				} else if (msg.what == -2) {
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						unlogin = true;
						UIHelper.showShouldLoginDialog(RemindEventListView.this,
								rs.getErrorMessage());
						return;
					} else {
						UIHelper.ToastMessage(RemindEventListView.this,
								rs.getErrorMessage());
					}
				}
				// Runs after success and after errors, so an empty adapter always ends with tag 4
				// and a blank footer.
				if (adapter.getCount() == 0) {
					lv.setTag(4);
					more.setText("");
				}
				progress.setVisibility(ProgressBar.GONE);
				// Arg1 2 closes the refresh header with the current time. Arg1 4 closes it without
				// text. Both scroll back to the top.
				if (msg.arg1 == 2) {
					lv.onRefreshComplete(getString(
							R.string.pull_to_refresh_update)
							+ StringUtils.dateFormaterYS.get().format(new Date()));
					lv.setSelection(0);
				} else if (msg.arg1 == 4) {
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}

	/**
	 * Actions 1, 2 and 4 replace the whole list, while action 3 appends. Only objtype 13 is
	 * handled; other types leave the data unchanged.
	 */
	private void handleLvData(int what, Object obj, int actiontype, int objtype) {
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			int newdata = 0;
			switch (objtype) {
			case 13:
				RemindEventList reslist = (RemindEventList) obj;
				
				lvResSumData = what;
				// On refresh, newdata counts fetched ids that are not already shown. For example,
				// shown ids {1,2} and fetched ids {2,3,4} give 2. An empty list counts every
				// fetched event.
				if (actiontype == 2) {
					if (lvResData.size() > 0) {
						for (RemindEvent re1 : reslist.getRemindEventlist()) {
							boolean b = false;
							for (RemindEvent re2 : lvResData) {
								if (re1.getEventId() == re2.getEventId()) {
									b = true;
									break;
								}
							}
							if (!b)
								newdata++;
						}
					} else {
						newdata = what;
					}
				}
				// Clearing before addAll makes the fetched list replace the old one rather than
				// extend it.
				lvResData.clear();// 先清除原有数据
				lvResData.addAll(reslist.getRemindEventlist());
				break;
			}
			if (actiontype == 2) {
				if (newdata > 0) {
					// The sound flag is used only when new events exist; the no-new-data toast is
					// always silent.
					NewDataToast.makeText(this, getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();
				} else {
					NewDataToast.makeText(this, getString(R.string.new_data_toast_none), false).show();
				}
			}
			break;
		case 3:
			switch (objtype) {
			case 13:
				RemindEventList reslist = (RemindEventList) obj;
				lvResSumData += what;
				// Each fetched event is compared by eventId against every shown event, so
				// duplicates are skipped and only unseen events are appended.
				if (lvResData.size() > 0) {
					for (RemindEvent re1 : reslist.getRemindEventlist()) {
						boolean b = false;
						for (RemindEvent re2 : lvResData) {
							if (re1.getEventId() == re2.getEventId()) {
								b = true;
								break;
							}
						}
						if (!b)
							lvResData.add(re1);
					}
				} else {
					lvResData.addAll(reslist.getRemindEventlist());
				}
				break;
			}
			break;
		}
	}


	// 广播接收器
	private class DataChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The action is compared ignoring case, and it triggers the same spinner-showing load
			// as startup.
			if (action.equalsIgnoreCase("net.zalneria.app.action.remind_fresh")) {
				loadLvResData(0, 0,
						lvResHandler, 1);
			}
		}
	}
}

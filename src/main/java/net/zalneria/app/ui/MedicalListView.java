/*
 * Shows a pull-to-refresh list of medical visit records fetched through AppContext, with a footer
 * that loads further pages when it is scrolled into view. Each load runs on a background thread in
 * loadLvRecordsData, which posts a Message carrying the record count or an error code plus the
 * action. The Handler from getLvHandler applies that message on the UI thread through handleLvData
 * and updates the footer. The list view's tag holds the shared paging state (1 more available, 2
 * loading, 3 full, 4 empty) that the scroll listener reads. onResume reloads the first page each
 * time the screen returns.
 */
package net.zalneria.app.ui;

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
import net.zalneria.app.adapter.ListViewMedicalAdapter;
import net.zalneria.app.bean.Medical;
import net.zalneria.app.bean.MedicalList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;

public class MedicalListView extends BaseActivity {
	
	private final static String TAG = "MedicalListView";
	
	private ImageButton backBtn;
	private AppContext appContext;	

	/**
	 * Backing list handed to the adapter; handleLvData replaces or extends it on the UI thread.
	 */
	private List<Medical> lvRecordsData = new ArrayList<Medical>();	
	private PullToRefreshListView lvRecords;	
	private ListViewMedicalAdapter lvRecordsAdapter;
	private View lvRecords_footer;
	private TextView lvRecords_foot_more;
	private ProgressBar lvRecords_foot_progress;
	private Handler lvRecordsHandler;
	/**
	 * Running total of records received: set on initial load or refresh, increased on each
	 * load-more.
	 */
	private int lvRecordsSumData;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 设置params xml
		setContentView(R.layout.frame_medical_lst);

		// get Application
		appContext = (AppContext) getApplication();
		
		// 覆盖返回事件
		backBtn = (ImageButton) findViewById(R.id.frame_back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));

		// Record ListView
		lvRecordsAdapter = new ListViewMedicalAdapter(this, lvRecordsData,
				R.layout.medical_listitem);
		// The footer holds the load-more text and spinner; both start hidden until a load is under
		// way.
		lvRecords_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvRecords_foot_more = (TextView) lvRecords_footer.findViewById(R.id.listview_foot_more);
		lvRecords_foot_progress = (ProgressBar) lvRecords_footer.findViewById(R.id.listview_foot_progress);
		lvRecords_foot_more.setVisibility(View.INVISIBLE);
		lvRecords_foot_progress.setVisibility(View.INVISIBLE);
		lvRecords = (PullToRefreshListView) findViewById(R.id.frame_records_listview);
		lvRecords.addFooterView(lvRecords_footer);
		lvRecords.setAdapter(lvRecordsAdapter);
		// Position 0 is the pull-to-refresh header, so real rows start at 1. The record is read
		// from the tag on the row itself when the row is a TextView, otherwise from the tag on its
		// medical_result child.
		lvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 点击头部、底部栏无效
				if(position == 0 || view == lvRecords_footer) return;
				
				Medical med = null;
				
				// 判断是否是TextView
				if(view instanceof TextView){
					med = (Medical)view.getTag();
				}else{
					TextView tv = (TextView)view.findViewById(R.id.medical_result);
					med = (Medical)tv.getTag();
				}			
				if(med == null) return;				
				// 跳转就诊记录详情
				UIHelper.showMedicalDetail(view.getContext(), med.getVisitId());
			}
		});
		lvRecords.setOnScrollListener(new AbsListView.OnScrollListener() { 
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forward to the pull-to-refresh view first so its header logic still sees every
				// scroll state change.
				lvRecords.onScrollStateChanged(view, scrollState);
				
				//数据为空--不用继续下面代码了
				if(lvRecordsData.isEmpty()) return;
				
				//判断是否滚动到底部
				boolean scrollEnd = false;
				// The footer counts as reached when its position equals the last visible one; any
				// exception from the lookup is treated as not at the end.
				try {
					if(view.getPositionForView(lvRecords_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				// 状态 1:可加载更多 2:加载中
				int lvDataState = StringUtils.toInt(lvRecords.getTag());
				// Only state 1 starts a fetch. Setting 2 before the thread starts stops later
				// scroll events from firing duplicate requests until the handler sets the tag
				// again.
				if(scrollEnd && lvDataState==1){
					lvRecords.setTag(2);
					lvRecords_foot_more.setText(R.string.load_ing);
					lvRecords_foot_more.setVisibility(View.VISIBLE);
					lvRecords_foot_progress.setVisibility(View.VISIBLE);
					//以最后一条记录的时间继续加载
					String minTime = lvRecordsData.size() > 0 ? lvRecordsData.get(lvRecordsData.size() - 1).getVisitTime() : "";
					// Load more (action 3) pages by the visit time of the last record in the list,
					// passed as minTime.
					loadLvRecordsData(minTime, "", lvRecordsHandler,3);
				}
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvRecords.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		lvRecords.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh (action 2) sends no time bounds, so it fetches the first page again.
				loadLvRecordsData("", "", lvRecordsHandler,2);
			}
		});
		// Created last, but the listeners above read this field only when they fire, which is
		// after onCreate has returned.
		lvRecordsHandler = this.getLvHandler(lvRecords, lvRecordsAdapter, lvRecords_foot_more, lvRecords_foot_progress, AppContext.PAGE_SIZE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Initial load (action 1) on every resume, replacing the list with the first page.
		loadLvRecordsData("", "", lvRecordsHandler,1);
	}
	
	/**
	 * 线程加载就诊记录数据
	 * 
	 * @param minTime
	 * @param maxTime
	 * @param handler
	 * @param action
	 *            操作类型 1.初始化加载 2.刷新 3.加载更多
	 */
	private void loadLvRecordsData(final String minTime,final String maxTime,final Handler handler, final int action) {
		// what is the record count on success, -2 with the Result when validation fails, or -1
		// with the AppException when the call throws.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					MedicalList list = appContext.getMedicalList(minTime,maxTime,action,true);
					Result rs = list.getValidate();
					if (rs.OK()) {
						msg.what = list.getMedicallistCount();
						msg.obj = list; //回传对象
					} else {						
						msg.what = -2;
						msg.obj = rs;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// arg1 9 selects the medical-record branch in handleLvData. arg2 carries the
				// action so the handler knows how to merge the data and whether to end a refresh.
				msg.arg1 = 9;
				msg.arg2 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * listview数据处理Handler
	 * 
	 * @param lv
	 * @param adapter
	 * @param pageSize
	 * @return
	 */
	private Handler getLvHandler(final PullToRefreshListView lv,
			final BaseAdapter adapter, final TextView more,
			final ProgressBar progress, final int pageSize) {
		// Built on the UI thread in onCreate, so handleMessage runs there and may touch views and
		// the data list.
		return new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 == 1) {
				}
				if (msg.what >= 0) {					
					handleLvData(msg.what, msg.obj, msg.arg1,msg.arg2);//处理listview数据
					
					// A short page means no more data. With a page size of 20, a count of 7 sets
					// state 3 (full) and a count of 20 sets state 1 so scrolling can load again. A
					// count above the page size matches neither branch and leaves the tag as it
					// was.
					if (msg.what < pageSize) {
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
				} else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					// Both error codes (-1 here, -2 below) set the tag back to 1, so scrolling
					// back to the footer retries the load.
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(MedicalListView.this);
				} 
				else if (msg.what == -2) {
					// 需要登录
					lv.setTag(1);
					more.setText(R.string.load_error);
					Result rs = (Result)msg.obj;
					// A Result flagged for re-login opens the login dialog; other failures show
					// their message as a toast.
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(MedicalListView.this,rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(MedicalListView.this,rs.getErrorMessage());
					}
				} 
				// An empty adapter overrides any state set above with 4 and blanks the footer
				// text.
				if (adapter.getCount() == 0) {
					lv.setTag(4);
					more.setText("");
				}
				progress.setVisibility(View.GONE);
				// Only refresh (2) and action 4 close the pull header and scroll to the top;
				// refresh also stamps the header with the current local time.
				if (msg.arg2 == 2) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+ new Date().toLocaleString());// 下拉刷新完毕
					lv.setSelection(0);// 返回顶部
				} else if (msg.arg2 == 4) {
					lv.onRefreshComplete();// 下拉刷新完毕
					lv.setSelection(0);// 返回顶部
				}
			}
		};
	}	

	/**
	 * 处理Listview数据
	 * 
	 * @param what
	 *            数量
	 * @param obj
	 *            数据
	 * @param objtype
	 *            数据类型 9.就诊记录
	 * @param actiontype
	 *            操作类型 1.初始化加载 2.刷新 3.加载
	 */
	private void handleLvData(int what, Object obj, int objtype,int actiontype) {
		// Actions 1, 2 and 4 replace the list with the fetched page; action 3 appends to it.
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			int newdata = 0;// 新加载数据-只有刷新动作才会使用到
			switch (objtype) {
			case 9:
				MedicalList recordslist = (MedicalList) obj;
				// what is the count for this reply alone, so the total restarts here.
				lvRecordsSumData = what;
				// For a refresh, counts fetched records whose visitId is not already listed,
				// before the list is cleared. With listed ids 1, 2, 3 and fetched ids 4, 2, 1, the
				// count is 1. Against an empty list, every fetched record counts.
				if (actiontype == 2) {
					if (lvRecordsData.size() > 0) {
						for (Medical record1 : recordslist.getMedicallist()) {
							boolean b = false;
							for (Medical record2 : lvRecordsData) {
								if (record1.getVisitId() == record2.getVisitId()) {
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
				lvRecordsData.clear();// 先清除原有数据 
				lvRecordsData.addAll(recordslist.getMedicallist());
				break;
			}
			// The toast reports that count, including zero.
			if (actiontype == 2) {
				if (newdata > 0) {
					NewDataToast.makeText(
							this,
							getString(R.string.new_data_toast_message,
									newdata), appContext.isAppSound()).show();
				} else {
					NewDataToast.makeText(
							this,
							getString(R.string.new_data_toast_message,
									newdata), appContext.isAppSound()).show();
				}
			}
			break;
		case 3:
			switch (objtype) {
			case 9:
				MedicalList recordslist = (MedicalList) obj;
				// Load more appends only records whose visitId is absent from the list, so
				// overlapping pages add no duplicate rows. With listed ids 1, 2, 3 and fetched ids
				// 3, 4, only 4 is added, yet the total still grows by the full count what.
				lvRecordsSumData += what;
				if (lvRecordsData.size() > 0) {
					for (Medical record1 : recordslist.getMedicallist()) {
						boolean b = false;
						for (Medical record2 : lvRecordsData) {
							if (record1.getVisitId() == record2.getVisitId()) {
								b = true;
								break;
							}
						}
						if (!b)
							lvRecordsData.add(record1);
					}
				} else {
					lvRecordsData.addAll(recordslist.getMedicallist());
				}
				break;
			}
			break;
		}
	}
}

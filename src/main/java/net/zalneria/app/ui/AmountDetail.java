/*
 * Shows the logged-in user's balance and a paged list of amount records. Records are fetched on
 * background threads, and the results are applied on the UI thread through Handler messages.
 * loadLvRecordsData posts a Message whose what is the page count or a negative code, whose arg1 is
 * the data type 14 and whose arg2 is the action. The Handler built by getLvHandler merges that
 * data through handleLvData and stores a list state in the list's tag: 1 more, 2 loading, 3 full,
 * 4 empty. Returning OK from the withdraw screen reloads both the list and the balance.
 */
package net.zalneria.app.ui;

import android.content.Intent;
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
import net.zalneria.app.adapter.ListViewAmountAdapter;
import net.zalneria.app.bean.Amount;
import net.zalneria.app.bean.AmountList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.LoadingDialogNoBg;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;

public class AmountDetail extends BaseActivity implements View.OnClickListener {

	private AppContext appContext;// 全局Context
	private PullToRefreshListView lvRecords;// 记录列表对象
	private ListViewAmountAdapter lvRecordsAdapter;// 记录资源
	private List<Amount> lvRecordsData = new ArrayList<Amount>();// 记录数据
	private View lvRecords_footer;// 记录listview底部视图
	private TextView lvRecords_foot_more;// 记录listview底部显示内容视图
	private ProgressBar lvRecords_foot_progress;// 记录listview底部进度条视图
	private Handler lvRecordsHandler;// 记录listview异步处理

	private ProgressBar progressBar1;
	private ImageButton amount_dtl_btn_back;
	private TextView amount_content;
	private TextView amount_btn_withdraw_deposit;
	private LoadingDialogNoBg loading;
	// 数据操作
	private int lvRecordsSumData;// 记录当前的总数

	/**
	 * Passed to the withdraw screen; onActivityResult acts only on results carrying this code.
	 */
	private static final int REQUEST_CODE = 17;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amount_detail);

		appContext = (AppContext) getApplication();
		User user = appContext.getLoginInfo();
		loading = new LoadingDialogNoBg(this);
		amount_dtl_btn_back = (ImageButton) findViewById(R.id.amount_dtl_btn_back);
		amount_dtl_btn_back.setOnClickListener(UIHelper.finish(this));

		amount_content = (TextView) findViewById(R.id.amount_content);
		// The first value comes from the cached login info; getUserInfo later replaces it with
		// fresh server data.
		amount_content.setText(StringUtils.getDoubleAmountString(user
				.getAmount()));

		amount_btn_withdraw_deposit = (TextView) findViewById(R.id.amount_dtl_btn_withdraw_deposit);
		amount_btn_withdraw_deposit.setOnClickListener(this);

		progressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		progressBar1.setVisibility(View.INVISIBLE);

		// 记录listview
		lvRecordsAdapter = new ListViewAmountAdapter(this, lvRecordsData,
				R.layout.score_listitem);
		lvRecords_footer = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		lvRecords_footer.setBackgroundResource(R.color.white);

		lvRecords_foot_more = (TextView) lvRecords_footer
				.findViewById(R.id.listview_foot_more);
		lvRecords_foot_progress = (ProgressBar) lvRecords_footer
				.findViewById(R.id.listview_foot_progress);

		lvRecords_foot_more.setVisibility(View.INVISIBLE);
		lvRecords_foot_progress.setVisibility(View.INVISIBLE);
		lvRecords = (PullToRefreshListView) findViewById(R.id.frame_records_listview);
		lvRecords.getHeadView().setVisibility(View.INVISIBLE);
		lvRecords.addFooterView(lvRecords_footer);// 添加底部视图 必须在setAdapter前
		lvRecords.setAdapter(lvRecordsAdapter);
		lvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				// 点击头部、底部栏无效
				if (position == 0 || view == lvRecords_footer)
					return;
			}
		});
		lvRecords.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 数据为空--不用继续下面代码了
				lvRecords.onScrollStateChanged(view, scrollState);
				if (lvRecordsData.isEmpty())
					return;

				// 判断是否滚动到底部
				boolean scrollEnd = false;
				// Any exception while locating the footer is swallowed and leaves scrollEnd false,
				// so no page is requested.
				try {
					if (view.getPositionForView(lvRecords_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}

				// 列表状态: 1 可加载更多, 2 加载中
				int lvDataState = StringUtils.toInt(lvRecords.getTag());
				// Only state 1 starts a load; switching the tag to 2 at once stops further scroll
				// events from starting duplicate loads until the Handler resets it.
				if (scrollEnd && lvDataState == 1) {
					lvRecords.setTag(2);
					lvRecords_foot_more.setText(R.string.load_ing);
					lvRecords_foot_more.setVisibility(View.VISIBLE);
					lvRecords_foot_progress.setVisibility(View.VISIBLE);
					// The id of the last record in the list is sent as minId for action 3, and the
					// result is appended by handleLvData.
					long minId = lvRecordsData.size() > 0 ? lvRecordsData.get(
							lvRecordsData.size() - 1).getAmountId() : 0;
					// 加载更多
					loadLvRecordsData(minId, 0, lvRecordsHandler, 3);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvRecords.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		lvRecords.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Action 2 fetches nothing; loadLvRecordsData only posts a -3 message so the
				// refresh header can close.
				loadLvRecordsData(0, 0, lvRecordsHandler, 2);
			}
		});
		// Must be assigned before the load below, because the worker thread posts to whatever this
		// field holds.
		lvRecordsHandler = this.getLvHandler(lvRecords, lvRecordsAdapter,
				lvRecords_foot_more, lvRecords_foot_progress, AppContext.PAGE_SIZE);

		loadLvRecordsData(0, 0, lvRecordsHandler, 1);
	}

	/**
	 * 加载列表数据
	 * 
	 * @param minId
	 *            最小记录ID
	 * @param maxId
	 *            最大记录ID
	 * @param handler
	 * @param action
	 *            动作标识: 1 初始化, 2 刷新, 3 滚动加载
	 */
	private void loadLvRecordsData(final long minId, final long maxId, final Handler handler,
			final int action) {

		// Only the initial load shows the top spinner; the Handler hides it again for arg2 1.
		if (action == 1) {
			progressBar1.setVisibility(View.VISIBLE);
		}
		new Thread() {
			public void run() {
				Message msg = new Message();
				if (action == 2)// 刷新时不请求数据
				{
					// -3 matches none of the Handler's success or error branches, so only its
					// shared tail runs: the empty check, hiding the footer progress and completing
					// the refresh.
					msg.what = -3;
					msg.arg1 = 14;
					msg.arg2 = action;
					handler.sendMessage(msg);
				} else {
					try {

						AmountList list = appContext.getAmountList(minId, maxId,
								0);
						Result rs = list.getValidate();
						if (rs.OK()) {
							// On success, what carries the number of records in this page, which
							// the Handler compares with the page size.
							msg.what = list.getAmountListCount();
							msg.obj = list;
						} else {
							// -2 carries the failing Result so the Handler can ask for a new login
							// or show its message.
							msg.what = -2;
							msg.obj = rs;
						}
					} catch (AppException e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e;
					}
					msg.arg1 = 14;
					msg.arg2 = action;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * 获取listview的初始化Handler
	 * 
	 * @param lv
	 * @param adapter
	 * @param more
	 * @param progress
	 * @param pageSize
	 * @return
	 */
	private Handler getLvHandler(final PullToRefreshListView lv,
			final BaseAdapter adapter, final TextView more,
			final ProgressBar progress, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {

				// arg2 is the action, so only an initial load hides the top spinner.
				if (msg.arg2 == 1) {
					progressBar1.setVisibility(View.INVISIBLE);
				}

				if (msg.what >= 0) {
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
					// A short page means no more data, so the state becomes 3. For example, with a
					// page size of 20 and 12 records returned, the footer reads the full-load
					// text. An exactly full page sets state 1 so scrolling can load more.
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
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(AmountDetail.this);
				} else if (msg.what == -2) {
					// 被迫登出情況
					lv.setTag(1);
					more.setText(R.string.load_error);
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(AmountDetail.this,
								rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(AmountDetail.this,
								rs.getErrorMessage());
					}
				}
				// This runs after every message, success or error, so an empty adapter always ends
				// in state 4 with a blank footer.
				if (adapter.getCount() == 0) {
					lv.setTag(4);
					more.setText("");
				}
				// The footer spinner shown for scroll loading is hidden after every reply.
				progress.setVisibility(ProgressBar.GONE);

				// A refresh completes with a time label, while action 4 completes without one;
				// both jump back to the top row.
				if (msg.arg2 == 2) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ new Date().toLocaleString());
					lv.setSelection(0);
				} else if (msg.arg2 == 4) {
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}

	/**
	 * 数据处理
	 * 
	 * @param what
	 *            数量
	 * @param obj
	 *            数据
	 * @param objtype
	 *            数据类型
	 * @param actiontype
	 */
	private void handleLvData(int what, Object obj, int objtype, int actiontype) {
		// Actions 1, 2 and 4 replace the list, and action 3 appends to it.
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			int newdata = 0;// 新加载数据-只有刷新动作才会使用到
			switch (objtype) {
			case 14:
				AmountList recordslist = (AmountList) obj;
				// Replacing sets the running total to this page's count; scroll loads add to it
				// further down.
				lvRecordsSumData = what;
				// Refresh counts incoming ids that are not already shown. With shown ids 5, 6, 7
				// and incoming 7, 8, newdata is 1. When the list is empty, every incoming record
				// counts.
				if (actiontype == 2) {
					if (lvRecordsData.size() > 0) {
						for (Amount record1 : recordslist.getAmountList()) {
							boolean b = false;
							for (Amount record2 : lvRecordsData) {
								if (record1.getAmountId() == record2.getAmountId()) {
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
				// Replacement happens only after the count above, because the comparison needs the
				// old records.
				lvRecordsData.clear();// 先清除原有数据
				lvRecordsData.addAll(recordslist.getAmountList());
				break;
			}
			// Both branches show the same toast with the count, including zero.
			if (actiontype == 2) {
				if (newdata > 0) {
					NewDataToast
							.makeText(
									this,
									getString(R.string.new_data_toast_message,
											newdata), appContext.isAppSound())
							.show();
				} else {
					NewDataToast
							.makeText(
									this,
									getString(R.string.new_data_toast_message,
											newdata), appContext.isAppSound())
							.show();
				}
			}
			break;
		case 3:
			switch (objtype) {
			case 14:
				AmountList recordslist = (AmountList) obj;
				lvRecordsSumData += what;
				// Appending skips any incoming record whose id is already shown. With ids 1, 2, 3
				// shown and a page of 3, 4, only 4 is added, so overlapping pages create no
				// duplicates.
				if (lvRecordsData.size() > 0) {
					for (Amount record1 : recordslist.getAmountList()) {
						boolean b = false;
						for (Amount record2 : lvRecordsData) {
							if (record1.getAmountId() == record2.getAmountId()) {
								b = true;
								break;
							}
						}
						if (!b)
							lvRecordsData.add(record1);
					}
				} else {
					lvRecordsData.addAll(recordslist.getAmountList());
				}
				break;
			}
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.amount_dtl_btn_withdraw_deposit:
			// Opens the withdraw screen for a result; completion is handled in onActivityResult.
			UIHelper.showAmountWithdrawDeposit(this, REQUEST_CODE);
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or other results change nothing; only RESULT_OK together with REQUEST_CODE
		// refreshes.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case REQUEST_CODE:
				// Reloads as action 1, which replaces the list and shows the top spinner, then
				// fetches the new balance.
				loadLvRecordsData(0, 0, lvRecordsHandler, 1);
				getUserInfo();
				break;
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Fetches the user on a worker thread and, if it is valid, saves it into the app context,
	 * updates the balance text and broadcasts the change.
	 */
	private void getUserInfo() {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Dismissed on every reply, whatever its outcome.
				loading.dismiss();
				if (msg.what == 1 && msg.obj != null) {
					User user = (User) msg.obj;
					amount_content.setText(StringUtils.getDoubleAmountString(user
							.getAmount()));

					// Notifies other components listening for this action that the balance has
					// changed.
					UIHelper.sendBroadCastNewInfo(AmountDetail.this,
							"net.zalneria.app.action.user_amount_change");
				} else if (msg.what == 0) {
					Result rs = (Result) msg.obj;

					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(AmountDetail.this,
								rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(AmountDetail.this,
								rs.getErrorMessage());
					}
				} else if (msg.what == -1 && msg.obj != null) {
					((AppException) msg.obj).makeToast(AmountDetail.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					User us = appContext.getUserInfo();
					// An invalid response posts what 0 with its Result; an AppException posts -1;
					// a valid user is saved before being posted as 1.
					if (us.getValidate().OK()) {
						appContext.saveUserInfo(us);
						msg.what = 1;
						msg.obj = us;
					} else {
						msg.what = 0;
						msg.obj = us.getValidate();
					}

				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

}

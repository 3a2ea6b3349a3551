/*
 * Shows the logged-in user's credit balance, a link to a credit mall page, and a paged list of
 * credit records. Records load on a worker thread in loadLvRecordsData, which posts a Message to
 * the handler built by getLvHandler: what is the record count or a negative code, arg1 is the data
 * type (10), and arg2 is the action (1 initial, 2 pull refresh, 3 scroll append). The handler
 * calls handleLvData to merge the records, then updates the list's tag, footer and refresh header.
 * The list tag is shared paging state that the scroll listener reads before requesting the next
 * page.
 */
package net.zalneria.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.ListViewScoreAdapter;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.Score;
import net.zalneria.app.bean.ScoreList;
import net.zalneria.app.bean.URLs;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;

public class ScoreDetail extends BaseActivity {
	private AppContext appContext;
	private ImageButton score_dtl_btn_back;
	private TextView score_content; // 积分
	private TextView exchange_txt; // 兑换
	private PullToRefreshListView lvRecords; // 积分记录
	private ListViewScoreAdapter lvRecordsAdapter;
	private List<Score> lvRecordsData = new ArrayList<Score>();
	private View lvRecords_footer;
	private TextView lvRecords_foot_more;
	private ProgressBar lvRecords_foot_progress;
	private Handler lvRecordsHandler;
	private int lvRecordsSumData;

	private ProgressBar progressBar1;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score_detail);
		
		appContext = (AppContext) getApplication();
		final User user = appContext.getLoginInfo();
		
		score_dtl_btn_back = (ImageButton) findViewById(R.id.score_dtl_btn_back);
		score_dtl_btn_back.setOnClickListener(UIHelper.finish(this));
		
		score_content = (TextView) findViewById(R.id.score_content);
		// The balance comes from the cached login info and is set once here; it is not refreshed
		// when the mall page reports new credits.
		score_content.setText(StringUtils.getDoubleString(user.getCreditsCount()));
		
		exchange_txt = (TextView) findViewById(R.id.exchange_txt);
		exchange_txt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();   
				intent.setClass(ScoreDetail.this, CreditActivity.class);   
				intent.putExtra("navColor", "#f1faf0"); 
				intent.putExtra("titleColor", "#000000");   
				// The mall page URL carries the user's uid and token as query parameters, so the
				// page opens already identified.
				intent.putExtra("url", URLs.getHttpHost() + "pub/mall/m.jsp?u="+user.getUid()+"&t="+user.getTokenId()); 
				startActivity(intent); 
				// The callbacks are stored in a static field of CreditActivity, and each tap
				// replaces the previous listener; every callback here only shows a dialog or
				// toast.
				CreditActivity.creditsListener = new CreditActivity.CreditsListener() {
					@Override
					public void onShareClick(WebView webView, String shareUrl, String shareThumbnail, String shareTitle, String shareSubtitle) {
						new AlertDialog.Builder(webView.getContext())
						.setTitle("分享信息")                     
						.setItems(new String[]{"标题："+shareTitle,"副标题："+shareSubtitle,"缩略图地址："+shareThumbnail,"链接："+shareUrl}, null)            
						.setNegativeButton("确定", null)                      
						.show();
					}
					
					@Override
					public void onLoginClick(WebView webView, String currentUrl) {
						new AlertDialog.Builder(webView.getContext())
						.setTitle("跳转登录")                     
						.setMessage("跳转到登录页面？")
						.setPositiveButton("是", null)       
						.setNegativeButton("否",null)
						.show();
					}
					
					@Override
					public void onCopyCode(WebView webView, String code) {
						new AlertDialog.Builder(webView.getContext())
						.setTitle("复制券码")                     
						.setMessage("已复制，券码为：" + code)
						.setPositiveButton("是", null)       
						.setNegativeButton("否",null)
						.show();						
					}
					
					@Override
					public void onLocalRefresh(WebView mWebView,String credits) {
						Toast.makeText(getApplicationContext(),
								"触发本地刷新积分："+credits , Toast.LENGTH_SHORT).show();
					}
				};
			}
		});

		progressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		// The centre spinner stays hidden until an initial load (action 1) shows it; the handler
		// hides it again when that load's message arrives.
		progressBar1.setVisibility(ProgressBar.INVISIBLE);
		
		// 初始化积分记录列表
		lvRecordsAdapter = new ListViewScoreAdapter(this, lvRecordsData,
				R.layout.score_listitem);
		lvRecords_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		
		lvRecords_footer.setBackgroundResource(R.color.white);
		lvRecords_foot_more = (TextView) lvRecords_footer.findViewById(R.id.listview_foot_more);
		lvRecords_foot_progress = (ProgressBar) lvRecords_footer.findViewById(R.id.listview_foot_progress);

		lvRecords_foot_more.setVisibility(View.INVISIBLE);
		lvRecords_foot_progress.setVisibility(View.INVISIBLE);
		lvRecords = (PullToRefreshListView) findViewById(R.id.frame_records_listview);
		// The pull header is hidden at start; the footer text and spinner are likewise hidden
		// until a load needs them.
		lvRecords.getHeadView().setVisibility(View.INVISIBLE);
		lvRecords.addFooterView(lvRecords_footer); // 添加底部视图 必须在setAdapter前
		lvRecords.setAdapter(lvRecordsAdapter);
		lvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// 点击头部、底部栏无效
				if(position == 0 || view == lvRecords_footer) return;
			}
		});
		lvRecords.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scroll state is passed on to the list itself first, so its own scroll handling
				// still runs even when no page is fetched.
				lvRecords.onScrollStateChanged(view, scrollState);

				// 数据为空--不用继续下面代码了
				if (lvRecordsData.isEmpty())
					return;

				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// The list counts as scrolled to the end when the footer's position equals the
					// last visible position; any exception from this lookup counts as not at the
					// end.
					if (view.getPositionForView(lvRecords_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}

				int lvDataState = StringUtils.toInt(lvRecords.getTag());
				// 1: 可加载更多, 2: 加载中, 3: 滚动加载
				if (scrollEnd && lvDataState == 1) {
					// Tag 2 marks a load in progress, so later scroll events skip the fetch until
					// the handler sets the tag back to 1 or 3.
					lvRecords.setTag(2);
					lvRecords_foot_more.setText(R.string.load_ing);
					lvRecords_foot_more.setVisibility(View.VISIBLE);
					lvRecords_foot_progress.setVisibility(View.VISIBLE);
					// 当前最后一条记录的id
					long creId = 0;
					// The creId of the last shown record is the paging cursor: if the last record
					// has creId 57, the call is loadLvRecordsData(57, 0, handler, 3).
					if (lvRecordsData.size() > 0)
						creId = lvRecordsData
								.get(lvRecordsData.size() - 1)
								.getCreId();
					loadLvRecordsData(creId, 0,
							lvRecordsHandler, 3);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvRecords.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		lvRecords.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// 2: 刷新
						loadLvRecordsData(0, 0, lvRecordsHandler, 2);
					}
				});
		// The handler must be assigned before the first load below, because the worker thread
		// posts to the handler it was given. The listeners read the field only when they fire.
		lvRecordsHandler = this.getLvHandler(lvRecords, lvRecordsAdapter,
				lvRecords_foot_more, lvRecords_foot_progress,
				AppContext.PAGE_SIZE);
		// 1: 初始化
		loadLvRecordsData(0, 0, lvRecordsHandler, 1);
	}
	
	/**
	 * 加载积分记录列表
	 * 
	 * @param minCreId
	 * @param maxCreId
	 * @param handler
	 * @param action
	 */
	private void loadLvRecordsData(final long minCreId, final long maxCreId,
			final Handler handler, final int action) {
		// Only the initial load shows the centre spinner; refresh and append show progress in the
		// header or footer.
		if (action == 1) {
			progressBar1.setVisibility(ProgressBar.VISIBLE);
		}
		
		new Thread() {
			public void run() {
				Message msg = new Message();
				
				// A refresh does not query the server. It posts what = -3, which matches no data
				// or error branch in the handler, so the handler only closes the refresh header.
				if (action == 2) {
					msg.what = -3;
					msg.arg1 = 10; // 数据类型
					msg.arg2 = action;// 告知handler当前action
					handler.sendMessage(msg);
				} else {
					try {
						ScoreList list = appContext.getScoreList(minCreId, maxCreId, 0,
								action, true);
						Result rs = list.getValidate();
						if (rs.OK()) {
							// A non-negative what is the record count, which the handler compares
							// against the page size.
							msg.what = list.getScoreListCount();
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
					msg.arg1 = 10;
					msg.arg2 = action;// 告知handler当前action
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * listview加载处理器
	 * 
	 * @param lv
	 * @param adapter
	 * @param more
	 * @param pgbar
	 * @param pageSize
	 * @return
	 */
	private Handler getLvHandler(final PullToRefreshListView lv,
			final BaseAdapter adapter, final TextView more,
			final ProgressBar pgbar, final int pageSize) {
		return new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				if (msg.arg2 == 1) {
					progressBar1.setVisibility(ProgressBar.INVISIBLE);
				}
				
				// 列表状态 1: 可加载更多, 3: 已全部加载, 4: 无数据
				if (msg.what >= 0) {
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
					// A short page means nothing more to fetch (tag 3); a full page allows another
					// fetch (tag 1). With a page size of 20, a reply of 7 records sets tag 3 and a
					// reply of 20 sets tag 1.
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
					((AppException) msg.obj).makeToast(ScoreDetail.this);
				} else if (msg.what == -2) {
					final Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(ScoreDetail.this,
								rs.getErrorMessage());
						// Returning here skips the empty-list check and footer cleanup below, so
						// the footer spinner stays as it was.
						return;
					} 
					lv.setTag(1);
					more.setText(R.string.load_error);
					UIHelper.ToastMessage(ScoreDetail.this, rs.getErrorMessage());
				}
				// An empty adapter overrides any earlier tag with 4 and clears the footer text.
				if (adapter.getCount() == 0) {
					lv.setTag(4);
					more.setText("");
				}
				pgbar.setVisibility(ProgressBar.GONE);
				// A refresh closes the header with an updated-time label and scrolls to the top;
				// action 4 closes it without the label.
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
	 * Actions 1, 2 and 4 replace the whole list, while action 3 appends to it, skipping records
	 * whose creId is already shown. lvRecordsSumData is reset to the count on a replace and
	 * increased on an append.
	 */
	private void handleLvData(int what, Object obj, int objtype,
			int actiontype) {
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			int newdata = 0; 
			switch (objtype) {
			case 10:
				ScoreList recordslist = (ScoreList) obj;
				lvRecordsSumData = what;
				// A refresh counts fetched records whose creId is not yet shown before the list is
				// replaced. With shown ids {5, 6} and fetched ids {4, 5, 6}, newdata is 1.
				if (actiontype == 2) {
					if (lvRecordsData.size() > 0) {
						for (Score record1 : recordslist.getScoreList()) {
							boolean b = false;
							for (Score record2 : lvRecordsData) {
								if (record1.getCreId() == record2.getCreId()) {
									b = true;
									break;
								}
							}
							if (!b)
								newdata++;
						}
					} else {
						// With nothing shown yet, every fetched record counts as new, so the count
						// from the message is used.
						newdata = what;
					}
				}
				lvRecordsData.clear();// 先清除原有数据
				lvRecordsData.addAll(recordslist.getScoreList());
				break;
			}
			// On refresh, a toast reports the number of new records, with sound if the app setting
			// allows it.
			if (actiontype == 2) {
				if (newdata > 0) {
					NewDataToast.makeText(this, getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();
				}else{
					NewDataToast.makeText(this, getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();
				}
			}
			break;
		case 3:
			switch (objtype) {
			case 10:
				ScoreList recordslist = (ScoreList) obj;
				// Each matching record is checked against the whole shown list, so the cost grows
				// with both list sizes.
				lvRecordsSumData += what;
				if (lvRecordsData.size() > 0) {
					for (Score record1 : recordslist.getScoreList()) {
						boolean b = false;
						for (Score record2 : lvRecordsData) {
							if (record1.getCreId() == record2.getCreId()) {
								b = true;
								break;
							}
						}
						if (!b)
							lvRecordsData.add(record1);
					}
				} else {
					lvRecordsData.addAll(recordslist.getScoreList());
				}
				break;
			}
			break;
		}
	}
}

/*
 * Shows two pull-to-refresh lists for one user, the accounts they follow and their followers, with
 * a tab header that switches between them and slides an underline. Each list has its own adapter,
 * footer, data list and Handler, but all share one loader and one result handler. loadLvFriendData
 * fetches a page on a background thread and posts it to the list's Handler, which calls
 * handleLvData to merge rows into the backing list. The Handler then moves the list's tag through
 * a small state machine that gates scroll-to-load-more. The Handlers must exist before any load
 * starts, so the init methods run before the first load in onCreate.
 */
package net.zalneria.app.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.ListViewFriendAdapter;
import net.zalneria.app.bean.Friend;
import net.zalneria.app.bean.FriendList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;

/**
 * 好友：关注/粉丝
 */
public class FriendListView extends BaseActivity {
	private PullToRefreshListView lvFellow;
	private PullToRefreshListView lvFans;
	
	private ListViewFriendAdapter lvFellowAdapter;
	private ListViewFriendAdapter lvFansAdapter;

	private TextView lvFellow_foot_more;
	private TextView lvFans_foot_more;
	private ProgressBar lvFellow_foot_progress;
	private ProgressBar lvFans_foot_progress;
	private View lvFellow_footer;
	private View lvFans_footer;
	
	private TextView title_txt;
	private TextView fellow_txt;
	private TextView fans_txt;
	
	private ImageView cutline;
	
	private ImageButton back_btn;

	/**
	 * Full screen width in pixels; each tab takes half, which sets the underline width and how far
	 * it slides.
	 */
	private int screenW;
	/**
	 * Selected tab: 0 for the follow list, 1 for the fans list. Clicks on the tab already selected
	 * do nothing.
	 */
	private int column=0;

	private String userId;
	private String nickName;
	private String initShowType;
	private ProgressBar prgressBar1;
	
	/**
	 * Each list is passed to its adapter in the init methods and later cleared or added to in
	 * place by handleLvData. The adapter therefore sees changes only after notifyDataSetChanged.
	 */
	private List<Friend> lvFellowData = new ArrayList<Friend>();
	private List<Friend> lvFansData = new ArrayList<Friend>();
	/**
	 * Created in the init methods and read by the listeners and onCreate when a load starts. Loads
	 * must not be started before these are set.
	 */
	private Handler lvFellowHandler;
	private Handler lvFansHandler;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_friend);
		
		userId = this.getIntent().getStringExtra("userId");
		nickName = this.getIntent().getStringExtra("nickName");
		initShowType = this.getIntent().getStringExtra("initShowType");
		
		User user = mAppContext.getLoginInfo();
		title_txt = (TextView) this.findViewById(R.id.title_txt);
		fellow_txt = (TextView) this.findViewById(R.id.fellow_txt);
		fans_txt = (TextView) this.findViewById(R.id.fans_txt);
		// Shows "my" labels only when a non-empty userId matches the logged-in uid. Otherwise the
		// labels use the passed nickName or the generic "Ta" wording.
		if(!StringUtils.isEmpty(userId) && userId.equals(user.getUid())){
			title_txt.setText("我的好友");
			fellow_txt.setText("我的关注");
			fans_txt.setText("我的粉丝");
		}else{
			title_txt.setText(nickName+"的好友");
			fellow_txt.setText("Ta的关注");
			fans_txt.setText("Ta的粉丝");
		}
		
		//绿线
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;
		
		back_btn = (ImageButton) this.findViewById(R.id.back_btn);
		back_btn.setOnClickListener(UIHelper.finish(FriendListView.this));
		cutline = (ImageView) findViewById(R.id.green_cutline);
		ViewGroup.LayoutParams params = cutline.getLayoutParams();
        // Makes the underline one tab wide, so a translation of screenW / 2 moves it exactly from
        // one tab to the other.
        params.width = screenW / 2;
        cutline.setLayoutParams(params);
		
		fellow_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (column != 0) {
					column = 0;
					fellow_txt.setTextColor(Color.parseColor("#61b651"));
					fans_txt.setTextColor(Color.parseColor("#434343"));
					// Slides from the fans tab (x = screenW / 2) back to 0. setFillAfter keeps the
					// underline where it stops.
					Animation animation = new TranslateAnimation(screenW / 2, 0, 0, 0);
					animation.setFillAfter(true);
					animation.setDuration(300);
					cutline.startAnimation(animation);
					
					//显示
					lvFellow.setVisibility(View.VISIBLE);
					lvFans.setVisibility(View.GONE);
					// Hides the full-screen spinner when switching tabs, though a load already
					// running for the other tab may still post to its Handler.
					prgressBar1.setVisibility(View.INVISIBLE);
					
					// Loads the first page only the first time this tab is shown, and later only
					// if the list is still empty.
					if (lvFellowData.isEmpty()){
						// 1: 初始加载
						loadLvFriendData("0", 0, 0, lvFellowHandler, 1);
					}
				}
			}
		});

		fans_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (column != 1) {
					column = 1;
					fellow_txt.setTextColor(Color.parseColor("#434343"));
					fans_txt.setTextColor(Color.parseColor("#61b651"));
					// Mirror of the fellow tab: slides the underline from 0 to the right half.
					Animation animation = new TranslateAnimation(0, screenW / 2, 0, 0);
					animation.setFillAfter(true);
					animation.setDuration(300);
					cutline.startAnimation(animation);
					
					//显示
					lvFellow.setVisibility(View.GONE);
					lvFans.setVisibility(View.VISIBLE);
					prgressBar1.setVisibility(View.INVISIBLE);
					
					if (lvFansData.isEmpty()) {
						loadLvFriendData("1", 0, 0, lvFansHandler, 1);
					}
				}
			}
		});

		// Must be assigned before initFellowView and initFansView, because both adapters are
		// constructed with this progress bar.
		prgressBar1 =(ProgressBar) findViewById(R.id.prgressBar1);
		
		initFellowView();
		initFansView();
		
		if(initShowType.equals("0") && lvFellowData.isEmpty()){
			loadLvFriendData("0", 0, 0, lvFellowHandler, 1);
		}
		else if(initShowType.equals("1") && lvFansData.isEmpty()){
			// Switches colours, underline and visibility through the same listener a tap on the
			// fans tab runs.
			fans_txt.callOnClick();
			loadLvFriendData("1", 0, 0, lvFansHandler, 1);
		}
	}
	
	//初始化关注视图
	private void initFellowView(){
		//初始化ListView适配器
		lvFellowAdapter = new ListViewFriendAdapter(FriendListView.this, lvFellowData, R.layout.friend_listitem, prgressBar1);
		
		//初始化footbar
		lvFellow_footer = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		lvFellow_footer.setBackgroundResource(R.color.white);
		
		lvFellow_foot_more = (TextView) lvFellow_footer
				.findViewById(R.id.listview_foot_more);
		lvFellow_foot_progress = (ProgressBar) lvFellow_footer
				.findViewById(R.id.listview_foot_progress);
		// Footer text and spinner stay hidden until a scroll-triggered load or the first result
		// sets them.
		lvFellow_foot_more.setVisibility(View.INVISIBLE);
		lvFellow_foot_progress.setVisibility(View.INVISIBLE);
		
		//初始化关注的listview
		lvFellow = (PullToRefreshListView) findViewById(R.id.fellows_listview);
		lvFellow.addFooterView(lvFellow_footer);
		lvFellow.setAdapter(lvFellowAdapter);
		lvFellow.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) { 
				//点击头部、底部栏无效
				if(position == 0 || view == lvFellow_footer) return;
				
				TextView tv = (TextView)view.findViewById(R.id.user_name);
				// The row's Friend is read from the tag on its user_name view. A row without one
				// is ignored below.
				Friend fd = (Friend)tv.getTag();//friend信息
				
				if(fd == null) return;
				UIHelper.showUserShareList(view.getContext(), fd.getUserId(),fd.getName());
			}
		});
		lvFellow.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvFellow.onScrollStateChanged(view, scrollState);
				
				// 数据为空--不用继续下面代码了
				if (lvFellowData.isEmpty())
					return;

				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// The footer's position equals the last visible position only when the footer
					// is on screen. getPositionForView can throw for a view not attached to the
					// list, and that counts as not at the end.
					if (view.getPositionForView(lvFellow_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				// 状态 1: 可加载更多, 2: 加载中
				int lvDataState = StringUtils.toInt(lvFellow.getTag());
				if (scrollEnd && lvDataState == 1) {
					lvFellow.setTag(2);
					lvFellow_foot_more.setText(R.string.load_ing);
					lvFellow_foot_more.setVisibility(View.VISIBLE);
					lvFellow_foot_progress.setVisibility(View.VISIBLE);
					// 3: 滚动加载更多
					loadLvFriendData("0", lvFellowData.get(lvFellowData.size()-1).getSortId(), 0, lvFellowHandler,
							3);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvFellow.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		lvFellow.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 2: 下拉刷新
				loadLvFriendData("0", 0, 0, lvFellowHandler,
						2);
			}
		});
		
		// Built here on the main thread, so handleMessage runs on the UI thread even though the
		// messages are sent from the loader thread.
		lvFellowHandler = this.getLvHandler(lvFellow, lvFellowAdapter,
				lvFellow_foot_more, lvFellow_foot_progress, AppContext.PAGE_SIZE);
	}

	//初始化粉丝视图
	private void initFansView() {
		//初始化ListView适配器
		lvFansAdapter = new ListViewFriendAdapter(FriendListView.this, lvFansData, R.layout.friend_listitem, prgressBar1);
		
		//初始化footbar
		lvFans_footer = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		lvFans_footer.setBackgroundResource(R.color.white);
		
		lvFans_foot_more = (TextView) lvFans_footer
				.findViewById(R.id.listview_foot_more);
		lvFans_foot_progress = (ProgressBar) lvFans_footer
				.findViewById(R.id.listview_foot_progress);
		lvFans_foot_more.setVisibility(View.INVISIBLE);
		lvFans_foot_progress.setVisibility(View.INVISIBLE);
		
		//初始化粉丝的listview
		lvFans = (PullToRefreshListView) findViewById(R.id.fans_listview);
		lvFans.addFooterView(lvFans_footer);
		lvFans.setAdapter(lvFansAdapter);
		lvFans.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) { 
				//点击头部、底部栏无效
				if(position == 0 || view == lvFans_footer) return;
				
				//判断是否是TextView
				Friend fd = null;
				// Unlike the follow list, this also accepts a row view that is itself a TextView
				// carrying the Friend as its tag.
				if(view instanceof TextView){
					fd = (Friend)view.getTag();
				}else{
					TextView tv = (TextView)view.findViewById(R.id.user_name);
					fd = (Friend)tv.getTag();//friend信息
				}
				
				if(fd == null) return;
				UIHelper.showUserShareList(view.getContext(), fd.getUserId(),fd.getName());
			}
		});
		lvFans.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvFans.onScrollStateChanged(view, scrollState);
				
				// 数据为空--不用继续下面代码了
				if (lvFansData.isEmpty())
					return;

				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					if (view.getPositionForView(lvFans_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				int lvDataState = StringUtils.toInt(lvFans.getTag());
				if (scrollEnd && lvDataState == 1) {
					lvFans.setTag(2);
					lvFans_foot_more.setText(R.string.load_ing);
					lvFans_foot_more.setVisibility(View.VISIBLE);
					lvFans_foot_progress.setVisibility(View.VISIBLE);
					loadLvFriendData("1", lvFansData.get(lvFansData.size()-1).getSortId(), 0, lvFansHandler,
							3);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvFans.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		lvFans.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadLvFriendData("1", 0, 0, lvFansHandler,
						2);
			}
		});
		
		lvFansHandler = this.getLvHandler(lvFans, lvFansAdapter,
				lvFans_foot_more, lvFans_foot_progress, AppContext.PAGE_SIZE);
	}
	
	//线程加载好友或粉丝数据
	private void loadLvFriendData(final String type,final long lastUserId,final long netInfId, final Handler handler,
			final int action) {
		// Only the initial load (action 1) shows the full-screen spinner. Pull-to-refresh and
		// load-more use their own indicators.
		if(action == 1)
			prgressBar1.setVisibility(View.VISIBLE);

		new Thread() {
	        @Override
	        public void run() {
	            Message msg = new Message();
	            
	            try {
	                // Runs off the UI thread. The result is passed only through the Message, and
	                // no views are touched here.
	                FriendList list = mAppContext.getFriendList(type, userId, lastUserId,netInfId,action,true);
					net.zalneria.app.bean.Result rs = list.getValidate();
					if(rs.OK()){
						// On success, what carries the page's row count (0 or more). The error
						// codes -1 and -2 cannot clash with that, because counts are never
						// negative.
						msg.what = list.getFriendList().size();
						msg.obj = list;
					}else{
						msg.what = -2;
						msg.obj = rs;
					}
	            } catch (AppException e) {
	                e.printStackTrace();
	                msg.what = -1;
	                msg.obj = e;
	            }
	            // 18: 关注, 19: 粉丝
	            msg.arg1 = "0".equals(type)?18:19;
	            msg.arg2 = action;
	            handler.sendMessage(msg);
	        }
	    }.start();
	}
	
	/**
	 * Shared result handler for both lists. Action 1 hides the spinner; rows are merged, then the
	 * tag state, footer text and refresh header are updated from the row count and error code.
	 */
	private Handler getLvHandler(final PullToRefreshListView lv,
			final BaseAdapter adapter, final TextView more, final ProgressBar progress,
			final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				//关闭prgressbar
				if(msg.arg2 == 1)
					prgressBar1.setVisibility(View.INVISIBLE);
				
				if (msg.what >= 0) {
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
					
					// 状态 3: 已全部加载, 1: 可加载更多
					if (msg.what < pageSize) {
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
				}
				else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(FriendListView.this);
				}else if(msg.what == -2){
					net.zalneria.app.bean.Result rs = (net.zalneria.app.bean.Result)msg.obj;
					lv.setTag(1);
					more.setText(R.string.load_error);
					// A failed Result either asks the user to log in again or just shows its
					// message as a toast.
					if(rs.isShouldReLogin())
						UIHelper.showShouldLoginDialog(FriendListView.this, rs.getErrorMessage());
					else
						UIHelper.ToastMessage(FriendListView.this, rs.getErrorMessage());
				}
				// 状态 4: 无数据
				if (adapter.getCount() == 0) {
					lv.setTag(4);
					more.setText("");
				}
				// Any result ends a footer load. Pull-to-refresh (2) and action 4 also close the
				// header, and refresh stamps it with the current time.
				progress.setVisibility(ProgressBar.GONE);
				if (msg.arg2 == 2) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ StringUtils.dateFormaterYS.get().format(new Date()));
					lv.setSelection(0);
				}else if (msg.arg2 == 4) {
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}
	
	//处理加载的好友或粉丝数据
	private void handleLvData(int what, Object obj, int objtype, int actiontype) {
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			int newdata = 0;// 新数据个数
			switch (objtype) {
			case 18:
				FriendList fellowList = (FriendList) obj;
				// For pull-to-refresh, counts fetched rows whose userId is not already shown. For
				// example, shown {a,b,c} and fetched {d,a,b} give 1. When nothing was shown, the
				// server count is used as is.
				if (actiontype == 2) {
					if (lvFellowData.size() > 0) {
						for (Friend fd1 : fellowList.getFriendList()) {
							boolean b = false;
							for (Friend fd2 : lvFellowData) {
								if (fd1.getUserId().equals(fd2.getUserId())) {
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
				// Clearing after the count has been taken means the comparison above sees the old
				// rows. Afterwards the list holds exactly the fetched page.
				lvFellowData.clear();// 先清除原有数据
				lvFellowData.addAll(fellowList.getFriendList());
				break;
			case 19:
				FriendList fansList = (FriendList) obj;
				if (actiontype == 2) {
					if (lvFansData.size() > 0) {
						for (Friend fd1 : fansList.getFriendList()) {
							boolean b = false;
							for (Friend fd2 : lvFansData) {
								if (fd1.getUserId().equals(fd2.getUserId())) {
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
				lvFansData.clear();// 先清除原有数据
				lvFansData.addAll(fansList.getFriendList());
				break;
			}
			// 下拉刷新--提示最新数据
			if (actiontype == 2) {
				if (newdata > 0) {
					// 提示新加载n条数据
					NewDataToast.makeText(
							this,
							getString(R.string.new_data_toast_message,
									newdata), mAppContext.isAppSound()).show();
				} else {
					// 提示没有最新数据
					NewDataToast.makeText(this,
							getString(R.string.new_data_toast_none), false)
							.show();
				}
			}
			break;
		case 3:
			switch (objtype) {
			case 18:
				FriendList fellowList = (FriendList) obj;

				// Appends only rows whose userId is not already present. For example, shown {a,b}
				// and page {b,c} append just c. This keeps overlapping pages from doubling rows.
				if (lvFellowData.size() > 0) {
					for (Friend fd1 : fellowList.getFriendList()) {
						boolean b = false;
						for (Friend fd2 : lvFellowData) {
							if (fd1.getUserId().equals(fd2.getUserId())) {
								b = true;
								break;
							}
						}
						if (!b)
							lvFellowData.add(fd1);
					}
				} else {
					// With an empty list, the whole page is added without checking it for
					// duplicates.
					lvFellowData.addAll(fellowList.getFriendList());
				}
				break;
			case 19:
				FriendList fansList = (FriendList) obj;

				if (lvFansData.size() > 0) {
					for (Friend fd1 : fansList.getFriendList()) {
						boolean b = false;
						for (Friend fd2 : lvFansData) {
							if (fd1.getUserId().equals(fd2.getUserId())) {
								b = true;
								break;
							}
						}
						if (!b)
							lvFansData.add(fd1);
					}
				} else {
					lvFansData.addAll(fansList.getFriendList());
				}
				break;
			}

			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

/*
 * Paged list of share messages with pull-to-refresh and load-on-scroll. loadLvShareMsgData fetches
 * on a background thread and posts a Message whose what is the item count or a negative error
 * code, arg1 is the data type 17 and arg2 is the action. The Handler from getLvHandler receives it
 * on the main thread, merges the items via handleLvData and updates the footer. The list view's
 * tag holds the paging state (1 more, 2 loading, 3 all loaded, 4 empty), which the scroll listener
 * reads before fetching the next page.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.ListViewStateMessageAdapter;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.StateMessage;
import net.zalneria.app.bean.StateMessageList;
import net.zalneria.app.common.DbHelper;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;

public class ShareMessageListView extends BaseActivity {
	
	private ImageButton btnBack;
	private ProgressBar prgressBar1;
	
	private AppContext appContext;	
	private PullToRefreshListView lvShareMsg;
	private ListViewStateMessageAdapter lvShareMsgAdapter;
	private View lvShareMsg_footer;
	private TextView lvShareMsg_foot_more;
	private ProgressBar lvShareMsg_foot_progress;

	private int lvShareMsgSumData;
	private Handler lvShareMsgHandler;
	/**
	 * Backing list shared with the adapter. handleLvData changes it in place, and the handler then
	 * notifies the adapter.
	 */
	private List<StateMessage> lvShareMsgData = new ArrayList<StateMessage>();
	
	private View view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_share_msg_lst);
		appContext = (AppContext)getApplication();
		lvShareMsgSumData = 0;
		
		// Opening the list clears the stored feed notifications and broadcasts the new-feed
		// action.
		DbHelper.getInstance(this).deleteFeedNtfList();
		UIHelper.sendBroadCast(this,"net.zalneria.app.action.new_feed_message");

		btnBack = (ImageButton)findViewById(R.id.back_btn);
		btnBack.setOnClickListener(UIHelper.finish(ShareMessageListView.this));
	    
		prgressBar1 = (ProgressBar) findViewById(R.id.prgressBarFresh);
		prgressBar1.setVisibility(View.GONE);
		
		initListView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads only when nothing is shown, so returning to the screen keeps the pages already
		// loaded. The handler already exists because initListView ran in onCreate.
		if (lvShareMsgData.isEmpty()) {
			loadLvShareMsgData(0L, 0L,lvShareMsgHandler, 1);//初始化加载
		}
	}
	
	/**
	 * 初始化分享消息列表
	 */
	private void initListView(){
		lvShareMsg = (PullToRefreshListView)findViewById(R.id.frame_listview_sharemsg);
		lvShareMsgAdapter = new ListViewStateMessageAdapter(this,lvShareMsgData,R.layout.state_listitem);
		lvShareMsg_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvShareMsg_foot_more = (TextView) lvShareMsg_footer.findViewById(R.id.listview_foot_more);
	   lvShareMsg_foot_progress = (ProgressBar) lvShareMsg_footer.findViewById(R.id.listview_foot_progress);
	     
	    lvShareMsg_foot_more.setVisibility(View.INVISIBLE);
	    lvShareMsg_foot_progress.setVisibility(View.INVISIBLE);
	    lvShareMsg.addFooterView(lvShareMsg_footer);// 添加底部视图 必须在setAdapter前
		lvShareMsg.setAdapter(lvShareMsgAdapter);
		lvShareMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,int position, long id) {
				//点击头部、底部栏无效
				if(position == 0 || view == lvShareMsg_footer) return;
				
				// Each row keeps its StateMessage as the portrait's tag. A row without a tag opens
				// nothing.
				ImageView iv = (ImageView) view.findViewById(R.id.user_portrait);
				if(iv.getTag() != null){
					StateMessage st = (StateMessage)iv.getTag();
					if(st != null)
						UIHelper.showShareDetail(view.getContext(), st.getFeedId());
				}
			}
		});
		lvShareMsg.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvShareMsg.onScrollStateChanged(view, scrollState);
				
				//数据为空--不用继续下面代码了
				if(lvShareMsgData.isEmpty()) return;
				
				//判断是否滚动到底部
				boolean scrollEnd = false;
				// The list counts as scrolled to the end when the footer is the last visible
				// position. If the lookup throws, it counts as not at the end.
				try {
					if(view.getPositionForView(lvShareMsg_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				int lvDataState = StringUtils.toInt(lvShareMsg.getTag());
				//1: 还有更多数据
				if(scrollEnd && lvDataState==1){
					// Setting state 2 before the fetch starts stops further scroll events from
					// launching a second load of the same page.
					lvShareMsg.setTag(2);//2: 加载中
					lvShareMsg_foot_more.setText(R.string.load_ing);
					lvShareMsg_foot_more.setVisibility(View.VISIBLE);
					lvShareMsg_foot_progress.setVisibility(View.VISIBLE);
					// The last loaded item's sortId becomes minId, so a list ending at sortId 40
					// asks with minId 40 and maxId 0. handleLvData drops any returned item whose
					// sortId is already present.
					long sortId = 0;
					if(lvShareMsgData.size() > 0)
						sortId = lvShareMsgData.get(lvShareMsgData.size()-1).getSortId();
					loadLvShareMsgData(sortId, 0, lvShareMsgHandler, 3);//滚动加载
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvShareMsg.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		lvShareMsg.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh reloads with zero ids and action 2, which makes handleLvData count the
				// new items and then replace the list.
				loadLvShareMsgData(0L, 0L,lvShareMsgHandler, 2);//下拉刷新
			}
		});
		
		// Assigned after the listeners are registered. They read this field when an event fires,
		// so the later assignment still reaches them.
		lvShareMsgHandler = this.getLvHandler(lvShareMsg, lvShareMsgAdapter,lvShareMsg_foot_more,lvShareMsg_foot_progress, AppContext.PAGE_SIZE);
	}
	
	/**
	 * listview数据处理Handler
	 * @param lv
	 * @param adapter
	 * @param more
	 * @param progress
	 * @param pageSize
	 * @return
	 */
	private Handler getLvHandler(final PullToRefreshListView lv,final BaseAdapter adapter,final TextView more,final ProgressBar progress,final int pageSize){
		return new Handler(){
			public void handleMessage(Message msg) {
				prgressBar1.setVisibility(View.INVISIBLE);
				// A non-negative what is the number of items fetched. With a page size of 20, 12
				// items sets state 3 and exactly 20 sets state 1.
				if(msg.what >= 0){
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
					if(msg.what < pageSize){
						lv.setTag(3);//数据已全部加载
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					}else if(msg.what == pageSize){
						lv.setTag(1);//还有更多数据
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
					lv.setVisibility(View.VISIBLE);
				}else if(msg.what == -1){
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(ShareMessageListView.this);
				}else if(msg.what == -2){
					lv.setTag(1);
					more.setText(R.string.load_error);
				}
	
				// An empty adapter overrides any state set above with 4 and a blank footer, so an
				// empty result never offers more loading.
				if(adapter.getCount()==0){
					lv.setTag(4);//无数据
					more.setText("");
				}
				progress.setVisibility(ProgressBar.GONE);
				// Only a pull-to-refresh ends the refresh animation, stamping it with the current
				// time, and jumps back to the top.
				if(msg.arg2==2){
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+StringUtils.dateFormaterYS.get().format(new Date()));
					lv.setSelection(0);
				}
			}
		};
	}
	
    /**
     * 数据处理
     * @param what 本次加载的数据条数
     * @param obj
     * @param objtype
     * @param actiontype 1初始化，2刷新，3滚动加载，4切换类别
     */
	private void handleLvData(int what,Object obj,int objtype,int actiontype){
		// Actions 1, 2 and 4 replace the list, while action 3 appends to it. Only objtype 17 is
		// handled; any other type leaves the data unchanged.
		switch(actiontype){
		case 1:
		case 2:
		case 4:
			int newdata = 0;
			switch (objtype) {
			case 17://lvShareMsgData
				StateMessageList shlist = (StateMessageList)obj;
				lvShareMsgSumData = what;
				// For a refresh, new items are those whose sortId is missing from the current
				// list. For example, current {9,8,7} and fetched {11,10,9} give newdata 2. An
				// empty current list counts every fetched item, and the count is taken before the
				// list is cleared.
				if(actiontype == 2){
					if(lvShareMsgData.size() > 0){
						for(StateMessage sh1 : shlist.getStateMsglist()){
							boolean b = false;
							for(StateMessage sh2 : lvShareMsgData){
								if(sh1.getSortId()==sh2.getSortId()){b = true;break;}
							}
							if(!b) newdata++;
						}
					}else{
						newdata = what;
					}
				}
				lvShareMsgData.clear();//先清除原有数据
				lvShareMsgData.addAll(shlist.getStateMsglist());
				break;
			}
			if(actiontype == 2){
				// A positive count plays sound only if the app's sound setting is on. A count of 0
				// shows a silent no-new-data toast.
				if(newdata > 0){
					NewDataToast.makeText(this,getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();
				}else{
					NewDataToast.makeText(this,getString(R.string.new_data_toast_none), false).show();
				}
			}
			break;
		case 3:
			switch (objtype) {
			case 17://lvShareMsgData
				StateMessageList shList = (StateMessageList)obj;
				lvShareMsgSumData += what;
				// Appended items skip any sortId already in the list, so overlapping pages do not
				// duplicate rows. Each item is checked by a linear scan.
				if(lvShareMsgData.size() > 0){
					for(StateMessage sh1 : shList.getStateMsglist()){
						boolean b = false;
						for(StateMessage sh2 : lvShareMsgData){
							if(sh1.getSortId()==sh2.getSortId()){b = true;break;}
						}
						if(!b) lvShareMsgData.add(sh1);
					}
				}else{
					lvShareMsgData.addAll(shList.getStateMsglist());
				}
				break;
			}
			break;
		}
	}
	
	
	/**
	 * 线程加载分享消息数据
	 * @param minId
	 * @param maxId
	 * @param handler
	 * @param action
	 */
	private void loadLvShareMsgData(final long minId,final long maxId,final Handler handler,final int action){
		if(action == 1) prgressBar1.setVisibility(View.VISIBLE);
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {					
					// Runs off the main thread and reports only through the handler, which is the
					// part that updates views.
					StateMessageList list = appContext.getStateMessageList("1", minId,maxId);
					Result rs = list.getValidate();
					if(rs.OK()){
						msg.what = list.getStateMsglist().size();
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
				// arg1 and arg2 are set after the try, so success and failure messages both carry
				// the data type and the action.
				msg.arg1 = 17;//分享消息数据类型
				msg.arg2 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}


}

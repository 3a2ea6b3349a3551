/*
 * Shows the signed-in user's message list in a pull-to-refresh list that loads messages on a
 * background thread. Each load posts an android.os.Message to the handler from getLvHandler,
 * carrying the result count or an error code in what, 6 in arg1 and the action in arg2. The
 * handler merges the data through handleLvData and keeps a load state in the list's tag: 1 more
 * can load, 2 loading, 3 all loaded, 4 empty. Action 1 is the first load, 2 a pull refresh and 3 a
 * load-more; the handler also accepts 4. initMessageListView must run before any load, because it
 * is the only place lvMsgHandler is assigned.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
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
import net.zalneria.app.adapter.ListViewMessageAdapter;
import net.zalneria.app.bean.MessageEle;
import net.zalneria.app.bean.MessageList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;

/**
 * 系统消息显示界面
 * 
 */
public class MessageListView extends BaseActivity {
	
	private ListViewMessageAdapter lvMsgAdapter;
	private List<MessageEle> lvMsgData = new ArrayList<MessageEle>();
	private View lvMsg_footer;
	private TextView lvMsg_foot_more;
	private ProgressBar lvMsg_foot_progress;
	private int lvSumData;
	private ImageButton backBtn;
	private AppContext appContext;
	private boolean isPush;
	private PullToRefreshListView lvMsg;
	private Handler lvMsgHandler;
	private ProgressBar prgressBar1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_message_lst);
		
		appContext = (AppContext) getApplication();
		isPush = getIntent().getBooleanExtra("isPush", false);
		
		backBtn = (ImageButton) findViewById(R.id.frame_back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));
		
		prgressBar1=(ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.INVISIBLE);
		
		//初始化消息列表
		initMessageListView();
		// First load uses action 1 and ids 0, 0; lvMsgHandler is non-null here only because
		// initMessageListView has already run.
		loadLvMsgData(0, 0,  lvMsgHandler, 1);
	}
	
	/**
	 * 初始化
	 */
	private void initMessageListView() {
		lvMsgAdapter = new ListViewMessageAdapter(this,lvMsgData, R.layout.message_listitem);
		lvMsg_footer = getLayoutInflater().inflate(R.layout.listview_footer,null);
		lvMsg_footer.setBackgroundResource(R.color.white);
		lvMsg_foot_more = (TextView) lvMsg_footer.findViewById(R.id.listview_foot_more);
		lvMsg_foot_progress = (ProgressBar) lvMsg_footer.findViewById(R.id.listview_foot_progress);
		lvMsg_foot_more.setVisibility(View.INVISIBLE);//隐藏
		lvMsg_foot_progress.setVisibility(View.INVISIBLE);
		lvMsg = (PullToRefreshListView)findViewById(R.id.massge_listview);
		
		lvMsg.setAdapter(lvMsgAdapter);
		lvMsg.addFooterView(lvMsg_footer);// 添加底部视图
		lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view,int position, long id) {
				//点击头部、底部栏无效
				if(position == 0 || view == lvMsg_footer) return; 			
				TextView tv = (TextView)view.findViewById(R.id.message_title_text);
				// The row's MessageEle is read back from the tag on its title TextView; a row
				// without one does nothing.
				MessageEle msg = (MessageEle)tv.getTag();
				if(msg != null){
					UIHelper.showMessageDetail(view.getContext(), msg);
					// After the detail opens, a status of 0 is changed to 1 and the list redraws
					// so the row shows the new status.
					if (msg.getStatus() == 0) {
						msg.setStatus(1);
						lvMsgAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		
		lvMsg.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The pull-to-refresh list gets every scroll event forwarded, because this
				// listener replaces its own.
				lvMsg.onScrollStateChanged(view,scrollState);
				// 数据为空--不用继续下面代码了
				if(lvMsgData.isEmpty())
					return;
				
				// 判断是否滚动到底部
				boolean scrollEnd = false;
				// Any exception while locating the footer counts as not at the end, so no load
				// starts.
				try {
					if (view.getPositionForView(lvMsg_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				int lvDataState = StringUtils.toInt(lvMsg.getTag());
				// Only state 1 starts a load-more; the tag becomes 2 at once, so more scrolling
				// cannot start a second request before the handler resets it.
				if (scrollEnd && lvDataState == 1) {
					lvMsg.setTag(2);
					lvMsg_foot_more.setText(R.string.load_ing);
					lvMsg_foot_more.setVisibility(View.VISIBLE);
					lvMsg_foot_progress.setVisibility(View.VISIBLE);
					//以最后一条消息的id为基准
					MessageEle msg=lvMsgData.get(lvMsgData.size()-1);
					// Load-more sends the id of the last shown message as minId, with action 3.
					loadLvMsgData(msg.getMsgId(),0,lvMsgHandler,3);
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				lvMsg.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		
		lvMsg.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Pull refresh reloads from ids 0, 0 with action 2, which replaces the whole list
				// and reports how many messages are new.
				loadLvMsgData(0, 0, lvMsgHandler,2);
			}
		});
		// The handler captures these views and compares each result count with
		// AppContext.PAGE_SIZE to tell whether more pages exist.
		lvMsgHandler = this.getLvHandler(lvMsg, lvMsgAdapter,lvMsg_foot_more, lvMsg_foot_progress, AppContext.PAGE_SIZE);
	}
	
	/**
	 * 线程加载数据
	 * @param minId 根据什么id为基准
	 * @param maxId
	 * @param handler
	 * @param action
	 */
	private void loadLvMsgData(final long minId, final long maxId, final Handler handler,final int action){	
		// Only the first load shows the page progress bar; the handler hides it when arg2 is 1.
		if(action == 1){
			prgressBar1.setVisibility(View.VISIBLE);
		}
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					// The network call runs off the UI thread; views are changed only later in the
					// handler, on the thread that built it.
					MessageList list = appContext.getMyMessageList(minId,maxId,1,true);
					Result rs = list.getValidate();
					if(rs.OK())
					{
						// A valid response sends its message count in what, which is 0 or more; a
						// failed validation sends -2 with the Result, and an AppException sends -1
						// with the exception.
						msg.what = list.getMessageListCount();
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
				// An arg1 of 6 picks the MessageList branch in handleLvData; arg2 carries the
				// action through to the handler.
				msg.arg1 = 6;
				msg.arg2 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private Handler getLvHandler(final PullToRefreshListView lv,final BaseAdapter adapter,final TextView more,
			final ProgressBar progress,final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				//标识加载完毕
				if(msg.arg2 == 1){//载入
					prgressBar1.setVisibility(View.INVISIBLE);
				}
				
				// For example, with a page size of 20, a count of 20 sets tag 1 (more can load)
				// and 7 sets tag 3 (all loaded).
				if (msg.what >= 0) {		
					handleLvData(msg.what, msg.obj,msg.arg1, msg.arg2);
					if (msg.what < pageSize) {
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
					if(lv.getVisibility() != View.VISIBLE)
						lv.setVisibility(View.VISIBLE);
				} else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					// On an exception the tag goes back to 1, so the next scroll to the footer
					// tries again.
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(MessageListView.this);
				}else if(msg.what == -2){
					Result rs=(Result) msg.obj;
					lv.setTag(1);
					more.setText(R.string.load_error);
					 // A Result that needs a new login opens the login dialog; any other failure
					 // only shows its message as a toast.
					 if(rs.isShouldReLogin()){
						 UIHelper.showShouldLoginDialog(MessageListView.this,rs.getErrorMessage());					 
					 }else{
						 UIHelper.ToastMessage(MessageListView.this, rs.getErrorMessage());
					 }
				}
				// An empty adapter overrides every state above with 4 and clears the footer text.
				if (adapter.getCount() == 0) {	
					lv.setTag(4);
					more.setText("");
				}
				progress.setVisibility(ProgressBar.GONE);
				// A pull refresh stamps the current time on the header; both refresh actions
				// scroll back to the top.
				if (msg.arg2 == 2) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+ StringUtils.dateFormaterYS.get().format(new Date()));
					lv.setSelection(0);
				} else if (msg.arg2 == 4) {
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}
	
	/**
	 * listview数据处理
	 * @param what 返回数据大小
	 * @param obj 数据源
	 * @param objtype 数据类型
	 * @param actiontype 操作类型
	 */
	private void handleLvData(int what, Object obj, int objtype,int actiontype) {
		// Actions 1, 2 and 4 replace the whole list; action 3 appends to it.
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			int newdata = 0;//新加载数据-只有刷新动作才会使用到
			switch (objtype) {
			case 6:
				MessageList msglist = (MessageList)obj;
				lvSumData = what;
				//更新新加载了几条
				if(actiontype == 2){
					if(lvMsgData.size()>0){
						for(MessageEle msg1 : msglist.getMessageList()){
							boolean b = false;
							for(MessageEle msg2 : lvMsgData){
								if(msg1.getMsgId() == msg2.getMsgId()){
									b = true;
									break;
								}
							}
							if(!b) newdata++;
						}
					}else{
						newdata = what;
					}
				}
				// The old list is cleared only after counting, since the count compares against
				// it.
				lvMsgData.clear();//先清除原有数据
				lvMsgData.addAll(msglist.getMessageList());
				break;
			}
			if(actiontype == 2){
				if(newdata>0){
					// The new-data toast plays sound only when the app's sound setting is on.
					NewDataToast.makeText(this, getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();
				}else{
					NewDataToast.makeText(this, getString(R.string.new_data_toast_none), false).show();
				}
			}
			break;
		case 3:
			switch (objtype) {
			case 6:
				MessageList msglist = (MessageList)obj;
				lvSumData += what;
				// Only ids not yet shown are appended, so pages that overlap add no duplicates:
				// showing 10 to 6 and fetching 6 to 2 adds 5 to 2.
				if(lvMsgData.size() > 0){
					for(MessageEle msg1 : msglist.getMessageList()){
						boolean b = false;
						for(MessageEle msg2 : lvMsgData){
							if(msg1.getMsgId() == msg2.getMsgId()){
								b = true;
								break;
							}
						}
						if(!b) lvMsgData.add(msg1);
					}
				}else{
					lvMsgData.addAll(msglist.getMessageList());
				}
				break;
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When opened with the isPush extra, Back goes to the home screen and consumes the key
		// instead of just closing.
		if(keyCode == KeyEvent.KEYCODE_BACK && isPush) {
			UIHelper.showHome(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}

/*
 * Shows the user's own questions for one catalog in a pull-to-refresh list that loads one page at
 * a time. Each load runs getMyQuestionList on a worker thread and posts the result to a Handler
 * built by getLvHandler, which on the main thread merges the page through handleLvData. The list
 * view's tag holds the paging state: 1 more pages available, 2 loading, 3 all loaded, 4 empty.
 * Loads start on resume when the list is empty, on pull-down refresh, and on reaching the footer
 * while the tag is 1. A broadcast receiver marks a shown question as read or evaluated in place.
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
import net.zalneria.app.adapter.ListViewQuestionAdapter;
import net.zalneria.app.bean.Question;
import net.zalneria.app.bean.QuestionList;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;

/**
 * 疑难问题列表界面
 * 
 */
public class QuestionListView extends BaseActivity {
	
	private	static int times=0;
	private ImageButton question_frame_btn_back;
	private PullToRefreshListView lvQues;
	private ProgressBar prgressBar1;
	private ListViewQuestionAdapter lvQuesAdapter;
	/**
	 * Backing list handed to the adapter; it is changed only in handleLvData and the broadcast
	 * receiver, both of which run on the main thread.
	 */
	private List<Question> lvQuesData = new ArrayList<Question>();
	private TextView lvQues_foot_more;
	private ProgressBar lvQues_foot_progress;
	private View lvQues_footer;
	private Handler lvQuesHandler;
	/**
	 * Set to the fetched count on a replacing load and increased by each appended page.
	 */
	private int lvQuesSumData;
	private AppContext appContext;
	
	private boolean stopThread=false;
	
	/**
	 * Catalog passed to every load; a worker delivers its result only if this still equals the
	 * catalog it was started for.
	 */
	private int curQuesCatalog = 1;
	private QuestionDataChangedReceiver dataChgReceiver;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_question_lst);
        appContext = (AppContext)getApplication();
        
        question_frame_btn_back = (ImageButton)findViewById(R.id.question_frame_btn_back);
        question_frame_btn_back.setOnClickListener(UIHelper.finish(this));
        
        lvQuesAdapter = new ListViewQuestionAdapter(this, lvQuesData, R.layout.question_listitem);
        lvQues = (PullToRefreshListView)findViewById(R.id.frame_question_listview);
        lvQues_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        lvQues_foot_more = (TextView)lvQues_footer.findViewById(R.id.listview_foot_more);
        lvQues_foot_progress = (ProgressBar)lvQues_footer.findViewById(R.id.listview_foot_progress);
        lvQues_foot_more.setVisibility(View.INVISIBLE);
        lvQues_foot_progress.setVisibility(View.INVISIBLE);
        lvQues = (PullToRefreshListView)findViewById(R.id.frame_question_listview);
        lvQues.addFooterView(lvQues_footer);//添加底部视图 必须在setAdapter前
        lvQues.setAdapter(lvQuesAdapter);
        lvQues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//点击头部、底部栏无效
				if(position == 0 || view == lvQues_footer) return;

				// The Question comes from the tag on the row's title view; a row without one is
				// ignored.
				TextView tv = (TextView) view.findViewById(R.id.question_title_text);
				Question ques = (Question)tv.getTag();				
				if(ques != null){					
					UIHelper.showQuestionChatList(QuestionListView.this,ques.getQuestId(),"我",ques.getIsRead(),false);
				}
										
			}       	
        });
        lvQues.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded first so the pull-to-refresh list still tracks its own scroll state.
				lvQues.onScrollStateChanged(view, scrollState);						
				// 数据为空--不用继续下面代码了
				if(lvQuesData.isEmpty()) return;
				
				// 判断是否滚动到底部
				boolean scrollEnd = false;
				// Reaching the end means the footer's position equals the last visible position;
				// any exception from the lookup counts as not at the end.
				try {
					if(view.getPositionForView(lvQues_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				int lvDataState = StringUtils.toInt(lvQues.getTag());
				// Only tag 1 starts a load, and setting 2 at once makes later scroll events do
				// nothing until the Handler sets the tag again.
				if(scrollEnd && lvDataState == 1){
					lvQues.setTag(2);
					lvQues_foot_more.setText(R.string.load_ing);
					lvQues_foot_more.setVisibility(View.VISIBLE);
					lvQues_foot_progress.setVisibility(View.VISIBLE);
					long last_Ques_Id = 0;
					// Example: if the last row has id 120, 120 is passed as minid with maxid 0,
					// and action 3 makes handleLvData append rather than replace.
					last_Ques_Id = lvQuesData.size()>0?lvQuesData.get(lvQuesData.size()-1).getQuestId():0;
					loadLvQuesData(curQuesCatalog, last_Ques_Id, 0, lvQuesHandler, 3);
				}					
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvQues.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
        });
        lvQues.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Refresh passes minid 0 and action 2, so the result replaces the list and a toast
				// reports how many ids are new.
				loadLvQuesData(curQuesCatalog, 0, 0, lvQuesHandler, 2);
			}
		});
        
        // The listeners above read the lvQuesHandler field only when they fire, so assigning it
        // here, after they are set, is enough.
        lvQuesHandler = this.getLvHandler(lvQues, lvQuesAdapter, lvQues_foot_more, lvQues_foot_progress, AppContext.PAGE_SIZE);
        prgressBar1 =(ProgressBar)findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.INVISIBLE);
        
        //注册消息接收器
        dataChgReceiver = new QuestionDataChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.zalneria.app.action.question_fresh");      
        // Registered on the application context, so it must be unregistered on that same context,
        // as onDestroy does.
        appContext.registerReceiver(dataChgReceiver, filter);
    }
    
    @Override
	public void onResume() {		
		// Loads only when nothing is shown, so returning to this screen keeps the current list;
		// action 1 also shows the centre progress bar.
		super.onResume();	
		//当列表数据为空时，默认加载
		if(this.lvQuesData.isEmpty()){
			loadLvQuesData(curQuesCatalog, 0, 0, lvQuesHandler, 1);
		}
	}
    
	@Override
	public void finish() {
		super.finish();
		this.stopThread=true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(dataChgReceiver != null)
			appContext.unregisterReceiver(dataChgReceiver);//注销消息接收器
	}
      
    /**
     * action selects the mode: 1 first load, 2 pull refresh, 3 load more.
     */
    private void loadLvQuesData(final int catalog,final long minid,final long maxid,final Handler handler,final int action) {
		if(action == 1)
			prgressBar1.setVisibility(View.VISIBLE);
		new Thread()
		{
			public void run() {
				// what carries the fetched count or -1 on failure, obj the list or the
				// AppException, arg1 the object type 8 that handleLvData expects, and arg2 the
				// action.
				Message msg = new Message();
				try {
					QuestionList list = appContext.getMyQuestionList(catalog, minid, maxid,-1,-1,action,true);
					msg.what = list.getQuestionlistCount();
					msg.obj = list;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;	
				}					
				msg.arg1 = 8;
				msg.arg2 = action;
				
					// A result for a catalog that is no longer current is dropped, so it cannot
					// overwrite the list.
					if(curQuesCatalog == catalog)
					handler.sendMessage(msg);
			}

		}.start();
	}
	
	/**
	 * Created from onCreate on the main thread, so handleMessage and every list change it makes
	 * run there.
	 */
	private Handler getLvHandler(final PullToRefreshListView lv,final BaseAdapter adapter, final TextView more, final ProgressBar progress, final int pagesize){
		return new Handler() {
			public void handleMessage(Message msg) {
				if(msg.arg2 == 1)
					prgressBar1.setVisibility(View.INVISIBLE);
				// Example with pagesize 20: 20 rows set tag 1 so the footer can load more; 7 rows
				// set tag 3 and show the all-loaded text.
				if(msg.what >= 0){					
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
					if(msg.what < pagesize){
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					}else if(msg.what == pagesize){
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
				} else if(msg.what == -1) {
					//have exception						 
						lv.setTag(1);
						more.setText(R.string.load_error);	
					((AppException)msg.obj).makeToast(QuestionListView.this);
				}
				// Checked after the branches above, so an empty adapter ends in tag 4 with blank
				// footer text whatever the result.
				if(adapter.getCount()==0){
					lv.setTag(4);
					more.setText("");
				}
				progress.setVisibility(ProgressBar.GONE);	
				// Only actions 2 and 4 close the refresh header and scroll to the top; 2 also
				// stamps the header with the update time.
				if(msg.arg2==2){						
						lv.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
						lv.setSelection(0);			
				}else if(msg.arg2==4){
						lv.onRefreshComplete();		
						lv.setSelection(0);			
				}
			}
		};
	}
	
	/**
	 * what is the fetched count, obj the QuestionList and actiontype the load mode; an objtype
	 * other than 8 leaves the data unchanged.
	 */
	private void handleLvData(int what,Object obj,int objtype,int actiontype){
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			int newdata = 0;//新增数据个数
			switch (objtype) {
			case 8:
				QuestionList queslist = (QuestionList)obj;				
				lvQuesSumData = what;
				// Example: shown ids 5, 4, 3 and fetched 7, 6, 5 give newdata 2; with an empty
				// list every fetched row counts as new.
				if(actiontype == 2){
					if(lvQuesData.size() > 0){
						for(Question ques1 : queslist.getQuestionlist()){
							boolean b = false;
							for(Question ques2 : lvQuesData){
								if(ques1.getQuestId() == ques2.getQuestId()){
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
				lvQuesData.clear();//先清除原有数据
				lvQuesData.addAll(queslist.getQuestionlist());
				break;
			}			
			
			if(actiontype == 2){
				if(newdata>0){
					NewDataToast.makeText(this, getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();
				}else{
					NewDataToast.makeText(this, getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();
				}
			}
			break;
		case 3:
			switch (objtype) {
			case 8:
				QuestionList queslist = (QuestionList)obj;
				lvQuesSumData += what;
				// Load-more appends only ids not already shown, checking each fetched row against
				// every shown row; shown 9, 8, 7 and fetched 7, 6 add only 6.
				if(lvQuesData.size() > 0){
					for(Question ques1 : queslist.getQuestionlist()){
						boolean b = false;
						for(Question ques2 : lvQuesData){
							if(ques1.getQuestId() == ques2.getQuestId()){
								b = true;
								break;
							}
						}
						if(!b) lvQuesData.add(ques1);
					}
				}else{
					lvQuesData.addAll(queslist.getQuestionlist());
				}
				break;
			}				
			break;
		}
	}
    
	/**
	 * 动态注册问题更新广播接收器
	 * 
	 */
	private class QuestionDataChangedReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// quesId defaults to 0 when missing; "R" sets isRead and "E" sets isEvaluate to 1 on
			// the first row with that id and redraws, while other values or unknown ids change
			// nothing.
			if(intent.getAction().equals("net.zalneria.app.action.question_fresh")){
				long quesId = intent.getLongExtra("quesId", 0);
				String opt = intent.getStringExtra("operation");
				
				if(opt.equals("R")){//1.问题被查看
					for(int i=0;i<lvQuesData.size();i++){
						if(quesId==lvQuesData.get(i).getQuestId()){
							lvQuesData.get(i).setIsRead(1);							
							lvQuesAdapter.notifyDataSetChanged();
							break;
						}						
					}
				}else if(opt.equals("E")){//2.问题被评价
					for(int i=0;i<lvQuesData.size();i++){
						if(quesId==lvQuesData.get(i).getQuestId()){
							lvQuesData.get(i).setIsEvaluate(1);							
							lvQuesAdapter.notifyDataSetChanged();
							break;
						}
					}
				}		
				
			}
		}
		
	}
	
}

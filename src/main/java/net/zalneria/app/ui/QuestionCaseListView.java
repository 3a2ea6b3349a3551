/*
 * Shows a pull-to-refresh list of Question items for the directory whose id and name arrive as
 * intent extras. loadLvQuesData fetches a page on a background thread through
 * appContext.getQuestionCaseList and posts the result to the Handler built by getLvHandler. That
 * Handler merges the page via handleLvData and stores a list state in the ListView tag (1 = can
 * load more, 2 = loading, 3 = all loaded, 4 = no data). The scroll listener reads that tag to
 * start paging. Action codes are 1 for the first load (with a dialog), 2 for a pull refresh and 3
 * for load-more; the Handler also handles 4.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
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
import net.zalneria.app.adapter.ListViewQuestionCaseAdapter;
import net.zalneria.app.bean.Question;
import net.zalneria.app.bean.QuestionList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.LoadingDialogNoBg;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;

/**
 * 学公案分类页面
 * 
 */
public class QuestionCaseListView extends BaseActivity {
    private AppContext appContext;
    private PullToRefreshListView lvQues;
    private ListViewQuestionCaseAdapter lvQuesAdapter;
    /**
     * Backing list shared with the adapter; handleLvData mutates it and the Handler then calls
     * notifyDataSetChanged.
     */
    private List<Question> lvQuesData = new ArrayList<Question>();
    private View lvQues_footer;
    private TextView lvQues_foot_more;
    private ProgressBar lvQues_foot_progress;
    private Handler lvQuesHandler;
    /**
     * Set to the page count on actions 1, 2 and 4, and increased by the page count on action 3.
     */
    private int lvQuesSumData;
    /**
     * Created only for action 1, but the Handler dismisses it on every message while it is
     * non-null.
     */
    private LoadingDialogNoBg loading;
    private ImageButton backBtn;
    private TextView  titleTxt;
    private String dirId,dirName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_question_case_lst);
        appContext = (AppContext) getApplication();
        dirId=getIntent().getStringExtra("dirId");
        dirName=getIntent().getStringExtra("dirName");
        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(UIHelper.finish(this));
        titleTxt = (TextView) findViewById(R.id.question_list_title);
        titleTxt.setText(dirName);
        
        lvQuesAdapter = new ListViewQuestionCaseAdapter(this, lvQuesData, R.layout.question_case_listitem);
        lvQues_footer = getLayoutInflater().inflate(R.layout.listview_footer,null);
        lvQues_foot_more = (TextView) lvQues_footer.findViewById(R.id.listview_foot_more);
        lvQues_foot_progress = (ProgressBar) lvQues_footer.findViewById(R.id.listview_foot_progress);
        lvQues_foot_more.setVisibility(View.INVISIBLE);
        lvQues_foot_progress.setVisibility(View.INVISIBLE);

        lvQues = (PullToRefreshListView) findViewById(R.id.frame_question_listview);
        lvQues.addFooterView(lvQues_footer);
        
        lvQues.setAdapter(lvQuesAdapter);

        lvQues.setOnScrollListener(new AbsListView.OnScrollListener() 
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            	// Forwarded so the pull-to-refresh widget keeps its own scroll tracking.
            	lvQues.onScrollStateChanged(view, scrollState);
                
                // With no items there is nothing to page from, so no load-more is attempted.
                if(lvQuesData.isEmpty())
                    return;
                
                //定义是否滑动到最底部
                boolean scrollEnd = false;
                
                try {
                    // The footer being the last visible position means the list was scrolled to
                    // its end; any exception here is treated as not at the end.
                    if(view.getPositionForView(lvQues_footer) == view.getLastVisiblePosition())
                        scrollEnd = true;
                    
                } catch (Exception e) {
                    scrollEnd = false;
                }
                
                // The tag holds the list state written by the Handler; StringUtils.toInt converts
                // the Object tag to an int.
                int lvDataState = StringUtils.toInt(lvQues.getTag());
                
                // 列表状态: 1=可加载更多, 2=加载中, 3=已全部加载, 4=无数据
                if(scrollEnd && lvDataState==1)
                {
                	//设置底部图标状态
                	lvQues.setTag(2);
                	// The tag is set to 2 before the load starts, so further scroll events skip
                	// loading until the Handler writes a new state.
                	lvQues_foot_more.setText(R.string.load_ing);
                	lvQues_foot_more.setVisibility(View.VISIBLE);
                	lvQues_foot_progress.setVisibility(View.VISIBLE);
                	
                    // Takes the last element of lvQuesData and passes its questId as minid with
                    // action 3; the list is non-empty here because of the check above.
                    Question firstItemQues = lvQuesData.size()>0?lvQuesData.get(lvQuesData.size()-1):null;
                    long minid = firstItemQues!=null?firstItemQues.getQuestId():0;
                    loadLvQuesData(dirId,minid, 0, lvQuesHandler, 3);
                }                
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

            	lvQues.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                         
            }
        });
        
        //下拉刷新数据
        lvQues.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() 
        {
            public void onRefresh() {
            	// A refresh always starts from minid 0 with action 2, and handleLvData then
            	// replaces the whole list.
            	loadLvQuesData(dirId, 0, 0, lvQuesHandler, 2);
            }
        });
        
        // Must be assigned before the first loadLvQuesData call, because the worker thread sends
        // to the handler it was given. The listeners read the field when they fire, so they see
        // this value.
        lvQuesHandler = this.getLvHandler(lvQues, lvQuesAdapter, lvQues_foot_more, lvQues_foot_progress, AppContext.PAGE_SIZE);  
        //加载资源信息
        loadLvQuesData(dirId, 0, 0, lvQuesHandler, 1);
		
	}
    	
    //加载Question数据
    private void loadLvQuesData(final String dirId, final long minid, final long maxid, final Handler handler, final int action)
    {   
    	// Only the initial load shows the blocking dialog; refresh and paging rely on the header
    	// and footer instead.
    	if(action==1){
    		loading = new LoadingDialogNoBg(this);
			loading.setLoadText("加载中···");
			loading.show();
    	}
        
        new Thread(){
            public void run() {        
                Message msg = new Message();
                
                try {                	
                	QuestionList list = appContext.getQuestionCaseList(dirId, 0, "", 1, minid, maxid, action, true);
            		
                	Result rs = list.getValidate();
                	if(rs.OK()){
                		// On success msg.what carries the item count. Errors use negative codes
                		// (-2 for a failed Result, -1 for an exception), which is why the Handler
                		// branches on the sign.
                		msg.what = list.getQuestionlistCount();
                		msg.obj = list;
                	}
                	else
                	{
                		msg.what = -2;
                		msg.obj = rs;
                	}                        
                } catch (AppException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                // arg1 = 8 tells handleLvData that obj is a QuestionList; arg2 carries the action
                // so the Handler knows how to merge the data and finish the UI.
                msg.arg1 = 8;
                msg.arg2 = action;
                // The Handler was created on the main thread in onCreate, so handleMessage runs
                // there even though this send happens on the worker thread.
                handler.sendMessage(msg);
            }
        }.start();
    }
    
    private Handler getLvHandler(final PullToRefreshListView lv, final BaseAdapter adapter, final TextView more, final ProgressBar progress, final int pageSize)
    {
    	return new Handler(){
			public void handleMessage(Message msg) {
				// 关闭对话框
				if (loading != null)
					loading.dismiss();
                // A count below pageSize marks the list as complete; with pageSize 20, a page of
                // 12 sets tag 3, and a page of exactly 20 sets tag 1. A count above pageSize
                // changes neither the tag nor the footer text.
                if(msg.what >= 0){                	
                	handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
                	
                	if(msg.what < pageSize){
                		lv.setTag(3);
                    	adapter.notifyDataSetChanged();
                    	more.setText(R.string.load_full);
                	}else if(msg.what == pageSize){
                		lv.setTag(1);
                		adapter.notifyDataSetChanged();
                		more.setText(R.string.load_more);
                	}
                }
                else if(msg.what == -1){
                	//有异常--显示加载出错 & 弹出错误消息                	
                	lv.setTag(1);
                	// The tag goes back to 1 after an error, so scrolling to the footer again
                	// retries the load.
                	more.setText(R.string.load_error);
                	((AppException)msg.obj).makeToast(QuestionCaseListView.this);
                }
                else if(msg.what == -2){
                	Result rs = (Result)msg.obj;
                	// A re-login result returns at once, skipping the empty check, the progress
                	// hiding and the refresh completion below.
                	if(rs.isShouldReLogin()){
                		UIHelper.showShouldLoginDialog(QuestionCaseListView.this,rs.getErrorMessage());
                		return;
                	}
                	lv.setTag(1);
                	more.setText(R.string.load_error);
                	UIHelper.ToastMessage(QuestionCaseListView.this, rs.getErrorMessage());
                }
                // Runs after every outcome except re-login: an empty adapter overrides the state
                // with 4 and clears the footer text.
                if(adapter.getCount()==0){
                    lv.setTag(4);
                    more.setText("");
                }
                progress.setVisibility(ProgressBar.GONE);
                // Only actions 2 and 4 close the pull-to-refresh header; action 2 also stamps the
                // current time.
                if(msg.arg2==2){
                    lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
                    lv.setSelection(0);
                }else if(msg.arg2==4){
                	lv.onRefreshComplete();
                	lv.setSelection(0);
                }                
			}
    	};
    }
    
    //处理Question数据
    private void handleLvData(int what, Object obj, int objtype, int actiontype){
    	// Actions 1, 2 and 4 replace the list with the new page, and action 3 appends the items
    	// whose questId is not already present.
    	switch (actiontype) {
		case 1:
		case 2:
		case 4:
                int newdata = 0;//新加载数据--只有刷新动作才会使用到
				switch (objtype) {                
	                case 8:
						QuestionList queslist = (QuestionList)obj;
						lvQuesSumData = what;
	                    // For a refresh, counts incoming ids missing from the current list before
	                    // it is cleared. For example, current ids {5,6,7} and incoming {8,7,6}
	                    // give newdata = 1. On an empty list, newdata is the full count.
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
	                    // The clear has to come after the newdata count above, because that count
	                    // compares against the old contents.
	                    lvQuesData.clear();//先清除原有数据
	    				lvQuesData.addAll(queslist.getQuestionlist());
						break;
				}
				// On refresh a toast reports newdata, including when it is 0.
				if(actiontype == 2){
					if(newdata > 0){
    					NewDataToast.makeText(this,getString(R.string.new_data_toast_message, newdata),appContext.isAppSound()).show();
    				}else{
    					NewDataToast.makeText(this,getString(R.string.new_data_toast_message, newdata),appContext.isAppSound()).show();
    				}
				}
				break;
		case 3:
			switch (objtype) {                
            case 8:
				QuestionList queslist = (QuestionList)obj;
				lvQuesSumData+=what;
				// Compares each incoming item with every stored one: existing ids {1,2,3} and a
				// page {3,4} append only 4.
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

}

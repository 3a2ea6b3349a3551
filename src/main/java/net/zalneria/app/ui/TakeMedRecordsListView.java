/*
 * Shows a user's medicine-taking records in a pull-to-refresh list, fetching them on a worker
 * thread and applying them on the UI thread through a Handler. Each load carries an action code: 1
 * for the first load, 2 for a pull refresh and 3 for the next page. The worker posts a Message
 * whose what is the record count, or -1 on exception, or -2 on a failed result. The handler merges
 * the data through handleLvData, then updates the footer text and the list's tag. The tag holds
 * the load state (1 more available, 2 loading, 3 all loaded, 4 empty), and scrolling to the footer
 * requests a page only in state 1.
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
import net.zalneria.app.adapter.ListViewTakeMedicineAdapter;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.TakeMedicine;
import net.zalneria.app.bean.TakeMedicineList;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;

public class TakeMedRecordsListView extends BaseActivity{

	private static final String TAG = "TakeMedRecordsListView";
	
	private AppContext appContext;// Global application state
	
	private PullToRefreshListView lvRecords;
	private ListViewTakeMedicineAdapter lvRecordsAdapter;
	/**
	 * The adapter is built on this same list object, so the list is changed in place, never
	 * replaced, and notifyDataSetChanged redraws it.
	 */
	private List<TakeMedicine> lvRecordsData = new ArrayList<TakeMedicine>();
	private Handler lvRecordsHandler;
	private View lvRecords_footer;
	private TextView lvRecords_foot_more;
	private ProgressBar lvRecords_foot_progress;
	/**
	 * Running record total: set to the count on actions 1, 2 and 4, increased by the page count on
	 * action 3.
	 */
	private int lvRecordsSumData;
	
	private ImageButton records_frame_btn_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_records_lst);
		this.appContext = (AppContext) getApplication();
		
		this.records_frame_btn_back = (ImageButton) this.findViewById(R.id.records_frame_btn_back);
		this.records_frame_btn_back.setOnClickListener(UIHelper.finish(this));
		
		//Construct TakeMedicineAdapter
		lvRecordsAdapter = new ListViewTakeMedicineAdapter(this, lvRecordsData, R.layout.medicine_take_listitem);
		
		//初始化列表尾部和数据监听器
		this.lvRecords_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        this.lvRecords_foot_more = (TextView)lvRecords_footer.findViewById(R.id.listview_foot_more);
        this.lvRecords_foot_progress = (ProgressBar)lvRecords_footer.findViewById(R.id.listview_foot_progress);
        
        this.lvRecords_foot_more.setVisibility(View.INVISIBLE);//GONE会改变页面元素的布局，而INVISIBLE只是不可见
        this.lvRecords_foot_progress.setVisibility(View.INVISIBLE);
        
        this.lvRecords = (PullToRefreshListView) this.findViewById(R.id.frame_records_listview);
        // The footer is added before setAdapter, which older ListView versions require.
        this.lvRecords.addFooterView(lvRecords_footer);//添加动态数据显示区的Footer
        this.lvRecords.setAdapter(lvRecordsAdapter);

        this.lvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        		if(position == 0 || view == lvRecords_footer) return;
        	}
        });
        //TODO.也许需要记录滚动状态由非静止到静止
        this.lvRecords.setOnScrollListener(new AbsListView.OnScrollListener() {
        	public void onScrollStateChanged(AbsListView view, int scrollState) {
        		// Forwards the event to the list itself so its own scroll handling still runs
        		// alongside this listener.
        		lvRecords.onScrollStateChanged(view, scrollState);
        		
//        		数据为空--不用继续下面代码了
        		if(lvRecordsData.isEmpty()) return;
        		//判断是否滚动到最后一行
        		boolean scrollEnd = false;
        		// getPositionForView may throw for a view it cannot place; any failure counts as
        		// not being at the end.
        		try {
        			if(view.getPositionForView(lvRecords_footer) == view.getLastVisiblePosition())
                        scrollEnd = true;
                } catch (Exception e) {
                	scrollEnd = false;
                }
        		
        		int lvDataState = StringUtils.toInt(lvRecords.getTag());
        		if(scrollEnd && lvDataState==1)
        		{
        			// Moving to state 2 before starting the thread stops further scroll events
        			// from starting duplicate loads until the handler resets the tag.
        			lvRecords.setTag(2);
        			lvRecords_foot_more.setText(R.string.load_ing);
        			lvRecords_foot_more.setVisibility(View.VISIBLE);
        			lvRecords_foot_progress.setVisibility(View.VISIBLE);
        			// The next page starts after the last record shown; e.g. if the last record
        			// has medId 57, this calls loadLvRecordsData(57, 0, handler, 3).
        			long maxid=0;
        			if(lvRecordsData.size()>0){
        				maxid = lvRecordsData.get(lvRecordsData.size()-1).getMedId();
        			}
        			    loadLvRecordsData(maxid,0, lvRecordsHandler, 3);
        			
        		}
        	}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lvRecords.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);				
			}
        });
        lvRecords.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// A refresh reloads from the start with action 2, which replaces the list and
				// toasts how many records are new.
				loadLvRecordsData(0,0, lvRecordsHandler, 2);				
			}
        });
        
        // The listeners read the lvRecordsHandler field only when they fire, so assigning it here
        // is early enough, but it must come before the first load below.
        lvRecordsHandler = this.getLvHandler(lvRecords, lvRecordsAdapter, 
        		lvRecords_foot_more, lvRecords_foot_progress, AppContext.PAGE_SIZE);

        loadLvRecordsData(0,0, lvRecordsHandler, 1);
	
	}
	
	 /**
     * 线程获取用户药物记录列表
     * @param minId 最小ID
     * @param maxId 最大ID
     * @param handler 处理器
     * @param action 动作标识
     */
    private void loadLvRecordsData(final long minId,final long maxId,final Handler handler,final int action){
    	
    	//12这个值表示该请求的是用户药物服用记录的数据
		final int objtype = 12;

    	// The appContext fetch runs off the UI thread; its result reaches the views only through
    	// the handler's message.
    	new Thread(){
    		public void run() {
    			Message msg = new Message();
    			try {
	    				TakeMedicineList records = appContext.getTakeMedicineList(minId, maxId, action, true);
	    				Result result = records.getValidate();  
	    				if(result.OK()){
	    					// The count is sent as what so the handler can compare it with the
	    					// page size.
	    					msg.what = records.getTakeMedListCount();
	    					msg.obj = records;
	    				}else{
	    					msg.what = -2;
	    					msg.obj = result;
	    				}
    			} catch (AppException e) {
    				e.printStackTrace();
    				msg.what = -1;
    				msg.obj = e;
    			}
    			// arg1 tells handleLvData which data type to merge and arg2 which action, so it
    			// can replace or append.
    			msg.arg1 = objtype;
    			msg.arg2 = action;
    			handler.sendMessage(msg);
    		}
    	}.start();
    }
  //获得用于显示ListView的Handler句柄
    private Handler getLvHandler(final PullToRefreshListView lv,final BaseAdapter adapter,final TextView more,final ProgressBar progress,final int pageSize){
    	// Built in onCreate on the main thread, so handleMessage runs on the UI thread and may
    	// touch views.
    	return new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			if(msg.what >= 0){
    				handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
    				
    				// A short page means nothing more to load (tag 3). A full page means another
    				// may follow (tag 1); e.g. with a page size of 20, 13 records give tag 3 and
    				// 20 give tag 1. A count above the page size changes neither the tag nor the
    				// adapter.
    				if(msg.what < pageSize){
    					lv.setTag(3);
    					adapter.notifyDataSetChanged();//通知列表接口数据改变
                        more.setText(R.string.load_full);
    				}else if(msg.what == pageSize){
    					lv.setTag(1);
    					adapter.notifyDataSetChanged();//通知列表接口数据改变
    					more.setText(R.string.load_more);
    				}
    			}else if(msg.what == -1){
    				//有异常--显示加载出错 & 弹出错误消息
    				lv.setTag(1);
    				// The tag stays 1 after an error, so scrolling to the footer again retries.
    				more.setText(R.string.load_error);
    				((AppException)msg.obj).makeToast(TakeMedRecordsListView.this);
    			}else if(msg.what == -2){
    				Result rs = (Result)msg.obj;
    				lv.setTag(1);
    				more.setText(R.string.load_error);
    				if(rs.isShouldReLogin()){
    					UIHelper.showShouldLoginDialog(TakeMedRecordsListView.this, rs.getErrorMessage());
    					// Returning here means the empty check, hiding the progress bar and ending
    					// the refresh below do not run for this message.
    					return;
    				}else{
    					UIHelper.ToastMessage(TakeMedRecordsListView.this, rs.getErrorMessage());
    				}
    			}
    			// With no rows at all the state becomes 4 and the footer text is blanked.
    			if(adapter.getCount() == 0){
    				lv.setTag(4);
    				more.setText("");
    			}
    			progress.setVisibility(ProgressBar.GONE);
    			// Action 2 ends the refresh with a last-updated timestamp, action 4 without one;
    			// both jump back to the top.
    			if(msg.arg2 == 2){
    				lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
    				lv.setSelection(0);
    			}else if(msg.arg2 == 4){
    				lv.onRefreshComplete();
    				lv.setSelection(0);
    			}
    		}
    		
    	};
    }
    /**
     * Actions 1, 2 and 4 replace the list contents; action 3 appends. Only objtype 12 is handled;
     * any other type leaves the list unchanged.
     */
    private void handleLvData(int what,Object obj,int objtype,int actiontype){
    	switch (actiontype) {
    	case 1:
    	case 2:
    	case 4:
    		int newdata = 0;
    		switch (objtype) {
    		case 12:
    			TakeMedicineList records = (TakeMedicineList)obj;
    			lvRecordsSumData = what;
    			// On refresh, counts fetched records whose medId is not already shown; e.g. shown
    			// ids 5,4,3 and fetched 7,6,5 give newdata 2. With an empty list every fetched
    			// record counts as new.
    			if(actiontype == 2){
    				if(lvRecordsData.size() > 0){
		    			for(TakeMedicine record1 : records.getTakeMedlist()){
		                    boolean b = false;
		                    for(TakeMedicine record2 : lvRecordsData){
		                            if(record1.getMedId() == record2.getMedId()){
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
	            // The list is replaced only after counting, because the count needs the old
	            // contents.
	            lvRecordsData.clear();//先清除原有数据
	            lvRecordsData.addAll(records.getTakeMedlist());
	            break;
    			
    		}
    	
    		// A refresh always shows the toast, including when the count is zero.
    		if(actiontype == 2){
    			if(newdata > 0){
    				NewDataToast.makeText(this, getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();
    			}else{
    				NewDataToast.makeText(this, getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();
    			}
    		}
    		break;
    		
    	case 3:
    		switch (objtype) {
    		case 12:
    			TakeMedicineList records = (TakeMedicineList)obj;
    			// The total grows by the full page count even when some of its records are skipped
    			// as duplicates below.
    			lvRecordsSumData += what;
    			if(lvRecordsData.size() > 0){
    				// Appends only records whose medId is not yet present, so a page that overlaps
    				// the list by one record adds just the rest.
    				for(TakeMedicine record1 : records.getTakeMedlist()){
    					boolean b = false;
    					for(TakeMedicine record2 : lvRecordsData){
    						if(record1.getMedId() == record2.getMedId()){
    							b = true;
    							break;
    						}
    					}
    					if(!b)lvRecordsData.add(record1);
    				}
    			}else{
    				lvRecordsData.addAll(records.getTakeMedlist());
    			}
    			break;

    		}
			break;
		}
    }

}

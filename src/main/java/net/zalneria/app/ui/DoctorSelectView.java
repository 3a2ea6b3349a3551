/*
 * Shows a pull-to-refresh list of doctors and, when one is tapped, stores it in
 * PublishQuestionActivity.gDoc and closes the screen. Each load runs on a background thread in
 * loadLvDocData, which posts a Message to the Handler built by getLvHandler. That Handler merges
 * the rows through handleLvData, then updates the footer text and the list's tag. The tag holds
 * the list state, and scrolling to the footer fetches another page only while the tag is 1.
 */
package net.zalneria.app.ui;

import android.graphics.Color;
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
import net.zalneria.app.adapter.ListViewDoctorAdapter;
import net.zalneria.app.bean.Doctor;
import net.zalneria.app.bean.DoctorList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.PullToRefreshListView;

public class DoctorSelectView extends BaseActivity {
	
	private AppContext appContext;//全局Context
	private ImageButton backBtn;
	
	private ProgressBar prgressBar1;
	
	private View lvDoc_footer;
	private TextView lvDoc_foot_more;
	private ProgressBar lvDoc_foot_progress;
	private PullToRefreshListView lvDoc;
	private ListViewDoctorAdapter lvDocAdapter;
	private List<Doctor> lvDocData = new ArrayList<Doctor>();
	private int lvDocSumData;
	private Handler lvDocHandler;

	// List tag states: 1 more, 2 loading, 3 full, 4 empty.
	// Actions: 1 init, 2 refresh, 3 scroll, 4 change catalog.
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_doctor);
		appContext = (AppContext)getApplication();
		backBtn = (ImageButton)findViewById(R.id.back_btn);
		//返回按钮
		backBtn.setOnClickListener(UIHelper.finish(DoctorSelectView.this));
		prgressBar1 = (ProgressBar)findViewById(R.id.prgressBar1);
		//初始化列表
		lvDocAdapter = new ListViewDoctorAdapter(this, lvDocData,R.layout.doctor_listitem);
		lvDoc_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvDoc_foot_more = (TextView)lvDoc_footer.findViewById(R.id.listview_foot_more);
		lvDoc_foot_more.setBackgroundColor(Color.parseColor("#eeeeee"));
		lvDoc_foot_progress = (ProgressBar)lvDoc_footer.findViewById(R.id.listview_foot_progress);
		lvDoc_foot_more.setVisibility(View.INVISIBLE);
		lvDoc_foot_progress.setVisibility(View.INVISIBLE);
		lvDoc = (PullToRefreshListView)findViewById(R.id.frame_doctor_listview);
		lvDoc.addFooterView(lvDoc_footer);
		lvDoc.setAdapter(lvDocAdapter);
		//点击医生后返回
		lvDoc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Clicks at position 0 or on the footer row are ignored. The doctor comes from the
				// tag on the row's user_name view, and a row without that tag does nothing.
				if (position == 0 || view == lvDoc_footer) return;
				TextView tv = (TextView)view.findViewById(R.id.user_name);
				Doctor doc = (Doctor) tv.getTag();
				if (doc == null) return;
				PublishQuestionActivity.gDoc = doc;
				DoctorSelectView.this.finish();
			}
		});
		//滚动处理
		lvDoc.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvDoc.onScrollStateChanged(view, scrollState);
				if(lvDocData.isEmpty()) return;
				boolean scrollEnd = false;
				try {					
					// If getPositionForView throws, the exception is swallowed and scrollEnd stays
					// false, so no page is requested.
					if(view.getPositionForView(lvDoc_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {}
				
				// Only state 1 starts a load. Setting the tag to 2 right away stops repeated
				// scroll events from firing a second request before the Handler resets it.
				int lvDataState = StringUtils.toInt(lvDoc.getTag());
				if(scrollEnd && lvDataState == 1)
				{
					lvDoc.setTag(2);
					lvDoc_foot_more.setText(R.string.load_ing);
					lvDoc_foot_more.setVisibility(View.VISIBLE);
					lvDoc_foot_progress.setVisibility(View.VISIBLE);
					// The sort id of the last loaded doctor is passed as the first argument. For
					// example, with 20 rows loaded, the 20th row's sortId is sent with action 3.
					long maxId = lvDocData.size()>0?lvDocData.get(lvDocData.size()-1).getSortId():0;
					loadLvDocData(maxId,0,lvDocHandler,3);
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvDoc.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		//刷新处理
		lvDoc.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// A pull refresh reloads from zero ids with action 2, which replaces the list in
				// handleLvData instead of appending to it.
				loadLvDocData(0,0,lvDocHandler,2);
			}
		});
		//添加Handler
		lvDocHandler = this.getLvHandler(lvDoc,lvDocAdapter,lvDoc_foot_more,lvDoc_foot_progress,AppContext.PAGE_SIZE);
		//首次访问
		this.loadLvDocData(0,0,lvDocHandler, 1);
	}
	
	private void loadLvDocData(final long minId ,final long maxId,final Handler handler,final int action){
		if(action==1)
			prgressBar1.setVisibility(View.VISIBLE);
		new Thread(){		
			public void run() {
				Message msg = new Message();
				try {
					DoctorList list = appContext.getDoctorList("",minId,maxId,action,true);
					Result rs = list.getValidate();
					if(rs.OK()){
						// what carries the row count on success, -2 for a failed validation and -1
						// for an exception. arg1 is 0, which is the only object type handleLvData
						// processes.
						msg.what = list.getDoctorListCount();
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
				msg.arg1 = 0;
				msg.arg2 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private Handler getLvHandler(final PullToRefreshListView lv,final BaseAdapter adapter,final TextView more,final ProgressBar progress,final int pageSize){
		return new Handler(){
			public void handleMessage(Message msg) {
				prgressBar1.setVisibility(View.INVISIBLE);
				// With pageSize 20, for example, 12 rows set the tag to 3 (full) and 20 rows set
				// it to 1 (more). A negative what skips the merge entirely.
				if(msg.what >= 0){
					handleLvData(msg.what,msg.obj,msg.arg1,msg.arg2);
					if(msg.what < pageSize){
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					}else if(msg.what == pageSize){
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
				}else if(msg.what == -1){
					//有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(DoctorSelectView.this);
				}else if(msg.what == -2){
					//通用数据验证
					lv.setTag(1);
					more.setText(R.string.load_error);
					Result rs = (Result)msg.obj;
					if(rs.isShouldReLogin()){//需要重新登录
						UIHelper.showShouldLoginDialog(DoctorSelectView.this,rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(DoctorSelectView.this, rs.getErrorMessage());
					}
				}
				// An empty adapter overrides every earlier branch and sets state 4 (empty) with a
				// blank footer.
				if(adapter.getCount()==0){
					lv.setTag(4);
					more.setText("");
				}
				progress.setVisibility(ProgressBar.GONE);
				// Only refresh (2) and catalog change (4) collapse the pull header and jump to the
				// top. Scroll loads keep their position.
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
	
	//异步任务返回结果后动作
	private void handleLvData(int what,Object obj,int objtype,int actiontype){
		// Actions 1, 2 and 4 replace the whole list with the new page. Action 3 appends the new
		// rows.
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			int newdata = 0;//新加载数据-只有刷新动作才会使用到
			switch (objtype) {
			case 0:
				DoctorList Doclist = (DoctorList)  obj;
				lvDocSumData = what;
				// On refresh, newdata counts the incoming doctors whose docId is not already
				// shown, before the old rows are cleared.
				if(actiontype == 2){
					if(lvDocData.size() > 0){
						for(Doctor p1 : Doclist.getDoctorList()){
							boolean b = false;
							for(Doctor p2 : lvDocData){
								if(p1.getDocId() == p2.getDocId()){
									b = true;
									break;
								}
							}
							if(!b) newdata++;
						}
					}
				}
				// The old rows are cleared only after the comparison above, since the count needs
				// them.
				lvDocData.clear();//先清除原有数据
				lvDocData.addAll(Doclist.getDoctorList());
				break;
			}
			break;
		case 3:
			switch (objtype) {
			case 0:
				DoctorList doclist = (DoctorList)  obj;
				// For scroll loads the running total grows by each page's count, while actions 1,
				// 2 and 4 reset it to the page count.
				lvDocSumData+= what;
				if(lvDocData.size() > 0){
					// Each incoming doctor is matched against every shown doctor by docId, and
					// only unmatched ones are appended, so overlapping pages add no duplicate
					// rows.
					for(Doctor p1 : doclist.getDoctorList()){
						boolean b = false;
						for(Doctor p2 : lvDocData){
							if(p1.getDocId() == p2.getDocId()){
								b = true;
								break;
							}
						}
						if(!b) lvDocData.add(p1);
					}
				}else{
					// With nothing shown yet there is nothing to match against, so the whole page
					// is added.
					lvDocData.addAll(doclist.getDoctorList());
				}
				break;
			}
			break;
		}
	}
}

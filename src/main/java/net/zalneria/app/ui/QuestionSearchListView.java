/*
 * Searches question cases by keyword and lists the results. Typing toggles a clear button and
 * switches the right-hand text between cancel and search; the keyboard send key, Enter, or tapping
 * that text while it reads search calls searchQuesCaseList. That method hides the keyboard, shows
 * the progress bar and fetches on a worker thread, and its Handler replaces the list with the
 * results or reports the failure.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.ListViewQuestionCaseAdapter;
import net.zalneria.app.bean.Question;
import net.zalneria.app.bean.QuestionList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.UIHelper;

public class QuestionSearchListView extends BaseActivity {

	private AppContext appContext;
	private EditText searchTxt;	
	private View deleteView;
	private TextView cancelView;//取消
	private ProgressBar prgressBar1;
	
	private List<Question> lvQuesData = new ArrayList<Question>();
	private ListView lvQues;	
	private ListViewQuestionCaseAdapter  lvQuesAdapter;
	/**
	 * Counts searches started; each search captures the new value so its Handler can tell whether
	 * a newer search has begun.
	 */
	private int searchSeq;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_question_search);
        appContext = (AppContext) getApplication();
        
        searchTxt = (EditText) findViewById(R.id.search_txt);  	
    	searchTxt.addTextChangedListener(txWatcher);
    	searchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener()
    	{
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				
				// IME_ACTION_SEND or an Enter key event triggers a search; returning true only
				// when one starts leaves empty input and other actions to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND||(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) 
				{
					if (searchTxt.getText().length() > 0) { //返回true,表示正确消化了整个事件
						QuestionSearchListView.this.searchQuesCaseList(searchTxt.getText().toString());
						return true;
					}
		
				}
				return false;
			}
    	});
    	searchTxt.requestFocus();   	
    	    	
        cancelView = (TextView) findViewById(R.id.cancel_txt);  
        // The label set by the text watcher decides the action: cancel hides the keyboard and
        // closes the screen, search runs the query if the box is not empty.
        cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//判断是否为取消动作
				if (cancelView.getText().equals(v.getResources().getString(R.string.cancel))) {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(cancelView
							.getWindowToken(), 0);					
					finish();
				}else if(cancelView.getText().equals(v.getResources().getString(R.string.search))){
					if(searchTxt.getText().length()>0){
						QuestionSearchListView.this.searchQuesCaseList(searchTxt.getText().toString());
					}					
				}
			}
        });
         
        deleteView = findViewById(R.id.delete_view);         
        deleteView.setVisibility(View.INVISIBLE);
        deleteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged, which hides this button again and
				// restores the cancel label.
				searchTxt.setText("");				
			}
        });
         
        lvQuesAdapter = new ListViewQuestionCaseAdapter(this, lvQuesData, R.layout.question_case_listitem);
        lvQues = (ListView)findViewById(R.id.frame_question_listview);
        lvQues.setAdapter(lvQuesAdapter);
		
		prgressBar1 =(ProgressBar)findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.INVISIBLE);
    }
     
    private TextWatcher txWatcher = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {			
		}	
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {			
			if(searchTxt.getText().toString().length()>0){
				deleteView.setVisibility(View.VISIBLE);
				cancelView.setText(R.string.search);
			}else{
				deleteView.setVisibility(View.INVISIBLE);
				cancelView.setText(R.string.cancel);
			}
		}
	};
		
	private	void searchQuesCaseList(final String keyword){
		prgressBar1.setVisibility(View.VISIBLE);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(
					searchTxt.getWindowToken(), 0);                 //同时隐藏了输入法
		
		// Example: searches 1 and 2 start in turn; if reply 1 arrives after search 2 began, seq 1
		// differs from searchSeq 2, so it is dropped and the spinner stays until reply 2.
		final int seq = ++searchSeq;
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg) {
				if (seq != searchSeq) {
					return;
				}
				prgressBar1.setVisibility(View.INVISIBLE);
				if(msg.what >= 0){
					QuestionList queslist = (QuestionList)msg.obj;
	
					// The previous results are discarded and the keyword goes to the adapter
					// together with the new rows.
					lvQuesData.clear();
					lvQuesAdapter.setKeyString(keyword);
					lvQuesData.addAll(queslist.getQuestionlist());
					
					lvQuesAdapter.notifyDataSetChanged();
					} 				
				else if(msg.what == -2){
					// -2 means the server rejected the request: a Result asking for login opens
					// the login dialog, otherwise its message is toasted.
					Result rs = (Result)msg.obj;
					if(rs.isShouldReLogin()){
						UIHelper.showShouldLoginDialog(QuestionSearchListView.this, rs.getErrorMessage());
					}else{
						UIHelper.ToastMessage(QuestionSearchListView.this, rs.getErrorMessage());
					}
					
				}		
				else if(msg.what == -1)
				{
					//have exception						 
					((AppException)msg.obj).makeToast(QuestionSearchListView.this);
				}
			}
		};
		
		// Every search starts its own thread and nothing cancels earlier ones; replies from
		// searches other than the latest are ignored by the handler.
		new Thread()
		{
			public void run() {
				Message msg = new Message();
				try {
					// Only the keyword varies between calls; what becomes the result count, -2
					// when validation fails, or -1 on AppException.
					QuestionList list = appContext.getQuestionCaseList("",0L,keyword,0,0L,0L,1,true);
					
					Result rs = list.getValidate();
					if(rs.OK())
					{
						msg.what = list.getQuestionlistCount();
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
				handler.sendMessage(msg);
			   }

			}.start();
	}

}

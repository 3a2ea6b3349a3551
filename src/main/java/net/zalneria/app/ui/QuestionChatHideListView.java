/*
 * Loads the discussion entries of one question, whose id is passed in the intent extras, and shows
 * them in a ListView through ListViewQuestionChatHideAdapter. loadLvQuesData calls
 * appContext.getQuestionChatList on a background thread and reports to mHandler with a code: 1
 * when the count differs from what is shown, 0 for no change, -2 for a failed Result and -1 for an
 * exception. mHandler replaces the shown list only when the server returns more entries than are
 * currently displayed.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.ListViewQuestionChatHideAdapter;
import net.zalneria.app.bean.QuestionChat;
import net.zalneria.app.bean.QuestionChatList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.UIHelper;

/**
 * 删除问题讨论页面
 * 
 */
public class QuestionChatHideListView extends BaseActivity {
	private ListView talkList;
	private List<QuestionChat> chatList;
	private ListViewQuestionChatHideAdapter chatAdapter;
	AppContext appContext;
	private long questId;
	private User user;

	/**
	 * Created as a field initializer, so it is bound to the main thread's looper and handleMessage
	 * runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar1.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case 1:
				QuestionChatList lst = (QuestionChatList) msg.obj;
				// Only a larger count replaces the list; a smaller one still arrives as code 1
				// from the worker but leaves the list unchanged.
				if (lst.getQuestionChatListCount() > chatList.size()) {

					chatList.clear();
					chatList.addAll(lst.getQuestionChatList());
					chatAdapter.notifyDataSetChanged();
					// scroll to bottom
					talkList.setSelection(chatList.size());
					// Code 0 only reaches the default branch, so this message just hides the
					// progress bar again.
					mHandler.sendEmptyMessage(0);
				}

				break;
			case -1: {
				((AppException) msg.obj).makeToast(QuestionChatHideListView.this);
			}
				break;
			case -2: {
				Result rs = (Result) msg.obj;
				// A missing question is not shown as an error; instead a refresh broadcast is sent
				// with questId and "D".
				if (rs.getErrorCode().equals(Result.CONTENT_NOT_EXISTS)) {
				    //刷新问题列表
				    UIHelper.sendBroadCastQuestionRefresh(QuestionChatHideListView.this, "net.zalneria.app.action.question_fresh" ,questId, "D");
				} else {
				    if(rs.isShouldReLogin()){
                        UIHelper.showShouldLoginDialog(QuestionChatHideListView.this,rs.getErrorMessage());
                        return;
                    }
				    UIHelper.ToastMessage(QuestionChatHideListView.this, rs.getErrorMessage());
				}
			}
				break;
			default:
				break;
			}
		}
	};

	private ImageButton backBtn;
	private ProgressBar progressBar1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_chat_hide_list);
		appContext = (AppContext) getApplication();
		// 获取前一页传过来的问题ID
		Bundle extras = getIntent().getExtras();
		// getExtras can return null, so the caller must start this activity with a questId extra.
		questId = extras.getLong("questId");
		// 设置进度条
		progressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		progressBar1.setVisibility(View.INVISIBLE);

		backBtn = (ImageButton) findViewById(R.id.question_chat_btn_back);
		backBtn.setOnClickListener(UIHelper.finish(this));
		talkList = (ListView) findViewById(R.id.talkmessage);
		chatList = new ArrayList<QuestionChat>();

		chatAdapter = new ListViewQuestionChatHideAdapter(this, chatList);

		talkList.setAdapter(chatAdapter);
		loadLvQuesData(true);
	}

	private void loadLvQuesData(final boolean flag) {

		Log.i("ChatList", "Flag:" + flag);
		progressBar1.setVisibility(ProgressBar.VISIBLE);
		new Thread() {

			@Override
			public void run() {

				// obtainMessage sets mHandler as the message target.
				Message msg = mHandler.obtainMessage();

				try {

					QuestionChatList list = appContext.getQuestionChatList(questId, flag);

					// A null validation Result is reported as code 0, meaning no change.
					if (list.getValidate() != null && list.getValidate().OK()) {
						if (list.getQuestionChatListCount() != chatList.size()) {
							msg.what = 1;
							msg.obj = list;
						} else {
							msg.what = 0;
						}
					} else if (list.getValidate() != null
							&& !list.getValidate().OK()) {
						msg.what = -2;
						msg.obj = list.getValidate();
					} else {
						msg.what = 0;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
					// Returns early so that the send below does not run a second time for the same
					// Message.
					mHandler.sendMessage(msg);
					return;
				}

				mHandler.sendMessage(msg);
			}

		}.start();
	}

}

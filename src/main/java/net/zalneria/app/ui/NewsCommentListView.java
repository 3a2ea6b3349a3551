/*
 * Shows the first page of comments on one news item and posts new comments or replies.
 * loadComments fetches on a worker thread and replaces the list contents. sendComment posts
 * against the reply target captured at send time, then on success clears the input, resets the
 * reply state and reloads. The adapter reports reply taps through its Handler, which sets replyTo.
 * Results come back through Handlers where what 1 is success and -1 an AppException.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.ListViewCommentAdapter;
import net.zalneria.app.api.ApiClient;
import net.zalneria.app.bean.Comment;
import net.zalneria.app.bean.CommentList;
import net.zalneria.app.bean.CommentResult;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.UIHelper;

/**
 * 资讯评论列表（第一页），可评论资讯或回复评论
 */
public class NewsCommentListView extends BaseActivity {

	private List<Comment> comments = new ArrayList<Comment>();
	private ListViewCommentAdapter adapter;
	private long newsId;
	private EditText editTxt;
	/** 被回复的评论，评论资讯本身时为空 */
	private Comment replyTo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_comment_list);
		findViewById(R.id.news_comment_btn_back).setOnClickListener(UIHelper.finish(this));
		// 0 when the extra is missing, and that 0 is then used as the id for both loading and
		// posting.
		newsId = getIntent().getLongExtra("newsId", 0);
		editTxt = (EditText) findViewById(R.id.edit_txt);
		ListView lv = (ListView) findViewById(R.id.news_comment_listview);
		// 适配器的消息：what=2 回复该评论；what=1 点赞（服务器没有点赞接口，不处理）
		adapter = new ListViewCommentAdapter(this, newsId, lv, comments, R.layout.comment_listitem, new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					replyTo = (Comment) msg.obj;
					// The hint shows who is being answered; replyTo stays set until a send
					// succeeds.
					editTxt.setHint("回复" + replyTo.getUserNickname());
					editTxt.requestFocus();
				}
			}
		});
		lv.setAdapter(adapter);
		findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only length is checked, so whitespace-only text is still sent.
				if (editTxt.getText().length() == 0) {
					UIHelper.ToastMessage(NewsCommentListView.this, R.string.comment_content_not_empty);
				} else {
					sendComment(v, editTxt.getText().toString());
				}
			}
		});
		loadComments();
	}

	private void loadComments() {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Replaces rather than appends, so the reload after posting does not duplicate
				// rows; a what 0 result has no branch and leaves the old list in place.
				if (msg.what == 1) {
					comments.clear();
					comments.addAll(((CommentList) msg.obj).getCommentList());
					adapter.notifyDataSetChanged();
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(NewsCommentListView.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					// Only this one call is made, so only the first page of comments ever appears.
					CommentList list = ApiClient.getCommentList(mAppContext, "INFO", String.valueOf(newsId), 0, 0, AppContext.PAGE_SIZE);
					msg.what = list.getValidate().OK() ? 1 : 0;
					msg.obj = list;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 发表评论：回复时带被回复评论的id，评论资讯本身时为空串；成功后清空输入并重新加载列表
	 */
	private void sendComment(final View sendBtn, final String text) {
		// Snapshot taken before the thread starts, so a reply tap during the request does not
		// change this post's target.
		final Comment target = replyTo;
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				sendBtn.setEnabled(true);
				if (msg.what == 1) {
					editTxt.setText("");
					editTxt.setHint("写评论");
					replyTo = null;
					loadComments();
				} else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					// A rejection that requires a new login shows a login dialog instead of a
					// toast.
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(NewsCommentListView.this, rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(NewsCommentListView.this, rs.getErrorMessage());
					}
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(NewsCommentListView.this);
				}
			}
		};
		// Disabled until the Handler runs, which re-enables it on every outcome; this blocks
		// double submission.
		sendBtn.setEnabled(false);
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					CommentResult cr = mAppContext.putComment("INFO", String.valueOf(newsId),
							target != null ? String.valueOf(target.getReId()) : "", text);
					msg.what = cr.getValidate().OK() ? 1 : 0;
					msg.obj = cr.getValidate();
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}

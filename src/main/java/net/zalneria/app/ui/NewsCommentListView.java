package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.ListViewCommentAdapter;
import net.zalneria.app.api.ApiClient;
import net.zalneria.app.bean.Comment;
import net.zalneria.app.bean.CommentList;
import net.zalneria.app.common.UIHelper;

/**
 * 资讯评论列表（第一页）
 */
public class NewsCommentListView extends BaseActivity {

	private List<Comment> comments = new ArrayList<Comment>();
	private ListViewCommentAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_comment_list);
		findViewById(R.id.news_comment_btn_back).setOnClickListener(UIHelper.finish(this));
		final long newsId = getIntent().getLongExtra("newsId", 0);
		ListView lv = (ListView) findViewById(R.id.news_comment_listview);
		adapter = new ListViewCommentAdapter(this, newsId, lv, comments, R.layout.comment_listitem, new Handler());
		lv.setAdapter(adapter);

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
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
					CommentList list = ApiClient.getCommentList(mAppContext, "INFO", String.valueOf(newsId), 0, 0, 20);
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
}

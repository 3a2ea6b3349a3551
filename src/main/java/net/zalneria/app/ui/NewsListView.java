/*
 * Loads the recommended headline list and the first page of news on one worker thread, then
 * replaces both backing lists and refreshes the adapter. Row 0 is the carousel header, so clicks
 * on it are ignored. Other rows take their News from the tag on the title view. Both requests must
 * succeed; the headline result is checked first, so its error wins when both fail.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.ListViewNewsAdapter;
import net.zalneria.app.api.ApiClient;
import net.zalneria.app.bean.News;
import net.zalneria.app.bean.NewsList;
import net.zalneria.app.common.UIHelper;

/**
 * 资讯列表：顶部为推荐资讯的轮播，下面为资讯，点击进入资讯详情
 */
public class NewsListView extends BaseActivity {

	private List<News> heads = new ArrayList<News>();
	private List<News> items = new ArrayList<News>();
	private ListViewNewsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);
		findViewById(R.id.news_list_btn_back).setOnClickListener(UIHelper.finish(this));
		ListView lv = (ListView) findViewById(R.id.news_listview);
		adapter = new ListViewNewsAdapter(this, heads, items, R.layout.news_listitem);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 第0行是轮播头部
				if (position == 0)
					return;
				// A row whose title view carries no News tag is ignored.
				News news = (News) ((TextView) view.findViewById(R.id.news_title)).getTag();
				if (news != null)
					UIHelper.showNewsDetail(view.getContext(), news);
			}
		});

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					NewsList[] lists = (NewsList[]) msg.obj;
					heads.clear();
					heads.addAll(lists[0].getNewslist());
					items.clear();
					items.addAll(lists[1].getNewslist());
					adapter.notifyDataSetChanged();
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(NewsListView.this, ((NewsList) msg.obj).getValidate().getErrorMessage());
				} else {
					((AppException) msg.obj).makeToast(NewsListView.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					// Both calls run before either result is checked; an AppException from either
					// one leaves both lists unchanged.
					NewsList head = ApiClient.getRecommendNewsList(mAppContext, "0");
					NewsList list = ApiClient.getNewsList(mAppContext, "0", "", "", 0, 0, AppContext.PAGE_SIZE);
					if (!head.getValidate().OK()) {
						msg.what = 0;
						msg.obj = head;
					} else if (!list.getValidate().OK()) {
						msg.what = 0;
						msg.obj = list;
					} else {
						msg.what = 1;
						// Index 0 is the headline list and 1 the news page, matching how the
						// handler unpacks them.
						msg.obj = new NewsList[] { head, list };
					}
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}

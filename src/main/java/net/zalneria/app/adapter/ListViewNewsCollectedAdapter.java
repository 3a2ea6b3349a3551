/*
 * Binds a list of collected News items into rows, one row per item with no header, so each row
 * position indexes the list directly. Views are reused through a ListItemView holder stored as
 * each row's tag. Thumbnails load through a BitmapManager built with a default picture, which is
 * shown directly when an item has no picture URL.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.R;
import net.zalneria.app.bean.News;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.StringUtils;

/**
 * 
 * @Description: 收藏Adapter
 */
public class ListViewNewsCollectedAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private List<News> listItems;// 数据集合
	private BitmapManager bmpManager;

	public ListViewNewsCollectedAdapter(Context context, List<News> data,
			int resource) {
		this.context = context;
		listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		itemViewResource = resource; 
		listItems = data;
		// The default picture is handed to BitmapManager once here. getDefaultBmp later returns it
		// for items without a URL.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_pic));	
	}

	@Override
	public int getCount() {
		// No header row, so row n shows listItems[n].
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		// The tag check means only views built by this adapter are reused. Any other convertView
		// is replaced by a fresh inflate.
		if (convertView != null && convertView.getTag() instanceof ListItemView) {
			listItemView = (ListItemView) convertView.getTag();
		} else {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(itemViewResource, null);
			// 获取控件对象
			listItemView = new ListItemView();
			listItemView.titleTxt = (TextView) convertView
					.findViewById(R.id.news_title);
			listItemView.contentTxt = (TextView) convertView
					.findViewById(R.id.news_content);
			listItemView.pubTime = (TextView) convertView
					.findViewById(R.id.pub_time);
			listItemView.readTimes = (TextView) convertView
					.findViewById(R.id.read_times);
			listItemView.newsImage = (ImageView) convertView
					.findViewById(R.id.news_pic);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		}

		News news = listItems.get(position);

		listItemView.titleTxt.setText(news
				.getTitle());
		// Stores the bound News on the title view, so code reading the row gets the item currently
		// shown.
		listItemView.titleTxt.setTag(news);
		listItemView.contentTxt.setText(news
				.getContent());
		listItemView.pubTime.setText(news.getPubTime());
		// Positive counts show as "<count>阅读". Otherwise the text is cleared, so a recycled row
		// does not show a stale count.
		if (news.getReadCount() > 0) {
			listItemView.readTimes.setText(news.getReadCount() + "阅读");
		}else{
			listItemView.readTimes.setText("");
		}

		// An empty URL shows the default picture at once. Otherwise BitmapManager loads the URL
		// into the row's ImageView.
		if (StringUtils.isEmpty(news.getPicUrl())) {
			listItemView.newsImage.setImageBitmap(bmpManager.getDefaultBmp());
		} else {
			// 绑定数据
			bmpManager.loadBitmap(news.getPicUrl(), listItemView.newsImage);
		}
		return convertView; 
	}

	static class ListItemView { // 自定义控件集合
		public TextView titleTxt;// 文字描述
		public TextView contentTxt;// 文字描述
		public TextView pubTime;// 发布时间
		public TextView readTimes;// 阅读次数
		public ImageView newsImage;// 文档图片
	}
}

/*
 * Lists MessageEle items as a title and a time, reusing rows through a ListItemView holder kept in
 * the row tag. Entries whose status is 0 get a small orange circle drawn to the left of the title,
 * and all other entries show the title alone.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.R;
import net.zalneria.app.bean.MessageEle;

public class ListViewMessageAdapter extends BaseAdapter {

	/* 上下文 */
	private Context context;
	/* 数据集合 */
	private List<MessageEle> listItems;
	/* 视图容器 */
	private LayoutInflater listContainer;
	/* 自定义项视图源 */
	private int itemViewResource;

	/**
	 * Caches the two text views of one row so they are looked up only when the row is inflated.
	 */
	static class ListItemView { // 自定义控件集合
		public TextView message_title_text;
		public TextView message_time_txt;
	}

	/**
	 * 实例化Adapter
	 */
	public ListViewMessageAdapter(Context context, List<MessageEle> data, int resource) {
		this.context = context;
		listContainer = LayoutInflater.from(this.context);// 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		ListItemView listItemView = null;
		// A new row is inflated only when there is none to recycle; otherwise its cached holder is
		// taken from the tag.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.message_title_text = (TextView) convertView
					.findViewById(R.id.message_title_text);
			listItemView.message_time_txt = (TextView) convertView
					.findViewById(R.id.message_time_txt);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// 设置文字和图片
		MessageEle msg = listItems.get(position);
		listItemView.message_title_text.setText(msg.getTitle());
		// For status 0 the drawable is loaded and given bounds on every bind, because
		// setCompoundDrawables draws only bounded drawables. Any other status clears the left
		// drawable, so a recycled row does not keep the dot.
		if(msg.getStatus()==0){
			Drawable dw = context.getResources().getDrawable(R.drawable.orange_circle_small);
			dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
			listItemView.message_title_text.setCompoundDrawables(dw, null, null, null);
		}else{
			listItemView.message_title_text.setCompoundDrawables(null, null, null, null);
		}
		// Stores the MessageEle on the title view so code holding that view can recover the
		// message.
		listItemView.message_title_text.setTag(msg);
		listItemView.message_time_txt.setText(msg.getTime());
		return convertView;
	}
}

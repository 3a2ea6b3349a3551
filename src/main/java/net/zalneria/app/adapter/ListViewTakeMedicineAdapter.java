/*
 * Binds TakeMedicine records to list rows that state the credits earned for taking medicine as
 * scheduled and when it was taken. Each row keeps its two TextViews in a holder stored as the
 * row's tag, so a recycled row skips the view lookups.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.R;
import net.zalneria.app.bean.TakeMedicine;
import net.zalneria.app.common.StringUtils;

public class ListViewTakeMedicineAdapter extends BaseAdapter {
	private Context context;					// 运行上下文
	private List<TakeMedicine> listItems;			// 数据集合
	private LayoutInflater listContainer;	// 视图容器
	private int itemViewResource;				// 自定义项视图源 

	static class ListItemView{				//自定义控件集合  
		public TextView take_content;
		public TextView take_time;
	}

	/**
	 * 实例化Adapter
	 */
	public ListViewTakeMedicineAdapter(Context context,
			List<TakeMedicine> data,int resource) {
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
	}
	
	/**
	 * 获取数据集中列表项的总条数
	 */
	public int getCount() {
		return listItems.size();
	}
	
	/**
	 * 获取数据集中指定索引的数据项
	 */
	public Object getItem(int arg0) {
		return null;
	}

	/**
	 * 获取数据集中指定索引的数据项ID
	 */
	public long getItemId(int arg0) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		//自定义视图
		ListItemView  listItemView = null;
		
		// Inflate the row and build its holder only when nothing is recycled; a reused row already
		// carries its holder in its tag.
		if (convertView == null) {
			//获取列表项布局对象
			convertView = listContainer.inflate(this.itemViewResource, null);
			
			//获取控件对象
			listItemView = new ListItemView();
			listItemView.take_content = (TextView)convertView.findViewById(R.id.take_content);
			listItemView.take_time = (TextView)convertView.findViewById(R.id.take_time);
			
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}

		//获取当前项
		TakeMedicine takeMed = listItems.get(position);
		
		//设置列表项的内容
		listItemView.take_content.setText("已按安排服药, 奖励" + StringUtils.getDoubleString(takeMed.getCredits()) + "积分");
		// The content line above wraps the credits, formatted by StringUtils.getDoubleString, in
		// fixed text. This line joins the separate date and time fields with one space.
		listItemView.take_time.setText(takeMed.getMedDate() + " " + takeMed.getMedTime());
		// Attaching the record to the content view lets code handling that view read it back.
		listItemView.take_content.setTag(takeMed);	//设置隐藏参数(item的信息)
		
		return convertView;
	}

}

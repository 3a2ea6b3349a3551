package net.zalneria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.R;
import net.zalneria.app.bean.Amount;

/**
 * Adapter showing Amount rows. getCount follows the list passed in, so that list must not be null
 * and later changes to it show only after the adapter is notified.
 */
public class ListViewAmountAdapter extends BaseAdapter {
	private Context context;					// 运行上下文
	private List<Amount> listItems;			// 数据集合
	private LayoutInflater listContainer;	// 视图容器
	private int itemViewResource;				// 自定义项视图源 

	/**
	 * Holds a row's text views so recycled rows skip the findViewById lookups.
	 */
	static class ListItemView{				//自定义控件集合  
		public TextView score_award_hint;
		public TextView award_date;
		public TextView award_score;
	}

	/**
	 * 实例化Adapter
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewAmountAdapter(Context context, List<Amount> data,int resource) {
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
	
	/**
	 * Builds or reuses a row. Every field is set on each call because a recycled row still shows
	 * the previous item's values.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		//自定义视图
		ListItemView  listItemView = null;
		
		// A fresh row is inflated with no parent and gets its holder attached as its tag.
		if (convertView == null) {
			//获取列表项布局对象
			convertView = listContainer.inflate(this.itemViewResource, null);
			
			//获取控件对象
			listItemView = new ListItemView();
			listItemView.score_award_hint = (TextView)convertView.findViewById(R.id.score_award_hint);
			listItemView.award_date = (TextView)convertView.findViewById(R.id.award_date);
			listItemView.award_score = (TextView)convertView.findViewById(R.id.award_score);
			
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			// Any recycled view must have come from this adapter, or this cast fails.
			listItemView = (ListItemView)convertView.getTag();
		}

		//获取当前项
		Amount sc = listItems.get(position);
		
		//设置列表项的内容
		listItemView.score_award_hint.setText(sc.getTitle());
		listItemView.award_date.setText(sc.getTime());
		listItemView.award_score.setText(sc.getAmount());
		
		// The row's Amount is kept on the title view so code holding that view can get the item
		// back.
		listItemView.score_award_hint.setTag(sc);	//设置隐藏参数(item的信息)
		
		return convertView;
	}

}

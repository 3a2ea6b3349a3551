/*
 * Binds weekday name strings to item views. It strips the "星期" prefix, sizes the text by how much
 * remains, and applies one shared colour.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.R;

/**
 * 星期视图适配器
 */
public class WeekdayArrayAdapter extends BaseAdapter {
	/**
	 * Static, so one colour is shared by every instance, and changing it affects every row bound
	 * afterwards.
	 */
	public static int textColor = Color.parseColor("#FF669933");
	private Context context;					// 运行上下文
	private List<String> listItems;			// 数据集合
	private LayoutInflater listContainer;	// 视图容器
	private int itemViewResource;				// 自定义项视图源 

	/**
	 * 实例化Adapter
	 * @param context
	 * @param textViewResourceId
	 * @param objects
	 */
	public WeekdayArrayAdapter(Context context, int textViewResourceId,
			List<String> objects) {
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = textViewResourceId;
		this.listItems = objects;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the row view is recycled; no holder is cached, so the TextView is looked up again
		// on each bind.
		if (convertView == null) {
			//获取列表项布局对象
			convertView = listContainer.inflate(this.itemViewResource, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.weekday_textview);
		String weekdayText = listItems.get(position);
		weekdayText = weekdayText.replace("星期", "");
		
		// A shorter remainder gets the larger size. For example, "星期一" becomes "一", which has
		// length 1, so it gets 14sp; three or more characters left after the removal get 12sp.
		if (weekdayText.length() < 3)
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		else
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		textView.setTextColor(textColor);
		textView.setText(weekdayText);
		return convertView;
	}

}

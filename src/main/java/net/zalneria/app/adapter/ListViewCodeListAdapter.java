/*
 * Shows a string list filtered by a keyword. setKeyWords rebuilds shownItems from the full list,
 * and the count, item and row methods read only that filtered copy. setKeyWords does not notify
 * the adapter, so a list view shows a new filter only after it is notified.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 代码列表（民族、住址、职业）适配器：只显示包含关键字的项
 */
public class ListViewCodeListAdapter extends BaseAdapter {
	private List<String> listItems;			// 数据集合
	private List<String> shownItems = new ArrayList<String>();	// 过滤后的数据
	private LayoutInflater listContainer;	// 视图容器
	private int itemViewResource;				// 自定义项视图源

	public ListViewCodeListAdapter(Context context, List<String> data, int resource) {
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
		// An empty keyword makes every item visible at the start.
		setKeyWords("");
	}

	/**
	 * 按关键字过滤，空关键字显示全部
	 */
	public void setKeyWords(String keyWords) {
		shownItems.clear();
		for (String item : listItems) {
			// Matching is a case-sensitive substring test. For example, the keyword "ab" keeps
			// "cab" but not "AB".
			if (keyWords == null || keyWords.length() == 0 || item.contains(keyWords))
				shownItems.add(item);
		}
	}

	public int getCount() {
		return shownItems.size();
	}

	public Object getItem(int position) {
		return shownItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, parent, false);
		}
		((TextView) convertView).setText(shownItems.get(position));
		return convertView;
	}
}

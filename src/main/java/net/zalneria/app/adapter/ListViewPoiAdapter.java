/*
 * Lists POI search results with an extra first row reading "不显示位置", meaning no location, so the
 * count is the list size plus one. Each row shows a selection flag when its adapter position
 * equals the stored selection. The name TextView's tag carries the row's PoiInfo, or null for the
 * no-location row.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

import net.zalneria.app.R;

public class ListViewPoiAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private List<PoiInfo> listItems;// 数据集合
	/**
	 * The selected row in adapter positions, where 0 is the no-location row. -1 matches no row.
	 * The flags change only when rows are bound again.
	 */
	private int selected = -1;

	public ListViewPoiAdapter(Context context, List<PoiInfo> data,
			int resource) {
		this.context = context;
		listContainer = LayoutInflater.from(this.context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
	}

	@Override
	public int getCount() {
		// One extra row for the no-location choice. For example, 3 POIs give rows 0 to 3.
		return listItems.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setSelected(int position) {
		this.selected = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		// Assumes any non-null convertView came from this adapter and carries a ListItemView tag.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(itemViewResource, null);
			// 获取控件对象
			listItemView = new ListItemView();
			listItemView.selected_flag = (ImageView) convertView
					.findViewById(R.id.selected_flag);
			listItemView.poi_txt = (TextView) convertView
					.findViewById(R.id.poi_txt);
			listItemView.poi_address = (TextView) convertView
					.findViewById(R.id.poi_address);
			listItemView.no_poi_txt = (TextView) convertView
					.findViewById(R.id.no_poi_txt);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// Row 0 swaps in the no-location text. INVISIBLE hides the POI fields while keeping their
		// layout space.
		if (position == 0) {
			listItemView.no_poi_txt.setText("不显示位置");
			listItemView.no_poi_txt.setVisibility(View.VISIBLE);
			listItemView.poi_txt.setVisibility(View.INVISIBLE);
			listItemView.poi_address.setVisibility(View.INVISIBLE);
			if (selected == position)
				listItemView.selected_flag.setVisibility(View.VISIBLE);
			else
				listItemView.selected_flag.setVisibility(View.INVISIBLE);
			// A null tag marks the no-location choice. Without it, a recycled view would still
			// carry a PoiInfo from an earlier row.
			listItemView.poi_txt.setTag(null);
		} else {
			// Shifts by one for the no-location row. Row 1 reads listItems[0].
			PoiInfo poiInfo = listItems.get(position - 1);
			if (selected == position)
				listItemView.selected_flag.setVisibility(View.VISIBLE);
			else
				listItemView.selected_flag.setVisibility(View.INVISIBLE);
			listItemView.poi_txt.setText(poiInfo.name);
			listItemView.poi_address.setText(poiInfo.address);
			listItemView.poi_txt.setVisibility(View.VISIBLE);
			listItemView.poi_address.setVisibility(View.VISIBLE);
			// Hides the no-location text that a recycled row 0 view may have left visible.
			listItemView.no_poi_txt.setVisibility(View.INVISIBLE);
			listItemView.poi_txt.setTag(poiInfo);
		}
		return convertView;
	}

	static class ListItemView { // 自定义控件集合
		public ImageView selected_flag;// 选中标志
		public TextView poi_txt;// 兴趣点
		public TextView poi_address;// 兴趣点地址
		public TextView no_poi_txt;// 兴趣点标志
	}
}

/*
 * Lists Medical records in ListView rows, each showing the diagnosis, the doctor's avatar, the
 * doctor's name and the visit time. Rows are recycled through a ListItemView holder saved in the
 * row's tag. Avatars are loaded as circles by a BitmapManager whose constructor receives the
 * default icon bitmap.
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
import net.zalneria.app.bean.Medical;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.StringUtils;

public class ListViewMedicalAdapter extends BaseAdapter {

	/* 上下文 */
	private Context context;
	/* 数据集合 */
	private List<Medical> listItems;
	/* 视图容器 */
	private LayoutInflater listContainer;
	/* 自定义项视图源 */
	private int itemViewResource;
	private BitmapManager bmpManager;

	/**
	 * Caches one row's child views so lookups happen only when the row is first inflated.
	 */
	static class ListItemView { // 自定义控件集合
		public TextView medical_result;
		public ImageView doctor_icon;
		public TextView doctor_name;
		public TextView medical_date;
	}

	/**
	 * 实例化Adapter
	 */
	public ListViewMedicalAdapter(Context context, List<Medical> data, int resource) {
		this.context = context;
		listContainer = LayoutInflater.from(this.context);// 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				this.context.getResources(), R.drawable.my_default_icon));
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
		// A null convertView means no recycled row is available, so one is inflated and its holder
		// attached; otherwise the holder comes from the tag.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.medical_result = (TextView) convertView
					.findViewById(R.id.medical_result);
			listItemView.doctor_icon = (ImageView) convertView
					.findViewById(R.id.doctor_icon);
			listItemView.doctor_name = (TextView) convertView
					.findViewById(R.id.doctor_name);
			listItemView.medical_date = (TextView) convertView
					.findViewById(R.id.medical_date);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// 设置文字和图片
		Medical md = listItems.get(position);
		// The diagnosis is shown after a fixed 诊断： label. For example, diagnosis "flu" displays as
		// "诊断：flu".
		listItemView.medical_result.setText("诊断：" + md.getDiagnosis());
		// An empty doctor avatar sets the default icon explicitly, so a recycled row does not keep
		// an earlier doctor's picture.
		if (StringUtils.isEmpty(md.getDocAvatar())) {
			listItemView.doctor_icon
					.setImageResource(R.drawable.my_default_icon);
		} else {
			this.bmpManager.loadCircleBitmap(md.getDocAvatar(), listItemView.doctor_icon);
		}
		listItemView.doctor_name.setText(md.getDocName());
		listItemView.medical_date.setText(md.getVisitTime());
		// Stores the Medical record on the diagnosis view so code holding that view can recover
		// the record.
		listItemView.medical_result.setTag(md);
		return convertView;
	}
}

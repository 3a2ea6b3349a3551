/*
 * Fills ListView rows with Doctor entries showing avatar, name, hospital and post title. Rows are
 * recycled through a ListItemView holder stored in each row's tag. A chat link appears only for
 * doctors whose showChat flag is 1. Tapping it reads the Doctor from the link's tag and opens a
 * RongIM private chat, with the doctor's id as the target and the name as the title.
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

import io.rong.imkit.RongIM;

import java.util.List;

import net.zalneria.app.R;
import net.zalneria.app.bean.Doctor;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.StringUtils;

public class ListViewDoctorAdapter extends BaseAdapter {

	/* 上下文 */
	private Context context;
	/* 数据集合 */
	private List<Doctor> listItems;
	/* 视图容器 */
	private LayoutInflater listContainer;
	/* 自定义项视图源 */
	private int itemViewResource;
	private BitmapManager bmpManager;

	/**
	 * Caches one row's child views so lookups happen only when the row is inflated.
	 */
	static class ListItemView { // 自定义控件集合
		public ImageView user_icon;
		public TextView user_name;
		public TextView doctor_hospital;
		public TextView doctor_title;
		public TextView showChatTxt;

	}

	/**
	 * 实例化Adapter
	 */
	public ListViewDoctorAdapter(Context context, List<Doctor> data, int resource) {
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
		// A new row is inflated only when there is none to recycle; a recycled row's holder comes
		// back from its tag.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.user_icon = (ImageView) convertView
					.findViewById(R.id.user_icon);
			listItemView.user_name = (TextView) convertView
					.findViewById(R.id.user_name);
			listItemView.doctor_hospital = (TextView) convertView
					.findViewById(R.id.doctor_hospital);
			listItemView.doctor_title = (TextView) convertView
					.findViewById(R.id.doctor_title);

			listItemView.showChatTxt = (TextView) convertView
					.findViewById(R.id.talk_txt);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// 设置文字和图片
		Doctor doc = listItems.get(position);
		// An empty avatar sets the default icon explicitly, so a recycled row cannot keep a
		// previous doctor's picture.
		if (StringUtils.isEmpty(doc.getAvatar())) {
			listItemView.user_icon
					.setImageResource(R.drawable.my_default_icon);
		} else {
			this.bmpManager.loadCircleBitmap(doc.getAvatar(), listItemView.user_icon);
		}
		listItemView.user_name.setText(doc.getName());
		// Stores the Doctor on the name view so code holding that view can recover the entry.
		listItemView.user_name.setTag(doc);
		// 设置医院和职称
		listItemView.doctor_hospital.setText(doc.getHospitalName());
		listItemView.doctor_title.setText(doc.getPostTitle());
		// Only a showChat value of 1 shows the link; any other value hides it with GONE, which
		// also frees its space in the row. The listener is set only in the visible branch, which
		// is enough because a GONE view cannot be tapped.
		if (doc.getShowChat() == 1) {
			listItemView.showChatTxt.setVisibility(View.VISIBLE);
			listItemView.showChatTxt.setTag(doc);
			listItemView.showChatTxt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Doctor doctor = (Doctor) v.getTag();
					// If RongIM has no instance, the tap does nothing.
					if (RongIM.getInstance() != null) {
						RongIM.getInstance().startPrivateChat(context,
								String.valueOf(doctor.getDocId()), doctor.getName());
					}
				}
			});
		} else {
			listItemView.showChatTxt.setVisibility(View.GONE);
		}
		return convertView;
	}
}

/*
 * Shows Friend entries with avatar, name, tip text and a follow toggle, and also carries out the
 * follow change itself. A tap on the toggle runs changeFellow, which shows the progress bar and
 * calls AppContext.changeFellow on a background thread. The Friend's follow flag flips only on an
 * OK result, and the outcome is posted to a Handler on the UI thread. That Handler hides the bar
 * and then either redraws the toggle with setFellowTxt or reports the error. The Friend objects in
 * the list are the state shared between the thread and later binds.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.Friend;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

public class ListViewFriendAdapter extends BaseAdapter {

	/* 上下文 */
	private Context context;
	/* 数据集合 */
	private List<Friend> listItems;
	/* 视图容器 */
	private LayoutInflater listContainer;
	/* 自定义项视图源 */
	private int itemViewResource;
	private BitmapManager bmpManager;

	/* 进度条 */
	private ProgressBar progressBar;

	/**
	 * Caches one row's child views so findViewById runs only when the row is inflated.
	 */
	static class ListItemView { // 自定义控件集合
		public ImageView user_icon;
		public TextView user_name;
		public TextView tip_txt;
		public TextView follow_opt;
	}

	/**
	 * 实例化Adapter
	 */
	public ListViewFriendAdapter(Context context, List<Friend> data,
			int resource, ProgressBar progressBar) {
		this.context = context;
		listContainer = LayoutInflater.from(this.context);// 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		// The progress bar may be null; each use checks for null before changing its visibility.
		this.progressBar = progressBar;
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
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.user_icon = (ImageView) convertView
					.findViewById(R.id.user_icon);
			listItemView.user_name = (TextView) convertView
					.findViewById(R.id.user_name);
			listItemView.tip_txt = (TextView) convertView
					.findViewById(R.id.tip_txt);
			listItemView.follow_opt = (TextView) convertView
					.findViewById(R.id.fellow_opt);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// 设置文字和图片
		Friend fd = listItems.get(position);
		if (StringUtils.isEmpty(fd.getImg())) {
			listItemView.user_icon
					.setImageResource(R.drawable.my_default_icon);
		} else {
			this.bmpManager.loadCircleBitmap(fd.getImg(), listItemView.user_icon);
		}
		listItemView.user_name.setText(fd.getName());
		listItemView.user_name.setTag(fd);
		listItemView.tip_txt.setText(fd.getTip());
		// Label and colors are rebuilt from the current follow flag on every bind, so a recycled
		// toggle shows this friend's state.
		setFellowTxt(listItemView.follow_opt, fd);
		listItemView.follow_opt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v;
				Friend fellow = (Friend) v.getTag();
				changeFellow(tv, fellow);
			}
		});
		// The tag is set after the listener, which is fine because the listener reads it only at
		// click time.
		listItemView.follow_opt.setTag(fd);
		return convertView;
	}

	/**
	 * 设置关注字样
	 * 
	 * @param fellowTxt
	 * @param fd
	 */
	public void setFellowTxt(TextView fellowTxt, Friend fd) {
		// A follow value of 1 shows the gray 已关注 label; any other value shows the green + 关注
		// prompt.
		if (fd.getFollow() == 1) {
			fellowTxt.setText("已关注");
			fellowTxt.setTextColor(Color.parseColor("#666666"));
			fellowTxt.setBackgroundResource(R.drawable.interest_opt_gray_selector);
		} else {
			fellowTxt.setText("+ 关注");
			fellowTxt.setTextColor(Color.parseColor("#60b93d"));
			fellowTxt.setBackgroundResource(R.drawable.interest_opt_green_selector);
		}
	}

	/**
	 * 设置关注用户关系
	 */
	private void changeFellow(final TextView tv, final Friend fd) {
		// Created on the calling UI thread, so handleMessage runs there and may touch views. what
		// 1 means success, 0 means a refusal carrying a Result, and -1 means an exception carrying
		// an AppException.
		final Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (progressBar != null)
					progressBar.setVisibility(ProgressBar.GONE);
				if (msg.what == 1) {
					setFellowTxt(tv, fd);
				} else if (msg.what == 0) {
					final Result rs = (Result) msg.obj;
					// A Result that asks for a new login opens the login dialog; any other refusal
					// only shows a toast with the error message.
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(tv.getContext(),
								rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(tv.getContext(),
								rs.getErrorMessage());
					}
				} else if (msg.what == -1 && msg.obj != null) {
					((AppException) msg.obj).makeToast(tv.getContext());
				}
			}
		};
		if (this.progressBar != null)
			this.progressBar.setVisibility(ProgressBar.VISIBLE);
		new Thread() {
			public void run() {
				// Locking on the Friend makes toggles on the same friend run one after another, so
				// each request reads the flag after the previous one has flipped it.
				synchronized (fd) {
				Message msg = new Message();
				try {
					Result res = ((AppContext) context
							.getApplicationContext()).changeFellow(
							fd.getUserId(), fd.getFollow() == 1 ? "1" : "0");
					if (res.OK()) {
						msg.what = 1;
						msg.obj = res;
						// The flag flips only after an OK result, so a refused request or an
						// exception leaves the displayed state as it was.
						if (fd.getFollow() == 1) {
							fd.setFollow(0);
						} else {
							fd.setFollow(1);
						}
					} else {
						msg.what = 0;
						msg.obj = res;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// The message is sent after the flag update, so setFellowTxt in the handler reads
				// the new value.
				mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
}

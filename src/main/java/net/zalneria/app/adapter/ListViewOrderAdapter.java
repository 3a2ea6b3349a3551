/*
 * Shows TakeOrder entries as rows with a number, portrait, name, tip and praise count, and lets
 * the user praise an entry once. setPraisedTxt draws the count with a red or grey drawable and
 * wires its click. When the entry's userId equals the logged-in uid, it mirrors the same state
 * into an external TextView outside the list. userPraise disables the clicked view, shows the
 * optional progress bar and calls AppContext.userPraise on a worker thread. A Handler then
 * re-enables the view and either redraws it or reports the error.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.TakeOrder;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

public class ListViewOrderAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private List<TakeOrder> listItems;// 数据集合
	private BitmapManager bmpManager;
	/**
	 * Red is used when hasPraised is 1 and grey otherwise. setCompoundDrawables draws them with
	 * their existing bounds, so they need bounds set before they reach this adapter.
	 */
	private Drawable drawableGrayFavor, drawableRedFavor;
	/**
	 * Praise view outside the list. It is filled only by the row whose userId matches the
	 * logged-in uid.
	 */
	private TextView my_praise_txt;
	/**
	 * Optional. Every use checks it for null.
	 */
	private ProgressBar progressBar;

	public ListViewOrderAdapter(Context context, List<TakeOrder> data,
			int resource, TextView my_praise_txt, BitmapManager bmpManager,
			Drawable drawableGrayFavor, Drawable drawableRedFavor,
			ProgressBar progressBar) {
		this.context = context;
		listContainer = LayoutInflater.from(this.context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		this.bmpManager = bmpManager;
		this.drawableGrayFavor = drawableGrayFavor;
		this.drawableRedFavor = drawableRedFavor;
		this.my_praise_txt = my_praise_txt;
		this.progressBar = progressBar;
	}

	@Override
	public int getCount() {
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
		// Assumes any non-null convertView came from this adapter and carries a ListItemView tag.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(itemViewResource, null);
			// 获取控件对象
			listItemView = new ListItemView();
			listItemView.number_txt = (TextView) convertView
					.findViewById(R.id.number_txt);
			listItemView.user_portrait = (ImageView) convertView
					.findViewById(R.id.user_portrait);
			listItemView.nickname_txt = (TextView) convertView
					.findViewById(R.id.nickname_txt);
			listItemView.tips_txt = (TextView) convertView
					.findViewById(R.id.tips_txt);
			listItemView.praise_txt = (TextView) convertView
					.findViewById(R.id.praise_txt);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		TakeOrder to = listItems.get(position);
		// Concatenating with "" turns the value into a String, so the CharSequence overload of
		// setText is used.
		listItemView.number_txt.setText(to.getNumber() + "");
		if (StringUtils.isEmpty(to.getImg())) {
			listItemView.user_portrait
					.setImageResource(R.drawable.my_default_icon);
		} else {
			// 绑定数据
			bmpManager.loadCircleBitmap(to.getImg(),
					listItemView.user_portrait);
		}
		listItemView.nickname_txt.setText(to.getName());
		listItemView.nickname_txt.setTag(to);
		listItemView.tips_txt.setText(to.getTip());
		// Praise state is redrawn on every bind, so a recycled row reflects its current TakeOrder.
		setPraisedTxt(listItemView.praise_txt, to);
		return convertView;
	}

	private void setPraisedTxt(TextView tv, TakeOrder to) {
		tv.setText(to.getPraise() + "");
		if (to.getHasPraised() == 1)
			tv.setCompoundDrawables(null, null, null, drawableRedFavor);
		else
			tv.setCompoundDrawables(null, null, null, drawableGrayFavor);

		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the TakeOrder from the view's tag, not from the captured parameter, so a
				// recycled row acts on the entry it now shows.
				TakeOrder to = (TakeOrder) v.getTag();
				if (to.getHasPraised() != 1)
					userPraise((TextView) v, to);
			}
		});
		// The tag is refreshed on every bind. The click listeners and the Handler's recycle check
		// both depend on it.
		tv.setTag(to);
		// Calls equals on getUserId, so that value must be non-null for every bound entry.
		if (to.getUserId().equals(((AppContext) context.getApplicationContext())
				.getLoginUid())) {
			my_praise_txt.setText(to.getPraise() + "");
			my_praise_txt.setTag(to);
			if (to.getHasPraised() == 1)
				my_praise_txt.setCompoundDrawables(null, null, null,
						drawableRedFavor);
			else
				my_praise_txt.setCompoundDrawables(null, null, null,
						drawableGrayFavor);
			my_praise_txt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TakeOrder to = (TakeOrder) v.getTag();
					if (to.getHasPraised() != 1)
						userPraise((TextView) v, to);
				}
			});
		}
	}

	/**
	 * Does nothing if the entry is already praised. Otherwise it must be called from a thread with
	 * a Looper, because the Handler below binds to the calling thread.
	 */
	public void userPraise(final TextView tv, final TakeOrder to) {
		// hasPraised becomes 1 only after the server reports success, so the button stays disabled
		// while a request is running.
		if (to.getHasPraised() != 1) {
			// Created on the calling thread, normally the UI thread from a click, so handleMessage
			// can touch views. what is 1 on success, 0 when the server returns a failed Result,
			// and -1 when an AppException was thrown.
			final Handler mHandler = new Handler() {
				public void handleMessage(Message msg) {
					tv.setEnabled(true);
					if (progressBar != null)
						progressBar.setVisibility(ProgressBar.GONE);
					if (msg.what == 1) {
						// Redraws from the TakeOrder that the worker already updated, unless the
						// row has since been recycled for another order.
						if (tv.getTag() == to)
							setPraisedTxt(tv, to);
					} else if (msg.what == 0) {
						Result rs = (Result) msg.obj;
						// A Result flagged for re-login opens the login dialog. Any other failure
						// shows its error message as a toast.
						if (rs.isShouldReLogin()) {
							UIHelper.showShouldLoginDialog(tv.getContext(),
									rs.getErrorMessage());
						} else {
							UIHelper.ToastMessage(tv.getContext(),
									rs.getErrorMessage());
						}
					} else if (msg.what == -1) {
						if (msg.obj != null)
							((AppException) msg.obj)
									.makeToast(tv.getContext());
					}
				}
			};
			// Disabled before the worker starts and re-enabled at the top of handleMessage,
			// whatever the outcome.
			tv.setEnabled(false);
			if (progressBar != null)
				progressBar.setVisibility(ProgressBar.VISIBLE);
			new Thread() {
				public void run() {
					Message msg = new Message();
					try {
						Result res = ((AppContext) context.getApplicationContext())
								.userPraise(to.getUserId(), "1");
						if (res.OK()) {
							msg.what = 1;
							msg.obj = res;
							// The worker updates the shared TakeOrder before posting the message.
							// The Handler's redraw then reads the new hasPraised and count, for
							// example a count of 4 becomes 5.
							to.setHasPraised(1);
							to.setPraise(to.getPraise() + 1);
						} else {
							msg.what = 0;
							msg.obj = res;
						}
					} catch (AppException e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e;
					}
					// Exactly one message is sent per request: success, refusal or exception.
					mHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	static class ListItemView { // 自定义控件集合
		public TextView number_txt;// 楼层
		public ImageView user_portrait;// 头像
		public TextView nickname_txt;// 昵称
		public TextView tips_txt;// 回答
		public TextView praise_txt;// 点赞数
	}
}

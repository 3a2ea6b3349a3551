/*
 * A horizontal popup menu of ActionItems, each drawn as an equal-width TextView. Any change to the
 * item list or to a title rebuilds every view through populate. A tap dismisses the popup before
 * telling the listener which item and position were chosen. show places the popup just left of an
 * anchor view, centred vertically on it.
 */
package net.zalneria.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.bean.ActionItem;

/**
 * 横向弹出菜单（赞、评论），显示在触发按钮的左侧
 */
public class TitlePopup extends PopupWindow {

	private Context mContext;
	private LinearLayout container;
	private List<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private OnItemOnClickListener mItemOnClickListener;
	/**
	 * A value kept for the caller; the popup itself never reads it.
	 */
	private Object tag;

	public interface OnItemOnClickListener {
		void onItemClick(ActionItem item, int position);
	}

	public TitlePopup(Context context, int width, int height) {
		super(context);
		mContext = context;
		setWidth(width);
		setHeight(height);
		setFocusable(true);
		setTouchable(true);
		// With a background drawable set, touches outside the window dismiss it.
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4C5154")));
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		setContentView(container);
	}

	public void addAction(ActionItem action) {
		// Null items are ignored; each added item rebuilds the whole row.
		if (action != null) {
			mActionItems.add(action);
			populate();
		}
	}

	public ActionItem getAction(int position) {
		if (position < 0 || position >= mActionItems.size())
			return null;
		return mActionItems.get(position);
	}

	/**
	 * 修改某项的标题后重新生成菜单
	 */
	public void setActionTitle(int position, CharSequence title) {
		ActionItem item = getAction(position);
		if (item != null) {
			// Changes the stored item in place, so anything else holding that item sees the new
			// title.
			item.mTitle = title;
			populate();
		}
	}

	private void populate() {
		container.removeAllViews();
		for (int i = 0; i < mActionItems.size(); i++) {
			final ActionItem item = mActionItems.get(i);
			final int position = i;
			TextView tv = new TextView(mContext);
			tv.setText(item.mTitle);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setCompoundDrawablesWithIntrinsicBounds(item.mDrawable, null, null, null);
			// Width 0 with weight 1 gives each item an equal share of the popup width.
			tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
					if (mItemOnClickListener != null)
						mItemOnClickListener.onItemClick(item, position);
				}
			});
			container.addView(tv);
		}
	}

	/**
	 * 在按钮左侧显示
	 */
	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// x is the anchor's left edge minus the popup width and a 10px gap. y centres the popup on
		// the anchor: an anchor at 500 that is 40 tall, with a 60-tall popup, gives 490.
		showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] - getWidth() - 10,
				location[1] - (getHeight() - anchor.getHeight()) / 2);
	}

	public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
		this.mItemOnClickListener = onItemOnClickListener;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}

/*
 * Holds one popup-menu entry: a title and an icon. The icon is looked up from a drawable resource
 * id when the item is built.
 */
package net.zalneria.app.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 弹出菜单（TitlePopup）的一项：图标和标题
 */
public class ActionItem {

	public Drawable mDrawable;
	public CharSequence mTitle;

	public ActionItem(Context context, CharSequence title, int drawableId) {
		this.mTitle = title;
		this.mDrawable = context.getResources().getDrawable(drawableId);
	}

	public CharSequence getItemTitle() {
		return mTitle;
	}
}

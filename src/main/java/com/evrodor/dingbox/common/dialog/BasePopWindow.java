/*
 * Base popup that builds itself in its constructor. It inflates getLayoutId(), sets that as the
 * content, applies setupWindow, and then calls bindViews and initData. These run from the super
 * constructor, before any subclass constructor body or field initializer has run. showAtBottom
 * dims the host activity, and dismiss undims it, through setBackgroundAlpha.
 */
package com.evrodor.dingbox.common.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.Utils;

/**
 * Popwindow封装
 */
public abstract class BasePopWindow extends PopupWindow {
    private View contentView;
    /**
     * Set only when the constructing context is an Activity; showAtBottom, dismiss and
     * setBackgroundAlpha all use it.
     */
    private Activity activity;
    private Window window;

    public BasePopWindow(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        inflateContent(context);
        bindViews(contentView);
        initData();
    }

    public void inflateContent(Context context) {
        contentView = LayoutInflater.from(context).inflate(
                getLayoutId(), null);
        setContentView(contentView);
        setupWindow();
        update();
    }

    /**
     * Default setup: full width, content height, touchable, with the dialogWindowAnim animation.
     * Subclasses may replace it.
     */
    public void setupWindow() {
        setTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.dialogWindowAnim);
    }

    /**
     * Hides the soft keyboard, shows the popup at the bottom centre of the parent's window, then
     * dims the activity to half alpha.
     */
    public void showAtBottom(View parent) {
        Utils.hideKeyboard(activity);
        this.showAtLocation(parent, Gravity.CENTER | Gravity.BOTTOM, 0, 0);
        setBackgroundAlpha(0.5f);
    }

    @Override
    public void dismiss() {
        // Restoring alpha 1 here undoes the dimming from showAtBottom whenever the popup closes.
        super.dismiss();
        setBackgroundAlpha(1f);
    }

    public abstract int getLayoutId();

    public abstract void bindViews(View mRoot);

    public abstract void initData();

    /**
     * An alpha of exactly 1 clears FLAG_DIM_BEHIND and any other value adds it. The alpha is then
     * written into the activity window's layout params.
     */
    public void setBackgroundAlpha(float bgAlpha) {
        window = activity.getWindow();
        if (bgAlpha == 1) {
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = bgAlpha;
        window.setAttributes(lp);
    }
}

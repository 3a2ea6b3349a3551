/*
 * Waiting dialog built in code: a centred vertical box with a spinning ProgressBar, then a title
 * and content that stay hidden until set. Touches outside the dialog do not close it, but the back
 * key still cancels it, because setCancelable is left at its default. Unlike BaseDialog, it has no
 * buttons, so the caller is responsible for dismissing it.
 */
package com.jalrafen.sdk.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

/**
 * 等待对话框：转圈加可选的标题和内容
 */
public class DialogProgress extends Dialog {

    private final TextView mTitle;
    private final TextView mContent;

    public DialogProgress(Context context) {
        super(context, R.style.MyDialog);
        int padding = ScreenUtils.dip2px(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(padding, padding, padding, padding);
        // A ProgressBar with the default style spins indefinitely and needs no progress updates.
        root.addView(new ProgressBar(context));
        mTitle = new TextView(context);
        mTitle.setVisibility(View.GONE);
        root.addView(mTitle);
        mContent = new TextView(context);
        mContent.setVisibility(View.GONE);
        root.addView(mContent);
        setContentView(root);
        // Blocks only outside touches; cancelling with the back key is still possible.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Setting the text also shows the view, so an empty string still leaves a visible blank
        // line.
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        // Looks up the resource through the dialog's context, then uses the CharSequence overload.
        setTitle(getContext().getText(titleId));
    }

    public void setContent(CharSequence content) {
        mContent.setText(content);
        mContent.setVisibility(View.VISIBLE);
    }

    public void setContent(int contentId) {
        setContent(getContext().getText(contentId));
    }
}

/*
 * Dialog built entirely in code: a white, padded vertical box holding a hidden title, a hidden
 * content line and a row of two equal-width buttons, sized to four fifths of the screen width. The
 * title and content appear only after their setters are called. Both buttons start with a listener
 * that dismisses the dialog, and the setOnPositiveClick and setOnNegativeClick variants replace
 * it, so a replacement listener must call dismiss itself if the dialog should close. cancel and
 * commit are public, so callers can change them directly.
 */
package com.jalrafen.sdk.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

/**
 * 标题、内容和两个按钮（cancel 在左，commit 在右）的对话框。按钮默认关闭对话框。
 */
public class BaseDialog extends Dialog {

    /**
     * Declared as TextView but created as Button, which is a TextView subclass.
     */
    public TextView cancel;
    public TextView commit;
    protected TextView mTitle;
    protected TextView mContent;

    public BaseDialog(Context context) {
        super(context, R.style.MyDialog);
        // A single pixel value, reused for the box padding and for the content's top and bottom
        // padding.
        int padding = ScreenUtils.dip2px(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setPadding(padding, padding, padding, padding);

        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(18);
        mTitle.setVisibility(View.GONE);
        root.addView(mTitle);

        mContent = new TextView(context);
        mContent.setGravity(Gravity.CENTER);
        mContent.setPadding(0, padding, 0, padding);
        mContent.setVisibility(View.GONE);
        root.addView(mContent);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        commit = new Button(context);
        commit.setText(android.R.string.ok);
        // Width 0 with weight 1 on each button splits the row evenly between the two.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(commit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        // One listener is shared by both buttons, so either click closes the dialog until a
        // listener is replaced.
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        cancel.setOnClickListener(dismiss);
        commit.setOnClickListener(dismiss);
        // Example: on a screen 1080 px wide, 1080 * 4 / 5 gives 864 px of content width; the
        // multiplication comes before the integer division. The height wraps the children.
        setContentView(root, new ViewGroup.LayoutParams(ScreenUtils.screenDisplayMetrics(context).widthPixels * 4 / 5,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Setting the text also shows the view, so an empty string leaves a visible blank line.
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the resource through the dialog's context and reuses the CharSequence overload,
        // so the title also becomes visible.
        setTitle(getContext().getText(titleId));
    }

    public void setContent(CharSequence content) {
        mContent.setText(content);
        mContent.setVisibility(View.VISIBLE);
    }

    public void setContent(int contentId) {
        setContent(getContext().getText(contentId));
    }

    /**
     * Replaces the default dismiss listener, so a click leaves the dialog open unless the listener
     * dismisses it.
     */
    public void setOnPositiveClick(String text, View.OnClickListener listener) {
        commit.setText(text);
        commit.setOnClickListener(listener);
    }

    /**
     * Keeps the button text and only swaps the listener.
     */
    public void setOnPositiveClick(View.OnClickListener listener) {
        commit.setOnClickListener(listener);
    }

    public void setOnNegativeClick(String text, View.OnClickListener listener) {
        cancel.setText(text);
        cancel.setOnClickListener(listener);
    }
}

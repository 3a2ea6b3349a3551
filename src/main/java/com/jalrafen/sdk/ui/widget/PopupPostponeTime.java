/*
 * Shows a wrap-content popup holding a horizontal row of buttons built in a loop from a label
 * array. A button's array position decides the callback: 0 calls onLeftClick, 1 calls
 * onMiddleClick and any other position calls onRightClick, each after the popup is dismissed.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * 推迟提醒的三个选项：左 60 分钟、中 90 分钟、右 2 小时；点选后关闭并回调
 */
public class PopupPostponeTime extends PopupWindow {

    public interface PostponeListener {
        void onLeftClick();

        void onMiddleClick();

        void onRightClick();
    }

    /**
     * listener must not be null, because clicks call it without a check.
     */
    public PopupPostponeTime(Context context, final PostponeListener listener) {
        super(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        setOutsideTouchable(true);
        setFocusable(true);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        String[] labels = {"60分钟", "90分钟", "2小时"};
        for (int i = 0; i < labels.length; i++) {
            // Copied into a final local because the anonymous click listener can only capture
            // final variables.
            final int index = i;
            Button button = new Button(context);
            button.setText(labels[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (index == 0) {
                        listener.onLeftClick();
                    } else if (index == 1) {
                        listener.onMiddleClick();
                    } else {
                        listener.onRightClick();
                    }
                }
            });
            // Buttons are added in array order, so the first label sits on the left.
            root.addView(button);
        }
        setContentView(root);
    }
}

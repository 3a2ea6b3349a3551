/*
 * A focusable, wrap-content popup that inflates a layout holding a number label, mNum, which
 * callers set directly. The popup is made non-touchable only after the content and click listener
 * are set up, so its views receive no touch events.
 */
package com.jalrafen.sdk.ui.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrafen.sdk.R;

public class PopupNewRecord extends PopupWindow implements View.OnClickListener {
    private View mWindow;

    /**
     * Public so the caller can write the count before or while the popup is shown.
     */
    public TextView mNum;

    public PopupNewRecord(Activity context) {
        super(context);
        mWindow = LayoutInflater.from(context).inflate(R.layout.popup_new_record, null);
        BitmapDrawable bm = new BitmapDrawable();
        setBackgroundDrawable(bm);
        setFocusable(true);
        setContentView(mWindow);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        initView();

        // Called last, after the content and listener are installed, so the popup takes no
        // touches.
        setTouchable(false);
    }

    private void initView() {
        mNum = (TextView) mWindow.findViewById(R.id.num);

        mWindow.setVisibility(View.VISIBLE);
        mWindow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }
}

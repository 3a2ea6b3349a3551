/*
 * A focusable popup showing a warning layout at its content size. It closes when its content or
 * warning text is clicked, when touched outside, and, while touch-cancel is on (the default), on
 * any touch of its content. setTouchCancel switches off only that touch rule; clicks still close
 * it.
 */
package com.jalrafen.sdk.ui.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrafen.sdk.R;

public class PopupAbove extends PopupWindow implements View.OnClickListener {
    private View mWindow;

    public TextView mWarning;

    public PopupAbove(Activity context) {
        super(context);
        mWindow = LayoutInflater.from(context).inflate(R.layout.popup_warning_once, null);

        BitmapDrawable bm = new BitmapDrawable();
        setBackgroundDrawable(bm);
        setFocusable(true);
        setContentView(mWindow);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        initView();

        mWindow.setOnClickListener(this);

    }

    private boolean mTouchCancel;
    private void initView() {
        mTouchCancel = true;
        setOutsideTouchable(true);
        mWindow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs on every touch event, including the first press, so the popup closes as
                // soon as the content is touched.
                if (mTouchCancel)
                    PopupAbove.this.dismiss();
                // Returning false leaves the event unconsumed, so click handling still runs.
                return false;
            }
        });

        mWarning = (TextView) mWindow.findViewById(R.id.warning);
        mWarning.setVisibility(View.VISIBLE);
        mWarning.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        this.dismiss();
    }

    public void setTouchCancel(boolean cancel) {
        // 是否允许触摸时关闭弹窗
        this.mTouchCancel = cancel;
    }

}

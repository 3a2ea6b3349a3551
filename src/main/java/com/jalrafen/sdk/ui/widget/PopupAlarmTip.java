/*
 * A focusable, content-sized popup for a tip text that closes on any touch of its content, on a
 * click of it, or on a touch outside. Unlike PopupAbove it has no switch to keep it open on touch,
 * and the warning text gets no click listener of its own.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrafen.sdk.R;

public class PopupAlarmTip extends PopupWindow implements View.OnClickListener {
    private View mWindow;

    public TextView mWarning;

    public PopupAlarmTip(Context context) {
        super(context);
        mWindow = LayoutInflater.from(context).inflate(R.layout.popup_alarm_tip, null);

        BitmapDrawable bm = new BitmapDrawable();
        setBackgroundDrawable(bm);
        setFocusable(true);
        setContentView(mWindow);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        mWindow.setOnClickListener(this);

        setOutsideTouchable(true);

        mWindow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                PopupAlarmTip.this.dismiss();
                // Not consuming the touch lets the click listener run too; both dismiss.
                return false;
            }
        });

        initView();
    }

    private void initView() {
        mWarning = (TextView) mWindow.findViewById(R.id.warning);
        mWarning.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        this.dismiss();
    }


}

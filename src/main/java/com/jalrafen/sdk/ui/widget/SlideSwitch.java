/*
 * Turns check changes of a Switch into open or close calls on a SlideListener, except while
 * setState is running.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * 开关：用户拨动时回调 open/close；setState 只改状态不回调
 */
public class SlideSwitch extends Switch {

    public interface SlideListener {
        void open();

        void close();
    }

    private SlideListener mListener;
    /**
     * True only inside setState; setChecked runs the checked-change listener synchronously, so the
     * listener sees the flag and returns early.
     */
    private boolean mSetting;

    public SlideSwitch(Context context) {
        this(context, null);
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installed in the constructor; a later setOnCheckedChangeListener call would replace it
        // and stop the open and close callbacks.
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mSetting || mListener == null) {
                    return;
                }
                if (isChecked) {
                    mListener.open();
                } else {
                    mListener.close();
                }
            }
        });
    }

    public void setState(boolean open) {
        mSetting = true;
        // When open already matches the current state, setChecked changes nothing and no listener
        // runs.
        setChecked(open);
        mSetting = false;
    }

    public void setSlideListener(SlideListener listener) {
        mListener = listener;
    }
}

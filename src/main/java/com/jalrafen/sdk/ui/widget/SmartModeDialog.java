/*
 * LinearLayout that inflates layout_smart_mode into itself and sends clicks from two child views
 * to one stored listener. setOnCloseListener stores the listener and binds it straight to the
 * close view. The add view's handler forwards to the same listener, so both views do nothing until
 * it is set.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrafen.sdk.R;

public class SmartModeDialog extends LinearLayout {

    private OnClickListener listener;

    public SmartModeDialog(Context context) {
        super(context);
        initView(context);
    }

    public SmartModeDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SmartModeDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    public void setOnCloseListener(OnClickListener l) {
        listener = l;
        // The close view gets the listener object directly, so passing null removes its click
        // handling.
        findViewById(R.id.xljgg_layout_alarm_guide__close).setOnClickListener(l);
    }

    private void initView(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as the root, the layout's children are attached to this view, and the returned
        // root is this view.
        View rootView = mInflater.inflate(R.layout.layout_smart_mode, this);

        // The listener is read at click time, so one set after construction still receives add
        // clicks.
        rootView.findViewById(R.id.xlljgg_layout_alarm_guide_box_inactive__add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}

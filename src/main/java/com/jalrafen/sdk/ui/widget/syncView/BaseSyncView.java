/*
 * Abstract base for the box sync-status widgets. Each constructor stores the context in mContext
 * for subclasses to build children with. Subclasses implement open/close to expand or collapse and
 * updataView to render a BoxAlarm.
 */
package com.jalrafen.sdk.ui.widget.syncView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;

/**
 * 同步状态view基类
 */
public abstract class BaseSyncView extends LinearLayout {
    protected Context mContext;
    protected BoxAlarm boxAlarm;

    public BaseSyncView(Context context) {
        super(context);
        this.mContext = context;
    }

    public BaseSyncView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public BaseSyncView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    public abstract void open();

    public abstract void close();

    public abstract void updataView(BoxAlarm boxAlarm);
}

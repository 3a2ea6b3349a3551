/*
 * Base for pull-to-refresh headers: the constructor inflates the subclass's layout into this
 * RelativeLayout and then calls initViews. Subclasses supply the layout ID and implement callbacks
 * for state changes, pull distance, refreshing, release, completion and reset.
 */
package com.evrodor.dingbox.common.baseWidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 下拉刷新头部的基类
 */

public abstract class BaseRefreshHeaderLayout extends RelativeLayout {

    private LayoutInflater inflater;


    /** 获取布局的ID **/
    protected abstract int getLayoutId();

    protected abstract void initViews();


    public BaseRefreshHeaderLayout(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        // These abstract calls run inside the superclass constructor, before any subclass field
        // initialisers have executed.
        inflateHeader();
        initViews();
    }

    protected abstract void onStateChanged(int state);

    protected abstract void onPullDistance(int state);

    protected abstract void onRefreshing();

    protected abstract void onReleased();

    protected abstract void onRefreshComplete();

    protected abstract void onReset();


    private void inflateHeader(){
        View header = inflater.inflate(getLayoutId(), this, false);
        addView(header);
    }

}

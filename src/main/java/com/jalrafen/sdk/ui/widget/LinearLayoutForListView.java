/*
 * Rebuilds all its children from a BaseAdapter. setAdapter moves the data-set observer to the new
 * adapter. On every change or invalidation the observer calls bindViews, which drops every child
 * and adds one view per position.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * 竖排显示适配器全部条目的 LinearLayout（用在滚动视图内）
 */
public class LinearLayoutForListView extends LinearLayout {

    /**
     * Kept so setAdapter can unregister the observer from it before switching.
     */
    private BaseAdapter mAdapter;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            bindViews();
        }

        @Override
        public void onInvalidated() {
            bindViews();
        }
    };

    public LinearLayoutForListView(Context context) {
        this(context, null);
    }

    public LinearLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(BaseAdapter adapter) {
        // Unregistering first stops a replaced adapter from rebuilding this layout when its data
        // changes later.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        // Runs for a null adapter too, so passing null clears every child.
        bindViews();
    }

    private void bindViews() {
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // No old view is offered for reuse, so each change makes one getView call per item, 30
            // calls for 30 items.
            addView(mAdapter.getView(i, null, this));
        }
    }
}

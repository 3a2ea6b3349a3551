/*
 * Binds BaseRecyclerAdapter to RecyclerAdapterHelper as its holder type, passes both constructors
 * through unchanged, and fetches for each ViewHolder the helper cached on its item view.
 */
package com.evrodor.dingbox.common.baseWidget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class RecyclerAdapter<T> extends BaseRecyclerAdapter<T, RecyclerAdapterHelper> {

    public RecyclerAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    public RecyclerAdapter(Context context, int mLayoutResId, List<T> data) {
        super(context, mLayoutResId, data);
    }

    @Override
    protected RecyclerAdapterHelper getHolder(RecyclerView.ViewHolder viewHolder) {
        return RecyclerAdapterHelper.getHelper(viewHolder);
    }

}

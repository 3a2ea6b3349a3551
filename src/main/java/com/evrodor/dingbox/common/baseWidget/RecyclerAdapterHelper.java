/*
 * Wraps a RecyclerView.ViewHolder as a BaseAdapterHelper and caches one helper per item view in
 * that view's tag, so a recycled holder reuses the same helper when it is bound again.
 */
package com.evrodor.dingbox.common.baseWidget;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public final class RecyclerAdapterHelper extends BaseAdapterHelper<RecyclerAdapterHelper> {

    protected RecyclerView.ViewHolder viewHolder;

    private RecyclerAdapterHelper(RecyclerView.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        this.views = new SparseArray<View>();
    }

    static RecyclerAdapterHelper getHelper(RecyclerView.ViewHolder viewHolder) {
        RecyclerAdapterHelper holder;
        // The item view's tag is reserved for this helper, because any other non-null tag makes
        // the cast below throw.
        if (viewHolder.itemView.getTag() == null) {
            holder = new RecyclerAdapterHelper(viewHolder);
            viewHolder.itemView.setTag(holder);
        } else {
            holder = (RecyclerAdapterHelper) viewHolder.itemView.getTag();
        }
        return holder;
    }

    @Override
    public View getConvertView() {
        return viewHolder.itemView;
    }

}

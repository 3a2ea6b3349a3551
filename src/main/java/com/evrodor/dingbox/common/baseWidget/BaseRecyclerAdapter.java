/*
 * Base RecyclerView adapter that inflates one layout for every row and keeps its own copy of the
 * items. Subclasses wrap each ViewHolder in a helper through getHolder and fill it in bindItem,
 * which onBindViewHolder calls with the item and its position.
 */
package com.evrodor.dingbox.common.baseWidget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

abstract class BaseRecyclerAdapter<T, H extends RecyclerAdapterHelper> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements DataIO<T> {

    protected final LayoutInflater inflater;

    protected final Context context;

    protected final int layoutId;

    protected final ArrayList<T> items;

    public BaseRecyclerAdapter(Context context, int layoutId) {
        this(context, layoutId, null);
    }

    public BaseRecyclerAdapter(Context context, int layoutId, List<T> items) {
        this.context = context;
        this.layoutId = layoutId;
        this.inflater = LayoutInflater.from(context);
        // Copies the given list, so later changes to the caller's list are not seen; null starts
        // an empty list.
        this.items = items == null ? new ArrayList<T>() : new ArrayList<>(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An anonymous subclass is used because RecyclerView.ViewHolder is abstract; viewType is
        // ignored and every row uses layoutId.
        return new RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(getHolder(holder), getItem(position), position);
    }

    @Override
    public int getItemCount() {
        return size();
    }

    public ArrayList<T> getItems() {
        // Returns the adapter's own list, so edits made through it need a matching notify call to
        // reach the view.
        return items;
    }

    public T getItem(int index) {
        // An index at or past the end gives null instead of throwing, while a negative index still
        // throws.
        return index >= items.size() ? null : items.get(index);
    }

    public int size() {
        return items.size();
    }

    protected abstract H getHolder(RecyclerView.ViewHolder convertView);

    protected abstract void bindItem(H holder, T item, int position);
}

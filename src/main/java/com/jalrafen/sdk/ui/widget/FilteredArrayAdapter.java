/*
 * ArrayAdapter that keeps a full copy of every item in mAllItems next to the visible list, so one
 * filter can narrow the view and a later one can widen it again. Additions and clear update both
 * lists. Filtering runs on the Filter worker thread against a snapshot of the copy, and publishing
 * replaces only the visible list. Changes made through other ArrayAdapter methods, such as insert
 * or remove, reach only the visible list.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ArrayAdapter whose filter keeps the items for which isFilterCondition(item, text) holds.
 */
public abstract class FilteredArrayAdapter<T> extends ArrayAdapter<T> implements Filterable {

    /**
     * Has its own lock because performFiltering reads it off the main thread.
     */
    private final List<T> mAllItems = new ArrayList<T>();

    public FilteredArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    protected abstract boolean isFilterCondition(T item, String constraint);

    @Override
    public void add(T object) {
        synchronized (mAllItems) {
            mAllItems.add(object);
        }
        // The copy is updated first, so the full list is never behind the visible one.
        super.add(object);
    }

    @Override
    public void addAll(Collection<? extends T> collection) {
        synchronized (mAllItems) {
            mAllItems.addAll(collection);
        }
        // While a filter is applied, new items still show in the visible list, matching or not,
        // until the filter runs again.
        super.addAll(collection);
    }

    @Override
    public void addAll(T... items) {
        synchronized (mAllItems) {
            for (T item : items) {
                mAllItems.add(item);
            }
        }
        super.addAll(items);
    }

    @Override
    public void clear() {
        synchronized (mAllItems) {
            mAllItems.clear();
        }
        super.clear();
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter, and a Filter cancels pending work only for its own
        // earlier requests, so requests made through separate instances do not cancel each other.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<T> matched = new ArrayList<T>();
                // A null constraint becomes an empty string, so subclasses never receive null.
                String text = constraint == null ? "" : constraint.toString();
                List<T> snapshot;
                synchronized (mAllItems) {
                    // Copying under the lock protects the loop from concurrent additions while
                    // isFilterCondition runs without the lock.
                    snapshot = new ArrayList<T>(mAllItems);
                }
                for (T item : snapshot) {
                    if (isFilterCondition(item, text)) {
                        matched.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matched;
                results.count = matched.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With auto-notify off, the clear and addAll below fire no events, so the single
                // notifyDataSetChanged covers both; that call also turns auto-notify back on.
                setNotifyOnChange(false);
                // The super calls bypass the overrides, so mAllItems keeps every item while the
                // visible list shrinks to the matches.
                FilteredArrayAdapter.super.clear();
                // Example: with items "apple" and "banana" and a condition testing startsWith, the
                // text "a" leaves only "apple" visible while both stay in mAllItems.
                FilteredArrayAdapter.super.addAll((List<T>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}

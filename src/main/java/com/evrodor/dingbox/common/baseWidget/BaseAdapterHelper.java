package com.evrodor.dingbox.common.baseWidget;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * Base class for list adapter helpers.
 *
 * @param <T> The actual helper object.
 */
abstract class BaseAdapterHelper<T> {

    /**
     * Caches child views by id. A subclass must create this before any setter runs, because
     * findView uses it directly.
     */
    protected SparseArray<View> views;

    /**
     * Returns the simple list item view.
     *
     * @return See {@link View}.
     */
    public abstract View getConvertView();

    /**
     * Sets the text of a TextView.
     *
     * @param viewId The view id.
     * @param text   The text to put in the text view.
     * @return The BaseAdapterHelper for chaining.
     */
    public T setText(int viewId, CharSequence text) {
        // Throws NullPointerException if viewId is not found in the convert view.
        TextView view = findView(viewId);
        view.setText(text);
        return (T) this;
    }

    public T setVisibility(int viewId, int visibility) {
        View view = findView(viewId);
        view.setVisibility(visibility);
        return (T) this;
    }

    public T setOnClickListener(int viewId, View.OnClickListener onClickListener) {
        View view = findView(viewId);
        view.setOnClickListener(onClickListener);
        return (T) this;
    }


    /**
     * Caches each id after its first lookup. A null result is looked up again the next time. A
     * view of the wrong type fails with ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private <V extends View> V findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = getConvertView().findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }
}

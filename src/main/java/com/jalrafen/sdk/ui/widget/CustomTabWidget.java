/*
 * Horizontal LinearLayout used as a tab bar: every child added gets a click listener that selects
 * it by index and then notifies the listener. The selection exists only as each child's selected
 * state, set by setCurrentTab, so the widget stores no current index. Calling setCurrentTab
 * directly does not notify the listener.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 底部标签栏：每个子视图是一个标签，点击时回调 onTabSelectionChanged(index, true)
 */
public class CustomTabWidget extends LinearLayout {

    public interface OnTabSelectionChanged {
        void onTabSelectionChanged(int tabIndex, boolean clicked);
    }

    private OnTabSelectionChanged mListener;

    public CustomTabWidget(Context context) {
        this(context, null);
    }

    public CustomTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Runs for every added child, including children inflated from XML, and replaces any click
     * listener the child already had.
     */
    @Override
    public void onViewAdded(final View child) {
        super.onViewAdded(child);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is read at click time, so it stays correct after children are removed
                // or reordered.
                int index = indexOfChild(v);
                setCurrentTab(index);
                if (mListener != null) {
                    mListener.onTabSelectionChanged(index, true);
                }
            }
        });
    }

    public View getChildTabViewAt(int index) {
        return getChildAt(index);
    }

    /**
     * An index outside 0 to childCount - 1, such as -1, deselects every tab.
     */
    public void setCurrentTab(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    public void setTabSelectionListener(OnTabSelectionChanged listener) {
        mListener = listener;
    }
}

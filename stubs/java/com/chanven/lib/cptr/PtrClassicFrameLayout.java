// Stand-in for the pull-to-refresh library com.chanven.lib:cptr (JCenter only, not on Maven Central): the members the Ding box search screens call.
package com.chanven.lib.cptr;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;

/** Adds load-more: when the list inside (or beside) it is scrolled to its end, the listener is asked for more. */
public class PtrClassicFrameLayout extends PtrFrameLayout {

    private boolean loadMoreEnable;
    private boolean loading;
    private boolean hasMore = true;
    private OnLoadMoreListener onLoadMoreListener;
    private RecyclerView watched;

    public PtrClassicFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadMoreEnable(boolean enable) {
        this.loadMoreEnable = enable;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.onLoadMoreListener = listener;
    }

    public void loadMoreComplete(boolean hasMore) {
        this.loading = false;
        this.hasMore = hasMore;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        RecyclerView list = findList(this);
        if (list == null && getParent() instanceof ViewGroup) {
            list = findList((ViewGroup) getParent());
        }
        if (list != null && list != watched) {
            watched = list;
            list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                        loadMore();
                    }
                }
            });
        }
    }

    /** Asks the listener for the next page unless one is loading or the last said there is no more. */
    public void loadMore() {
        if (loadMoreEnable && !loading && hasMore && onLoadMoreListener != null) {
            loading = true;
            onLoadMoreListener.loadMore();
        }
    }

    private static RecyclerView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RecyclerView) {
                return (RecyclerView) child;
            }
            if (child instanceof ViewGroup) {
                RecyclerView found = findList((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

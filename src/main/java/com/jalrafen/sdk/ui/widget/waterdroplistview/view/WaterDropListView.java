/*
 * Reports pull-to-refresh and load-more to an IWaterDropListViewListener. A refresh fires when a
 * touch ends more than 60 dip below where it began while the first row is the first visible one. A
 * load-more fires from onScroll when the last row comes into view in a list with more rows than
 * fit. mRefreshing and mLoadingMore hold each event off until stopRefresh or stopLoadMore clears
 * them.
 */
package com.jalrafen.sdk.ui.widget.waterdroplistview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView with pull to refresh (drag down at the top) and load more (scroll to the end).
 * The listener is told once per refresh/load until stopRefresh/stopLoadMore.
 */
public class WaterDropListView extends ListView implements AbsListView.OnScrollListener {

    public interface IWaterDropListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Multiplied by display density in onTouchEvent; at density 3 the finger must travel more than
     * 180 px.
     */
    private static final float PULL_DISTANCE_DIP = 60;

    private IWaterDropListViewListener mListener;
    private boolean mPullRefreshEnable = true;
    private boolean mPullLoadEnable = true;
    private boolean mRefreshing;
    private boolean mLoadingMore;
    /**
     * -1 means no down was seen for the current gesture, so an up on its own counts as no pull.
     */
    private float mDownY = -1;

    public WaterDropListView(Context context) {
        this(context, null);
    }

    public WaterDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is its own scroll listener; a later setOnScrollListener call replaces it and
        // ends load-more.
        super.setOnScrollListener(this);
    }

    public void setWaterDropListViewListener(IWaterDropListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void startRefresh() {
        if (mRefreshing) {
            return;
        }
        // Set before calling the listener, so a nested startRefresh from inside onRefresh returns
        // early.
        mRefreshing = true;
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    public void stopRefresh() {
        mRefreshing = false;
    }

    /**
     * Ends the refresh; a failed one shows tip when there is one
     */
    public void stopRefresh(boolean success, String tip) {
        mRefreshing = false;
        if (!success && tip != null && tip.length() > 0) {
            android.widget.Toast.makeText(getContext(), tip, android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    public void stopLoadMore() {
        mLoadingMore = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Upward drags give a negative distance and never refresh.
                float pulled = mDownY < 0 ? 0 : ev.getY() - mDownY;
                mDownY = -1;
                if (mPullRefreshEnable && getFirstVisiblePosition() == 0
                        && pulled > PULL_DISTANCE_DIP * getResources().getDisplayMetrics().density) {
                    startRefresh();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 20 items, 8 visible and the first visible at 12, 12 + 8 reaches 20 and loading
        // starts; with 5 items all visible, nothing fires. Without a listener the flag stays
        // clear, so the check runs again on the next scroll.
        if (mPullLoadEnable && !mLoadingMore && totalItemCount > visibleItemCount
                && firstVisibleItem + visibleItemCount >= totalItemCount && mListener != null) {
            mLoadingMore = true;
            mListener.onLoadMore();
        }
    }
}

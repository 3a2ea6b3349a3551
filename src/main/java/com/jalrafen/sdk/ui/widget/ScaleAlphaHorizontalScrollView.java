/*
 * Horizontal scroll view that fills its single child container from a BaseAdapter and reports
 * scroll-state changes (touch scrolling, fling, idle) to a listener. Touch events set the state
 * and post scrollRunnable on mHandler. After the finger lifts, the runnable polls getScrollX every
 * 50 ms and reports IDLE once two reads in a row match. getAnimator separately builds a
 * shrink-and-fade animation for any view.
 */
package com.jalrafen.sdk.ui.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;

public class ScaleAlphaHorizontalScrollView extends HorizontalScrollView {
    Context mContext;
    ViewGroup parent;
    int widthSpec;
    String TAG =  ScaleAlphaHorizontalScrollView.class.getSimpleName();

    public ScaleAlphaHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        setSmoothScrollingEnabled(true);
    }

    /**
     * The view must already hold one child, for example from XML. That child's views are all
     * replaced by one view per adapter position, each created with a null convertView. A null
     * adapter leaves the child untouched.
     */
    public void setAdapter(BaseAdapter mAdapter) throws ZeroChildException {
        if (getChildCount() == 0) {
            throw new ZeroChildException("CenterLockHorizontalScrollView must have one child");
        }
        if (getChildCount() != 0 && mAdapter != null) {
            parent = (ViewGroup) this.getChildAt(0);
            parent.removeAllViews();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View v = mAdapter.getView(i, null, parent);
                parent.addView(v);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the most recent width MeasureSpec handed down by the parent before normal
        // measuring runs.
        widthSpec = widthMeasureSpec;
        Log.d(TAG, "width: " + widthSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The Handler is bound to the thread that constructs the view, so onTouchEvent and
     * scrollRunnable share one queue and the polling runs on that thread.
     */
    private Handler mHandler = new Handler() {};

    public void setOnScrollStateChangedListener(ScrollViewListener l) {
        this.scrollViewListener = l;
    }

    private ScrollViewListener scrollViewListener;

    public interface ScrollViewListener {

        public void onScrollChanged( ScrollType scrollType);

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // Finger lifted: the state becomes FLING and polling starts. The listener hears FLING
            // from the runnable's first run, not from here.
            case MotionEvent.ACTION_UP:
                scrollType = ScrollType.FLING;
                mHandler.post(scrollRunnable);
                break;
            // Each move reports TOUCH_SCROLL at once. The runnable posted here returns without
            // effect, because it only acts in FLING.
            case MotionEvent.ACTION_MOVE:
                scrollType = ScrollType.TOUCH_SCROLL;
                if (scrollViewListener != null) {
                    scrollViewListener.onScrollChanged(scrollType);
                }
                mHandler.post(scrollRunnable);
                break;

        }
        return super.onTouchEvent(ev);
    }

    /**
     * Start value that getScrollX is unlikely to equal, so the first poll after ACTION_UP reports
     * FLING and stores the real position.
     */
    private int currentX = -9999999;
    private ScrollType scrollType = ScrollType.IDLE;
    /**
     * Delay in milliseconds between scroll-position checks while in FLING.
     */
    private int scrollDealy = 50;

    enum ScrollType {
        IDLE, TOUCH_SCROLL, FLING
    }

    // Polls the scroll position until it stops changing, then reports IDLE
    private Runnable scrollRunnable = new Runnable() {

        @Override
        public void run() {
            // Example: at the first run scrollX is 300, so FLING is reported, currentX becomes 300
            // and the check repeats in 50 ms. If scrollX is still 300 then, IDLE is reported and
            // polling ends.
            if (scrollType == ScrollType.FLING) {
                if (getScrollX() == currentX) {
                    scrollType = ScrollType.IDLE;
                    if (scrollViewListener != null)
                        scrollViewListener.onScrollChanged( scrollType);
                    mHandler.removeCallbacks(this);
                } else {
                    scrollType = ScrollType.FLING;
                    if (scrollViewListener != null)
                        scrollViewListener.onScrollChanged(scrollType);
                    currentX = getScrollX();
                    mHandler.postDelayed(this, scrollDealy);
                }
            }
        }
    };

    /**
     * Returns an unstarted one-second animator that takes the view from full size and opacity to
     * half of each. The caller starts it.
     */
    public ObjectAnimator getAnimator(View v) {
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0.5f);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.5f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.5f);
        return ObjectAnimator.ofPropertyValuesHolder(v, scaleX, scaleY, alpha).setDuration(1000);
    }
}

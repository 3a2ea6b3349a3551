/*
 * Turns a ViewPager into a looping pager by wrapping the caller's adapter with one extra page at
 * each end: page 0 shows the last real item, and the final page shows the first. setAdapter
 * installs the wrapper and opens on page 1. The listener installed by setOnPageChangeListener
 * forwards every callback. Once scrolling settles on an end page, it jumps without animation to
 * the real page that end mirrors, so the looping needs that method to be called. Touch handling
 * asks the parent to leave mostly horizontal drags to this pager.
 */
package com.evrodor.dingbox.common.baseWidget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class CycleViewPager extends ViewPager {

    private static final String TAG = CycleViewPager.class.getSimpleName();

    private InnerPagerAdapter pagerAdapter;
    /**
     * Touch position of the last ACTION_DOWN; move and up deltas are measured from it.
     */
    float downX;
    float downY;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                float moveX = ev.getX();
                float moveY = ev.getY();
                float deltaX = moveX - downX;
                float deltaY = moveY - downY;

                // A drag whose horizontal distance is at least its vertical one, in either
                // direction, stops the parent from intercepting; dx -30 with dy 10 does so, while
                // dx 5 with dy 20, or both deltas 0, hands control back.
                if (deltaX > 0 && deltaX >= Math.abs(deltaY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if (deltaX < 0 && Math.abs(deltaX) >= Math.abs(deltaY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                float moveX = ev.getX();
                float moveY = ev.getY();
                float deltaX = moveX - downX;
                float deltaY = moveY - downY;

                if (deltaX > 0 && deltaX >= Math.abs(deltaY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if (deltaX < 0 && Math.abs(deltaX) >= Math.abs(deltaY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        pagerAdapter = new InnerPagerAdapter(adapter);
        super.setAdapter(pagerAdapter);
        // Position 1 is the first real item, since position 0 is the end copy of the last one.
        setCurrentItem(1);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // The wrapper is installed even for a null listener, because it also performs the jump at
        // the ends.
        super.setOnPageChangeListener(new InnerOnPageChangeListener(listener));
    }

    protected CycleViewPager() {
        super(null);
    }

    public CycleViewPager(Context context) {
        super(context);
    }

    public CycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private class InnerPagerAdapter extends PagerAdapter {

        private PagerAdapter wrappedAdapter;

        public InnerPagerAdapter(PagerAdapter adapter) {
            this.wrappedAdapter = adapter;
            // Changes in the wrapped adapter are passed on, so the pager recounts its padded
            // pages.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    InnerPagerAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    InnerPagerAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            // An empty wrapped adapter gives a count of 0, so no padding pages are made.
            if (wrappedAdapter.getCount() == 0) {
                return 0;
            }
            // One extra page at each end: 3 real items give 5 pages.
            return wrappedAdapter.getCount() + 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return wrappedAdapter.isViewFromObject(view, o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int targetPosition;

            // With 3 real items, pages 0 to 4 map to items 2, 0, 1, 2, 0.
            if (position == 0) {
                targetPosition = wrappedAdapter.getCount() - 1;
            } else if (position == wrappedAdapter.getCount() + 1) {
                targetPosition = 0;
            } else {
                targetPosition = position - 1;
            }

            return wrappedAdapter.instantiateItem(container, targetPosition);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            wrappedAdapter.destroyItem(container, position, object);
        }
    }

    private class InnerOnPageChangeListener implements OnPageChangeListener {
        private OnPageChangeListener listener;
        /**
         * Last page reported by onPageSelected, starting from the pager's current item when this
         * listener is built.
         */
        private int currentPosition;

        public InnerOnPageChangeListener(OnPageChangeListener listener) {
            this.listener = listener;
            this.currentPosition = getCurrentItem();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }

            // pagerAdapter is read here, so setAdapter must have run before scrolling settles.
            if (state == ViewPager.SCROLL_STATE_IDLE) {

                // With 3 real items there are 5 pages: settling on page 4 jumps to page 1, and
                // settling on page 0 jumps to page 3, count minus 2.
                if (currentPosition == pagerAdapter.getCount() - 1) {

                    setCurrentItem(1, false);

                } else if (currentPosition == 0) {

                    setCurrentItem(pagerAdapter.getCount() - 2, false);

                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (listener != null) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // onPageSelected updates this value, and the idle check above reads it.
            currentPosition = position;

            if (listener != null) {
                listener.onPageSelected(position);
            }
        }
    }
}

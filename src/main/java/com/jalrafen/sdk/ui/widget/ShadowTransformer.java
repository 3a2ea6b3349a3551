/*
 * ViewPager page transformer and page-change listener built on a FriendPagerAdapter. transformPage
 * scales and fades each page according to its offset, and does nothing while the adapter holds one
 * page or none. onPageSelected maps the pager position through adapter.getRealPosition before
 * telling the listener. isNotifyDataChanged sets a one-shot flag: the next transform of the
 * current page in the (-1,1] band resets it to full size and opacity, then clears the flag.
 */
package com.jalrafen.sdk.ui.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalrafen.sdk.ui.feature.friends.FriendPagerAdapter;

public class ShadowTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {
    private ViewPager mViewPager;
    private FriendPagerAdapter adapter;
    boolean isDataChanged = false;

    public ShadowTransformer(ViewPager viewPager, FriendPagerAdapter adapter,
        PageSelectedListener listener) {
        this.mViewPager = viewPager;
        this.adapter = adapter;
        this.mPageSelectedListener = listener;

        // Only the change listener is installed here, replacing any set earlier. Registering this
        // object as the page transformer happens elsewhere.
        viewPager.setOnPageChangeListener(this);

    }

    /**
     * Sets the flag that transformPage reads and clears.
     */
    public void  isNotifyDataChanged() {
        isDataChanged = true;
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override public void transformPage(View page, float position) {
        if (adapter.getCount() > 1) {
            // Far-left pages are scaled to 0.2 but their alpha is not touched, so it keeps its
            // last value.
            if (position < -1) { // [-Infinity,-1)
                page.setScaleX(0.2f);
                page.setScaleY(0.2f);
            } else if (position <= 0) { // [-1,0]
                // Example: position -0.5 gives 0.5 - 0.1 = 0.4. Position -1 gives 0.3 and position
                // 0 gives 0.5.
                float scaleFactor = (float) (0.5f - (0 - position) * 0.2);
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);

                float temp_scale = (float) (0.5f - (0 - position) * 0.2);
                page.setAlpha(temp_scale);
                page.setAlpha(temp_scale);

                // Each page's tag must hold its Integer index, which is unboxed here and compared
                // with the current item.
                if ((int) page.getTag() == mViewPager.getCurrentItem() && isDataChanged) {
                    isDataChanged = false;
                    page.setScaleX(1);
                    page.setScaleY(1);

                    page.setAlpha(1);
                    page.setAlpha(1);
                }

            } else if (position <= 1) { // (0,1]
                // Example: position 0.5 gives 1 - 0.25 = 0.75. Position 1 gives full size, and
                // values just above 0 give about 0.5.
                float scaleFactor = (float) (1f - (1 - position) * 0.5);
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);

                float temp_scale = (float) (1f - (1 - position) * 0.5);
                page.setAlpha(temp_scale);
                page.setAlpha(temp_scale);

                if ((int) page.getTag() == mViewPager.getCurrentItem() && isDataChanged) {
                    isDataChanged = false;
                    page.setScaleX(1);
                    page.setScaleY(1);

                    page.setAlpha(1);
                    page.setAlpha(1);
                }

            } else if (position <= 2) { // (1,2]
                // Mirrors the previous band: position 1.5 gives 0.75 and position 2 gives 0.5.
                float scaleFactor = (float) (1f - (position - 1) * 0.5);
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);

                float temp_scale = (float) (1f - (position - 1) * 0.5);
                page.setAlpha(temp_scale);
                page.setAlpha(temp_scale);

            } else if (position <= 3) { // (2,3]
                // Example: position 2.5 gives 0.5 - 0.1 = 0.4, and position 3 gives 0.3.
                float scaleFactor = (float) (0.5f - (position - 2) * 0.2);
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);

                float temp_scale = (float) (0.5f - (position - 2) * 0.2);
                page.setAlpha(temp_scale);
                page.setAlpha(temp_scale);

            } else { // (3,+Infinity]
                // Scaled to 0.2 like the far-left pages, again leaving alpha unchanged.
                page.setScaleX(0.2f);
                page.setScaleY(0.2f);
            }
        }
    }

    private PageSelectedListener mPageSelectedListener;

    /**
     * Pager positions are converted with getRealPosition before being passed on.
     */
    @Override public void onPageSelected(int position) {
        if (mPageSelectedListener != null) {
            mPageSelectedListener.onPageSelected(adapter.getRealPosition(position));
        }
    }

    @Override public void onPageScrollStateChanged(int state) {

    }

    public interface PageSelectedListener {
        void onPageSelected(int position);
    }

}

/*
 * Walks the user through two tip screens before scanning a box barcode. The step field records
 * which screen is showing. The OK button moves from step one to step two and, on step two, opens
 * the scanner; the back arrow and handleBack move from step two to step one or, on step one, leave
 * the activity. Step two shows a two-page ViewPager that an Rx interval turns every three seconds;
 * it starts and stops with the step change and stops when the view is destroyed. A scan result, or
 * the top-right button, is passed on to SearchBindActivity.showSearchFragment.
 */
package com.evrodor.dingbox.ui.box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.ui.barcode.DeviceCaptureActivity;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.base.BaseFragment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import me.relex.circleindicator.CircleIndicator;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

/**
 * 配对盒子的相关提示
 */
public class HomeSearchBoxTipsFragment extends BaseFragment {
    /**
     * The only two values ever given to step; every click handler compares against them
     * explicitly.
     */
    private static final int STEP_1_FIRST = 0;
    private static final int STEP_2_SECOND = 1;

    private TextView tvTitle;
    private TextView tipsOne;
    private TextView tipsTwo;
    private TextView tvNext;
    private ImageView ivBack;
    private View topBar;
    private ImageView tipImage;
    private View viewPagerLayout;
    private ViewPager viewPager;
    private CircleIndicator indicator;

    private int step = STEP_1_FIRST;
    private TipsPagerAdapter pagerAdapter;
    /**
     * The running auto-switch subscription, or null after stopAutoSwitch has cancelled it.
     */
    private Subscription subscription;

    public static HomeSearchBoxTipsFragment newInstance() {
        return new HomeSearchBoxTipsFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_firstsearchtips_layout;
    }

    @Override
    public void initViews(View view) {
        topBar = view.findViewById(R.id.ding_topbar);
        ivBack = (ImageView) view.findViewById(R.id.iv_back);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvNext = (TextView) view.findViewById(R.id.tv_next);

        //  top bar
        tvNext.setText(R.string.ding_bind_bt_scan);
        tvNext.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
        // Hidden on step one; showStepTwo reveals it, and clicking it searches with an empty
        // keyword.
        tvNext.setVisibility(View.INVISIBLE);
        //  tips
        tipsOne = (TextView) view.findViewById(R.id.ding_fragment_firstsearchtips_layout_tips1);
        tipsTwo = (TextView) view.findViewById(R.id.ding_fragment_firstsearchtips_layout_tips2);

        topBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_blue));
        ivBack.setImageResource(R.drawable.ding_back_blue_icon);
        tvTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
        tvTitle.setText(getString(R.string.ding_box_add_btn));

        //  tip image
        tipImage = (ImageView) view.findViewById(R.id.ding_fragment_firstsearchtips_layout_img);
        tipImage.setVisibility(View.VISIBLE);
        //  viewPager layout
        viewPagerLayout = view.findViewById(R.id.ding_fragment_firstsearchtips_layout_viewpager_layout);
        viewPagerLayout.setVisibility(View.GONE);

        indicator = (CircleIndicator) view.findViewById(R.id.ding_fragment_firstsearchtips_layout__indicator);
        viewPager = (ViewPager) view.findViewById(R.id.ding_fragment_firstsearchtips_layout_viewpager);
        // Null tips make the adapter report two pages, matching the two images instantiateItem
        // sets.
        pagerAdapter = new TipsPagerAdapter(getActivity(), null);
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);

        TextView tvOk = (TextView) view.findViewById(R.id.ding_fragment_firstsearchtips_layout_ok);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (step == STEP_1_FIRST) {
                    showStepTwo();
                    step = STEP_2_SECOND;
                } else if (step == STEP_2_SECOND) {
                    openScanner();
                }
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (step == STEP_1_FIRST) {
                    ((BaseActivity) getActivity()).goBack();
                } else if (step == STEP_2_SECOND) {
                    showStepOne();
                    step = STEP_1_FIRST;
                }
            }
        });

        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchWithoutBarcode();
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void onDestroyView() {
        // Stops the interval before the views are torn down, so no later tick reaches a pager that
        // is being destroyed.
        stopAutoSwitch();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked. The scanned text is read from the barcodeDate extra and
        // passed on; an empty or null value leaves the activity's stored keyword unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("barcodeDate");

            ((SearchBindActivity) getActivity()).showSearchFragment(result);
        }
    }

    /**
     * An empty keyword makes showSearchFragment reuse whatever keyword the activity already holds.
     */
    private void searchWithoutBarcode() {
        ((SearchBindActivity) getActivity()).showSearchFragment("");
    }

    private void openScanner() {
        Intent intent = new Intent(getActivity(), DeviceCaptureActivity.class);
        startActivityForResult(intent, 10);
    }

    /**
     * Same transitions as the back arrow; SearchBindActivity calls this when the back key arrives
     * with an empty back stack and this fragment is the visible one.
     */
    public void handleBack() {
        if (step == STEP_1_FIRST) {
            ((BaseActivity) getActivity()).goBack();
        } else if (step == STEP_2_SECOND) {
            showStepOne();
            step = STEP_1_FIRST;
        }
    }

    private void showStepTwo() {
        tipsOne.setText(R.string.ding_bind_step2_tip1);
        tipsTwo.setVisibility(View.INVISIBLE);
        tvNext.setVisibility(View.VISIBLE);
        tipImage.setVisibility(View.GONE);
        viewPagerLayout.setVisibility(View.VISIBLE);

        startAutoSwitch();
    }

    private void showStepOne() {
        tipsOne.setText(R.string.ding_bind_tip1);
        tipsTwo.setVisibility(View.VISIBLE);
        tvNext.setVisibility(View.INVISIBLE);
        tipImage.setVisibility(View.VISIBLE);
        viewPagerLayout.setVisibility(View.GONE);

        stopAutoSwitch();
    }

    /**
     * Cancels any earlier subscription first, so repeated entries into step two never run two
     * timers at once. In RxJava 1, Observable.interval emits on the computation scheduler by
     * default, so each tick hops to the UI thread before it touches the pager.
     */
    public void startAutoSwitch() {
        stopAutoSwitch();
        subscription = Observable.interval(3L, TimeUnit.SECONDS).subscribe(new Subscriber() {

            @Override
            public void onCompleted() { }

            @Override
            public void onError(Throwable e) { }

            @Override
            public void onNext(Object o) {
                onTick((Long) o);
            }

            void onTick(Long tick) {
                // getActivity() returns null after detachment, and the tick is then dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int next = viewPager.getCurrentItem() + 1;
                            // Modulo 2 alternates the two pages: from page 1, next is 2, which
                            // wraps to 0.
                            viewPager.setCurrentItem(next % 2);
                        }
                    });
                }
            }
        });
    }

    public void stopAutoSwitch() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    /**
     * Each page is a bare ImageView that is also the page's key object, so isViewFromObject
     * compares by identity.
     */
    private static class TipsPagerAdapter extends PagerAdapter {
        private Context context;
        private List<String> tips;
        private int[] imageSize;

        public TipsPagerAdapter(Context context, List<String> tips) {
            this.context = context;
            this.tips = tips;
            this.imageSize = computeImageSize();
        }

        @Override
        public int getCount() {
            return tips != null ? tips.size() : 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = imageSize[0];
            params.height = imageSize[1];
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Any position beyond 1 would get an ImageView with no image; with null tips, only
            // positions 0 and 1 exist.
            if (position == 0) {
                imageView.setImageResource(R.drawable.ding_tips_img_1);
            } else if (position == 1) {
                imageView.setImageResource(R.drawable.ding_tips_img_2);
            }

            container.addView(imageView);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private int[] computeImageSize() {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Height is 35.2% of the screen height, and width is 0.7446 of that height: a
            // 1920-pixel screen gives 675 high and 502 wide, with each value truncated by the int
            // cast.
            int height = (int) (metrics.heightPixels * 0.352f);
            int width = (int) (height * 0.7446f);

            return new int[]{width, height};
        }
    }
}

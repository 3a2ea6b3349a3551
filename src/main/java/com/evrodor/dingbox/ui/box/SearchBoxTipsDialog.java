/*
 * Shows a two-step guide, driven by the step field. Step 0 shows a still image and two tips. Step
 * 1 swaps in a two-page image pager that advances every three seconds and shows a skip button. OK
 * moves from step 0 to step 1, and on step 1 it calls the listener's onOk. Back returns from step
 * 1 to step 0 or dismisses on step 0. Skip calls onSkip and then dismisses. Building the views
 * also stores a first-use flag in LocalConfig.
 */
package com.evrodor.dingbox.ui.box;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import me.relex.circleindicator.CircleIndicator;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

/**
 * @Title : SearchBoxTipsDialog
 * @Description : ~找药盒提示对话框~
 */

public class SearchBoxTipsDialog extends BaseDialogFragment {
    private View topBar;
    private ImageView backButton;
    private TextView titleText;
    private TextView nextText;
    private TextView tips1Text;
    private TextView tips2Text;
    private ImageView tipsImage;
    private View viewPagerLayout;
    private ViewPager viewPager;
    private CircleIndicator indicator;
    private TipsPagerAdapter pagerAdapter;
    private OnOkListener okListener;
    /**
     * Holds the running pager timer so it can be stopped when leaving step 1 or when the view is
     * destroyed. It is null while no timer runs.
     */
    private Subscription autoScrollSubscription;
    /**
     * 0 is the still-image step and 1 the pager step. Only the click handlers change it;
     * showStepOne and showStepTwo change views only.
     */
    private int step = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Dialog_Title);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_firstsearchtips_layout;
    }

    @Override
    public void initViews(View view) {
        // Stored as soon as the views are built, before any button is pressed, so the flag is set
        // even if the dialog is closed at once.
        LocalConfig.putBooleanPref("localconfig_firstuse_key", true);
        topBar = view.findViewById(R.id.ding_topbar);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        nextText = (TextView) view.findViewById(R.id.tv_next);
        nextText.setText(R.string.ding_bind_bt_scan);
        nextText.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.ding_white));
        // Skip stays hidden on step 0; showStepTwo reveals it.
        nextText.setVisibility(View.INVISIBLE);
        tips1Text = (TextView) view
                .findViewById(R.id.ding_fragment_firstsearchtips_layout_tips1);
        tips2Text = (TextView) view
                .findViewById(R.id.ding_fragment_firstsearchtips_layout_tips2);
        topBar.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.ding_blue));
        backButton.setImageResource(R.drawable.ding_back_blue_icon);
        titleText.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.ding_white));
        titleText.setText(this.getString(R.string.ding_box_add_btn));

        tipsImage = ((ImageView) view
                .findViewById(R.id.ding_fragment_firstsearchtips_layout_img));
        tipsImage.setVisibility(View.VISIBLE);

        viewPagerLayout = view
                .findViewById(R.id.ding_fragment_firstsearchtips_layout_viewpager_layout);

        // The pager is hidden on step 0, and the still image stands in its place.
        viewPagerLayout.setVisibility(View.GONE);

        indicator = ((CircleIndicator) view
                .findViewById(R.id.ding_fragment_firstsearchtips_layout__indicator));
        viewPager = ((ViewPager) view
                .findViewById(R.id.ding_fragment_firstsearchtips_layout_viewpager));
        // No tip list is passed, so the adapter reports two pages, one per tips image.
        pagerAdapter = new TipsPagerAdapter(getActivity(), null);
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);
        ((TextView) view
                .findViewById(R.id.ding_fragment_firstsearchtips_layout_ok))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // On step 1 OK only notifies the listener. The dialog does not dismiss
                        // itself here.
                        if (step == 0) {
                            SearchBoxTipsDialog.this.showStepTwo();
                            step = 1;
                        } else if (step == 1) {
                            if (SearchBoxTipsDialog.this.okListener != null) {
                                SearchBoxTipsDialog.this.okListener.onOk();
                            }
                        }
                    }
                });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back steps from the pager view to the still view, and from step 0 it closes the
                // dialog.
                if (step == 0) {
                    SearchBoxTipsDialog.this.dismissSafely();
                } else if (step == 1) {
                    SearchBoxTipsDialog.this.showStepOne();
                    step = 0;
                }
            }
        });
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener hears onSkip before the dialog is dismissed.
                if (okListener != null) {
                    okListener.onSkip();
                }
                dismissSafely();
            }
        });

    }

    private void showStepTwo() {
        tips1Text.setText(R.string.ding_bind_step2_tip1);
        tips2Text.setVisibility(View.INVISIBLE);
        nextText.setVisibility(View.VISIBLE);
        tipsImage.setVisibility(View.GONE);
        viewPagerLayout.setVisibility(View.VISIBLE);
        // The timer starts only once the pager is visible.
        startAutoScroll();
    }

    private void showStepOne() {
        tips1Text.setText(R.string.ding_bind_tip1);
        tips2Text.setVisibility(View.VISIBLE);
        nextText.setVisibility(View.INVISIBLE);
        tipsImage.setVisibility(View.VISIBLE);
        viewPagerLayout.setVisibility(View.GONE);
        // Stops the timer along with hiding the pager, so nothing scrolls a hidden view.
        stopAutoScroll();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Stops the timer before the view is torn down, so no tick touches a pager whose view is
        // gone.
        stopAutoScroll();
        super.onDestroyView();
    }

    @Override
    public void initData() {

    }

    @Override
    public void initArgs() {

    }

    public void startAutoScroll() {
        // Stops any running timer first, so repeated calls never leave two timers advancing the
        // pager.
        stopAutoScroll();
        // Observable.interval emits off the main thread, on RxJava's computation scheduler, so
        // each tick posts its page change to the UI thread. The first tick comes 3 seconds after
        // subscribing.
        autoScrollSubscription = Observable.interval(3, TimeUnit.SECONDS)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                        scrollToNext((Long) o);
                    }

                    public void scrollToNext(final Long aLong) {
                        // Ticks that arrive after the dialog is detached find no activity and are
                        // skipped.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The next page wraps modulo 2: from page 0 it goes to 1, and
                                    // from page 1 it goes to 2 % 2 = 0, so the two images
                                    // alternate.
                                    int current = viewPager.getCurrentItem();
                                    current += 1;
                                    viewPager.setCurrentItem(current % 2);
                                }
                            });
                    }
                });
    }

    public void stopAutoScroll() {
        if (autoScrollSubscription != null
                && !autoScrollSubscription.isUnsubscribed()) {
            autoScrollSubscription.unsubscribe();
            // Cleared so a later check sees no running timer.
            autoScrollSubscription = null;
        }
    }

    public void setOnOkListener(OnOkListener okListener) {
        this.okListener = okListener;
    }

    public interface OnOkListener {
        void onOk();
        void onSkip();
    }

    /**
     * Builds each page as an ImageView sized from the screen height, with one fixed drawable per
     * position.
     */
    private static class TipsPagerAdapter extends PagerAdapter {
        private Context context;
        private List<String> tips;
        private int[] imageSize;

        public TipsPagerAdapter(Context context, List<String> tips) {
            this.context = context;
            this.tips = tips;
            imageSize = computeImageSize();
        }

        @Override
        public int getCount() {
            // A null tips list gives two pages, matching the two images chosen in instantiateItem.
            return tips != null ? tips.size() : 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its ImageView itself, as returned by instantiateItem.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(context);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = imageSize[0];
            params.height = imageSize[1];
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // Positions other than 0 and 1 get an ImageView with no image.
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
            // Removes the same ImageView that instantiateItem added and returned.
            container.removeView((View) object);
        }

        private int[] computeImageSize() {
            // Height is 35.2% of the screen height and width is 0.7446 of that height, each
            // truncated to int. For example, 1920 px gives height (int)675.84 = 675 and width
            // (int)502.605 = 502.
            int height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.352f);
            int width = (int) (height * 0.7446f);

            return new int[]{width, height};
        }
    }
}

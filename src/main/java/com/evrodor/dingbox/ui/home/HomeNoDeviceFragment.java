/*
 * Shows the home screen for when no box is bound. It has a full-width ViewPager of campaign images
 * that advances every three seconds, an add button that opens the bind flow, a status card that
 * the host activity fills, and a red dot for family notifications. initViews must run before
 * initData, because initData fills the shared imageUrls list and notifies the adapter that
 * initViews built. Image URLs come from the fragment arguments, or through showCampaignPics,
 * either from a server response or from the semicolon-joined copy it saved earlier.
 * refreshRedPoint runs on each resume, and the auto-scroll timer is stopped when the view is
 * destroyed.
 */
package com.evrodor.dingbox.ui.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.config.BoxConfig;
import com.evrodor.dingbox.data.api.DingFamilyApi;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResCampaignPics;
import com.evrodor.dingbox.data.response.ResFamilyNotifycation;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.ui.BoxHomeActivity;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.box.SearchBindActivity;
import com.evrodor.dingbox.ui.box.SearchBoxTipsDialog;
import com.evrodor.dingbox.ui.record.RecordListActivity;
import com.evrodor.dingbox.utils.IntentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements the host's picture and status callbacks so BoxHomeActivity can push campaign images
 * and connection status into this screen; both callbacks touch views bound in initViews.
 */
public class HomeNoDeviceFragment extends BaseFragment implements BoxHomeActivity.HomePicCallBack,
        BoxHomeActivity.StatusCallBack {

    private ViewPager viewPager;
    private NoDevicePagerAdapter adapter;

    private TextView addButton;
    private CardView statusCard;
    private TextView statusTips;
    private TextView statusSubTips;
    private ImageView statusTagIcon;
    private TextView statusButton;

    private ViewGroup familyRecordContainer;

    private TextView familyRecordView;
    private TextView titleView;
    private TextView nextView;
    private View backButton;
    private ImageView redPoint;

    /**
     * Handle for the running three-second scroll timer; it is null when none runs, and
     * stopAutoScroll clears it.
     */
    private Subscription autoScrollSubscription;
    /**
     * Created lazily by getFamilyApi and reused for every later notification request.
     */
    private DingFamilyApi familyApi;
    /**
     * The adapter is given this same list object, so clearing or adding here changes the pager's
     * pages once notifyDataSetChanged is called.
     */
    private List<String> imageUrls = new ArrayList<>();
    private SearchBoxTipsDialog  tipsDialog = null;

    /**
     * Stores the list under the key that initData reads back. An empty list makes initData fall
     * back to the stored URLs, while a null list makes it return without loading any.
     */
    public static HomeNoDeviceFragment newInstance(ArrayList<String> imageUrls) {
        HomeNoDeviceFragment homeNoDeviceFragment = new HomeNoDeviceFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("noDeviceImageUrls_key", imageUrls);
        homeNoDeviceFragment.setArguments(bundle);

        return homeNoDeviceFragment;
    }


    @Override public int getLayoutId() {
        return R.layout.ding_activity_home_nodevice;
    }


    @Override
    public void initViews(View parentView) {

        RelativeLayout mTopBar = (RelativeLayout)parentView.findViewById(R.id.ding_topbar);
        mTopBar.setBackgroundColor(getResources().getColor(R.color.ding_bg));

        titleView=(TextView)parentView.findViewById(R.id.tv_title);
        nextView=(TextView)parentView.findViewById(R.id.tv_next);
        nextView.setVisibility(View.GONE);

        familyRecordView = (TextView)parentView.findViewById(R.id.ding_activity_home_family_record);

        backButton = parentView.findViewById(R.id.iv_back);
        redPoint = (ImageView) parentView.findViewById(R.id.red_point);


            // With a provider configured, the title is the default box name and the user-center
            // button shows only when the provider is enabled. Without one, the app name is shown
            // and the button is hidden. The click listener below is attached in every case.
            if (BoxConfig.getProvider() != null) {
                titleView.setText(R.string.ding_boxdefaultname);
                if (BoxConfig.getProvider().isEnabled()) {
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.GONE);
                }
            } else {

                backButton.setVisibility(View.GONE);
                titleView.setText(R.string.ding_name);

            }
        backButton.setBackgroundResource(R.drawable.ding_user_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.startUserCenter(getActivity());
            }
        });
        viewPager = (ViewPager) parentView.findViewById(
                R.id.ding_activity_home_nodevice_layout_viewpager);
        // The adapter starts empty and only gets pages once initData or showCampaignPics fills
        // imageUrls.
        adapter = new NoDevicePagerAdapter(getActivity(),imageUrls);
        viewPager.setAdapter(adapter);
        adjustViewPagerLayout();

        addButton = (TextView) parentView.findViewById(R.id.ding_activity_home_addButton);

        addButton.setVisibility(View.VISIBLE);

        statusCard = (CardView) parentView.findViewById(R.id.ding_activity_home_statuslayout);
        statusTips = (TextView) parentView.findViewById(R.id.ding_activity_home_statuslayout_tips);
        statusSubTips = (TextView) parentView.findViewById(
                R.id.ding_activity_home_statuslayout_subTips);
        statusButton =
                (TextView) parentView.findViewById(R.id.ding_activity_home_statuslayout_button);
        statusTagIcon =
                (ImageView) parentView.findViewById(R.id.ding_activity_home_statuslayout_tagicon);
        familyRecordContainer = (ViewGroup)parentView.findViewById(R.id.ding_activity_home_family_record_container);
        familyRecordContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                RecordListActivity.launch(getActivity());
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SearchBindActivity.launchTips(getActivity());

            }
        });
    }


    @Override public void onResume() {
        super.onResume();
        // Queried on every resume, so the dot is refreshed each time this screen returns to the
        // foreground.
        refreshRedPoint();
    }

    @Override public void onDestroyView() {
        // The timer is cancelled before the view goes away, so no further ticks move this pager.
        stopAutoScroll();
        super.onDestroyView();
    }


    private void adjustViewPagerLayout() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        // Height is 0.8106 of the screen width; a 1080 px wide screen gives a 1080 x 875 pager
        // (875.448 truncated).
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth,
                (int) (screenWidth * 0.8106F));
        viewPager.setLayoutParams(layoutParams);
    }

    @Override public void initData() {

        // Without arguments or without the key, nothing is loaded and no timer starts.
        if (getArguments() == null ||
                getArguments().getSerializable("noDeviceImageUrls_key") == null) {
            return;
        }

        ArrayList<String> urls =
                (ArrayList<String>) getArguments().getSerializable("noDeviceImageUrls_key");
        // Non-empty arguments take priority over the stored URLs; an empty list falls back to the
        // copy saved by showCampaignPics.
        if (urls != null && !urls.isEmpty()) {
            imageUrls.addAll(urls);
            adapter.notifyDataSetChanged();
            startAutoScroll();
        } else {
            //use the locally stored images
            showCampaignPics(null);
        }
    }


    @Override
    public void showStatus(String tips, String subTips, int statusTagIconId, int buttonResId,
                           View.OnClickListener onClickListener) {
        statusTips.setText(tips);
        statusTagIcon.setImageResource(statusTagIconId);
        // -1 means no button; INVISIBLE rather than GONE keeps the button's space in the card.
        if (buttonResId != -1) {
            statusButton.setVisibility(View.VISIBLE);
            BoxHomeActivity.showStatusButton(statusButton, buttonResId);
            statusButton.setOnClickListener(onClickListener);
        } else {
            statusButton.setVisibility(View.INVISIBLE);
        }
        statusCard.setVisibility(View.VISIBLE);
        // A null or empty subtitle collapses its line with GONE.
        if (TextUtils.isEmpty(subTips)) {
            statusSubTips.setVisibility(View.GONE);
        } else {
            statusSubTips.setVisibility(View.VISIBLE);
            statusSubTips.setText(subTips);
        }
    }

    /**
     * The host must be a BoxHomeActivity. The card is hidden only when status equals
     * getCurrentStatus(); any other value leaves it as it is.
     */
    @Override
    public void updateStatus(int status) {
        if (((BoxHomeActivity) getActivity()).getCurrentStatus() == status) {
            statusCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void showCampaignPics(ResCampaignPics resCampaignPics) {

        List<String> urls = new ArrayList<>();
        // A null response means no fresh data, so the last saved string is split on ';' back into
        // URLs.
        if (resCampaignPics == null) {
            //get local url first
             urls = Arrays.asList(
                    LocalConfig.getStringPref("localconfig_nodeviceurl_key").split(";"));
        } else {

            // A null or empty server list leaves urls empty, so the saved string is not
            // overwritten and the current images stay while the timer stops.
            if (resCampaignPics.getUnboundImgUrl() != null &&
                    !resCampaignPics.getUnboundImgUrl().isEmpty()) {


                //save the urls to the local config
                String totalUrlStr = null;
                // Joins the URLs with ';' while collecting them; for [a, b, c] it stores "a;b;c",
                // which the null-response branch later splits back into three entries.
                for (int i = 0; i < resCampaignPics.getUnboundImgUrl().size(); i++) {
                    if (i == 0) {
                        totalUrlStr = resCampaignPics.getUnboundImgUrl().get(i);
                    } else {
                        totalUrlStr =
                                totalUrlStr + ";" + resCampaignPics.getUnboundImgUrl().get(i);
                    }

                    urls.add(resCampaignPics.getUnboundImgUrl().get(i));
                }

                LocalConfig.putStringPref("localconfig_nodeviceurl_key", totalUrlStr);
            }
        }
        // Only a non-empty result replaces the pager contents and restarts the timer.
        if (!urls.isEmpty()) {
            imageUrls.clear();
            imageUrls.addAll(urls);
            adapter.notifyDataSetChanged();
            startAutoScroll();
        } else {
            stopAutoScroll();
        }
    }

    void startAutoScroll() {
        // Cancelling any earlier timer first keeps at most one subscription advancing the pager.
        stopAutoScroll();
        // Observable.interval emits on RxJava's computation scheduler, so each tick hops to the UI
        // thread before touching the ViewPager.
        autoScrollSubscription = Observable.interval(3, TimeUnit.SECONDS)
                .subscribe(new Subscriber<Long>() {

                    @Override public void onCompleted() {

                    }

                    @Override public void onError(Throwable e) {

                    }

                    @Override public void onNext(Long aLong) {

                        // Ticks that arrive after the fragment is detached are dropped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    // Wraps from the last page to the first; with 3 images, page 2
                                    // advances to 3 % 3 = 0.
                                    int index = viewPager.getCurrentItem() + 1;
                                    viewPager.setCurrentItem(index % imageUrls.size());
                                }
                            });
                        }
                    }
                });
    }

    public void stopAutoScroll() {
        // Does nothing when no timer is active, so callers can invoke it repeatedly.
        if (autoScrollSubscription != null && !autoScrollSubscription.isUnsubscribed()) {
            autoScrollSubscription.unsubscribe();
            autoScrollSubscription = null;
        }
    }

    /**
     * Builds one full-size ImageView per URL and reads the fragment's list directly, so getCount
     * always follows that list.
     */
    private static class NoDevicePagerAdapter extends PagerAdapter {
        private Context context;
        private List<String> imageUrls;

        public NoDevicePagerAdapter(Context context,  List<String> imageUrls) {
            this.context = context;
            this.imageUrls = imageUrls;
        }

        @Override public int getCount() {

            return  imageUrls.size();
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
         * replaced URLs show up instead of the old images.
         */
        @Override public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {

            ImageView imageView = new ImageView(context);
            ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);


            // Tapping any page opens a fixed campaign web page through an ACTION_VIEW intent.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {

                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://campaign.example")));

                }
            });

                String url = imageUrls.get(position);
                // Glide loads the image asynchronously and shows the default picture until it
                // arrives.
                Glide.with(context)
                        .load(url)
                        .placeholder(R.drawable.ding_home_nodevice_defaultpic)
                        .into(imageView);


            container.addView(imageView);
            return imageView;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }


    public void refreshRedPoint() {
        // The request runs on the IO scheduler and results are delivered on the main thread, where
        // the dot's visibility is set.
        getFamilyApi().getNotifications().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber() {
                    @Override public void onFinish() {

                    }

                    @Override public void onError(Throwable e) {
                        super.onError(e);
                        // Any failure hides the dot.
                        redPoint.setVisibility(View.GONE);
                    }

                    @Override public void onNext(Object arg) {
                        onNotificationResponse((BaseResponse<ResFamilyNotifycation>) arg);
                    }
                    public void onNotificationResponse(BaseResponse<ResFamilyNotifycation> resp) {
                        // The dot shows only for a successful response whose data has
                        // notifications enabled; any other response hides it.
                        if (resp.isSuccess() && resp.getData().isNotificationEnabled()) {
                            redPoint.setVisibility(View.VISIBLE);
                        } else {
                            redPoint.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private DingFamilyApi getFamilyApi() {
        // Built on first use from the application context and cached; that first call needs an
        // attached activity.
        if (familyApi == null) {
            AuthRetrofitFactory factory =
                    new AuthRetrofitFactory(getActivity().getApplicationContext());
            familyApi = factory.createRetrofit().create(DingFamilyApi.class);
        }
        return familyApi;
    }

}

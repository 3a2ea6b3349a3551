/*
 * Shows the home screen for when a box is bound but has no medication plan. It has a centered
 * carousel of campaign images with page dots that advances every three seconds, an add button that
 * checks the box connection before opening the plan editor, a settings entry, a host-driven status
 * card and a notification red dot. initViews builds the adapter over the shared imageUrls list and
 * must run before initData. initData fills that list from the arguments, or else from the
 * semicolon-joined URLs that showCampaignPics saved. refreshRedPoint runs on every resume, and the
 * scroll timer stops when the view is destroyed.
 */
package com.evrodor.dingbox.ui.home;

import android.content.Context;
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
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.common.Utils;
import com.evrodor.dingbox.common.ViewUtil;
import com.evrodor.dingbox.config.BoxConfig;
import com.evrodor.dingbox.data.api.DingFamilyApi;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResCampaignPics;
import com.evrodor.dingbox.data.response.ResFamilyNotifycation;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.ui.BoxHomeActivity;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.evrodor.dingbox.ui.plan.DrugPlanActivity;
import com.evrodor.dingbox.utils.IntentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.relex.circleindicator.CircleIndicator;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements the host's picture and status callbacks so BoxHomeActivity can push images and
 * connection status here; both assume initViews has already bound the views.
 */
public class HomeNoPlanFragment extends BaseFragment
        implements BoxHomeActivity.HomePicCallBack, BoxHomeActivity.StatusCallBack {


    private CardView statusCard;
    private TextView statusTips;
    private TextView statusSubTips;
    private ImageView statusTagIcon;
    private TextView statusButton;

    private TextView addButton;
    private ViewPager viewPager;
    private CircleIndicator indicator;
    private NoPlanPagerAdapter adapter;
    private TextView titleView;
    private View backButton;
    /**
     * Holds the one active three-second scroll timer, or null once stopAutoScroll has cancelled
     * it.
     */
    private Subscription autoScrollSubscription;
    /**
     * Cached by getFamilyApi after the first notification request.
     */
    private DingFamilyApi familyApi;

    /**
     * Shared by reference with the adapter, so edits here become visible pages after
     * notifyDataSetChanged.
     */
    private List<String> imageUrls = new ArrayList<>();
    private ImageView redPoint;

    /**
     * initData reads the list back under the same key. An empty list falls back to the stored
     * URLs, while null loads nothing.
     */
    public static HomeNoPlanFragment newInstance(ArrayList<String> imageUrls) {
        HomeNoPlanFragment homeNoPlanFragment = new HomeNoPlanFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("noPlanImageUrls_key", imageUrls);
        homeNoPlanFragment.setArguments(bundle);
        return homeNoPlanFragment;
    }


    @Override public int getLayoutId() {
        return R.layout.ding_activity_home_noplan;
    }

    @Override
    public void initViews(View parentView) {

        indicator = (CircleIndicator) parentView
                .findViewById(R.id.ding_activity_home_noplan_layout_indicator);

        viewPager = (ViewPager) parentView
                .findViewById(R.id.ding_activity_home_noplan_layout_viewpager);
        adapter = new NoPlanPagerAdapter(getActivity(),imageUrls);
        viewPager.setAdapter(adapter);
        // Binding the indicator to the pager and registering its observer lets the dots be redrawn
        // when notifyDataSetChanged changes the page count.
        indicator.setViewPager(viewPager);
        adapter.registerDataSetObserver(indicator.getDataSetObserver());
        adjustViewPagerLayout();

        redPoint = (ImageView) parentView.findViewById(R.id.red_point);

        addButton = (TextView) parentView.findViewById(R.id.ding_activity_home_addButton);



        addButton.setVisibility(View.VISIBLE);


        statusCard = (CardView) parentView.findViewById(R.id.ding_activity_home_statuslayout);
        statusTips = (TextView) parentView.findViewById(R.id.ding_activity_home_statuslayout_tips);
        statusSubTips = (TextView)
                parentView.findViewById(R.id.ding_activity_home_statuslayout_subTips);
        statusButton =
                (TextView) parentView.findViewById(R.id.ding_activity_home_statuslayout_button);
        statusTagIcon =
                (ImageView) parentView.findViewById(R.id.ding_activity_home_statuslayout_tagicon);


        // Branches on the box service. Neither connected nor connecting shows a no-connection
        // toast, connecting shows a connecting toast, and only a connected service opens the plan
        // editor.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                DingBoxService service = BoxManager.getInstance(getActivity()).getService();
                if (service != null) {
                    if (!service.isConnected() && !service.isConnecting()) {
                        DingToast.make(1,
                                getString(R.string.ding_addmed_noconnect), 300).show();
                    } else {
                        if (service.isConnecting()) {
                            DingToast.make(1, getString(R.string.ding_connectting), 300).show();
                        }else{
                            goToDrugPlan();
                        }
                    }
                } else {
                    // With no service yet, a connection is started instead and the plan editor is
                    // not opened from this path. On bind success the host shows the no-connection
                    // status when isBleSupported() is true, otherwise the Bluetooth-closed status.
                    BoxManager.getInstance(getActivity()).connect(new BoxManager.LauchSDKListener() {
                        @Override public void onBindStart() {

                        }

                        @Override public void onBindSuccess() {
                            // The bind callback can arrive after the fragment has left its
                            // activity, so it returns here instead of casting a null host.
                            if (getActivity() == null) {
                                return;
                            }
                            if ((((BoxHomeActivity) getActivity()).isBleSupported())) {

                                DingToast.make(1,
                                        getString(R.string.ding_addmed_noconnect), 300).show();
                                ((BoxHomeActivity) getActivity()).showNoConnectStatus();
                            } else {
                                ((BoxHomeActivity) getActivity()).showBluetoothClosedStatus();
                            }
                        }
                    });
                }

            }
        });


        RelativeLayout mTopBar = (RelativeLayout)parentView.findViewById(R.id.ding_topbar);
        mTopBar.setBackgroundColor(getResources().getColor(R.color.ding_bg));
        titleView=(TextView)parentView.findViewById(R.id.tv_title);
        parentView.findViewById(R.id.tv_next_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when Utils.isFastClick() is true, so that tap does not open the
                // settings dialog.
                if (Utils.isFastClick()) {
                    return;
                }
                HomeSettingDialog.newInstance(true, false, "home").show(
                        getActivity().getSupportFragmentManager());

            }
        });

        backButton = parentView.findViewById(R.id.iv_back);
        // A configured provider gives the default box title and shows the user-center button only
        // if the provider is enabled. Without one, the app name is shown and the button is hidden.
        // The listener is attached either way.
        if (BoxConfig.getProvider() != null) {
            titleView.setText(R.string.ding_boxdefaultname);

            if (BoxConfig.getProvider().isEnabled()) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }
        } else {

            titleView.setText(R.string.ding_name);
            backButton.setVisibility(View.GONE);

        }
        backButton.setBackgroundResource(R.drawable.ding_user_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.startUserCenter(getActivity());
            }
        });
    }



    @Override public void onResume() {
        super.onResume();
        // Refreshed on each resume so the dot matches the latest notification setting from the
        // server.
        refreshRedPoint();
    }


    @Override public void onDestroyView() {
        super.onDestroyView();
        // Stops the scroll timer so its ticks do not outlive the destroyed view.
        stopAutoScroll();
    }

    @Override public void initData() {

        // Missing arguments or a missing key leave the carousel empty with no timer.
        if (getArguments() == null ||
                getArguments().getSerializable("noPlanImageUrls_key") == null) {
            return;
        }

        ArrayList<String> urls =
                (ArrayList<String>) getArguments().getSerializable("noPlanImageUrls_key");
        // Non-empty arguments are used directly; an empty list falls back to the URLs saved by
        // showCampaignPics.
        if (urls != null && !urls.isEmpty()) {


            imageUrls.addAll(urls);
            adapter.notifyDataSetChanged();
            startAutoScroll();
        } else {
            //use the locally stored images
            showCampaignPics(null);
        }
    }

    private void adjustViewPagerLayout() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;

        // The pager is 0.5333 of the screen width and 1.372 times that width tall, with a 63 dp
        // top margin. On a 1080 px wide screen it is 575 x 790 px, and the height comes from the
        // untruncated 575.964.
        float layoutWidth = screenWidth * 0.5333F;
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams((int) layoutWidth, (int) (1.372F * layoutWidth));
        layoutParams.topMargin = ViewUtil.dip2px(getActivity(), 63.0F);
        viewPager.setLayoutParams(layoutParams);
    }


    private void goToDrugPlan() {
        DrugPlanActivity.startView(getActivity());
    }

    @Override
    public void showStatus(String tips, String subTips, int statusTagIconId,
                           int buttonResId, View.OnClickListener onClickListener) {
        statusTips.setText(tips);
        // -1 means no button; INVISIBLE keeps its space, whereas a missing subtitle below uses
        // GONE and collapses.
        if (buttonResId != -1) {
            statusButton.setVisibility(View.VISIBLE);
            BoxHomeActivity.showStatusButton(statusButton, buttonResId);
            statusButton.setOnClickListener(onClickListener);
        } else {
            statusButton.setVisibility(View.INVISIBLE);
        }
        statusTagIcon.setImageResource(statusTagIconId);

        statusCard.setVisibility(View.VISIBLE);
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
        // Without a response, the URLs saved earlier are split on ';' and reused.
        if (resCampaignPics == null) {
            //get local url first
            urls = Arrays.asList(
                    LocalConfig.getStringPref("localconfig_noplanurls_key").split(";"));
        } else {

            // A null or empty server list stores nothing and leaves urls empty, which stops the
            // timer but keeps the current pages.
            if (resCampaignPics.getNoMplanImgUrl() != null &&
                    !resCampaignPics.getNoMplanImgUrl().isEmpty()) {


                //save the urls to the local config
                String totalUrlStr = null;
                // Joins the URLs with ';' for storage while also collecting them; [a, b] is saved
                // as "a;b" and read back as two entries.
                for (int i = 0; i < resCampaignPics.getNoMplanImgUrl().size(); i++) {
                    if (i == 0) {
                        totalUrlStr = resCampaignPics.getNoMplanImgUrl().get(i);
                    } else {
                        totalUrlStr =
                                totalUrlStr + ";" + resCampaignPics.getNoMplanImgUrl().get(i);
                    }

                    urls.add(resCampaignPics.getNoMplanImgUrl().get(i));
                }

                LocalConfig.putStringPref("localconfig_noplanurls_key", totalUrlStr);
            }
        }

        // The pager contents are replaced and the timer restarted only when there is at least one
        // URL.
        if (!urls.isEmpty()) {
            imageUrls.clear();
            imageUrls.addAll(urls);
            adapter.notifyDataSetChanged();
            startAutoScroll();
        } else {
            stopAutoScroll();
        }
    }

    public void startAutoScroll() {
        // Cancels any running timer so repeated calls never leave two timers advancing the pager.
        stopAutoScroll();
        // The interval ticks on RxJava's computation scheduler, so the page change is posted to
        // the UI thread.
        autoScrollSubscription = Observable.interval(3, TimeUnit.SECONDS)
                .subscribe(new Subscriber<Long>() {

                    @Override public void onCompleted() {

                    }

                    @Override public void onError(Throwable e) {

                    }

                    @Override public void onNext(Long aLong) {

                        // Ticks are ignored once the fragment has no activity.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    // Moves one page forward and wraps to the start; with 4
                                    // images, page 3 goes to 4 % 4 = 0.
                                    int index = viewPager.getCurrentItem() + 1;
                                    viewPager.setCurrentItem(index % imageUrls.size());
                                }
                            });
                        }
                    }
                });
    }

    public void stopAutoScroll() {
        // A no-op when nothing is subscribed, so it can be called before any timer starts.
        if (autoScrollSubscription != null && !autoScrollSubscription.isUnsubscribed()) {
            autoScrollSubscription.unsubscribe();
            autoScrollSubscription = null;
        }
    }

    /**
     * Gives every page the same fixed pixel size, computed once from the screen height, so each
     * image keeps a 0.7446 width-to-height ratio whatever the pager's own size.
     */
    private static class NoPlanPagerAdapter extends PagerAdapter {

        private Context context;
        private int[] sizes;
        private List<String> imageUrls;

        public NoPlanPagerAdapter(Context context, List<String> imageUrls) {
            this.context = context;
            this.imageUrls = imageUrls;

            // Computed once in the constructor; every page created later reuses these two values.
            sizes = computeItemSize();

        }

        @Override public int getCount() {
            return imageUrls.size();
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override public int getItemPosition(Object object) {
            // POSITION_NONE forces every page to be rebuilt on notifyDataSetChanged, so new URLs
            // replace the old images.
            return POSITION_NONE;
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);
            ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
            // Index 0 is the width and index 1 the height, as filled by computeItemSize.
            layoutParams.width = sizes[0];
            layoutParams.height = sizes[1];
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                String url = imageUrls.get(position);
                // Glide shows the default picture until the URL's image loads.
                Glide.with(context)
                        .load(url)
                        .placeholder(R.drawable.ding_home_noplan_defaultpic1)
                        .into(imageView);

            container.addView(imageView);
            return imageView;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private int[] computeItemSize() {
            // Height is 35.2% of the screen height and width is 0.7446 of that height; a 1920 px
            // tall screen gives 675 px high (675.84 truncated) by 502 px wide (502.6 truncated).
            int maxHeight = (int) (0.352F * context.getResources().getDisplayMetrics().heightPixels);
            //width/height is 0.7446
            int realWidth = (int) (0.7446F * maxHeight);

            int[] sizeArray = new int[2];
            sizeArray[0] = realWidth;
            sizeArray[1] = maxHeight;

            return sizeArray;
        }
    }


    public void refreshRedPoint() {
        // The network call runs on the IO scheduler and its result is handled on the main thread,
        // where the dot's visibility is set.
        getFamilyApi().getNotifications().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber() {
                    @Override public void onFinish() {

                    }

                    @Override public void onError(Throwable e) {
                        super.onError(e);
                        // Any error hides the dot.
                        redPoint.setVisibility(View.GONE);
                    }

                    @Override public void onNext(Object arg) {
                        onNotificationResponse((BaseResponse<ResFamilyNotifycation>) arg);
                    }
                    public void onNotificationResponse(BaseResponse<ResFamilyNotifycation> resp) {
                        // Visible only when the response succeeds and its data reports
                        // notifications enabled; every other case hides the dot.
                        if (resp.isSuccess() && resp.getData().isNotificationEnabled()) {
                            redPoint.setVisibility(View.VISIBLE);
                        } else {
                            redPoint.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private DingFamilyApi getFamilyApi() {
        // Lazily built from the application context and then reused; the first call requires the
        // fragment to be attached.
        if (familyApi == null) {
            AuthRetrofitFactory factory =
                    new AuthRetrofitFactory(getActivity().getApplicationContext());
            familyApi = factory.createRetrofit().create(DingFamilyApi.class);
        }
        return familyApi;
    }
}

/*
 * Builds a paged guide to the alarm modes, with a row of indicator dots. The supervise type builds
 * its pages from the alarm devices of the friend with the given uid; any other type builds them
 * from the user's real devices and the SDK flags. Both paths fill mViews and set mPagerNumber to
 * its length, and the adapter serves those pre-inflated views by position. initData adds one dot
 * per page when there are at least two, and each page change records the index and recolors the
 * dots.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.utils.common.widget.TextSpan;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

import java.util.List;

public class AlarmGuideView extends LinearLayout {
    /**
     * Any type other than SUPERVISE_ALARM_TYPE takes the user path in init, not just this value.
     */
    public static final int USER_ALARM_TYPE = 0;

    public static final int SUPERVISE_ALARM_TYPE = 1;

    private final String TAG = AlarmGuideView.class.getSimpleName();

    private Context mContext;

    private ViewPager mViewPager;

    private LinearLayout mInditatorLayout;

    /**
     * Page count served by the adapter; each init path sets it equal to mViews.length.
     */
    private int mPagerNumber;

    private PagerAdapter mPagerAdapter;

    /**
     * Position of the highlighted dot, reset to 0 on build and updated on every page selection.
     */
    private int mPageSelectedIndex;

    /**
     * Pre-inflated page views indexed by pager position, reused each time the pager instantiates a
     * page.
     */
    View[] mViews;

    private int type;

    /**
     * Read only by the user path, where it adds a fourth smart-mode page when real devices exist.
     */
    private boolean isSmartMode = false;
    
    /**
     * Read only by the supervise path; with any constructor but the uid one it stays 0 there.
     */
    private long uid;

    public AlarmGuideView(final Context context, int type) {
        super(context);
        init(context, type);

    }
    
    public AlarmGuideView(final Context context, int type, long uid) {
        super(context);
        this.uid = uid;
        init(context, type);
    }

    public AlarmGuideView(final Context context, int type, boolean isSmartMode) {
        super(context);
        this.isSmartMode = isSmartMode;
        init(context, type);

    }

    /**
     * Sets type before building, since the add-box listener later checks it; the view-building
     * call must finish before initData, which reads mViews and mPagerNumber.
     */
    private void init(final Context context, int type) {
        this.type = type;
        if (type == SUPERVISE_ALARM_TYPE) {
            initSuperviseView(context);
        } else {
            initView(context);
        }
        initData();
    }

    /**
     * The close id belongs to the shared guide layout inflated in both paths, so this works for
     * either type once constructed.
     */
    public void setOnCloseListener(OnClickListener listener) {
        findViewById(R.id.xljgg_layout_alarm_guide__close).setOnClickListener(listener);
    }

    /**
     * Attaches only in the memo app on the user path, which then always has at least two pages, so
     * mViews[1] exists; it is the inactive-box page only when no real device was found, and the
     * null check skips a page without the add view.
     */
    public void setOnAddBoxListener(OnClickListener listener) {
        if (SDKSetting.IS_MEMO_APP) {
            if (type == USER_ALARM_TYPE) {
                View add = mViews[1].findViewById(R.id.xlljgg_layout_alarm_guide_box_inactive__add);
                if (add != null) {
                    add.setOnClickListener(listener);
                }
            }
        }
    }

    /**
     * Builds the pages for a supervised friend from that friend's alarm device list: a single
     * device with the id compared below gets one app page, a single other device gets the normal
     * and intense box pages, and any other count, zero included, gets all three.
     */
    private void initSuperviseView(final Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.xljgg_layout_alarm_guide, this);

        // An empty click listener makes the root clickable, so taps on the guide are consumed
        // instead of reaching views beneath it.
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        mViewPager = (ViewPager) view.findViewById(R.id.xljgg_layout_alarm_guide__pager);
        mInditatorLayout = (LinearLayout) view.findViewById(R.id.xljgg_layout_alarm_guide__inditator);
        // Each TextSpan re-sets a text through span() with the listed string resource key, gray
        // for the page titles and green for the explanation lines.
        TextSpan textSpanGray = new TextSpan(mContext, R.color.basic_gray);
        TextSpan textSpanGreen = new TextSpan(mContext, R.color.basic_green);

        mPageSelectedIndex = 0;
        List<MemoBoxDeviceEntity> list = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(uid).getAlarmManager().getDeviceList(); 
        if (list.size() == 1) {
            if (list.get(0).getDeviceId().equals("00:00:00:00:00:01")) {
                mPagerNumber = 1;
                mViews = new View[1];

                mViews[0] = inflater.inflate(R.layout.xljgg_layout_alarm_guide__app, null);
                TextView ex01 = (TextView) mViews[0].findViewById(R.id.xljgg_layout_alarm_guide__app_ex01);
                TextView ex02 = (TextView) mViews[0].findViewById(R.id.xljgg_layout_alarm_guide__app_ex02);
                ex01.setText(textSpanGreen.span(ex01.getText().toString(), new int[]{R.string.text_alarm_guide__mode_app_span_key01}));
                ex02.setText(textSpanGreen.span(ex02.getText().toString(), new int[]{R.string.text_alarm_guide__mode_app_span_key01}));
            } else {
                mPagerNumber = 2;
                mViews = new View[2];

                mViews[0] = inflater.inflate(R.layout.xljgg_layout_alarm_guide__box_normal, null);
                mViews[1] = inflater.inflate(R.layout.xljgg_layout_alarm_guide__box_intense, null);

                TextView ex02 = (TextView) mViews[0].findViewById(R.id.xlljgg_layout_alarm_guide_box_normal_ex02);
                TextView ex03 = (TextView) mViews[0].findViewById(R.id.xlljgg_layout_alarm_guide_box_normal_ex03);
                ex02.setText(textSpanGreen.span(ex02.getText().toString(), new int[]{R.string.text_alarm_guide__mode_box_normal_key01}));
                ex03.setText(textSpanGreen.span(ex03.getText().toString(), new int[]{R.string.text_alarm_guide__mode_box_normal_key01}));

                TextView title = (TextView) mViews[1].findViewById(R.id.xljgg_layout_alarm_guide__box_intense);
                TextView exx02 = (TextView) mViews[1].findViewById(R.id.xljgg_layout_alarm_guide__box_intense_02);
                title.setText(textSpanGray.span(title.getText().toString(), new int[]{R.string.text_alarm_guide__mode_box_intense_key00}));
                exx02.setText(textSpanGreen.span(exx02.getText().toString(), new int[]{R.string.text_alarm_guide__mode_box_intense_key01}));
            }

        } else {
            mPagerNumber = 3;
            mViews = new View[3];

            mViews[0] = inflater.inflate(R.layout.xljgg_layout_alarm_guide__app, null);
            mViews[1] = inflater.inflate(R.layout.xljgg_layout_alarm_guide__box_normal, null);
            mViews[2] = inflater.inflate(R.layout.xljgg_layout_alarm_guide__box_intense, null);

            TextView ex01 = (TextView) mViews[0].findViewById(R.id.xljgg_layout_alarm_guide__app_ex01);
            TextView ex02 = (TextView) mViews[0].findViewById(R.id.xljgg_layout_alarm_guide__app_ex02);
            ex01.setText(textSpanGreen.span(ex01.getText().toString(), new int[]{R.string.text_alarm_guide__mode_app_span_key01}));
            ex02.setText(textSpanGreen.span(ex02.getText().toString(), new int[]{R.string.text_alarm_guide__mode_app_span_key01}));

            ex02 = (TextView) mViews[1].findViewById(R.id.xlljgg_layout_alarm_guide_box_normal_ex02);
            ex02.setText(textSpanGreen.span(ex02.getText().toString(), new int[]{R.string.text_alarm_guide__mode_box_normal_key01}));
            TextView ex03 = (TextView) mViews[1].findViewById(R.id.xlljgg_layout_alarm_guide_box_normal_ex03);
            ex03.setText(textSpanGreen.span(ex03.getText().toString(), new int[]{R.string.text_alarm_guide__mode_box_normal_key01}));

            TextView title = (TextView) mViews[2].findViewById(R.id.xljgg_layout_alarm_guide__box_intense);
            TextView exx02 = (TextView) mViews[2].findViewById(R.id.xljgg_layout_alarm_guide__box_intense_02);
            title.setText(textSpanGray.span(title.getText().toString(), new int[]{R.string.text_alarm_guide__mode_box_intense_key00}));
            exx02.setText(textSpanGreen.span(exx02.getText().toString(), new int[]{R.string.text_alarm_guide__mode_box_intense_key01}));
        }

        mViewPager.setAdapter(mPagerAdapter = new PagerAdapter() {

            // POSITION_NONE makes the pager rebuild every page when the adapter reports a data
            // change.
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return mPagerNumber;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == (object);
            }

            // Adds the stored view itself and returns it as the page key, so isViewFromObject can
            // compare by identity and destroyItem can remove it; the same view is added again when
            // the pager revisits a position.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mViews[position], 0);
                return mViews[position];
            }
        });
        // Only selection matters: the index is stored and the dots recolored, while the scroll
        // callbacks are left empty.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                mPageSelectedIndex = index;
                refreshIndicator();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Builds the pages for the current user from the real devices: with any, the app, normal and
     * intense pages plus a smart-mode page at index 3 when isSmartMode; with none, only the app
     * page when neither the memo app nor the device module is enabled, else the app and
     * inactive-box pages.
     */
    private void initView(final Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.xljgg_layout_alarm_guide, this);

        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        mViewPager = (ViewPager) view.findViewById(R.id.xljgg_layout_alarm_guide__pager);
        mInditatorLayout = (LinearLayout) view.findViewById(R.id.xljgg_layout_alarm_guide__inditator);
        TextSpan textSpanGray = new TextSpan(mContext, R.color.basic_gray);
        TextSpan textSpanGreen = new TextSpan(mContext, R.color.basic_green);

        mPageSelectedIndex = 0;
        List<MemoBoxDeviceEntity> list = BaseApplication.mQQCore.mMemoBoxDeviceManager.getAllRealDevices();
        if (list != null && !list.isEmpty()) {
            if (isSmartMode) {
                mPagerNumber = 4;
                mViews = new View[4];
                // The smart-mode page is inflated first but placed last, so the three shared pages
                // keep indexes 0 to 2.
                mViews[3] = inflater.inflate(R.layout.layout_alarm_guide_smartmode, null);
            } else {
                mPagerNumber = 3;
                mViews = new View[3];
            }
            mViews[0] = inflater.inflate(R.layout.xljgg_layout_alarm_guide__app, null);
            mViews[1] = inflater.inflate(R.layout.xljgg_layout_alarm_guide__box_normal, null);
            mViews[2] = inflater.inflate(R.layout.xljgg_layout_alarm_guide__box_intense, null);

            TextView ex02 = (TextView) mViews[1].findViewById(R.id.xlljgg_layout_alarm_guide_box_normal_ex02);
            ex02.setText(textSpanGreen.span(ex02.getText().toString(), new int[]{R.string.text_alarm_guide__mode_box_normal_key01}));
            TextView ex03 = (TextView) mViews[1].findViewById(R.id.xlljgg_layout_alarm_guide_box_normal_ex03);
            ex03.setText(textSpanGreen.span(ex03.getText().toString(), new int[]{R.string.text_alarm_guide__mode_box_normal_key01}));

            TextView title = (TextView) mViews[2].findViewById(R.id.xljgg_layout_alarm_guide__box_intense);
            TextView exx02 = (TextView) mViews[2].findViewById(R.id.xljgg_layout_alarm_guide__box_intense_02);
            title.setText(textSpanGray.span(title.getText().toString(), new int[]{R.string.text_alarm_guide__mode_box_intense_key00}));
            exx02.setText(textSpanGreen.span(exx02.getText().toString(), new int[]{R.string.text_alarm_guide__mode_box_intense_key01}));

            //app版本隐藏掉加强看护及推送手机，对盒子无影响
            if (!SDKSetting.IS_MEMO_APP) {
                // Outside the memo app the family-notify row is hidden and both box pages take
                // their alternate suffix strings.
                mViews[0].findViewById(R.id.notify_family_item).setVisibility(View.GONE);
                TextView normalEx04 = (TextView) mViews[1].findViewById(R.id.textView5);
                normalEx04.setText(R.string.text_alarm_guide__mode_box_normal_ex04_suf1);
                TextView intenseSuf = (TextView) mViews[2].findViewById(R.id.xljgg_layout_alarm_guide__box_intense_suf0);
                intenseSuf.setText(R.string.text_alarm_guide__mode_box_intense_ex03_suf1);
            }
        } else {
            // Without devices, a host that is neither the memo app nor built with the device
            // module gets no box page at all, so no dots are drawn.
            if (!SDKSetting.IS_MEMO_APP && !SDKSetting.SDK_WITH_DEVICE_MODULE) {
                mPagerNumber = 1;
                mViews = new View[1];
                mViews[0] = inflater.inflate(R.layout.xljgg_layout_alarm_guide__app, null);
                mViews[0].findViewById(R.id.notify_family_item).setVisibility(View.GONE);
            }
            else {
                mPagerNumber = 2;
                mViews = new View[2];

                mViews[0] = inflater.inflate(R.layout.xljgg_layout_alarm_guide__app, null);
                mViews[1] = inflater.inflate(R.layout.xljgg_layout_alarm_guide__box_inactive, null);
                TextView title = (TextView) mViews[1].findViewById(R.id.xlljgg_layout_alarm_guide_box_inactive);
                title.setText(textSpanGray.span(title.getText().toString(), new int[]{R.string.text_alarm_guide__mode_box_inactive_key01}));

                //app版本隐藏掉加强看护及推送手机，对盒子无影响
                if (!SDKSetting.IS_MEMO_APP) {
                    mViews[1].findViewById(R.id.add_button).setVisibility(View.GONE);
                    mViews[0].findViewById(R.id.notify_family_item).setVisibility(View.GONE);
                }
            }
        }

        // Every branch above puts the app layout at index 0, so these lookups are valid for all
        // device counts and flags.
        TextView ex01 = (TextView) mViews[0].findViewById(R.id.xljgg_layout_alarm_guide__app_ex01);
        TextView ex02 = (TextView) mViews[0].findViewById(R.id.xljgg_layout_alarm_guide__app_ex02);
        ex01.setText(textSpanGreen.span(ex01.getText().toString(), new int[]{R.string.text_alarm_guide__mode_app_span_key01}));
        ex02.setText(textSpanGreen.span(ex02.getText().toString(), new int[]{R.string.text_alarm_guide__mode_app_span_key01}));

        mViewPager.setAdapter(mPagerAdapter = new PagerAdapter() {

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return mPagerNumber;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == (object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mViews[position], 0);
                return mViews[position];
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                mPageSelectedIndex = index;
                refreshIndicator();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initData() {
        // With a single page no dots are added, and refreshIndicator then has nothing to color.
        if (mViews.length > 1) {
            initInditatorLayout();
            refreshIndicator();
        }
    }

    private void refreshIndicator() {
        // Assumes every child is a ColorPoint as added by initInditatorLayout; with three pages
        // and index 1 selected, dot 1 gets the selected color and dots 0 and 2 the normal one.
        for (int i = 0; i < mInditatorLayout.getChildCount(); i++) {
            ColorPoint c = (ColorPoint) mInditatorLayout.getChildAt(i);
            c.setColor(mContext.getResources().getColor(i == mPageSelectedIndex ? R.color.guide_point_selected : R.color.guide_point_normal));
        }
    }

    private void initInditatorLayout() {
        // Matches the dot count to the page count: 3 pages and 0 children gives 3 dots added,
        // while 5 existing children give removeViews(3, 2), dropping the last two.
        int mPagerNumberDiff = mPagerNumber - mInditatorLayout.getChildCount();
        if (mPagerNumberDiff > 0) {
            for (int i = 0; i < mPagerNumberDiff; i++) {
                ColorPoint c = new ColorPoint(mContext, ScreenUtils.getDipValue(mContext, (float) 3.0));
                // Dots are sized 40 by 40 pixels; the 3.0 passed above is converted from dp by
                // ScreenUtils.
                c.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
                mInditatorLayout.addView(c);
            }
        } else if (mPagerNumberDiff < 0) {
            mInditatorLayout.removeViews(mPagerNumber, -mPagerNumberDiff);
        }
    }
}

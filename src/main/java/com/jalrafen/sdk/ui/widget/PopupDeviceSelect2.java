/*
 * A popup that lays devices out two per page in a ViewPager, with one indicator dot per page.
 * setData computes the page count, matches the dots to it and installs an adapter. Because that
 * adapter returns POSITION_NONE, every notifyDataSetChanged rebuilds all pages from mDeviceList,
 * mIsEdit and mDeviceCurrentItemPos, which is how a selection or mode change becomes visible.
 * Tapping a tile stores its list index, reports it and rebuilds. Swiping updates selectedIndex and
 * recolours the dots. The Done button in the edit bar leaves edit mode through refresh(false).
 */
package com.jalrafen.sdk.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescHistoryEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class PopupDeviceSelect2 extends PopupWindow implements View.OnClickListener {
    Context mContext;
    TextView mDone;
    LinearLayout mInditatorLayout;
    ViewPager mViewpager;
    CircleImageView mAnimImage;

    private int mTextColorGray;
    private int mTextColorBlack;
    private int mDisplayWidth;

    TextView popup_title;

    /**
     * PAGE_PREN is PAGE_SIZE - 1, so (size + PAGE_PREN) / PAGE_SIZE rounds the page count up: 5
     * devices give (5 + 1) / 2 = 3 pages, and 4 devices give 2.
     */
    int PAGE_SIZE = 2;
    int PAGE_PREN = 1;

    List<MemoBoxDeviceEntity> mDeviceList = new ArrayList<>();

    private PagerAdapter mPagerAdapter;

    RelativeLayout popup_pill_select__edit_layout;
    TextView popup_pill_select__done;
    /**
     * The number of pages, which is also the number of dots and the adapter's count; it is
     * recomputed whenever the list or mode changes.
     */
    int pointCount;
    /**
     * The page currently shown; refreshIndicator colours the dot at this index.
     */
    int selectedIndex;
    /**
     * The list index of the highlighted device, set by showAtLocation or a tap; it is compared
     * against each tile's list index when pages are built.
     */
    private int mDeviceCurrentItemPos;
    /**
     * When true, built tiles show the delete label and shake continuously.
     */
    private boolean mIsEdit;

    OnDeviceSelectedListener mOnDeviceSelectedListener;


    public interface OnDeviceSelectedListener {
        public void selected(int position);
    }

    public interface AnimListener {
        public void animationEnd(BoxAlarmDescHistoryEntity historyEntity);
    }

    public PopupDeviceSelect2(Context context, List<MemoBoxDeviceEntity> deviceList, OnDeviceSelectedListener onDeviceSelectedListener) {
        super(context);
        mContext = context;
        mOnDeviceSelectedListener = onDeviceSelectedListener;

        mTextColorGray = mContext.getResources().getColor(R.color.basic_gray);
        mTextColorBlack = mContext.getResources().getColor(R.color.basic_black);

        // The context must be an Activity or this cast throws. The display width in pixels is
        // later split across tiles.
        WindowManager wm = (WindowManager) ((Activity) context).getSystemService(Context.WINDOW_SERVICE);
        mDisplayWidth = wm.getDefaultDisplay().getWidth();

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setAnimationStyle(R.style.timepopwindow_anim_style);
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View rootView = mLayoutInflater.inflate(R.layout.popup_pill_select, null);
        setContentView(rootView);

        // This overrides the setOutsideTouchable(true) above, leaving it false.
        setOutsideTouchable(false);
        popup_title = (TextView) rootView.findViewById(R.id.popup_title);

        popup_title.setText(R.string.devices);
        mDone = (TextView) rootView.findViewById(R.id.done);
        mDone.setOnClickListener(this);
        mInditatorLayout = (LinearLayout) rootView.findViewById(R.id.inditatorLayout);
        mViewpager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mAnimImage = (CircleImageView) rootView.findViewById(R.id.anim_image);

        popup_pill_select__edit_layout = (RelativeLayout) rootView.findViewById(R.id.popup_pill_select__edit_layout);
        popup_pill_select__done = (TextView) rootView.findViewById(R.id.popup_pill_select__done);
        popup_pill_select__done.setOnClickListener(this);

        // Must come after the views are looked up, because setData uses the indicator layout and
        // the ViewPager.
        setData(deviceList);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.done) {
            dismiss();
        } else if (id == R.id.popup_pill_select__done) {
            // The Done button inside the edit bar hides the bar and rebuilds the pages in normal
            // mode.
            hideEditStatus();
        }
    }

    private void hideEditStatus() {
        popup_pill_select__edit_layout.setVisibility(View.GONE);
        refresh(false);
    }

    private void showEditStatus() {
        popup_pill_select__edit_layout.setVisibility(View.VISIBLE);
        refresh(true);
    }

    private void refresh(boolean isEdit) {
        mIsEdit = isEdit;
        // The count is recomputed in case the list changed. If the current page no longer exists
        // it falls back to the first; for example, selectedIndex 2 with only 2 pages becomes 0.
        pointCount = (mDeviceList.size() + PAGE_PREN) / PAGE_SIZE;
        if (selectedIndex >= pointCount) {
            selectedIndex = 0;
        }
        initmInditatorLayout();
        // Because the adapter returns POSITION_NONE, this recreates every page with the new
        // mIsEdit value.
        mPagerAdapter.notifyDataSetChanged();
    }

    private void refreshIndicator() {
        // 更换选中的point
        for (int i = 0; i < mInditatorLayout.getChildCount(); i++) {
            ColorPoint c = (ColorPoint) mInditatorLayout.getChildAt(i);
            // The selected page's dot takes the selected colour; all others take the normal
            // colour.
            c.setColor(mContext.getResources().getColor(i == selectedIndex ? R.color.guide_point_selected : R.color.guide_point_normal));
        }
    }

    private void initmInditatorLayout() {
        // Adds or removes dots at the end so their count equals pointCount; for example, 3 dots
        // with 2 pages needed calls removeViews(2, 1).
        int pointCountDiff = pointCount - mInditatorLayout.getChildCount();
        if (pointCountDiff > 0) {
            for (int i = 0; i < pointCountDiff; i++) {
                // PAGE_SIZE converted to dp is passed as ColorPoint's second argument, and each
                // dot is fixed at 40 by 40 pixels.
                ColorPoint c = new ColorPoint(mContext, ScreenUtils.getDipValue(mContext, PAGE_SIZE));
                c.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
                mInditatorLayout.addView(c);
            }
        } else if (pointCountDiff < 0) {
            mInditatorLayout.removeViews(pointCount, -pointCountDiff);
        }
    }

    public void setData(List<MemoBoxDeviceEntity> devices) {
        // This keeps the caller's list object itself, so later changes to it show up on the next
        // rebuild.
        this.mDeviceList = devices;
        pointCount = (mDeviceList.size() + PAGE_PREN) / PAGE_SIZE;
        initmInditatorLayout();
        mViewpager.setAdapter(mPagerAdapter = new PagerAdapter() {
            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager destroy and recreate every page on
                // notifyDataSetChanged instead of reusing old ones.
                return POSITION_NONE;
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {
                collection.removeView((View) view);
            }

            @Override
            public int getCount() {
                // With no devices this is 0, so no page is instantiated.
                return pointCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup collection, final int position) {
                LinearLayout layout = null;
                if (pointCount > 0) {
                    layout = new LinearLayout(mContext);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    // Each tile and its label get the display width divided by PAGE_SIZE; on a
                    // 1080-pixel screen that is 540 pixels.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mDisplayWidth / PAGE_SIZE, ViewGroup.LayoutParams.WRAP_CONTENT);

                    layout.setLayoutParams(params);
                    // Every page builds a full PAGE_SIZE tiles. Tiles that are not filled keep the
                    // INVISIBLE state they start with, which preserves spacing on a partly filled
                    // last page.
                    PopupDeviceItem[] items = new PopupDeviceItem[PAGE_SIZE];
                    int i = 0;
                    for (i = 0; i < PAGE_SIZE; i++) {
                        items[i] = new PopupDeviceItem(mContext);
                        items[i].delete.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
                        items[i].text.getLayoutParams().width = mDisplayWidth / PAGE_SIZE;
                        layout.addView(items[i]);
                    }

                    int count = PAGE_SIZE;
                    // The last page holds only the remainder; for example, with 5 devices, page 2
                    // fills 5 - 2*2 = 1 tile.
                    if (position == pointCount - 1) {
                        count = mDeviceList.size() - PAGE_SIZE * position;
                    }

                    for (i = 0; i < count; i++) {
                        final int iListPos = PAGE_SIZE * position + i;
                        if (iListPos == mDeviceList.size()) {
                            items[i].setVisibility(View.INVISIBLE);
                        } else {
                            items[i].setVisibility(View.VISIBLE);

                            if (mIsEdit) {
                                // In edit mode each filled tile shakes until stopped; otherwise
                                // any shake is stopped.
                                items[i].shakeContentLayout(false);
                            } else {
                                items[i].stopShake();
                            }

                            MemoBoxDeviceEntity deviceEntity = mDeviceList.get(iListPos);
                            // App-only entries get the app icon and their alarm device name. Other
                            // devices pick an icon by type, checking mini box first and then
                            // seven-day box, and show a prefix string followed by the name.
                            if (deviceEntity.isAppVirtualBox()) {
                                items[i].image.setImageResource(R.drawable.icon_app_only);
                                items[i].text.setText(deviceEntity.getAlarmDeviceName(mContext));
                            } else {
                                if (deviceEntity.isMiniBox()) {
                                    items[i].image.setImageResource(R.drawable.icon_app_minibox);
                                } else if (deviceEntity.isSevenDayBox()) {
                                    items[i].image.setImageResource(R.drawable.icon_appmini_set);
                                } else {
                                    items[i].image.setImageResource(R.drawable.icon_app__box);
                                }

                                items[i].text.setText(mContext.getString(R.string.xlj_adapter_popup_device_pre) + deviceEntity.getName());
                            }

                            // The highlighted device gets black text and a visible delete label,
                            // and all others get gray text and a hidden one. This overrides the
                            // edit-mode visibility set when the tile was created, so in either
                            // mode the delete label shows only on the highlighted tile.
                            if (iListPos == mDeviceCurrentItemPos) {
                                items[i].text.setTextColor(mTextColorBlack);
                                items[i].delete.setVisibility(View.VISIBLE);
                            } else {
                                items[i].text.setTextColor(mTextColorGray);
                                items[i].delete.setVisibility(View.GONE);
                            }

                            items[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Stores the new highlight, reports the list index to the
                                    // listener, and rebuilds all pages so the colours move to the
                                    // tapped tile.
                                    mDeviceCurrentItemPos = iListPos;
                                    mOnDeviceSelectedListener.selected(iListPos);
                                    mPagerAdapter.notifyDataSetChanged();
                                }

                            });
                        }
                    }
                    collection.addView(layout, 0);
                }
                return layout;
            }
        });

        mViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // A swipe records the visible page so its dot is shown as selected.
                selectedIndex = position;
                refreshIndicator();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The new adapter starts on the first page, so the first dot is coloured.
        selectedIndex = 0;
        refreshIndicator();
    }

    public void showAtLocation(View parent, int gravity, int x, int y, int pos) {
        ScreenUtils.hideSoftInputFromWindlw(mContext, parent);

        // pos is a list index, not a page index. Rebuilding the pages highlights it, but the pager
        // stays on its current page.
        mDeviceCurrentItemPos = pos;
        mPagerAdapter.notifyDataSetChanged();
        update();

        super.showAtLocation(parent, gravity, x, y);
    }

    AnimListener mAnimListener;

    public void setAnimListener(AnimListener animListener) {
        this.mAnimListener = animListener;
    }
}

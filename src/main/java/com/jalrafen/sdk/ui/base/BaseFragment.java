/*
 * Base fragment that inflates a layout chosen by the subclass, wires an optional title bar, and
 * decides when the subclass should show or hide its content. onCreateView inflates the layout and
 * binds the bar only if the layout has title_layout, then calls initView, initData and
 * registerObserver in that order. Visibility comes in through setUserVisibleHint and
 * onHiddenChanged. Both set isVisibleToUser and go through prepareFetchData, which does nothing
 * until onActivityCreated has run. After that, it calls showFragment only the first time, unless
 * refresh-on-every-display is on. Clicks on the title buttons pass a 500 ms debounce before
 * reaching the left and right hooks or onDebounceClick.
 */
package com.jalrafen.sdk.ui.base;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.jalrafen.sdk.R;

/**
 * Fragment基类
 * 封装了Toolbar的设置
 * 默认刷新数据
 *
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Indexes that setTitleText uses to pick a bar view: LEFT picks the left view, MIDDLE the
     * center one, and any other value the right one. They are non-final statics, so reassigning
     * one changes that mapping for every instance.
     */
    public static int LEFT = 0;
    public static int MIDDLE = 1;
    public static int RIGHT = 2;

    /**
     * isViewInitiated is set in onActivityCreated, not onCreateView. Until then prepareFetchData
     * only records visibility. isDataInitiated becomes true after the first showFragment made
     * through prepareFetchData.
     */
    protected boolean isViewInitiated;
    protected boolean isVisibleToUser;
    protected boolean isDataInitiated;

    /**
     * These are assigned only when the layout has title_layout, otherwise they stay null. The
     * toolbar setters, apart from the two visibility methods that check for null, therefore need a
     * layout with a title bar.
     */
    protected ViewGroup mTitleLayout;
    public TextView mtitleLeft, mtitleCenter, mtitleRight;
    public View mtitleRightTorus;

    /**
     * Time in milliseconds of the last click that onClick accepted, shared by every view that
     * routes its clicks through it.
     */
    protected long lastClickTime;
    private boolean isRefreshAllTime = true;//每次显示都刷新数据
    private boolean isHidden = false;//标志该页面是否被隐藏

    /**
     * Layout resource inflated in onCreateView.
     */
    protected abstract int setLayoutInflaterID();

    protected abstract void initView(View view);

    protected abstract void initData();

    /**
     * Called from onResume and from prepareFetchData when the fragment becomes visible.
     */
    protected abstract void showFragment();

    /**
     * Called from prepareFetchData when visibility is lost after the activity was created.
     */
    protected abstract void hideFragment();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isViewInitiated = true;
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(setLayoutInflaterID(), container, false);
        if (view.findViewById(R.id.title_layout) != null) {
            initBarView(view);
        }

        // initView runs before initData so that data loading can write into the bound views.
        initView(view);
        initData();
        registerObserver();
        return view;
    }

    private void initBarView(View view) {
        mTitleLayout = ((ViewGroup) view.findViewById(R.id.title_layout));
        mtitleLeft = ((TextView) view.findViewById(R.id.title_img_left));
        mtitleRight = ((TextView) view.findViewById(R.id.title_tv_right));
        mtitleRightTorus = view.findViewById(R.id.title_tv_right_torus);
        // The ring stays hidden until playToolbarRightTorus runs.
        mtitleRightTorus.setVisibility(View.GONE);
        mtitleCenter = ((TextView) view.findViewById(R.id.title_text));
        // Only the left and right views get this listener, so clicks on the center title never
        // reach onClick.
        mtitleLeft.setOnClickListener(this);
        mtitleRight.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the content again on every resume, without checking isDataInitiated or
        // isRefreshAllTime. getUserVisibleHint is true by default, so a fragment outside a pager
        // shows whenever it is not hidden.
        if (!isHidden && getUserVisibleHint()) {
            showFragment();
        }
    }

    /**
     * 隐藏状态改变时记录是否隐藏，并据此刷新或隐藏页面
     *
     * @param hidden 页面是否被隐藏
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        isHidden = hidden;
        // A hidden fragment counts as not visible, which overrides any earlier hint from a pager.
        this.isVisibleToUser = !hidden;
        prepareFetchData();
    }

    /**
     * 设置是否每次回到该界面都刷新数据，默认为true
     *
     * @param isRefreshAllTime
     */
    public void setRefreshAllTime(boolean isRefreshAllTime) {
        this.isRefreshAllTime = isRefreshAllTime;
    }

    /**
     * 初始化刷新操作
     */
    public boolean prepareFetchData() {
        // With refresh on, every change to visible forces showFragment. With refresh off, only the
        // first one calls it.
        return isRefreshAllTime ? prepareFetchData(true) : prepareFetchData(false);
    }

    /**
     * 初始化刷新
     *
     * @param forceUpdate 数据已初始化时是否仍然刷新
     * @return 是否执行了显示或隐藏操作
     */
    public boolean prepareFetchData(boolean forceUpdate) {
        boolean fetched = true;
        // Trace with refresh off, once the activity exists: the first visible call shows, sets
        // isDataInitiated and returns true. A second visible call matches neither branch and
        // returns false. A hidden call unregisters, hides and returns true.
        if (isVisibleToUser && isViewInitiated && (!isDataInitiated || forceUpdate)) {
            registerObserver();
            showFragment();
            isDataInitiated = true;
        } else if (!isVisibleToUser && isViewInitiated) {
            unRegisterObserver();
            hideFragment();
        } else {
            fetched = false;
        }
        return fetched;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes whatever the subclass registered in registerObserver.
        unRegisterObserver();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can arrive before onActivityCreated. prepareFetchData then returns false, and
        // onResume handles the first show.
        this.isVisibleToUser = isVisibleToUser;
        prepareFetchData();
    }


    @Override
    public void onClick(View v) {
        // 500毫秒内的重复点击忽略
        if (Math.abs(System.currentTimeMillis() - lastClickTime) > 500L) {
            lastClickTime = System.currentTimeMillis();
            int id = v.getId();
            if (id == R.id.title_img_left) {
                onLeftButtonClicked();
            } else if (id == R.id.title_tv_right) {
                onRightBtnClicked();
            } else {
                // Any other view that uses this fragment as its listener lands here, after the
                // same debounce.
                onDebounceClick(v);
            }
        }
    }

    // 子类重写以注册Observer接收外部事件
    protected void registerObserver() {
    }

    /**
     * Default does nothing. It is called when prepareFetchData hides the fragment and in
     * onDestroy.
     */
    protected void unRegisterObserver() {
    }

    protected void onLeftButtonClicked() {
    }

    protected void onRightBtnClicked() {
    }


    /**
     * 设置Toolbarview，由Activity或者Fragment来控制View事件
     *
     * @param index
     * @param str
     * @param drawable
     */
    private void setTitleText(int index, String str, int drawable) {
        // Each call makes the chosen view visible. A drawable of 0 removes any compound drawable,
        // so an icon set earlier does not persist.
        TextView textView;
        if (index == LEFT) {
            textView = mtitleLeft;
        } else if (index == MIDDLE) {
            textView = mtitleCenter;
        } else {
            textView = mtitleRight;
        }
        textView.setText(str);
        textView.setVisibility(View.VISIBLE);
        if (drawable != 0) {
            // 设置左侧drawable
            textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(drawable), null, null, null);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    public void setToolbarLeftButton(int text, int img) {
        // A text id of 0 gives an empty label instead of a resource lookup. An img of 0 shows no
        // icon.
        setTitleText(LEFT, text == 0 ? "" : getString(text), img);
    }

    public void setToolbarRightButton(int text, int img) {
        setTitleText(RIGHT, text == 0 ? "" : getString(text), img);
    }

    public void enableToolbarLeftButton(boolean enable) {
        mtitleLeft.setEnabled(enable);
    }

    public void enableToolbarRightButton(boolean enable) {
        mtitleRight.setEnabled(enable);

    }

    public void setToolbarTitle(int text) {
        setTitleText(MIDDLE, text == 0 ? "" : getString(text), 0);
    }

    /**
     * The string is used as given, with no resource lookup.
     */
    public void setToolbarTitle(String text) {
        setTitleText(MIDDLE, text, 0);
    }

    public void setToolbarLeftButtonVisibility(int visible) {
        // Unlike the other setters, this checks for null, so it is harmless on layouts without a
        // title bar.
        if (mtitleLeft != null)
            mtitleLeft.setVisibility(visible);
    }

    public void setToolbarRightButtonVisibility(int visible) {
        if (mtitleRight != null)
            mtitleRight.setVisibility(visible);
    }

    public void playToolbarRightTorus() {
        mtitleRightTorus.setVisibility(View.VISIBLE);
        // The ring stays visible and animated until stopToolbarRightTorus hides it and clears the
        // animation.
        mtitleRightTorus.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale_title_right_noalarm));
    }

    public void stopToolbarRightTorus() {
        mtitleRightTorus.setVisibility(View.GONE);
        mtitleRightTorus.clearAnimation();
    }

    /**
     * Receives clicks from views other than the two title buttons, after the debounce.
     */
    public abstract void onDebounceClick(View v);


}

/*
 * Base activity that builds each screen in a fixed order: onCreate calls initActivity, which wraps
 * the subclass layout from getLayoutId in a full-size FrameLayout, sets that as the content and
 * only then calls initView and initData, so both can look up views. It also offers toasts from any
 * thread, back navigation that pops fragments before finishing, fragment replacement and lookup,
 * and unsubscribes any stored Rx subscriptions in onDestroy.
 */
package com.evrodor.dingbox.ui.base;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.processer.base.RxSubInterface;

import java.util.List;

import rx.Subscription;

public abstract class BaseActivity extends AppCompatActivity implements RxSubInterface{

    public String className = getClass().getSimpleName();

    /**
     * Rx subscriptions that unsubscribeAll cancels together; null means there are none.
     */
    private List<Subscription> subscriptions;

    /**
     * Order matters: index 0 is read as the overlay boolean and index 1 as the bar size in
     * initUserView.
     */
    private static int[] themeAttrs = new int[] {
            R.attr.windowActionBarOverlay,
            R.attr.actionBarSize
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
    }

    public void initActivity() {
        createRootLayout();
        // Inflated with no parent, so the root's layout_ attributes are dropped and initUserView
        // supplies MATCH_PARENT params instead.
        View userView = LayoutInflater.from(this).inflate(getLayoutId(), null);
        initUserView(userView);
        super.setContentView(rootLayout);
        initView();
        initData();
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public void initUserView(View userView) {
        FrameLayout.LayoutParams userViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        // Reads the theme's action-bar overlay flag and bar size, falling back to
        // ding_base_tool_bar_height; the view is then added full size in both directions.
        TypedArray typedArray = getApplicationContext().getTheme().obtainStyledAttributes(themeAttrs);
        boolean windowIsTranslucent = typedArray.getBoolean(0, false);
        int height = (int) typedArray.getDimension(1, (int) getApplicationContext().getResources()
                .getDimension(R.dimen.ding_base_tool_bar_height));
        typedArray.recycle();

        rootLayout.addView(userView,userViewParams);
    }

    private FrameLayout rootLayout;

    private void createRootLayout() {
        rootLayout = new FrameLayout(this);
        ViewGroup.LayoutParams rootLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootLayoutParams);
    }

    public void showToast(final String message){
        // Posting to the UI thread lets callers on any thread show a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this,message,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 有Back stack时回退，否则结束当前Activity
     */
    public void goBack() {
        if(hasBackStack()) {
            onBackPressed();
        } else {
            finish();
        }
    }

    /**
     * check back stack exist
     *
     * @return true if the back stack has entries
     */
    @CheckResult
    private boolean hasBackStack() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    // replace Fragment
    public void replaceFragment(int containerViewId, BaseFragment fragment) {
        // Tagged with the fragment's simple class name; commitAllowingStateLoss permits commits
        // after state is saved, but the change can be lost if the activity is recreated.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(containerViewId, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * Returns the first visible BaseFragment in the manager's list order, or null when none is
     * visible or the list is null.
     */
    public BaseFragment getVisibleFragment(){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null){
            for(Fragment fragment : fragments){
                if(fragment != null && fragment.isVisible() && fragment instanceof BaseFragment){
                    return (BaseFragment)fragment;
                }
            }
        }
        return null;
    }

    public void unsubscribeAll() {
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                if (subscription != null && !subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unsubscribeAll();
    }
}

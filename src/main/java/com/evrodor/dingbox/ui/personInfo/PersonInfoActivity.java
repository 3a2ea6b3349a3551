/*
 * Hosts the person-info screens in one fragment container, starting with a PersonInfoFragment that
 * is not on the back stack, while pushFragment swaps in further screens that back navigation pops.
 * Back presses go to a registered BackListener when one is set, and defaultBackPressed gives that
 * listener the plain system behaviour.
 */
package com.evrodor.dingbox.ui.personInfo;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.ui.base.BaseActivity;

public class PersonInfoActivity extends BaseActivity {
    /**
     * When non-null, this listener takes every back press instead of the default handling.
     */
    BackListener backListener;

    public static void start(Context context) {
        context.startActivity(new Intent(context, PersonInfoActivity.class));
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_activity_persion_info;
    }

    @Override
    public void initView() {

        // The tag is the simple class name, which findPersonInfoFragment later searches for.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.person_fragment_container, new PersonInfoFragment(), PersonInfoFragment.class.getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();

    }

    @Override
    public void initData() {
    }

    /**
     * Unlike the first screen, pushed screens go on the back stack, so a default back press
     * returns to the replaced fragment.
     */
    public void pushFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.person_fragment_container, fragment, fragment.getClass().getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Calls the default handler directly, so a listener that ends up here does not call itself
     * again.
     */
    public void defaultBackPressed() {
        super.onBackPressed();
    }

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    public interface BackListener {
        void onBack();
    }
}

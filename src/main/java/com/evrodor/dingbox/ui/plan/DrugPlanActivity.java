/*
 * Entry activity for the add-drug flow: the viewOrEdit extra decides whether it hosts
 * AddOrEditDrugListFragment or forwards at once to PlanDetailActivity and closes. Fragments it
 * shows replace one container and are tagged with their simple class name, and a settable
 * BackListener can take over the back key.
 */
package com.evrodor.dingbox.ui.plan;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.ui.base.BaseActivity;

/**
 * 加药相关入口Activity
 */
public class DrugPlanActivity extends BaseActivity {


    /**
     * Passes false, so initView opens PlanDetailActivity instead of the list.
     */
    public static void startAdd(Context context) {
        Intent intent = new Intent(context, DrugPlanActivity.class);
        intent.putExtra("viewOrEdit", false);
        context.startActivity(intent);
    }

    public static void startView(Context context) {
        Intent intent = new Intent(context, DrugPlanActivity.class);
        intent.putExtra("viewOrEdit", true);
        context.startActivity(intent);
    }

    private boolean viewOrEdit;

    public void parseIntent() {
        // A missing extra defaults to true, the list view.
        viewOrEdit = getIntent().getBooleanExtra("viewOrEdit", true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_drugplan_activity;
    }

    @Override
    public void initView() {
        parseIntent();
        if (viewOrEdit) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(
                            R.id.ding_drugplan_activity_frame_container,
                            new AddOrEditDrugListFragment(),
                            AddOrEditDrugListFragment.class
                                    .getSimpleName()).commitAllowingStateLoss();
        } else {
            // finish() keeps this activity from staying beneath PlanDetailActivity on the task's
            // back stack.
            startActivity(new Intent(this, PlanDetailActivity.class));
            finish();
        }
    }

    /**
     * Each call is pushed onto the back stack, so back pops to the previous fragment;
     * commitAllowingStateLoss lets it run even after the activity's state is saved, in which case
     * the change may be lost on restore.
     */
    public void showFragment(Fragment targetFragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.ding_drugplan_activity_frame_container,
                        targetFragment, targetFragment.getClass()
                                .getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void initData() {

    }

    BackListener backListener;

    @Override
    public void onBackPressed() {
        // A set listener replaces default back handling entirely; it must call defaultBackPressed
        // to actually go back.
        if (null != backListener) {
            backListener.onBack();
        } else {
            super.onBackPressed();
        }
    }

    public interface BackListener {
        void onBack();
    }

    /**
     * Calls the framework back handling directly, bypassing backListener.
     */
    public void defaultBackPressed() {
        super.onBackPressed();
    }

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }
}

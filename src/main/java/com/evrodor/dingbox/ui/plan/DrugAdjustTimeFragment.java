/*
 * Shows the medication plans as a list of reminder times the user can shift, then either uploads
 * the adjusted plans to the bound box or hands them back to the drug list editor. State that must
 * survive re-initialisation lives in the arguments bundle: the plans passed in, the edited plans
 * saved on Done, the isOrigin mode flag and a one-shot need_upload flag. initData picks the plan
 * source from those keys and rebuilds PlanAdjustTimeHelper and the adapter. onClick turns the
 * helper's adjusted plans into either an upload through SendPlanHelper or a call to
 * AddOrEditDrugListFragment.setPlans. A successful upload closes the screen after a delay, and a
 * failed one shows DingPlanFailedFragment.
 */
package com.evrodor.dingbox.ui.plan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.adapter.MedPlanTimeListAdapter;
import com.evrodor.dingbox.common.Utils;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.PlanDataHelper;
import com.evrodor.dingbox.data.response.ResBindBox;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingAlertDialog;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.evrodor.dingbox.utils.SharePreUtils;

import java.util.ArrayList;

/**
 * 调整药盒提醒 功能: 加药/提醒时机调整
 */

public class DrugAdjustTimeFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvTitle;
    private ImageView ivBack;
    private TextView tvNext;
    private RecyclerView medPlanItemList;
    private MedPlanTimeListAdapter adapter;
    private ResBindBox bindBox;
    private ArrayList<MedPlan> medPlans;
    private PlanAdjustTimeHelper adjustTimeHelper;
    /**
     * Set once the user confirms the change dialog, so later Done presses in this fragment upload
     * without asking again.
     */
    boolean changeConfirmed = false;

    /**
     * 上传计划
     */
    private SendPlanHelper sendPlanHelper;


    /**
     * An empty bundle is attached up front so the setters below can write into getArguments()
     * without a null check.
     */
    public DrugAdjustTimeFragment() {
        setArguments(new Bundle());
    }

    /**
     * Stores the plans from the add flow and switches to non-origin mode; if the view is not
     * created yet, initData returns early and the values wait in the arguments.
     */
    public void setOriginMedPlans(ArrayList<MedPlan> medPlans) {
        getArguments().putSerializable("originMePlanData", medPlans);
        getArguments().putBoolean("isOrigin", false);
        initData();
    }

    /**
     * Switches to origin mode, where plans come from the first bound box; as with
     * setOriginMedPlans, nothing is drawn until a view exists.
     */
    public void showOriginPlans() {
        getArguments().putBoolean("isOrigin", true);
        initData();
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_adjust_time;
    }

    @Override
    public void initViews(View rootView) {
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        ivBack = (ImageView) rootView.findViewById(R.id.iv_back);
        tvNext = (TextView) rootView.findViewById(R.id.tv_next);
        medPlanItemList = (RecyclerView) rootView.findViewById(R.id.med_plan_item_list);
        ivBack.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        tvNext.setText(R.string.ding_done);
    }

    @Override
    public void initData() {
        // The views from initViews are needed below, so a call made before the view exists does
        // nothing beyond what the arguments already hold.
        if (getView() == null) return;
        tvTitle.setText(R.string.ding_recommend_time_title);

        if (getArguments().getBoolean("isOrigin")) {
            // Origin mode needs a bound box: its hwid selects the active plans here and is the
            // sync target in uploadPlan, which reads bindBox set only in this branch.
            bindBox = BoxDBController.getInstance(getActivity()).queryFirstBox();
            if (null == bindBox) {
                DingToast.showText("药盒未连接");
                return;
            }
            // Plans saved by a previous Done press take priority over the stored source, so
            // rebuilding the list keeps the user's edits.
            if (getArguments().getSerializable("currentMedPlanData") != null) {
                medPlans = (ArrayList<MedPlan>) getArguments().getSerializable("currentMedPlanData");
            } else {
                medPlans = (ArrayList<MedPlan>) PlanDataHelper.getActivePlans(getActivity(), bindBox.getHwid());
            }
        } else {
            if (getArguments().getSerializable("currentMedPlanData") != null) {
                medPlans = (ArrayList<MedPlan>) getArguments().getSerializable("currentMedPlanData");
            } else {
                medPlans = (ArrayList<MedPlan>) getArguments().getSerializable("originMePlanData");
            }
        }

        // A new helper is built on every call, so time edits not yet saved to currentMedPlanData
        // are dropped when initData runs again.
        adjustTimeHelper = new PlanAdjustTimeHelper(medPlans);

        // The upload helper is created once and reused across initData calls.
        if (null == sendPlanHelper) {
            sendPlanHelper = new SendPlanHelper(this);
        }

        adapter = new MedPlanTimeListAdapter(this, adjustTimeHelper);
        medPlanItemList.setLayoutManager(new LinearLayoutManager(getContext()));
        medPlanItemList.setAdapter(adapter);
        adapter.setItems(adjustTimeHelper.getTimeItems());

        // One-shot request from requestUpload: the flag is cleared before uploading so a later
        // initData does not upload a second time.
        if (getArguments().getBoolean("need_upload", false)) {
            getArguments().putBoolean("need_upload", false);
            sendPlanHelper.setPlans(adjustTimeHelper.computeAdjustedPlans());
            sendPlanHelper.resetPlanActions();
            uploadPlan();
        }

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.tv_next) {
            // Saved into the arguments before branching so that a later initData rebuilds from
            // these edited plans whatever path follows.
            ArrayList<MedPlan> newMedPlans = adjustTimeHelper.computeAdjustedPlans();
            getArguments().putSerializable("currentMedPlanData", newMedPlans);
            if (getArguments().getBoolean("isOrigin")) {
                sendPlanHelper.setPlans(adjustTimeHelper.computeAdjustedPlans());
                sendPlanHelper.resetPlanActions();
                // In plan edit mode nothing is uploaded here; the screen just closes.
                if (sendPlanHelper.isPlanEditMode()) {
                    getActivity().onBackPressed();
                } else {
                    // The confirmation dialog appears only when SendPlanHelper reports pending
                    // changes and the user has not confirmed before; cancelling leaves everything
                    // as it was.
                    if (sendPlanHelper.hasPendingChanges() && !changeConfirmed) {
                        boolean showCancel = true;
                        DingAlertDialog.createWithButtons(showCancel,
                                getString(R.string.ding_change_med_confirm),
                                getString(R.string.ding_cancel),
                                getString(R.string.ding_ok),
                                new DingAlertDialog.DialogListener() {
                                    @Override
                                    public void onCancel(
                                            BaseDialogFragment dialog) {
                                    }

                                    @Override
                                    public void onConfirm(
                                            BaseDialogFragment dialog) {
                                        changeConfirmed = true;
                                        dialog.dismissSafely();
                                        uploadPlan();
                                    }
                                }).show(getActivity().getSupportFragmentManager());
                    } else {
                        uploadPlan();
                    }
                }
            } else {    //来自加药 调整时间
                // Non-origin mode: the edited plans go back to the drug list fragment found by its
                // tag; if that fragment is not present, the screen stays open after the toast.
                DingToast.showResource(R.string.ding_modify_time_tips);
                AddOrEditDrugListFragment fragment = AddOrEditDrugListFragment.findFragment(getActivity());
                if (null != fragment) {
                    fragment.setPlans(newMedPlans);
                    getActivity().onBackPressed();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 666 with RESULT_OK starts the upload again after 500 ms on the
        // main thread.
        if (requestCode == 666 && resultCode == Activity.RESULT_OK) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadPlan();
                }
            }, 500);
        }
    }

    private void uploadPlan() {
        // Skipped entirely when Utils.isFastClick() returns true, so a rapid repeat does not start
        // a second sync.
        if (!Utils.isFastClick()) {
            sendPlanHelper.setUploadListener(new SendPlanHelper.UploadListener() {
                @Override
                public void onUploadSuccess() {
                    // Disabling Done prevents another press during the 2.5 s before the screen
                    // closes.
                    tvNext.setEnabled(false);
                    clearPlanDateCache();
                    // Captured now because getActivity() can return null once the fragment is
                    // detached, which may happen before the delayed runnable runs.
                    final Activity activity = getActivity();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SharePreUtils.clearPreferences(activity, "originAddData");
                            // Back is pressed only while the fragment is still attached.
                            if (isAdded()) {
                                activity.onBackPressed();
                            }
                            // In origin mode the host is cast to PlanDetailActivity to refresh its
                            // dates, so this path expects that activity as host.
                            if (getArguments().getBoolean("isOrigin")) {
                                ((PlanDetailActivity) activity).refreshDatesIfNeeded();
                            }
                        }
                    }, 2500L);
                }

                @Override
                public void onUploadFailed() {
                    showPlanFailed();
                }
            });
            sendPlanHelper.startSync(bindBox.getHwid());
        }
    }

    private void clearPlanDateCache() {
        // Blanks the cached Date value in the private PlanDate preferences; commit writes
        // synchronously before returning.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PlanDate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Date", "");
        editor.commit();
    }

    public void showPlanFailed() {
        // The failure screen is marked as opened from time adjustment and shown through
        // PlanDetailActivity, so the host must be that activity.
        DingPlanFailedFragment dingPlanFailedFragment = new DingPlanFailedFragment();
        dingPlanFailedFragment.markFromAdjustTime();
        ((PlanDetailActivity) getActivity()).showFragment(dingPlanFailedFragment);
    }

    /**
     * Looks the fragment up by its simple class name, matching tags built with getSimpleName() as
     * DrugPlanActivity.showFragment does; returns null when none is added under that tag.
     */
    public static DrugAdjustTimeFragment findFragment(FragmentActivity activity) {
        return (DrugAdjustTimeFragment) activity.getSupportFragmentManager().findFragmentByTag(DrugAdjustTimeFragment.class.getSimpleName());
    }

    public void requestUpload() {
        // Stored as a Serializable Boolean; initData reads it back with getBoolean and uploads on
        // its next run that has a view.
        getArguments().putSerializable("need_upload", true);
    }
}

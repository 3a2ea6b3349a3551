/*
 * Shows the medication plans of the first bound box as a list and lets the user add, edit, delete,
 * retime and upload them. initData picks the list in this order: the "plans_key" argument, then
 * the box's active plans from the database, then the "originAddData" cache, and otherwise it opens
 * the add page. The chosen list object is shared by the adapter, the SendPlanHelper and the
 * add/edit and adjust-time pages. The fragment arguments carry state between runs of initData:
 * setPlans writes a replacement list there, and requestUpload sets a flag that makes the next
 * initData upload at once. A successful upload clears the cache and closes the activity after two
 * seconds; a failure opens the failed page.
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
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.adapter.AddOrEditDrugListAdapter;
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
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 药物列表页。
 * 参数中带有计划时直接使用；否则查询药盒中进行中的计划，没有则尝试从缓存中恢复，仍没有就跳转到添加页。
 * 页面分为药物列表和头部编辑区。编辑区有添加，调整时间，确认发送，删除按钮。
 * 上传成功后等待2秒自动结束当前页面。上传失败后跳转到失败页面，点击重试，仍旧上传当前数据。
 */
public class AddOrEditDrugListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Current plan list; the same object is handed to the adapter, the send helper and the child
     * pages, so changes made through any of them show up in the others.
     */
    private ArrayList<MedPlan> plans;

    private ImageView backButton;
    private TextView titleView;
    private TextView nextButton;
    private TextView addMedView;
    private TextView confirmButton;
    private RecyclerView drugListView;
    private TextView adjustTimeView;
    private TextView retryView;

    private AddOrEditDrugListAdapter adapter;
    /**
     * Created once and kept, so it survives repeated initData calls; each call gives it the
     * current list.
     */
    private SendPlanHelper sendHelper;

    // 用户是否已确认修改
    private boolean changeConfirmed = false;

    /**
     * First box from the local database; initData finishes the activity when it is null, so later
     * code assumes it is set.
     */
    private ResBindBox bindBox;

    /**
     * An empty arguments bundle is installed here so requestUpload, setPlans and initData can
     * write to getArguments() without a null check.
     */
    public AddOrEditDrugListFragment() {
        Bundle args = new Bundle();
        setArguments(args);
    }

    /**
     * Looks the fragment up by its simple class name as tag, so it is found only if it was added
     * under that tag; otherwise this returns null.
     */
    public static AddOrEditDrugListFragment findFragment(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        return (AddOrEditDrugListFragment)fragmentManager.
                findFragmentByTag(AddOrEditDrugListFragment.class.getSimpleName());
    }

    /**
     * Only sets a flag; the upload happens in the next initData, which clears the flag before
     * uploading so it runs once.
     */
    public void requestUpload() {
        getArguments().putSerializable("needUpload", true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_add_edit_drug_list;
    }

    @Override
    public void initViews(View rootView) {
        //init views
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        nextButton = (TextView) rootView.findViewById(R.id.tv_next);
        addMedView = (TextView) rootView.findViewById(R.id.add_med);
        confirmButton = (TextView) rootView.findViewById(R.id.pres_ok);
        drugListView = (RecyclerView) rootView.findViewById(R.id.drug_list);
        adjustTimeView = (TextView) rootView.findViewById(R.id.adjust_time);
        retryView = (TextView) rootView.findViewById(R.id.ding_retry);

        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        addMedView.setOnClickListener(this);
        adjustTimeView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        retryView.setOnClickListener(this);
    }

    public void openAdjustTime(){
        DrugAdjustTimeFragment dingPlanAdjustTimeFragment = new DrugAdjustTimeFragment();
        dingPlanAdjustTimeFragment.setOriginMedPlans(plans);
        ((DrugPlanActivity) getActivity()).showFragment(dingPlanAdjustTimeFragment);
    }

    @Override
    public void initData() {
        // 优先使用参数中传入的计划
        plans = (ArrayList<MedPlan>) getArguments().getSerializable("plans_key");

        // The box is needed first because both the database query and the cache key use its hwid.
        bindBox = BoxDBController.getInstance(getActivity()).queryFirstBox();
        if (bindBox == null) {
            DingToast.showText("药盒未连接");
            getActivity().finish();
            return;
        }
        // 数据库中的进行中的计划
        if (plans == null) {
            plans = (ArrayList<MedPlan>) PlanDataHelper.getActivePlans(getActivity(), bindBox.getHwid());
            // An empty database result falls back to the cache; if the cache has nothing, plans
            // stays the empty list and the add page is opened on top.
            if (plans.isEmpty()) {
                // 尝试从缓存中恢复数据
                if (loadSavedPlans() != null) {
                    // The cache is read a second time here; the null check above only guards
                    // against a missing entry.
                    plans = loadSavedPlans();
                }
                if (plans.isEmpty()) {
                    openAddDrug();
                }
            }
        }

        adapter = new AddOrEditDrugListAdapter(this);
        adapter.setOnItemClickListener(new AddOrEditDrugListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, MedPlan item) {
                DrugAddFragment dingPlanAddMedicineFragment = new DrugAddFragment();
                // The edit page gets the whole list plus the tapped item and its position, so it
                // can replace that entry in place.
                dingPlanAddMedicineFragment.startEdit(plans, item, position);
                ((DrugPlanActivity) getActivity()).showFragment(dingPlanAddMedicineFragment);
            }
        });

        adapter.setPlans(plans);

        if (sendHelper == null) {
            sendHelper = new SendPlanHelper(this);
        }
        sendHelper.setPlans(plans);

        drugListView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        drugListView.setItemAnimator(new DefaultItemAnimator());
        drugListView.setAdapter(adapter);
        titleView.setText(R.string.ding_box_med_list);
        nextButton.setText(R.string.ding_delete);

        // 列表非空时才允许下发
        confirmButton.setEnabled(!plans.isEmpty());

        // 需要时直接重新上传
        if (getArguments().getBoolean("needUpload", false)) {
            // Cleared before uploading so that a later initData, for example on return from
            // another page, does not upload again.
            getArguments().putBoolean("needUpload", false);
            // Same reset the confirm button does before an upload, so retries start from a fresh
            // action set.
            sendHelper.resetPlanActions();
            uploadPlans();
        }

        // Posted so the scroll runs after the RecyclerView has taken the adapter and laid out,
        // which brings the end of the list into view.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                drugListView.scrollToPosition(plans.size());
            }
        });
    }

    /**
     * Reads the list saved by savePlansToCache, keyed by the box hwid under "originAddData";
     * returns null if nothing was saved.
     */
    private ArrayList<MedPlan> loadSavedPlans() {
        return (ArrayList<MedPlan>) SharePreUtils.loadObject(getActivity(), "originAddData", bindBox.getHwid(),
                new TypeToken<ArrayList<MedPlan>>(){}.getType());
    }

    private void openAddDrug() {
        DrugAddFragment dingPlanAddMedicineFragment = new DrugAddFragment();
        dingPlanAddMedicineFragment.startAdd(plans);
        ((DrugPlanActivity) getActivity()).showFragment(dingPlanAddMedicineFragment);
    }


    /**
     * Replaces the list used by the next initData, since the argument takes priority over the
     * database, and also writes it to the cache.
     */
    public void setPlans(ArrayList<MedPlan> plans) {
        this.plans = plans;
        savePlansToCache();
        getArguments().putSerializable("plans_key", plans);
    }

    /**
     * Leaves delete mode and disables both the confirm and the delete button until enableConfirm
     * turns them back on.
     */
    public void exitDeleteMode() {
        // 退出删除模式
        adapter.setEditMode(false);
        nextButton.setText(R.string.ding_delete);
        confirmButton.setEnabled(false);
        nextButton.setTextColor(getResources().getColor(R.color.ding_textcolor_gray_style2));
        nextButton.setEnabled(false);
    }

    public void enableConfirm() {
        confirmButton.setEnabled(true);
        nextButton.setTextColor(getResources().getColor(R.color.ding_textcolor_blue_style1));
        nextButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.tv_next) {
            // The same button toggles delete mode; its label switches between delete and cancel so
            // it always shows the next action.
            if (!adapter.getEditMode()) {
                // 删除按钮进入编辑模式
                adapter.setEditMode(true);
                nextButton.setText(R.string.ding_cancel);
            } else {
                adapter.setEditMode(false);
                nextButton.setText(R.string.ding_delete);
            }
        } else if (v.getId() == R.id.add_med) {
            openAddDrug();
        } else if (v.getId() == R.id.adjust_time) {
            if (plans != null && !plans.isEmpty()) {
                openAdjustTime();
            }
        } else if (v.getId() == R.id.pres_ok) {
            if(plans != null && !plans.isEmpty()) {
                // The reset comes before the checks because isPlanEditMode and hasPendingChanges
                // are read from the helper's state.
                sendHelper.resetPlanActions();
                // In plan edit mode the button only goes back and uploads nothing.
                if (sendHelper.isPlanEditMode()) {
                    getActivity().onBackPressed();
                } else if (sendHelper.hasPendingChanges() && !changeConfirmed) {
                    // 有修改时先让用户确认
                    DingAlertDialog.createWithButtons(true, getString(R.string.ding_change_med_confirm),
                            getString(R.string.ding_cancel), getString(R.string.ding_ok),
                            new DingAlertDialog.DialogListener() {
                                @Override
                                public void onCancel(BaseDialogFragment dialog) {

                                }

                                @Override
                                public void onConfirm(BaseDialogFragment dialog) {
                                    // Set before uploading, so later presses on this page skip the
                                    // dialog and upload directly.
                                    changeConfirmed = true;
                                    dialog.dismissSafely();
                                    uploadPlans();
                                }
                            }).show((getActivity()).getSupportFragmentManager());
                } else {
                    uploadPlans();
                }
            }
        }  else if (v.getId() == R.id.ding_retry) {
            // Retry sends the current list again; the helper keeps the plans it was given in
            // initData.
            uploadPlans();
        }
    }

    // 把计划存到缓存中，便于下次用户重进时恢复计划
    private void savePlansToCache() {
        // Saves only while the box has no active plans in the database, so an uploaded plan is
        // never shadowed by a cached draft; it queries the first box itself instead of using
        // bindBox.
        ArrayList<MedPlan> activePlans = (ArrayList<MedPlan>) PlanDataHelper.getActivePlans(
                getActivity(), BoxDBController.getInstance(getActivity()).queryFirstBox().getHwid());
        if ((activePlans == null || activePlans.isEmpty())
                && (plans != null && bindBox != null)) {
            SharePreUtils.saveObject(getActivity(), "originAddData",
                    bindBox.getHwid(), plans);
        }
    }

    /**
     * Repeated taps are dropped by the fast-click guard. The listener is set again before each
     * startSync, so the latest callbacks are used.
     */
    private void uploadPlans() {
        if (!Utils.isFastClick()) {
            sendHelper.setUploadListener(new SendPlanHelper.UploadListener() {
                @Override
                public void onUploadSuccess() {
                    confirmButton.setText(R.string.ding_done);
                    // Disabled with a done label so the same plans cannot be sent twice during the
                    // two-second wait.
                    confirmButton.setEnabled(false);

                    clearPlanDate();

                    // 两秒后关闭页面
                    final Activity activity = getActivity();
                    // The activity was captured before the delay, so the runnable does not rely on
                    // getActivity() still returning it two seconds later.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 上传成功后清除缓存
                            SharePreUtils.clearPreferences(activity, "originAddData");
                            activity.finish();
                        }
                    }, 2000);
                }

                @Override
                public void onUploadFailed() {
                    showUploadFailed();
                }
            });
            sendHelper.startSync(bindBox.getHwid());
        }
    }

    /**
     * Public so other code can show the failure page; markFromMedList tells that page it was
     * opened from this list.
     */
    public void showUploadFailed() {
        // 跳转到失败页面
        DingPlanFailedFragment dingPlanFailedFragment = new DingPlanFailedFragment();
        dingPlanFailedFragment.markFromMedList();
        ((DrugPlanActivity) getActivity()).showFragment(dingPlanFailedFragment);
    }

    /**
     * Writes an empty string under "Date" in the "PlanDate" preferences; commit writes
     * synchronously.
     */
    private void clearPlanDate() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PlanDate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Date", "");
        editor.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 666 with RESULT_OK triggers this; the upload is posted 500 ms later,
        // after the result has been delivered.
        if (requestCode == 666 && resultCode == Activity.RESULT_OK) {
            // 延迟后重新上传计划
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadPlans();
                }
            }, 500);
        }
    }
}

/*
 * Shows a bottom-anchored, full-width menu of plan and box actions whose items depend on which
 * screen opened it and whether plans exist. newInstance packs three flags into the arguments,
 * onCreate reads the caller tag, and initViews picks item visibility and wires each click. Clicks
 * open another activity or call a method on the host activity, then dismiss. needRefresh records
 * whether the host detail page should reload afterwards and is read through getNeedRefresh. When
 * the personal-info variant is shown, a family-notification request toggles a red dot, and
 * onDestroy cancels that request.
 */
package com.evrodor.dingbox.ui.home;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.data.api.DingFamilyApi;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.DeviceInfoDBController;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResFamilyNotifycation;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.ui.BoxHomeActivity;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.evrodor.dingbox.ui.personInfo.PersonInfoActivity;
import com.evrodor.dingbox.ui.plan.DrugPlanActivity;
import com.evrodor.dingbox.ui.plan.PlanDetailActivity;
import com.evrodor.dingbox.ui.record.RecordListActivity;
import com.evrodor.dingbox.ui.setting.SettingActivity;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 从底部弹出的更多设置dialog
 */
public class HomeSettingDialog extends BaseDialogFragment {
    /**
     * 标识打开该dialog的页面
     */
    private String callTag;
    private TextView cancelView;
    private TextView settingView;
    private TextView drugNoteView;
    private TextView changePlanView;
    private TextView stopPlansView;
    private TextView planHistoryView;
    private TextView modifyTimeView;
    /**
     * Starts false and is overwritten from the arguments near the end of initViews, so it only
     * holds the real value once views are set up.
     */
    private boolean existPlans = false;
    /**
     * Starts true and stays true unless a note, history or settings click happens while callTag is
     * "planDetail"; the other navigation clicks set it back to true.
     */
    private boolean needRefresh = true;//是否需要刷新详情页

    private TextView personInfoView;//个人信息
    private ViewGroup familyRecordContainer;
    private ImageView familyRecordRedPoint;
    private DingFamilyApi familyApi;
    private Subscription familySubscription;

    /**
     * Stores hasPersonalInfo under the "isFirstPage" key, which initViews reads to decide whether
     * personal info and family records are shown.
     */
    public static HomeSettingDialog newInstance(boolean hasPersonalInfo, boolean isExistPlans, String callTag) {
        HomeSettingDialog dialog = new HomeSettingDialog();
        Bundle args = new Bundle();
        args.putBoolean("isExistPlans_key", isExistPlans);
        args.putBoolean("isFirstPage", hasPersonalInfo);
        args.putString("call_tag_key", callTag);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BaseDialogFragment.STYLE_NO_TITLE, R.style.Dialog_Transparent_Bottom);

        // callTag must be "home" or "planDetail" for the stop-plan button to get a handler; any
        // other value leaves it without a listener.
        callTag = getArguments().getString("call_tag_key");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after the dialog exists, so the window attributes here add the dim level and screen
        // width on top of the bottom gravity set in onCreateDialog.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Dims the content behind the dialog to 40% darkness.
        params.dimAmount = 0.4f;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Uses the full display width in pixels so the sheet spans edge to edge.
        params.width = dm.widthPixels;
        window.setAttributes(params);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        // Tapping outside the sheet dismisses it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_activity_home_setting_dialog;
    }

    @Override
    public void initArgs() {

    }

    @Override
    public void initViews(View view) {
        // init view
        modifyTimeView = (TextView) view.findViewById(R.id.ding_activity_home_setting_dialog_modify_time);
        changePlanView = (TextView) view.findViewById(R.id.ding_activity_home_setting_dialog_changeplan);
        drugNoteView = (TextView) view.findViewById(R.id.ding_activity_home_setting_dialog_drugnote);
        planHistoryView = (TextView) view.findViewById(R.id.ding_activity_home_setting_dialog_planhistory);
        stopPlansView = (TextView) view.findViewById(R.id.ding_activity_home_setting_dialog_stopplans);
        settingView = (TextView) view.findViewById(R.id.ding_activity_home_setting_dialog_setting);
        cancelView = (TextView) view.findViewById(R.id.ding_activity_home_setting_dialog_cancel);
        personInfoView = (TextView) view.findViewById(R.id.ding_activity_home_setting_dialog_person_info);
        familyRecordContainer = (ViewGroup) view.findViewById(R.id.ding_activity_home_setting_dialog_family_record_container);
        familyRecordRedPoint = (ImageView) view.findViewById(R.id.family_record_red_point);

        /**
         * 页面类型，根据页面类型显示不同的item */
        boolean isFirstPage = getArguments().getBoolean("isFirstPage", false);
        // Only the first-page variant fires the family notification request; otherwise no network
        // call is made and both items are hidden.
        if (isFirstPage) {
            personInfoView.setVisibility(View.VISIBLE);
            familyRecordContainer.setVisibility(View.VISIBLE);
            loadFamilyNotification();

        } else {
            personInfoView.setVisibility(View.GONE);
            familyRecordContainer.setVisibility(View.GONE);
        }

        // The tag decides which activity class the host is cast to, so "home" requires a
        // BoxHomeActivity host and "planDetail" a PlanDetailActivity host.
        if (callTag.equals("home")) {//从首页打开
            modifyTimeView.setVisibility(View.GONE);
            stopPlansView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stopping plans needs a live box connection; without one a toast is shown and
                    // the dialog stays open.
                    if (!BoxManager.getInstance(getActivity()).getService().isConnected()) {
                        DingToast.make(1, getString(R.string.ding_box_not_connect), 300)
                                .show();
                        return;
                    }
                    ((BoxHomeActivity) getActivity()).showStopPlanDialog();
                    dismissSafely();
                }
            });
        } else if (callTag.equals("planDetail")) {//从计划详情打开
            // Made visible here but hidden again further down if no plans exist, because that
            // later block runs after this one.
            modifyTimeView.setVisibility(View.VISIBLE);
            stopPlansView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!BoxManager.getInstance(getActivity()).getService().isConnected()) {
                        DingToast.make(1, getString(R.string.ding_box_not_connect), 300)
                                .show();
                        return;
                    }
                    ((PlanDetailActivity) getActivity()).showStopPlanDialog();
                    dismissSafely();
                }
            });
        }

        //个人信息
        personInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses after starting the activity, so getActivity() is still attached when
                // the intent is built.
                PersonInfoActivity.start(getActivity());
                dismissSafely();
                needRefresh = true;
            }
        });

        //修改时间
        modifyTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PlanDetailActivity) getActivity()).showAdjustTimeFragment();
                dismissSafely();
                needRefresh = true;
            }
        });

        //改变计划
        changePlanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same connection check as stopping plans: changing a plan is refused while the
                // box is disconnected.
                if (!BoxManager.getInstance(getActivity()).getService().isConnected()) {
                    DingToast.make(1, getString(R.string.ding_box_not_connect), 300)
                            .show();
                    return;
                }
                DrugPlanActivity.startView(getActivity());
                dismissSafely();
                needRefresh = true;

            }
        });

        //药物笔记
        drugNoteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flag 1 opens the note screen in SettingActivity; the history item below passes
                // 3.
                SettingActivity.startWithFlag(getActivity(), 1);
                dismissSafely();
                // Returning from notes doesn't change the plan detail, so the detail page is told
                // not to reload; from home the flag keeps its previous value.
                if (callTag.equals("planDetail")) {
                    needRefresh = false;
                }
            }
        });

        //查看历史
        planHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingActivity.startWithFlag(getActivity(), 3);
                dismissSafely();
                if (callTag.equals("planDetail")) {
                    needRefresh = false;
                }
            }
        });

        familyRecordContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the family record list and closes the menu; needRefresh is left unchanged.
                dismissSafely();
                RecordListActivity.launch(getContext());
            }
        });

        //设置
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings need a stored box record and a device record whose hardware id equals
                // the box address with colons removed; if either is missing the click is refused.
                if (BoxDBController.getInstance(getActivity()).getBoxInfo() == null || DeviceInfoDBController.getInstance(getActivity()).findByHwid(BoxDBController.getInstance(getActivity()).getBoxInfo().getAddressWithoutColons()) == null) {
                    // The toast says whether a connection is still in progress or absent, and in
                    // both cases the dialog stays open.
                    if (BoxManager.getInstance(getActivity()).getService().isConnecting()) {
                        DingToast.showBottom(getString(R.string.ding_connectting));
                        return;
                    } else {
                        DingToast.showBottom(getString(R.string.ding_addmed_noconnect));
                        return;
                    }
                }
                SettingActivity.start(getActivity());
                dismissSafely();
                if (callTag.equals("planDetail")) {
                    needRefresh = false;
                }
            }
        });

        //取消
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissSafely();
            }
        });

        // Reads the plan flag after the listeners are set, so the visibility below overrides
        // anything chosen earlier from the caller tag.
        if (getArguments() != null) {
            existPlans = getArguments().getBoolean("isExistPlans_key", false);
        }
        // With no plans, every plan-related item is both disabled and hidden, including the
        // modify-time item made visible for "planDetail".
        if (!existPlans) {
            changePlanView.setEnabled(false);
            changePlanView.setVisibility(View.GONE);
            drugNoteView.setEnabled(false);
            drugNoteView.setVisibility(View.GONE);
            stopPlansView.setEnabled(false);
            stopPlansView.setVisibility(View.GONE);
            modifyTimeView.setVisibility(View.GONE);

        } else {
            changePlanView.setEnabled(true);
            changePlanView.setVisibility(View.VISIBLE);
            drugNoteView.setEnabled(true);
            drugNoteView.setVisibility(View.VISIBLE);
            stopPlansView.setEnabled(true);
            stopPlansView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 判断是否需要刷新详情数据*/
    public boolean getNeedRefresh() {
        // Read by the opener after dismissal to decide whether to reload detail data.
        return needRefresh;
    }

    @Override
    public void initData() {

    }

    public void loadFamilyNotification() {
        // The request runs on an IO thread and delivers on the main thread, so the red dot's
        // visibility is changed on the UI thread; the subscription is kept for cancellation in
        // onDestroy.
        familySubscription = getFamilyApi().getNotifications()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Any failure hides the red dot instead of leaving the layout default
                        // showing.
                        familyRecordRedPoint.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(Object tResponse) {
                        // The untyped item is cast to the family notification response before it
                        // is checked.
                        showFamilyRedPoint((BaseResponse<ResFamilyNotifycation>) tResponse);
                    }

                    private void showFamilyRedPoint(BaseResponse<ResFamilyNotifycation> response) {
                        // The dot shows only when the call succeeded and the returned data reports
                        // notifications enabled; every other outcome hides it.
                        if (response.isSuccess() && response.getData().isNotificationEnabled()) {
                            familyRecordRedPoint.setVisibility(View.VISIBLE);
                        } else {
                            familyRecordRedPoint.setVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unsubscribes a request still in flight so its callbacks don't touch views of a destroyed
        // dialog; a null subscription means no request was started.
        if (familySubscription != null && !familySubscription.isUnsubscribed()) {
            familySubscription.unsubscribe();
        }
    }

    /**
     * Builds the API once per dialog from an authenticated Retrofit instance on the application
     * context and reuses it after that.
     */
    private DingFamilyApi getFamilyApi() {
        if (familyApi == null) {
            familyApi = new AuthRetrofitFactory(getActivity().getApplicationContext())
                    .createRetrofit().create(DingFamilyApi.class);
        }
        return familyApi;
    }
}

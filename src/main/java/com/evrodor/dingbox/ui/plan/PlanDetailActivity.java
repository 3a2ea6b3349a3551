/*
 * Plan detail screen: a date fragment selects a day and a drug fragment lists that day's items,
 * with the activity relaying between them through the date fragment's callback. On each start, if
 * the settings dialog asks for a refresh, it shows plan dates cached in SharedPreferences. It then
 * fetches fresh dates from the server for the first stored box and saves the reply back to the
 * cache. It also hosts the adjust-time screen in a back-stacked container, the stop-plan
 * confirmation and Bluetooth flow, and a settings dialog. Every touch event goes to registered
 * listeners before normal dispatch, and a broadcast receiver re-queries the selected date.
 */
package com.evrodor.dingbox.ui.plan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.Utils;
import com.evrodor.dingbox.data.api.DingPlanApi;
import com.evrodor.dingbox.data.bean.PlanDetailDate;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResBindBox;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.processer.StopPlanProcesser;
import com.evrodor.dingbox.ui.base.BaseBLEActivity;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;
import com.evrodor.dingbox.ui.dialog.DingAlertDialog;
import com.evrodor.dingbox.ui.dialog.DingProgressTipsDialog;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.evrodor.dingbox.ui.home.HomeSettingDialog;
import com.evrodor.dingbox.utils.SpecialCalendar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PlanDetailActivity extends BaseBLEActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleView;
    private TextView gotoTodayView;
    private TextView nextView;
    private SharedPreferences prefs;  //配置文件
    private SharedPreferences.Editor prefsEditor;  //编辑器
    private Gson gson;
    /**
     * Registered in initView and unregistered in onDestroy.
     */
    PlanDetailReceiver receiver;

    private PlanDetailDateFragment dateFragment;
    private PlanDetailDrugFragment drugFragment;

    private HomeSettingDialog settingDialog;

    /**
     * Last date reported by the date fragment. updateTodayButton and the receiver both read it,
     * and it stays null until the first onDateChanged.
     */
    private String selectedDate;

    private ArrayList<MyTouchListener> touchListeners = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.ding_plan_detail;
    }

    @Override
    public void initView() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);
        gotoTodayView = (TextView) findViewById(R.id.ding_plan_detail_goto_today);
        nextView = (TextView) findViewById(R.id.tv_next);
        nextView.setBackgroundResource(R.drawable.ding_title_detail_select);

        gson = new Gson();
        // Created once and reused: onClick checks isVisible before showing it, and
        // refreshDatesIfNeeded reads its refresh flag.
        settingDialog = HomeSettingDialog.newInstance(false, true, "planDetail");

        setClickListeners();

        // The null checks keep each fragment from being added twice by this activity instance.
        // commitAllowingStateLoss lets the transaction proceed even after state has been saved.
        if (dateFragment == null) {
            dateFragment = new PlanDetailDateFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.ding_plan_detail_date_fragment, dateFragment).commitAllowingStateLoss();
        }
        if (drugFragment == null) {
            drugFragment = new PlanDetailDrugFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.ding_plan_detail_drug_fragment, drugFragment).commitAllowingStateLoss();
        }

        // Listens for the "dingboxmsg_push" action; PlanDetailReceiver decides what to do with it.
        receiver = new PlanDetailReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("dingboxmsg_push");
        registerReceiver(receiver, filter);
    }

    private void setClickListeners() {
        backButton.setOnClickListener(this);
        gotoTodayView.setOnClickListener(this);
        nextView.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // initData must run after initView, because it uses dateFragment, which initView creates.
        dateFragment.setCallBack(new PlanDetailDateFragment.callBackDate() {
            @Override
            public void onTitleChanged(String s) {
                titleView.setText(s);
            }

            @Override
            public void onDateChanged(String date) {
                // Kept so the today-button check and the receiver can reuse the last chosen date.
                selectedDate = date;
                drugFragment.setQueryDate(date);
            }

            @Override
            public void onDatesLoaded(String startDate, int position) {
                drugFragment.showEndDate(startDate);
            }
        });
    }

    /**
     * showOriginPlans is called on the new fragment before it is attached; showFragment then puts
     * it on screen.
     */
    public void showAdjustTimeFragment() {
        DrugAdjustTimeFragment firstFragment = new DrugAdjustTimeFragment();
        firstFragment.showOriginPlans();
        showFragment(firstFragment);

    }

    /**
     * Replaces whatever is in the adjust-time container, tags it with the simple class name, and
     * adds it to the back stack so Back returns to the previous content.
     */
    public void showFragment(Fragment targetFragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.ding_plan_detail_adjust_time,
                targetFragment, targetFragment.getClass().getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    public void refreshDatesIfNeeded() {
        // When a refresh is needed, show the cached plan dates first, then load them from the server
        prefs = getSharedPreferences("PlanDate", MODE_PRIVATE);
        // The editor is kept in a field because the later network reply in requestPlanDates writes
        // through it.
        prefsEditor = prefs.edit();
        if (settingDialog.getNeedRefresh()) {
            String str = prefs.getString("Date", "");
            // An empty string is the default when nothing is cached, so the list is pre-filled
            // only from an earlier successful reply.
            if (!str.equals("")) {
                ArrayList<PlanDetailDate> list = Utils.parseJsonList(str, PlanDetailDate.class);
                dateFragment.setDates(list);
            }
            requestPlanDates();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the dates can refresh again after returning from another screen.
        refreshDatesIfNeeded();
    }

    public void updateTodayButton() {
        // The go-to-today button is hidden when today is not among the loaded dates or is already
        // selected. Dates are compared as parsed timestamps, not as strings.
        if (dateFragment.hasToday()) {
            if (Long.parseLong(SpecialCalendar.toTimestamp(SpecialCalendar.getToday()))
                    == Long.parseLong(SpecialCalendar.toTimestamp(selectedDate))) {
                gotoTodayView.setVisibility(View.GONE);
            } else {
                gotoTodayView.setVisibility(View.VISIBLE);
            }
        } else {
            gotoTodayView.setVisibility(View.GONE);
        }
    }

    private void requestPlanDates() {
        // Only the first box in the local database is used; without one no request is made and any
        // cached dates stay shown.
        ResBindBox dingBox = BoxDBController.getInstance(this).queryFirstBox();
        if (dingBox == null) {
            return;
        }
        final DingProgressTipsDialog progressDialog = DingProgressTipsDialog.create(
                1,
                getString(R.string.ding_plan_detail_dialog_request_loading)
        );
        progressDialog.show(getSupportFragmentManager());

        String hwid = dingBox.getHwid();
        AuthRetrofitFactory authRetrofitFactory = new AuthRetrofitFactory(this);

        DingPlanApi planApi = authRetrofitFactory.createRetrofit().create(
                DingPlanApi.class);
        Observable<BaseResponse<List<PlanDetailDate>>> call = planApi.getDatesStatus(hwid);
        // The network call runs on the io scheduler and results come back on the main thread,
        // where the fragment and toasts are touched.
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse<List<PlanDetailDate>>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the dialog closes and whatever dates are already shown are left
                        // unchanged.
                        progressDialog.dismissSafely();
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(BaseResponse<List<PlanDetailDate>> response) {
                        handleResponse(response);
                    }

                    public void handleResponse(BaseResponse<List<PlanDetailDate>> response) {
                        progressDialog.dismissSafely();
                        // Code 0 is success: the list goes to the date fragment and is saved as
                        // JSON under "Date" in the "PlanDate" preferences, which
                        // refreshDatesIfNeeded reads next time. commit writes synchronously. Any
                        // other code shows the no-plan message.
                        if (response.getCode() == 0) {
                            dateFragment.setDates((ArrayList<PlanDetailDate>) response.getData());
                            String json = gson.toJson(response.getData());
                            prefsEditor.putString("Date", json);
                            prefsEditor.commit();
                        } else {
                            DingToast.showText(getString(R.string.ding_no_med_plan));
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.ding_plan_detail_goto_today) {
            // Moves both fragments to today's date directly.
            dateFragment.resetToToday();
            drugFragment.setQueryDate(SpecialCalendar.getToday());
        } else if (v.getId() == R.id.tv_next) {
            //连续点击控制
            if (Utils.isFastClick()) {
                return;
            }
            // Keeps the same dialog instance from being shown a second time while it is open.
            if (settingDialog.isVisible()) {
                return;
            }
            settingDialog.show(getSupportFragmentManager());
        }
    }

    /**
     * On confirm the alert closes first. stopPlan runs only if isBleSupported returns true;
     * otherwise a centered toast asks the user to turn on Bluetooth.
     */
    public void showStopPlanDialog() {
        DingAlertDialog.create(
                false,
                getString(R.string.ding_plan_detail_dialog_stop_plan_title),
                new DingAlertDialog.DialogListener() {
                    @Override
                    public void onCancel(BaseDialogFragment dialog) {
                        //noop
                    }

                    @Override
                    public void onConfirm(BaseDialogFragment dialog) {
                        dialog.dismissSafely();
                        if (isBleSupported()) {
                            stopPlan();
                        } else {
                            DingToast.showCentered(getString(R.string.ding_plan_detail_dialog_stop_plan_not_open_bluetooth));
                        }
                    }
                }
        ).show(getSupportFragmentManager());
    }

    private void stopPlan() {
        final DingProgressTipsDialog progressDialog = DingProgressTipsDialog.create(
                1,
                getString(R.string.ding_plan_detail_dialog_stopping_plan)
        );
        // StopPlanProcesser drives the stop and reports back through this listener. The progress
        // dialog is shown from onStart and closed in both onError and onSuccess.
        StopPlanProcesser processer = new StopPlanProcesser(this, new StopPlanProcesser.StopPlanListener() {
            @Override
            public void onStart() {
                progressDialog.show(getSupportFragmentManager());
            }

            @Override
            public void onError(int stopCode, int errorSub) {
                // Code 701 shows the no-network string, and every other code shows the generic
                // failure text.
                if (stopCode == 701) {
                    DingToast.showCentered(getString(R.string.ding_plan_detail_dialog_stop_plan_no_net));
                } else {
                    DingToast.showCentered(getString(R.string.ding_plan_detail_dialog_stop_plan_fail));
                }
                progressDialog.dismissSafely();
            }

            @Override
            public void onSuccess() {
                progressDialog.dismissSafely();
                DingToast.showCentered(getString(R.string.ding_plan_detail_dialog_stop_plan_success));
                // A successful stop closes the detail screen.
                PlanDetailActivity.this.finish();
            }
        });
        processer.stopPlan();
    }

    public void addTouchListener(MyTouchListener listener) {
        touchListeners.add(listener);
    }

    /**
     * Every registered listener sees each event before normal dispatch but cannot consume it,
     * since the return value always comes from super.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        for (MyTouchListener listener : touchListeners) {
            listener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface MyTouchListener {
        public void onTouchEvent(MotionEvent event);
    }

    public class PlanDetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Reads the int "type" from the extras. Type 7 asks the drug fragment to re-query
            // selectedDate with a delay; other types are ignored.
            int type = bundle.getInt("type");
            if (type == 7) {
                drugFragment.setQueryDateDelayed(selectedDate);
            }
        }
    }
}

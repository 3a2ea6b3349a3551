/*
 * Runs a plan sync as a chain of asynchronous steps. Each step's callback sets the step field and
 * calls runStep again, so the steps run in order: record sync, plan build, an optional stop of the
 * old plans, server upload, audio send, plan send to the box and local record save. Steps pass
 * state through fields: step 0 builds plans, and the upload reply fills responsePlans,
 * enabledPlans and records for the later steps. startSync must come first, because it sets the
 * userId and planDate that the upload sends. A failure at the stop, upload, audio, send or save
 * step ends the chain through onSyncFailed, while a failed record sync does not.
 */
package com.evrodor.dingbox.ui.plan;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.common.NetUtil;
import com.evrodor.dingbox.data.api.DingPlanApi;
import com.evrodor.dingbox.data.bean.BoxAudio;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedPlanGetActionHelper;
import com.evrodor.dingbox.data.bean.MedRecord;
import com.evrodor.dingbox.data.bean.TimeDrug;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.RecordDBController;
import com.evrodor.dingbox.data.request.ReqAddPlan;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResAddPlan;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.net.task.NetErrorSubscriber;
import com.evrodor.dingbox.processer.SendAudioProcesser;
import com.evrodor.dingbox.processer.SendPlanProcesser;
import com.evrodor.dingbox.processer.StopPlanProcesser;
import com.evrodor.dingbox.processer.SyncRecordProcesser;
import com.evrodor.dingbox.ui.dialog.DingConfirmDialog;
import com.evrodor.dingbox.ui.dialog.DingProgressStatusDialog;
import com.evrodor.dingbox.utils.DingCareUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendPlanHelper {


    /**
     * Reports how the chain ended: onUploadSuccess once the records are saved, or onUploadFailed
     * from any step that calls onSyncFailed.
     */
    public interface UploadListener {
        void onUploadSuccess();

        void onUploadFailed();
    }

    /**
     * Current step, from -1 to 5 as listed above runStep. startSync sets it to -1, so every sync
     * starts with the record sync. It is public, so a caller can set it before calling runStep
     * again.
     */
    public int step = 0;
    private Fragment fragment;
    /**
     * Holds the edited plans and answers the change questions (isChanged, isNewOrChanged) that
     * pick which steps run and which server call the upload uses.
     */
    private MedPlanGetActionHelper actionHelper;

    /**
     * Built at step 0; runStep throws for steps 1 to 5 while this is still null.
     */
    private ArrayList<MedPlan> plans;
    /**
     * Plans from the upload reply whose status is STATUS_USING, rebuilt on every upload and read
     * by steps 3 and 4.
     */
    private ArrayList<MedPlan> enabledPlans;
    /**
     * Full plan list from the upload reply, handed to the box at step 4 only when the plans are
     * not new or changed.
     */
    private ArrayList<MedPlan> responsePlans;
    /**
     * Today's date as yyyy-MM-dd, taken once by startSync and sent as the upload start time, so a
     * chain that runs past midnight still sends the day it started.
     */
    private String planDate;
    /**
     * Records from the upload reply, written to the database at step 5.
     */
    private List<MedRecord> records;
    private String userId;
    private DingPlanApi planApi;
    private UploadListener uploadListener;
    /**
     * Created once in the constructor and shown again by each startSync that gets past the network
     * and Bluetooth checks.
     */
    private DingProgressStatusDialog progressDialog;

    /**
     * The fragment must already be attached, because its activity and string resources are read
     * here.
     */
    public SendPlanHelper(Fragment fragment) {
        this.fragment = fragment;
        actionHelper = new MedPlanGetActionHelper(fragment.getActivity());
        progressDialog = DingProgressStatusDialog.create(fragment.getString(R.string.ding_sync_time),
                fragment.getString(R.string.ding_set_time_done));
        step = -1;
    }

    public void setPlans(ArrayList<MedPlan> plans) {
        actionHelper.setEditedPlans(plans);
    }

    /**
     * Rebuilds the plans from the edited list and drops the result; step 0 builds them again when
     * the chain runs.
     */
    public void resetPlanActions() {
        actionHelper.buildUpdatedPlans();
    }

    public boolean isPlanEditMode() {
        return actionHelper.isTimesChanged();
    }

    /**
     * True only when actionHelper reports a deletion; other edits are not counted here.
     */
    public boolean hasPendingChanges() {
        return actionHelper.isDeleted();
    }

    /**
     * Resets the chain to step -1 and stamps the date, then does one of three things: shows a
     * no-network dialog, asks for Bluetooth to be turned on, or shows the progress dialog and
     * starts the steps.
     */
    public void startSync(String userId) {
        this.userId = userId;
        step = -1;
        planDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (!NetUtil.isNetworkConnected(fragment.getContext())) {
            DingConfirmDialog.create(fragment.getString(R.string.ding_no_network_tips_dialog),
                    fragment.getString(R.string.ding_ok), new View.OnClickListener() {
                        // The click handler is empty, so no step runs after the no-network tips.
                        @Override
                        public void onClick(View v) {

                        }
                    })
                    .show(fragment.getActivity().getSupportFragmentManager());
        } else {
            if (BLESupportChecker.isBluetoothEnabled()) {
                progressDialog.show(fragment.getChildFragmentManager(), progressDialog.getClass().getSimpleName());
                runStep();
            } else {
                // The enable request returns to the fragment under request code 666; the chain
                // starts only when startSync is called again.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                fragment.getActivity().startActivityFromFragment(fragment, enableBtIntent,666);
            }
        }
    }

    // Steps: -1 sync records, 0 build plans, 1 stop old plans, 2 upload, 3 send audios, 4 send plans, 5 save records
    public void runStep() {

        // Steps 1 to 5 all use plans, so reaching them before step 0 has run stops here with an
        // exception instead of failing later on a null list.
        if (plans == null && (step != -1 && step != 0)) {
            throw new RuntimeException("handle data error");
        }

        switch (step) {
            case -1:
                syncRecords();
                break;
            case 0:
                // Step 0 needs no callback. It builds the plans and recurses into runStep, going
                // to step 1 when actionHelper reports a change and straight to the upload
                // otherwise.
                plans = actionHelper.buildUpdatedPlans();
                if (actionHelper.isChanged()) {
                    step = 1;
                } else {
                    step = 2;
                }
                runStep();
                break;
            case 1:
                stopPlans();
                break;
            case 2:
                uploadPlans();
                break;
            case 3:
                sendAudios();
                break;
            case 4:
                sendPlans();
                break;
            case 5:
                saveRecords();
                break;
        }
    }

    private void syncRecords() {
        new SyncRecordProcesser(fragment.getActivity(), new SyncRecordProcesser.SyncRecordListener() {
            @Override
            public void onSyncSuccess() {
                step = 0;
                runStep();
            }

            @Override
            public void onSyncFailed(int errorCode, int subErrorCode) {
                // A failed record sync still moves on to step 0, so the plan sync goes ahead
                // whether or not the records synced.
                step = 0;
                runStep();
            }
        }).start();
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    /**
     * Step 1 stops the plans on the box, then moves on to the upload; an error ends the chain.
     */
    public void stopPlans() {
        StopPlanProcesser processer = new StopPlanProcesser(fragment.getActivity());
        processer.setListener(new StopPlanProcesser.StopPlanListener() {
            @Override
            public void onError(int errorCode, int subError) {
                onSyncFailed();
            }

            @Override
            public void onSuccess() {
                step = 2;
                runStep();
            }

            @Override
            public void onStart() {

            }
        });
        processer.stopPlan();
    }

    /**
     * Step 3 collects the custom audio of each enabled plan so it reaches the box before the plans
     * do. A plan is skipped when it uses the default audio or has no voice id, and an id with no
     * stored audio is dropped. An empty list goes straight to step 4.
     */
    public void sendAudios() {
        ArrayList<BoxAudio> myAudios = new ArrayList<>();
        for (MedPlan plan : enabledPlans) {
            if (plan.isDefaultAudio()) {
                continue;
            }
            if (!TextUtils.isEmpty(plan.getVoiceId())) {
                // Integer.valueOf throws NumberFormatException when the voice id is not a decimal
                // number.
                BoxAudio boxAudio = BoxAudio.findAudio(fragment.getActivity(), Integer.valueOf(plan.getVoiceId()));
                if (null != boxAudio) {
                    myAudios.add(boxAudio);
                }
            }
        }

        if (myAudios.isEmpty()) {
            step = 4;
            runStep();
        } else {
            new SendAudioProcesser(fragment.getActivity(), myAudios, new SendAudioProcesser.SendAudioListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int total, int progress) {

                }

                @Override
                public void onRemaining(int remaining) {

                }

                @Override
                public void onCompleted() {
                    step = 4;
                    runStep();
                }

                @Override
                public void onFailed(int errorCode, int subCode) {
                    onSyncFailed();
                }
            }).convertAndSend();
        }
    }

    /**
     * Step 4 sends the enabled plans to the box. For new or changed plans the server's full list
     * is left out and only the enabled list goes; otherwise responsePlans goes with it.
     */
    public void sendPlans() {
        // With no enabled plans the chain fails and step is set back to 2, so a caller that calls
        // runStep again repeats the upload.
        if (enabledPlans == null || enabledPlans.isEmpty()) {
            step = 2;
            onSyncFailed();
            return;
        }
        SendPlanProcesser processer = new SendPlanProcesser(fragment.getActivity());
        processer.setListener(new SendPlanProcesser.SendPlanListener() {
            @Override
            public void onError(int errorCode, int subError) {
                onSyncFailed();
            }

            @Override
            public void onSuccess() {
                step = 5;
                runStep();
            }
        });
        if (actionHelper.isNewOrChanged()) {
            processer.sendPlan(enabledPlans,null);
        }else{
            processer.sendPlan(enabledPlans,responsePlans);
        }
    }

    /**
     * Sent only from the save step's success path, as the last act of a completed chain.
     */
    private void sendPlanChangedBroadcast() {
        Intent intent = new Intent("dingbox_changeplan");
        fragment.getActivity().sendBroadcast(intent);
    }

    /**
     * Step 2 sends the plans to the server and keeps its reply. New or changed plans go through
     * addPlanItem with only their STATUS_USING entries. Otherwise every built plan, whatever its
     * status, goes through updatePlanItem.
     */
    public void uploadPlans() {
        ReqAddPlan request = new ReqAddPlan();
        request.setHwid(userId);
        request.setStartTime(planDate);
        Observable<BaseResponse<ResAddPlan>> observable;
        if (actionHelper.isNewOrChanged()) {
            ArrayList<MedPlan> uploadPlans = new ArrayList<>();
            for (MedPlan plan : plans) {
                if (plan.getStatus() == MedPlan.STATUS_USING) {
                    uploadPlans.add(plan);
                }
            }
            request.setMplanItems(uploadPlans);
            observable = getPlanApi().addPlanItem(request);
        } else {
            request.setMplanItems(plans);
            observable = getPlanApi().updatePlanItem(request);
        }

        final long startTime = System.currentTimeMillis();
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetErrorSubscriber<BaseResponse<ResAddPlan>>() {
                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onSuccess(BaseResponse<ResAddPlan> resAddPlanBaseResponse) {
                        // A reply code other than 0 counts as a failure even though the call
                        // itself succeeded.
                        if (resAddPlanBaseResponse.getCode() == 0) {
                            // Set before the fields are filled, so the runStep call at the end of
                            // this block goes to step 3.
                            step = 3;
                            records = resAddPlanBaseResponse.getData().getMrecords();
                            long responseTime = System.currentTimeMillis();
                            enabledPlans = new ArrayList<>();
                            // This cast needs getMplanItems to return an ArrayList. Any other List type
                            // throws ClassCastException.
                            responsePlans = (ArrayList<MedPlan>) resAddPlanBaseResponse.getData().getMplanItems();
                            // New or changed plans are all marked in use, so every returned plan
                            // becomes enabled; otherwise only those the server marks in use do.
                            // For example, three returned plans with one stopped give three
                            // enabled plans after an add and two after an update.
                            if (actionHelper.isNewOrChanged()) {
                                for (MedPlan plan : responsePlans) {
                                    plan.setStatus(MedPlan.STATUS_USING);
                                }
                            }
                            for (MedPlan plan : responsePlans) {
                                if (plan.getStatus() == MedPlan.STATUS_USING) {
                                    enabledPlans.add(plan);
                                }
                            }
                            runStep();
                        } else {
                            onSyncFailed();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        onSyncFailed();
                    }
                });
    }

    /**
     * Step 5 runs on an io thread. It replaces this user's stored records with the server's, then,
     * if the remind_switch pref is on (it defaults to true), schedules a reminder for the next
     * upcoming dose. The result is reported on the main thread.
     */
    private void saveRecords() {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                saveInBackground(subscriber);
            }


            public void saveInBackground(Subscriber<? super Boolean> subscriber) {
                try {
                    RecordDBController controller = RecordDBController.getInstance(fragment.getActivity());
                    long startTime = System.currentTimeMillis();
                    // The old records are deleted even when the reply had none, so null records
                    // leaves this user with no stored records and no reminder scheduled.
                    controller.deleteRecordsByHwid(userId);
                    if (records != null) {
                        controller.insertRecords(records, userId);
                        if (LocalConfig.getBooleanPref("remind_switch", true)) {
                            long nextTime = -1;
                            // A reminder time is worked out only when box info is stored;
                            // otherwise nextTime stays at -1 and nothing is scheduled.
                            if (BoxDBController.getInstance(fragment.getActivity()).getBoxInfo() != null) {
                                List<TimeDrug> timeDrugList = DingCareUtils.getUpcomingDrugs(fragment.getActivity());
                                if (timeDrugList != null && !timeDrugList.isEmpty()) {
                                    nextTime = DingCareUtils.parseTime(timeDrugList.get(0).getTime());
                                    // If the first upcoming time has already passed, the second
                                    // one is used. For example, with times five minutes ago and
                                    // two hours ahead, the reminder is set for the second. A
                                    // single past time leaves -1, so no reminder is set.
                                    if (System.currentTimeMillis() > nextTime) {
                                        if (timeDrugList.size() > 1) {
                                            nextTime = DingCareUtils.parseTime(timeDrugList.get(1).getTime());
                                        } else {
                                            nextTime = -1;
                                        }
                                    }
                                }
                            }
                            if (nextTime != -1) {
                                DingCareUtils.scheduleRemind(fragment.getActivity(), nextTime);
                            }
                        }
                    }
                    long nowtime = System.currentTimeMillis();
                    // Any exception from the database or the reminder code goes to onError instead
                    // and ends the chain through onSyncFailed.
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                onSyncFailed();
            }

            // On success the progress dialog is left up in its done state instead of being
            // dismissed.
            @Override
            public void onNext(Object response) {
                if (uploadListener != null) {
                    uploadListener.onUploadSuccess();
                }
                progressDialog.showDone();
                sendPlanChangedBroadcast();
            }
        });
    }

    private void onSyncFailed() {
        // getDialog is null when the dialog was never shown, for example on failures after a
        // no-network start, so the check lets this run in any state before the listener is told.
        if (progressDialog.getDialog() != null && progressDialog.getDialog().isShowing()) {
            progressDialog.dismiss();
        }

        if (uploadListener != null) {
            uploadListener.onUploadFailed();
        }
    }


    /**
     * Builds the API once from the application context and reuses it for later uploads.
     */
    private DingPlanApi getPlanApi() {
        if (planApi == null) {
            planApi = new AuthRetrofitFactory(fragment.getActivity().getApplicationContext())
                    .createRetrofit().create(DingPlanApi.class);
        }
        return planApi;
    }
}

/*
 * Runs the first data sync after login or binding, as a chain of asynchronous steps that report
 * through a DingCareCallBack. Step 0 makes sure a user token is stored. Step 1 loads the bound
 * boxes and replaces the local box table. Then, depending on the update times, it starts step 2
 * (plans) and step 3 (records), which run side by side. Each step ends by calling checkSyncDone,
 * which reports overall success or a failure code only once both steps have settled. Network
 * results are delivered on the Android main thread, so the two sync states are only changed there.
 */
package com.evrodor.dingbox.utils;

import android.text.TextUtils;

import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.DingManager;
import com.evrodor.dingbox.common.NetUtil;
import com.evrodor.dingbox.data.api.DingBindApi;
import com.evrodor.dingbox.data.api.DingPlanApi;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedRecord;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.PlanDataHelper;
import com.evrodor.dingbox.data.db.RecordDBController;
import com.evrodor.dingbox.data.request.ReqUserInfo;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResBindBox;
import com.evrodor.dingbox.data.response.ResRecords;
import com.evrodor.dingbox.data.response.ResUserToken;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.retrofit.BaseRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InitHelper {

    /**
     * Every outcome is reported here as an onError, onProgress or onPartialError code. Several of
     * the call sites do not check it for null.
     */
    private DingCareCallBack callBack;

    private DingBindApi baseBindApi;
    private DingBindApi authBindApi;
    private DingPlanApi authPlanApi;

    private String account;
    private String password;

    /**
     * remoteBox is the first box in the server list. localBox is that box's row as it was cached
     * before the table was replaced, and it is null on a first sync.
     */
    private ResBindBox remoteBox;
    private ResBindBox localBox;


    // sync states: 0 = pending, 1 = failed, 2 = done
    private int boxSyncState = 0;
    /**
     * boxSyncState above follows the plan step (step 2), not the box list, and recordSyncState
     * follows step 3. syncBindBoxes resets both to 0 before starting the steps.
     */
    private int recordSyncState = 0;

    /**
     * The user id and secret are read once here and reused by requestToken for the lifetime of
     * this helper.
     */
    public InitHelper(DingCareCallBack callBack) {
        this.callBack = callBack;
        // The token request sends the same credentials as CheckTokenProcesser.
        this.account = DingManager.getInstance(DingApplication.getContext()).getUserId();
        this.password = DingManager.getInstance(DingApplication.getContext()).getSecret();
    }


    /**
     * Step 0 continues into step 1 on its own, and step 1 starts steps 2 and 3. Starting at 2 or 3
     * directly would fail, because remoteBox is still null then. Any other step number does
     * nothing.
     */
    public void runStep(int step) {
        switch (step) {
            case 0:
                fetchToken();
                break;
            case 1:
                syncBindBoxes();
                break;
            case 2:
                syncPlans();
                break;
            case 3:
                syncRecords();
                break;
        }
    }

    /**
     * A token that is already stored skips the network and goes straight to step 1. Without a
     * network, onError(1000) is reported; a failed or unsuccessful token request reports 1001.
     */
    public void fetchToken() {
        if (TextUtils.isEmpty(UserInfoUtil.getToken())) {
            // 请求获取token
            if (!NetUtil.isNetworkAvailable(DingApplication.getContext())) {
                callBack.onError(1000);
            } else {
                requestToken().subscribe(new BaseSubscriber() {

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        callBack.onError(1001);
                    }

                    @Override
                    public void onNext(Object obj) {
                        // requestToken has already moved delivery to the main thread, so the token
                        // is saved and step 1 starts there.
                        handleResponse((BaseResponse<ResUserToken>) obj);
                    }

                    public void handleResponse(BaseResponse<ResUserToken> response) {
                        if (response.isSuccess()) {
                            UserInfoUtil.saveToken(response.getData().getToken());
                            runStep(1);
                        } else {
                            callBack.onError(1001);
                        }
                    }
                });
            }
        } else {
            runStep(1);
        }
    }

    /**
     * Uses the auth-factory API, which runs after step 0 has stored a token. Without a network,
     * onError(1000) is reported; any request or server failure reports 1002.
     */
    public void syncBindBoxes() {
        if (!NetUtil.isNetworkAvailable(DingApplication.getContext())) {
            callBack.onError(1000);
        } else {
            getAuthBindApi().getBoundBoxes()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseSubscriber() {

                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            callBack.onError(1002);
                        }

                        @Override
                        public void onNext(Object obj) {
                            handleResponse((BaseResponse<List<ResBindBox>>) obj);
                        }

                        public void handleResponse(BaseResponse<List<ResBindBox>> response) {
                            if (response.isSuccess()) {
                                if (response.getData() != null && !response.getData().isEmpty()) {
                                    // Only the first bound box is synced, but the whole list is
                                    // written to the database.
                                    remoteBox = response.getData().get(0);
                                    // The cached row must be read before deleteAll. After the
                                    // table is replaced, its stored update times would already
                                    // equal the server's, and both steps would be skipped.
                                    localBox = BoxDBController.getInstance(DingApplication.getContext()).queryBox(remoteBox.getHwid());

                                    BoxDBController.getInstance(DingApplication.getContext()).deleteAll();
                                    BoxDBController.getInstance(DingApplication.getContext()).insertBoxes(response.getData());

                                    boxSyncState = 0;
                                    recordSyncState = 0;

                                    // 使用本地缓存和服务器最新版本号比较
                                    if (localBox == null || localBox.getMplanUpdatedTime() != remoteBox.getMplanUpdatedTime()) {
                                        runStep(2);
                                    } else {
                                        boxSyncState = 2;
                                    }

                                    // 使用本地缓存和服务器最新版本号比较
                                    if (localBox == null || localBox.getMrecordUpdatedTime() != remoteBox.getMrecordUpdatedTime()) {
                                        runStep(3);
                                    } else {
                                        recordSyncState = 2;
                                    }

                                    // Any step started above reports back later on the main
                                    // thread, so its state is still 0 here and this call stays
                                    // silent. The call only reports now when both update times
                                    // matched and both states are already 2, in which case 2003 is
                                    // sent at once.
                                    checkSyncDone();
                                } else {
                                    // An empty box list reports progress 2001 and ends the chain
                                    // without syncing plans or records.
                                    callBack.onProgress(2001);
                                }
                            } else {
                                callBack.onError(1002);
                            }
                        }
                    });
        }
    }

    /**
     * Nothing is reported while either state is still 0. Once both states are settled: both 2
     * gives 2003; plans 1 gives 1003, whatever the record state; plans 2 with records 1 gives
     * 1004. For example, boxSyncState 2 and recordSyncState 1 leads to onError(1004).
     */
    public void checkSyncDone() {
        if (boxSyncState == 2 && recordSyncState == 2) {
            callBack.onProgress(2003);
        } else if (boxSyncState != 0 && recordSyncState != 0) {
            if (boxSyncState == 1) {
                callBack.onError(1003);
            } else {
                callBack.onError(1004);
            }
        }
    }


    /**
     * Relies on remoteBox having been set by syncBindBoxes. Failure is recorded in boxSyncState
     * rather than reported directly, so that checkSyncDone can combine it with the record result.
     */
    private void syncPlans() {
        getAuthPlanApi().getPlanItems(remoteBox.getHwid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber() {

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        boxSyncState = 1;
                        checkSyncDone();
                    }

                    @Override
                    public void onNext(Object obj) {
                        handleResponse((BaseResponse<List<MedPlan>>) obj);
                    }

                    public void handleResponse(BaseResponse<List<MedPlan>> response) {
                        if (response.isSuccess() && response.getData() != null) {
                            // The old plans for this box are deleted before the new ones are
                            // saved, so plans removed on the server disappear locally too.
                            PlanDataHelper.deletePlansByHwid(DingApplication.getContext(), remoteBox.getHwid());

                            PlanDataHelper.savePlans(DingApplication.getContext(), response.getData(), remoteBox.getHwid());

                            // Storing the server's plan update time makes the next syncBindBoxes
                            // see equal times and skip this step.
                            BoxDBController.getInstance(DingApplication.getContext()).updateUpdatedTimes(0,
                                    remoteBox.getMplanUpdatedTime(), 0, remoteBox.getHwid());

                            boxSyncState = 2;
                        } else {
                            boxSyncState = 1;
                        }
                        checkSyncDone();
                    }
                });
    }

    /**
     * Records are requested starting from the cached record update time. Without a cached box, 0
     * is sent.
     */
    private void syncRecords() {
        int localUpdateTime = 0;
        if (localBox != null) {
            localUpdateTime = localBox.getMrecordUpdatedTime();
        }
        getAuthPlanApi().getRecords(localUpdateTime, remoteBox.getHwid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber() {

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        recordSyncState = 1;
                        if (callBack != null) {
                            // A record failure reports onPartialError(1004). If the plan step is
                            // already settled, checkSyncDone then also reports an onError.
                            callBack.onPartialError(1004);
                        }
                        checkSyncDone();
                    }

                    @Override
                    public void onNext(Object obj) {
                        handleResponse((BaseResponse<ResRecords>) obj);
                    }

                    public void handleResponse(BaseResponse<ResRecords> response) {
                        if (response.isSuccess()) {
                            ResRecords records = response.getData();
                            // An empty record list still counts as success (state 2), but the
                            // stored record update time is left unchanged.
                            if (records.getMrecords() != null && !records.getMrecords().isEmpty()) {
                                // Without a cached box, every stored record is replaced. Otherwise
                                // each returned record is updated in place, matched by plan item
                                // id, parsed plan time and box hwid.
                                if (localBox == null) {
                                    RecordDBController.getInstance(DingApplication.getContext()).deleteAllRecords();
                                    RecordDBController.getInstance(DingApplication.getContext()).insertRecords(records.getMrecords(), remoteBox.getHwid());
                                } else {
                                    for (MedRecord record : records.getMrecords()) {
                                        RecordDBController.getInstance(DingApplication.getContext()).updateRecord(
                                                record.getMplanItemId(),
                                                MedRecord.parseTime(record.getPlanTime()),
                                                remoteBox.getHwid(),
                                                record);
                                    }
                                }

                                BoxDBController.getInstance(DingApplication.getContext()).updateUpdatedTimes(0,
                                        0, remoteBox.getMrecordUpdatedTime(), remoteBox.getHwid());
                            }
                            recordSyncState = 2;
                        } else {
                            recordSyncState = 1;
                            if (callBack != null) {
                                callBack.onPartialError(1004);
                            }
                        }
                        checkSyncDone();
                    }
                });
    }


    /**
     * Builds the token request from the credentials captured in the constructor. The returned
     * Observable does nothing until it is subscribed, as fetchToken does.
     */
    public Observable<BaseResponse<ResUserToken>> requestToken() {
        ReqUserInfo info = new ReqUserInfo();
        info.setAppSecret(password);
        info.setAppUserId(account);
        return getBaseBindApi().getUserToken(info)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The API instances are built lazily once per helper. The token call uses the base factory;
     * the box, plan and record calls use the auth factory.
     */
    private DingBindApi getBaseBindApi() {
        if (baseBindApi == null) {
            baseBindApi = new BaseRetrofitFactory(DingApplication.getContext())
                    .createRetrofit().create(DingBindApi.class);
        }
        return baseBindApi;
    }

    private DingBindApi getAuthBindApi() {
        if (authBindApi == null) {
            authBindApi = new AuthRetrofitFactory(DingApplication.getContext())
                    .createRetrofit().create(DingBindApi.class);
        }
        return authBindApi;
    }

    private DingPlanApi getAuthPlanApi() {
        if (authPlanApi == null) {
            authPlanApi = new AuthRetrofitFactory(DingApplication.getContext())
                    .createRetrofit().create(DingPlanApi.class);
        }
        return authPlanApi;
    }

    /**
     * Starts the full sync chain at step 0 when a bind succeeds. helper must be assigned before
     * onBindSuccess is called.
     */
    static class SyncOnBindListener implements BoxManager.LauchSDKListener {
        InitHelper helper;

        @Override
        public void onBindStart() {
        }

        @Override
        public void onBindSuccess() {
            helper.runStep(0);
        }
    }
}

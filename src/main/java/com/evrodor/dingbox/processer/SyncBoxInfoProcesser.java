/*
 * Pulls the boxes bound to the account from the server and brings local storage in line with them:
 * the box table and per-box config rows, then the plans and medication records of the first box
 * returned. sync fetches the bound boxes, and handleBindBoxes starts three sub-syncs for bind
 * status, plans and records. Each sub-sync sets its step field to 1 on failure or 2 on success and
 * calls checkSyncDone. The plan and record sub-syncs skip the request when the update time stored
 * locally equals the server's. checkSyncDone reports exactly once, as onMessage with the box hwid
 * or as onError 408, when all three steps are set; earlier failures report 401, 402 or 404
 * instead.
 */
package com.evrodor.dingbox.processer;

import android.content.Context;
import android.text.TextUtils;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.common.NetUtil;
import com.evrodor.dingbox.common.error.DingException;
import com.evrodor.dingbox.data.api.DingBindApi;
import com.evrodor.dingbox.data.api.DingPlanApi;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedRecord;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.DeviceInfoDBController;
import com.evrodor.dingbox.data.db.PlanDataHelper;
import com.evrodor.dingbox.data.db.RecordDBController;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResBindBox;
import com.evrodor.dingbox.data.response.ResRecords;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.processer.base.Processer;
import com.evrodor.dingbox.ui.base.BaseActivity;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 同步后台绑定的盒子数据
 */

public class SyncBoxInfoProcesser extends Processer{

    private int bindStep;//3种状态 0.什么都没有处理 1。出错 2.成功
    private int planStep;
    private int recordStep;
    /**
     * Set once checkSyncDone has reported, so later step updates cannot trigger a second report;
     * sync resets it.
     */
    private boolean syncReported;
    private static final String TAG = SyncBoxInfoProcesser.class.getClass().getSimpleName();
    SyncBoxInfoListener listener;
    private DingBindApi bindApi;
    private DingPlanApi planApi;
    /**
     * Hwid of the first server box; it keys the record requests and the update-time writes and is
     * the value passed to onMessage.
     */
    String currentBoxId;
    public SyncBoxInfoProcesser(Context context,SyncBoxInfoListener syncListener) {
        super(context);
       setListener(syncListener);
    }

    public void setListener(SyncBoxInfoListener listener) {
        this.listener = listener;
    }

    public void sync(){
        // 401 is reported before onStart, so onStart is never called when there is no network.
        if (!NetUtil.isNetworkAvailable(context)){
            notifyErrorCode(401);
            return;
        }else {
            // Resets the state for a repeated call. bindStep starts at 2, while planStep and
            // recordStep start at 0 until their requests finish.
            bindStep=2;
            planStep=0;
            recordStep=0;
            syncReported=false;
            if (listener!=null){
                listener.onStart();
            }
            // There is no observeOn here, so handleBindBoxes and its database work run on the io
            // thread.
            subscription = getBindApi().getBoundBoxes().subscribeOn(Schedulers.io())
              .subscribe(new BaseSubscriber() {
                @Override
                public void onFinish() {

                }

                @Override
                public void onError(Throwable e) {
                    // A DingException keeps its codes (the sub code is dropped later in
                    // notifyError); any other error becomes 404.
                    if (e instanceof DingException){
                        DingException de= (DingException) e;
                        notifyError(de.getErrorCode(),de.getSubCode());
                    }else
                        notifyErrorCode(404);
                }

                @Override
                public void onNext(Object o) {
                    handleBindBoxes((BaseResponse<List<ResBindBox>>) o);
                }

                public void handleBindBoxes(BaseResponse<List<ResBindBox>> response){
                    if (response.getCode() == 0) {
                        List<ResBindBox> bindBoxes = response.getData();

                        if (bindBoxes != null && !bindBoxes.isEmpty()){

                            // Every returned box is stored, but only the first one has its plans
                            // and records synced.
                            ResBindBox currentBox =  bindBoxes.get(0);
                            // The previous local row is read before deleteAll, because its update
                            // times decide which sub-syncs can be skipped; null means this box was
                            // not stored locally.
                            ResBindBox lastUpdatedBox =  BoxDBController.getInstance(context).queryBox(currentBox.getHwid());
                            //清空本地盒子后保存服务器返回的盒子
                            BoxDBController.getInstance(context).deleteAll();
                            BoxDBController.getInstance(context).insertBoxes(bindBoxes);

                            // Config rows are upserted by hwid and never deleted here, so rows for
                            // boxes that are no longer bound stay in place.
                            for (int i = 0; i < bindBoxes.size(); i++) {
                                BoxConfigInfo configInfo = new BoxConfigInfo();
                                configInfo.setHwid(bindBoxes.get(i).getHwid());
                                configInfo.setAudioSwitcher(bindBoxes.get(i).getSoundSwitch());
                                configInfo.setRemindInterval(bindBoxes.get(i).getRemindTimeLength());
                                BoxConfigInfo tmp = DeviceInfoDBController.getInstance(context).findByHwid(bindBoxes.get(i).getHwid());
                                if (tmp != null)
                                    DeviceInfoDBController.getInstance(context).update(configInfo);
                                else
                                    DeviceInfoDBController.getInstance(context).insert(configInfo);

                            }
                            currentBoxId=currentBox.getHwid();
                            // checkSyncDone reports only after the last of the three steps is set,
                            // whatever order the callbacks arrive in; the bind-status call alone
                            // sees the other steps at 0 and reports nothing.
                            syncBindStatus(currentBox, lastUpdatedBox);
                            syncPlans(currentBox, lastUpdatedBox);
                            syncRecords(currentBox, lastUpdatedBox);
                        }else{//没有盒子也同步一次
                            // With no bound boxes, the box table is wiped and success is reported
                            // with an empty hwid, without running the three sub-syncs.
                            BoxDBController.getInstance(context).deleteAll();
                            notifyMessage("");
                        }
                    } else {
                        // A non-zero server code for the box list reports 402, and no sub-sync
                        // starts.
                        notifyErrorCode(402);
                    }
                }
            });
        }

    }
    /**
     * 同步计划
     */
    private void syncPlans(final ResBindBox currentBox, ResBindBox lastUpdated) {

         // Equal plan update times mean the local plans are current, so no request is made.
         if (lastUpdated != null && lastUpdated.getMplanUpdatedTime() == currentBox.getMplanUpdatedTime()){
             planStep=2;
             checkSyncDone();
          }else{
             // fetchPlans observes on the main thread, so handlePlans runs on the UI thread.
             fetchPlans(currentBox.getHwid()).subscribe(new BaseSubscriber() {
                 @Override
                 public void onNext(Object o) {
                     handlePlans((BaseResponse<List<MedPlan>>) o);
                 }
                 @Override
                 public void onFinish() {

                 }
                 @Override
                 public void onError(Throwable e) {
                     super.onError(e);
                     // After BaseSubscriber's own error handling, the plan step is marked failed
                     // so checkSyncDone can still finish.
                     planStep=1;
                     checkSyncDone();
                 }
                 public void handlePlans(BaseResponse<List<MedPlan>> response) {
                     // Needs both the success flag and non-null data; an empty list still deletes
                     // this box's plans and saves none.
                     if (response.isSuccess() && response.getData() != null) {
                         //同步数据之前 这里就来删掉
                         PlanDataHelper.deletePlansByHwid(context, currentBox.getHwid());
                         PlanDataHelper.savePlans(context, response.getData(), currentBox.getHwid());
                         // Stores the new plan update time for this box, so the next sync can skip
                         // the plan request.
                         BoxDBController.getInstance(context).updateUpdatedTimes(0, currentBox.getMplanUpdatedTime(), 0, currentBoxId); // only update plan
                         planStep=2;
                     } else {
                         planStep=1;
                     }
                       checkSyncDone();
                 }

             });
         }
    }

    /**
     * 检测所有同步是否都已完成
     */
    public synchronized void checkSyncDone() {
        // synchronized because step callbacks can arrive on different threads, such as plan
        // results on the main thread and bind status on io.
        if (syncReported) {
            return;
        }
        // Each step is 0, 1 or 2, so the sum reaches 6 only when all three are 2. For example,
        // bind 2, plan 2, record 1 sums to 5 with no step at 0, so 408 is reported; bind 2, plan
        // 0, record 2 matches neither branch and waits for the plan result.
        if ((planStep + recordStep + bindStep) == 6) {
            syncReported = true;
            notifyMessage(currentBoxId);
        } else if (planStep != 0 && recordStep != 0 && bindStep != 0) {
            syncReported = true;
            notifyErrorCode(408);
        }
    }

    /**
     * 同步盒子绑定状态
     */
    private void syncBindStatus(ResBindBox currentBox, ResBindBox lastUpdated) {
        // Both branches set bindStep to 2, so bind status never makes the sync fail.
        if (lastUpdated != null && lastUpdated.getMboxUpdatedTime() == currentBox.getMboxUpdatedTime()){
            bindStep=2;
            checkSyncDone();
        }else{
            bindStep=2;

            checkSyncDone();
        }
    }

    /**
     * 同步服药记录
     */
    private void syncRecords(final ResBindBox currentBox, ResBindBox lastUpdated) {

        // Requests records starting from time 0 for the current box.
        if (lastUpdated == null) { // fetch all
            getPlanApi().getRecords(0,currentBoxId).subscribe(new BaseSubscriber() {
                @Override
                public void onNext(Object o) {
                    handleRecords((BaseResponse<ResRecords>) o);
                }
                @Override
                public void onFinish() {

                }
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    recordStep=1;
                    checkSyncDone();
                }
                public void handleRecords(BaseResponse<ResRecords> response){
                    if (response.getCode() == 0) {
                        ResRecords data=response.getData();
                        // Local records are replaced only when the server returns some. An empty
                        // list keeps the existing records but still stores the new record time.
                        if (data.getMrecords()!= null && !data.getMrecords().isEmpty()) {
                            RecordDBController.getInstance(context).deleteAllRecords();
                            RecordDBController.getInstance(context).insertRecords(data.getMrecords(),currentBoxId);
                        }

                        // Stores only the record update time for this box, mirroring the plan-only
                        // write in syncPlans.
                        BoxDBController.getInstance(context).updateUpdatedTimes(0, 0, currentBox.getMrecordUpdatedTime(), currentBoxId);
                        recordStep=2;
                    } else {
                        recordStep=1;
                    }
                    checkSyncDone();
                }
            });
        } else {
            // When the times differ, requests only records since the last stored record time.
            if (lastUpdated.getMrecordUpdatedTime() != currentBox.getMrecordUpdatedTime()) {
                getPlanApi().getRecords(lastUpdated.getMrecordUpdatedTime(), currentBoxId).subscribe(new BaseSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleRecords((BaseResponse<ResRecords>) o);
                    }
                    @Override
                    public void onFinish() {

                    }
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        recordStep=1;
                        checkSyncDone();
                    }
                    public void handleRecords(BaseResponse<ResRecords> response){
                        if (response.getCode() == 0) {
                            ResRecords data=response.getData();
                            if (data.getMrecords() != null && !data.getMrecords().isEmpty()) {
                                for (int i = 0; i < data.getMrecords().size(); i++) {
                                    MedRecord record = data.getMrecords().get(i);

                                    // Each record is upserted, keyed on its plan item id and
                                    // parsed plan time for this box.
                                    long id = RecordDBController.getInstance(context).updateRecord(record.getMplanItemId(), MedRecord.parseTime(record.getPlanTime()),currentBoxId, record);
                                    // 从远程获取最新的本地状态后remind time清空
                                    if (!TextUtils.isEmpty(LocalConfig.getStringPref("remind_time"))
                                            && LocalConfig.getStringPref("remind_time").equals(record.getPlanTime())) {
                                        LocalConfig.putStringPref("remind_time", "");
                                    }
                                }
                            }
                            BoxDBController.getInstance(context).updateUpdatedTimes(0, 0, currentBox.getMrecordUpdatedTime(), currentBoxId);
                            recordStep=2;
                        } else {
                            recordStep=1;
                        }
                        checkSyncDone();
                    }
                });
            } else {
                // Equal record times mean the local records are current, so this step succeeds
                // without a request.
                recordStep=2;
                checkSyncDone();
            }
        }
    }


    /**
     * The listener's onError takes only a main code, so subCode is dropped. The call runs on the
     * UI thread for a BaseActivity context and otherwise directly.
     */
    public void notifyError(final int errorCode,final int subCode) {
        Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                if (listener!=null){
                    listener.onError(errorCode);
                }
            }
        };
        if (context instanceof BaseActivity){
            ((BaseActivity)context).runOnUiThread(notifyTask);
        }else {
            notifyTask.run();
        }
    }

    void notifyErrorCode(int code) {
        notifyError(code, 0);
    }

    /**
     * Delivers the synced hwid, or an empty string when no boxes are bound, using the same thread
     * choice as notifyError.
     */
    void notifyMessage(final String hwid) {
        if (context instanceof BaseActivity){
            ((BaseActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener!=null){
                        listener.onMessage(hwid);
                    }
                }
            });
        }else {
            if (listener!=null){
                listener.onMessage(hwid);
            }
        }
    }


    /**
     * get bind api
     */
    private DingBindApi getBindApi() {
        // Created lazily on first use and reused by later syncs on this processor.
        if (bindApi == null) {
             bindApi=new AuthRetrofitFactory(context.getApplicationContext()).createRetrofit().create(DingBindApi.class);
        }
        return bindApi;
    }
    /**
     * 创建服药计划接口
     */
    private DingPlanApi getPlanApi() {
        if (planApi == null) {
            planApi=new AuthRetrofitFactory(context.getApplicationContext()).createRetrofit().create(DingPlanApi.class);
        }
        return planApi;
    }

    /**
     * The request runs on io, and its results are delivered on the main thread.
     */
    private Observable<BaseResponse<List<MedPlan>>> fetchPlans(String hwid) {
        return getPlanApi().getPlanItems(hwid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * onMessage signals success and carries the hwid of the synced box.
     */
    public interface SyncBoxInfoListener {
        void onStart();
        void onError(int errCode);
        void onMessage(String message);
    }



}

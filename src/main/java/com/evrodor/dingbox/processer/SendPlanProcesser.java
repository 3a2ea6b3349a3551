/*
 * Pushes a list of medication plans to the pill box, then records the result on the server and in
 * the local database. sendPlan makes sure a box service exists, and bindThenSend makes sure the
 * device is bound. sendPlanToBox then runs one Rx chain: it converts the plans and sends the box
 * command, reports the plan item ids to the server on the io scheduler, and back on the main
 * thread stores the returned plan times and replaces the locally saved plans. Results reach the
 * single SendPlanListener as onSuccess, or as onError with 601 for bind failure, 602 for box
 * command failure, 604 for server or save failure, or 1007 for any other error.
 */
package com.evrodor.dingbox.processer;

import android.content.Context;

import com.evrodor.boxble.order.bean.BoxDrugPlan;
import com.evrodor.boxble.order.command.SendMedPlanOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.error.DingException;
import com.evrodor.dingbox.data.api.DingPlanApi;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.PlanDataHelper;
import com.evrodor.dingbox.data.request.ReqStartPlan;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResSuccessUpdatePlan;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.processer.base.Processer;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.dialog.DingToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SendPlanProcesser extends Processer{
    private static final String TAG = SendPlanProcesser.class.getSimpleName();
    /**
     * May stay null; the notify methods then drop every result.
     */
    SendPlanListener listener;
    DingPlanApi planApi;
    BoxInfo boxInfo;
    DingBoxService boxService;

    public SendPlanProcesser(Context context) {
        super(context);
        // Both values are read from the BoxManager singleton once, at construction. boxService can
        // be null here, and sendPlan handles that by connecting first and refreshing the field.
        boxInfo = BoxManager.getInstance(context).getBoxInfo();
        boxService = BoxManager.getInstance(context).getService();
    }

    public void setListener(SendPlanListener listener) {
        this.listener = listener;
    }

    /**
     * 向盒子发送服药计划
     */
    public void sendPlan(final List<MedPlan> plans
            , final List<MedPlan> fallbackPlans){
        // A null service means the SDK is not launched yet, so the plans are sent only from
        // onBindSuccess once the connection exists.
        if (boxService == null) {
            BoxManager.getInstance(context).connect(new BoxManager.LauchSDKListener() {
                @Override
                public void onBindStart() {
                }

                @Override
                public void onBindSuccess() {
                    // Refreshes the cached service, because the value read in the constructor was
                    // null.
                    boxService = BoxManager.getInstance(context).getService();
                    bindThenSend(plans, fallbackPlans);
                }
            });
        } else {
            bindThenSend(plans, fallbackPlans);
        }
    }

    private void bindThenSend(final List<MedPlan> plans, final List<MedPlan> fallbackPlans)
    {
        // Binding starts only when the service is neither connected nor connecting; a connection
        // already in progress is treated like a live one, and the command is sent at once.
        if (!boxService.isConnected() && !boxService.isConnecting()) {
            final BindActiveDeviceProcesser processer = new BindActiveDeviceProcesser(context, boxInfo);
            processer.setListener(new BindActiveDeviceProcesser.BindActiveListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                    sendPlanToBox(plans,fallbackPlans);
                }

                @Override
                public void onError(int errCode, int subError) {
                    // The bind failure's own codes are not passed on, because notifyErrorCode
                    // reports 601 with sub code 0.
                    showToast(context.getString(R.string.ding_sendplanfail));
                    notifyErrorCode(601);
                }
            });
            processer.startBind();
            return;
        }

        sendPlanToBox(plans,fallbackPlans);
    }
    private void showToast(String string)
    {
        DingToast.showText(string);
    }


    /**
     * Builds the Rx chain whose steps must succeed in order: box command, then server report, then
     * local save. A failure at any step goes straight to the final onError, and the later steps
     * never run.
     */
    private void sendPlanToBox(final List<MedPlan> plans
                               ,final List<MedPlan>  fallbackPlans){
        subscription=Observable.create(new Observable.OnSubscribe<List<MedPlan>>() {
            @Override
            public void call(final Subscriber<? super  List<MedPlan>> subscriber) {
                // Each MedPlan becomes one BoxDrugPlan, field by field; for example, the plan's
                // total count is sent as the record count and its plan item id as the item id.
                ArrayList<BoxDrugPlan> drugPlans=new ArrayList<BoxDrugPlan>();
                for (MedPlan plan:plans) {
                    //药品计划
                    BoxDrugPlan drugPlan=new BoxDrugPlan();
                    drugPlan.setFrequency(plan.getFrequency());
                    drugPlan.setItemId(plan.getMplanItemId());
                    drugPlan.setLoopTime(plan.getLoopTime());
                    drugPlan.setMdctDays(plan.getMdctDays());
                    drugPlan.setRecordCount(plan.getTotalCount());
                    drugPlan.setTimes(Arrays.asList(plan.getPlanTimes()));
                    // Integer.parseInt throws NumberFormatException for a null or non-numeric
                    // voice id.
                    drugPlan.setCustomAudioIndex(Integer.parseInt(plan.getVoiceId()));
                    drugPlans.add(drugPlan);
                }

                // Only onSuccess and onError move the chain forward; onComplete does nothing.
                boxService.sendCommand(new SendMedPlanOrderCommand(drugPlans, new BaseCommand.CommandListener() {
                    @Override
                    public void onComplete() { }

                    @Override
                    public void onSuccess(Object result) {
                        handleResult((String) result);
                    }
                    @Override
                    public void onError(int errorCode) {
                        // The box's error code is converted into the sub code under main code 602,
                        // and the final onError passes both on unchanged.
                        subscriber.onError(new DingException(602,
                                ProcesserErrorCode.convertErrorCode(errorCode)));
                    }
                    // Emits fallbackPlans when it is non-null and plans otherwise; this is the
                    // list that flatMap receives.
                    public void handleResult(String result) {
                        //盒子接收计划成功后，将要保存的计划传递给下一步
                        if(fallbackPlans != null)
                            subscriber.onNext(fallbackPlans);
                        else
                            subscriber.onNext(plans);
                    }
                }));
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<List<MedPlan>, Observable<BaseResponse<ResSuccessUpdatePlan>>>() {
                    @Override
                    public Observable<BaseResponse<ResSuccessUpdatePlan>> call(List<MedPlan> myMedPlanList) {
                        /**汇报服务器计划成功绑定*/
                        ReqStartPlan request=new ReqStartPlan();
                        List<Integer> ids=new ArrayList<Integer>();
                        // The ids are always taken from plans, even when fallbackPlans was
                        // emitted, because myMedPlanList is not read. The server is therefore told
                        // about the plans that were sent to the box.
                        for (MedPlan myMedPlan:plans) {
                            ids.add(myMedPlan.getMplanItemId());
                        }
                        request.setMplanItemIds(ids);

                        // The network call runs on the io scheduler.
                        return getPlanApi().updatePlanSuccess(request)
                                .subscribeOn(Schedulers.io());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse<ResSuccessUpdatePlan>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A DingException keeps both its main code and its sub code (the 602
                        // path); anything else is reported as 1007.
                        if (throwable instanceof DingException) {
                            DingException de = (DingException) throwable;
                            notifyError(de.getErrorCode(), ((DingException)throwable).getSubCode());
                        } else {
                            notifyErrorCode(1007);
                        }
                    }
                    @Override
                    public void onNext(BaseResponse<ResSuccessUpdatePlan> response) {
                        handleResponse(response);
                    }
                    public void handleResponse(BaseResponse<ResSuccessUpdatePlan> response){
                        // A non-zero server code skips every local write and reports 604.
                        if (response.getCode() == 0) {
                            ResSuccessUpdatePlan data = response.getData();
                            // Without data, the box row keeps its old plan times, but the local
                            // plans are still replaced.
                            if (data!=null){
                                ResSuccessUpdatePlan.Plan plan = data.getMplan();
                                BoxDBController.getInstance(context)
                                        .updatePlan(plan.getMplanStartTime()
                                                , plan.getMplanEndTime()
                                                , plan.getUpdateTime()
                                                , boxInfo.getAddressWithoutColons());
                            }
                            boolean result=false;
                            try {
                                // Local plans are cleared before saving. If savePlans returns
                                // false or throws, the old plans are already gone, result stays
                                // false, and 604 is reported.
                                PlanDataHelper.clearPlans(context);
                                // Makes the same choice as handleResult, so the saved list matches
                                // the one passed on from the box step.
                                if(fallbackPlans != null)
                                    result=PlanDataHelper.savePlans(context,fallbackPlans,boxInfo.getAddressWithoutColons());
                                else{
                                    result=PlanDataHelper.savePlans(context,plans,boxInfo.getAddressWithoutColons());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (result){
                                notifySuccess();
                            }else{
                                notifyErrorCode(604);
                            }
                        } else {
                            notifyErrorCode(604);
                        }

                    }
                });
    }

    /**
     * Reports an error that has no sub code.
     */
    void notifyErrorCode(int code) {
        notifyError(code, 0);
    }

    /**
     * The listener is called on the UI thread when context is a BaseActivity, otherwise on the
     * calling thread. A null listener drops the error.
     */
    public void notifyError(final int errorCode, final int subCode) {
        if (context instanceof BaseActivity){
            ((BaseActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener!=null){
                        listener.onError(errorCode,subCode);
                    }
                }
            });
        }else {
            if (listener!=null){
                listener.onError(errorCode,subCode);
            }
        }
    }

    /**
     * Dispatches the same way as notifyError: on the UI thread for a BaseActivity context,
     * otherwise directly; a null listener drops the result.
     */
    public void notifySuccess() {
        if (context instanceof BaseActivity){
            ((BaseActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener!=null){
                        listener.onSuccess();
                    }
                }
            });
        }else {
            if (listener!=null){
                listener.onSuccess();
            }
        }
    }

    /**
     * 创建服药计划接口
     */
    private DingPlanApi getPlanApi() {
        // Created lazily on first use and reused for the life of this processor.
        if (planApi == null) {
            planApi=new AuthRetrofitFactory(context.getApplicationContext()).createRetrofit().create(DingPlanApi.class);
        }
        return planApi;
    }


    /**
     * onError receives the main code and the sub code; the sub code is 0 when there is none.
     */
    public interface SendPlanListener {

        void onSuccess();

        void onError(int errorCode, int subError);
    }
}

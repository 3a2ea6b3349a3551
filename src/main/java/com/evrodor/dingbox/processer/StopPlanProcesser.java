/*
 * Stops the current medication plan in three places, in order. It clears the plans on the box,
 * tells the server to stop the plan for this box's hwid, then marks the local plans as taken and
 * deletes the local records. stopPlan and checkDeviceAndStop make sure a box service exists and
 * the device is bound before requestStopPlan checks the network and builds the Rx chain. Each
 * stage runs only after the previous one succeeded. Failures reach the StopPlanListener as onError
 * with 701, 702, 703, 704, the box's own error code, or 1007, and success first cancels the
 * reminder and then calls onSuccess.
 */
package com.evrodor.dingbox.processer;

import android.content.Context;

import com.evrodor.boxble.order.command.ClearMedPlanOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.NetUtil;
import com.evrodor.dingbox.common.error.DingException;
import com.evrodor.dingbox.data.api.DingPlanApi;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.db.PlanDataHelper;
import com.evrodor.dingbox.data.db.RecordDBController;
import com.evrodor.dingbox.data.request.ReqHwid;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.processer.base.Processer;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.evrodor.dingbox.utils.DingCareUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class StopPlanProcesser extends Processer{
    private static final String TAG = StopPlanProcesser.class.getSimpleName();
    StopPlanListener listener;
    DingPlanApi planApi;
    BoxInfo boxInfo;
    DingBoxService boxService;

    public StopPlanProcesser(Context context) {
        super(context);
        // Both values are read from BoxManager once; the service may be null, and stopPlan handles
        // that.
        boxInfo = BoxManager.getInstance(context).getBoxInfo();
        boxService = BoxManager.getInstance(context).getService();
    }

    /**
     * Same as the one-argument constructor, with the listener attached up front.
     */
    public StopPlanProcesser(Context context, StopPlanListener listener) {
        super(context);
        boxInfo = BoxManager.getInstance(context).getBoxInfo();
        boxService = BoxManager.getInstance(context).getService();
        setListener(listener);
    }

    public void setListener(StopPlanListener listener) {
        this.listener = listener;
    }

    /**
     * 停止服药计划
     */
    public void stopPlan(){
        // A null service means the SDK must be launched first; stopping continues only from
        // onBindSuccess, after the field is refreshed.
        if (boxService == null) {
            BoxManager.getInstance(context).connect(new BoxManager.LauchSDKListener() {
                @Override
                public void onBindStart() {
                }

                @Override
                public void onBindSuccess() {
                    boxService = BoxManager.getInstance(context).getService();
                    checkDeviceAndStop();
                }
            });
        } else {
            checkDeviceAndStop();
        }
    }

    private void checkDeviceAndStop()
    {
        // Binding starts only when the service is neither connected nor connecting; otherwise the
        // request goes ahead at once.
        if (!boxService.isConnected() && !boxService.isConnecting()) {
            final BindActiveDeviceProcesser processer = new BindActiveDeviceProcesser(context, boxInfo);
            processer.setListener(new BindActiveDeviceProcesser.BindActiveListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                    requestStopPlan();
                }

                @Override
                public void onError(int errCode, int subError) {
                    showToast(context.getString(R.string.ding_stopplanfail));
                    // Unlike the other error paths, bind failure passes the bind's sub error along
                    // with 702.
                    notifyError(702, subError);
                }
            });
            processer.startBind();
            return;
        }
        requestStopPlan();
    }

    private void showToast(String string)
    {
        DingToast.showText(string);
    }

    private void requestStopPlan(){
        // The network is checked before onStart, so a missing network reports 701 without the
        // listener ever seeing onStart.
        if(!NetUtil.isNetworkAvailable(context)){
            notifyErrorCode(701);
            return;
        }

        if (listener != null){
            listener.onStart();
        }

        // The box clear runs on the main thread and the server call on io. There is no observeOn,
        // so the filter, the local cleanup and the final subscriber run on the thread that
        // delivers the server response; notifyError and notifySuccess move listener calls to the
        // UI thread when the context is a BaseActivity.
        subscription = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                /**先清空盒子*/
                ClearMedPlanOrderCommand command = new ClearMedPlanOrderCommand(new BaseCommand.CommandListener() {
                    @Override
                    public void onComplete() {
                    }
                    @Override
                    public void onSuccess(Object data) {
                        // The Boolean is not checked. Any success callback moves on with the box
                        // hwid.
                        onClearSuccess((Boolean) data);
                    }
                    @Override
                    public void onError(int errorCode) {
                        // The box's raw error code becomes the DingException's main code, and the
                        // final onError passes it straight to the listener, so callers can receive
                        // box codes as well as the 70x codes.
                        subscriber.onError(new DingException(errorCode));
                    }

                    public void onClearSuccess(Boolean success) {
                        // The box address without colons is what the server request sends as the hwid.
                        subscriber.onNext(boxInfo.getAddressWithoutColons());
                    }
                });
                // Runs on the main thread because of subscribeOn below.
                boxService.sendCommand(command);

            }
        })//把hwid传给他的下一个
        .subscribeOn(AndroidSchedulers.mainThread())
        .flatMap(new Func1<String, Observable<BaseResponse>>() {
            @Override
            public Observable<BaseResponse> call(String box_token) {
            /**盒子已清除后通知服务器终止计划*/
            ReqHwid req = new ReqHwid();
            // box_token is the hwid emitted by the clear step, that is, the box address without
            // colons.
            req.setHwid(box_token);

            return getPlanApi().stopPlan(req).subscribeOn(Schedulers.io());
             }
        })
        .filter(new Func1<BaseResponse, Boolean>() {
            @Override
            public Boolean call(BaseResponse response) {
              return checkResponse(response);
            }
            public Boolean checkResponse(BaseResponse response){
                // A non-zero server code reports 703 and drops the response, so the local cleanup
                // and onSuccess never run for it.
                if (response.getCode() == 0) {
                    return true;
                } else {
                    notifyErrorCode(703);
                    return false;
                }
            }
        })
        .flatMap(new Func1<BaseResponse, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(BaseResponse response) {
                return clearLocalRecords(response);
            }
            public Observable<Integer> clearLocalRecords(BaseResponse response){
                return Observable.create(new Observable.OnSubscribe<Integer>() {
                    @Override
                    public void call(Subscriber<? super Integer> subscriber) {
                        try {
                            // Plans for this box are marked as taken before the records are
                            // deleted. Both calls sit inside the try, so a failure in either
                            // becomes 704.
                            int count = PlanDataHelper.markPlansTaken(context, boxInfo.getAddressWithoutColons());
                            RecordDBController.getInstance(context).deleteAllRecords();
                            subscriber.onNext(count);
                        } catch (Throwable e) {
                            // Wraps any throwable, including runtime errors from the database
                            // helpers, as code 704 with the original cause.
                            subscriber.onError(new DingException(e, 704));
                        }
                    }
                });
            }

        })
        .subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                // Only the main code is forwarded; the sub code is sent as 0.
                if (throwable instanceof DingException) {
                    notifyErrorCode(((DingException) throwable).getErrorCode());
                } else
                    notifyErrorCode(1007);
            }

            @Override
            public void onNext(Integer count) {
                handleStopped(count);
            }

            // Reaching here means the box clear, the server stop and the local cleanup all
            // succeeded.
            public void handleStopped(Integer count){
                notifySuccess();
            }
        });
    }

    /**
     * 创建服药计划接口
     */
    private DingPlanApi getPlanApi() {
        // Created lazily on first use and reused by later calls on this processor.
        if (planApi == null) {
            planApi=new AuthRetrofitFactory(context.getApplicationContext()).createRetrofit().create(DingPlanApi.class);
        }
        return planApi;
    }

     void notifyErrorCode(int code) {
        notifyError(code, 0);
    }

     /**
      * Runs the listener call on the UI thread when the context is a BaseActivity and otherwise on
      * the caller's thread; a null listener drops the error.
      */
     public void notifyError(final int errorCode, final int subCode) {
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                if (listener!=null){
                    listener.onError(errorCode,subCode);
                }
            }
        };
        if (context instanceof BaseActivity) ((BaseActivity)context).runOnUiThread(notify); else notify.run();
    }

    public void notifySuccess() {
        // The reminder is cancelled before the listener is notified, even when there is no
        // listener.
        DingCareUtils.cancelRemind(context);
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
     * onStart fires once the network check passes, before the box command is sent.
     */
    public interface StopPlanListener {
        void onStart();

        void onError(int errorCode, int subError);

        void onSuccess();
    }
}

/*
 * Unbinds the current box from the user, the server, the device and the local database, and
 * reports one result to an UnBindBoxListener. start makes sure a DingBoxService exists, connecting
 * through BoxManager if needed, then unbindBoxIfBound picks a path by Bluetooth connection state.
 * When connected, unbindRemotely chains a server unbindUser call, deletion of the box row, a
 * box-token fetch, a server unbindBox call with that token, the device unbind command and a local
 * wipe. When not connected, unbindLocally only calls unbindUser and then wipes the local tables.
 * Failures travel as DingException codes to onUnbindFailed.
 */
package com.evrodor.dingbox.processer;

import android.content.Context;

import com.evrodor.boxble.order.command.UnBindDeviceCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.common.error.DingException;
import com.evrodor.dingbox.data.api.DingBindApi;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.DeviceInfoDBController;
import com.evrodor.dingbox.data.db.PlanDataHelper;
import com.evrodor.dingbox.data.db.RecordDBController;
import com.evrodor.dingbox.data.request.ReqHwid;
import com.evrodor.dingbox.data.request.ReqUnBindBox;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResBoxToken;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.processer.base.Processer;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.base.BaseBLEActivity;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UnBindBoxProcesser extends Processer {
    private static final String TAG = UnBindBoxProcesser.class.getSimpleName();

    UnBindBoxListener listener;
    /**
     * Box read from BoxManager at construction; its colon-free address is the hwid for every
     * request and deletion here.
     */
    BoxInfo boxInfo;
    /**
     * May be null at construction; start fills it in after BoxManager.connect succeeds.
     */
    DingBoxService boxService;
    DingBindApi dingBindApi;

    /**
     * Without a listener the flow still runs, but results are dropped because every notify method
     * checks for null.
     */
    public UnBindBoxProcesser(Context context) {
        super(context);
        boxInfo = BoxManager.getInstance(context).getBoxInfo();
        boxService = BoxManager.getInstance(context).getService();
    }

    /**
     * Registers the listener as well; the activity becomes the context that the notify methods
     * test for UI-thread delivery.
     */
    public UnBindBoxProcesser(BaseBLEActivity activity, UnBindBoxListener listener) {
        this(activity);
        setListener(listener);
    }

    private void setListener(UnBindBoxListener listener) {
        this.listener = listener;
    }

    public void start() {
        // With no service yet, the unbind waits for BoxManager to connect and reads the service
        // again once it has.
        if (boxService == null) {
            BoxManager.getInstance(context).connect(new BoxManager.LauchSDKListener() {
                @Override
                public void onBindStart() {

                }

                @Override
                public void onBindSuccess() {
                    boxService = BoxManager.getInstance(context).getService();
                    unbindBoxIfBound();
                }
            });

        } else {
            unbindBoxIfBound();
        }
    }

    private void unbindBoxIfBound() {
        // Only a live connection allows the device command; a connecting or disconnected box takes
        // the local path, which skips the server unbindBox call and the device.
        if (boxService.isConnected()) {
            unbindRemotely();
        } else {
            unbindLocally();
        }
    }


    //-------------------------------------------------------------------------------------
    // Unbind local
    //-------------------------------------------------------------------------------------

    public void unbindLocally() {
        ReqHwid p = new ReqHwid();
        p.setHwid(boxInfo.getAddressWithoutColons());
        // Local path: any unbindUser response leads to the local wipe; a failed call reaches
        // onError and is reported as 801 unless it is a DingException.
        subscription = getApi().unbindUser(p).subscribeOn(Schedulers.io()).flatMap(new Func1<BaseResponse, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(BaseResponse baseResponse) {
                return deleteLocal(baseResponse);
            }

            public Observable<Integer> deleteLocal(BaseResponse r) {
                return Observable.create(new Observable.OnSubscribe<Integer>() {
                    @Override
                    public void call(Subscriber<? super Integer> subscriber) {
                        try {
                            // Deletes every box and device-info row, but plans and records only
                            // for this hwid; the box-row count is emitted and then ignored by
                            // handleResult.
                            int delNum = BoxDBController.getInstance(context).deleteAll();
                            PlanDataHelper.deletePlansByHwid(context, boxInfo.getAddressWithoutColons());
                            RecordDBController.getInstance(context).deleteRecordsByHwid(boxInfo.getAddressWithoutColons());
                            DeviceInfoDBController.getInstance(context).deleteAll();
                            subscriber.onNext(delNum);
                        } catch (Throwable e) {
                            // Any database failure becomes 803 with the original throwable as
                            // cause.
                            subscriber.onError(new DingException(e, 803));
                        }

                    }
                }).subscribeOn(AndroidSchedulers.mainThread());
            }
        }).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof DingException) {
                    notifyFailed(((DingException) e).getErrorCode());
                } else {
                    notifyFailed(801);
                }

            }

            @SuppressWarnings("unused")
            public void handleResult(Integer num) {
                // Success is reported for any emitted count, including zero.
                notifySuccess();
            }

            @Override
            public void onNext(Integer integer) {
                handleResult(integer);
            }
        });
    }

    //-------------------------------------------------------------------------------------
    // Unbind remote
    //-------------------------------------------------------------------------------------

    public void unbindRemotely() {
        ReqHwid p = new ReqHwid();
        p.setHwid(boxInfo.getAddressWithoutColons());

        //delete box
        subscription = getApi().unbindUser(p)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<BaseResponse, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(BaseResponse baseResponse) {
                        return deleteBoxRecord(baseResponse);
                    }

                    public Observable<Integer> deleteBoxRecord(BaseResponse r) {
                        return Observable.create(new Observable.OnSubscribe<Integer>() {
                            @Override
                            public void call(Subscriber<? super Integer> subscriber) {
                                try {
                                    // Removes only this box's row; the whole box table is cleared
                                    // later in the wipe step.
                                    int ret = BoxDBController.getInstance(context).deleteBox(boxInfo.getAddressWithoutColons());
                                    subscriber.onNext(ret);
                                } catch (Throwable e) {
                                    // A failed delete stops the chain with 803 before any token is
                                    // fetched.
                                    subscriber.onError(new DingException(e, 803));
                                }

                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })

                        //get box token
                .flatMap(new Func1<Integer, Observable<BaseResponse<ResBoxToken>>>() {
                    @SuppressWarnings("unused")
                    public Observable<BaseResponse<ResBoxToken>> fetchBoxToken(Integer r) {
                        // Fetches the box token for this hwid from the server; this call does not
                        // depend on the row deleted above.
                        return getApi().getBoxToken(boxInfo.getAddressWithoutColons()).subscribeOn(Schedulers.io());

                    }

                    @Override
                    public Observable<BaseResponse<ResBoxToken>> call(Integer integer) {
                        return fetchBoxToken(integer);
                    }
                })

                        //unbind box
                .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse>>() {
                    @SuppressWarnings("unused")
                    public Observable<BaseResponse> unbindBox(BaseResponse<ResBoxToken> resBoxTokenBaseResponse) {
                        // The response data is used without a code check; a null data object
                        // throws, which the final subscriber reports as 806.
                        ResBoxToken resBoxToken = resBoxTokenBaseResponse.getData();
                        ReqUnBindBox r = new ReqUnBindBox();
                        r.setHwid(boxInfo.getAddressWithoutColons());
                        // The fetched mboxToken authorizes the server-side unbindBox request.
                        r.setMboxToken(resBoxToken.getMboxToken());
                        return getApi().unbindBox(r).subscribeOn(Schedulers.io());
                    }

                    @Override
                    public Observable<BaseResponse> call(BaseResponse<ResBoxToken> resBoxTokenBaseResponse) {
                        return unbindBox(resBoxTokenBaseResponse);
                    }
                })
                        // bluetooth unbind
                .flatMap(new Func1<BaseResponse, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(BaseResponse baseResponse) {
                        return unbindDevice(baseResponse);
                    }

                    public Observable<Boolean> unbindDevice(BaseResponse r) {
                        Observable mObservable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                // The device command uses the token already held in boxInfo, not
                                // the one just fetched from the server.
                                boxService.sendCommand(new UnBindDeviceCommand(boxInfo.getBoxToken(), new BaseCommand.CommandListener<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean args) {
                                        handleCommand(args);
                                    }

                                    @Override
                                    public void onComplete() {
                                    }

                                    @SuppressWarnings("unused")
                                    public void handleCommand(Boolean ret) {
                                        // The device result is emitted as is and the stream
                                        // completed; false still flows on through the wipe and
                                        // ends as 806.
                                        subscriber.onNext(ret);
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void onError(int errorCode) {
                                        // A device failure becomes 802 with the converted command
                                        // code as sub code, which notifyFailedWithDetail forwards.
                                        subscriber.onError(new DingException(802, ProcesserErrorCode.convertErrorCode(errorCode)));
                                    }
                                }));
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                        return mObservable;
                    }
                })
                        // clear
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean aBoolean) {
                        return clearLocalData(aBoolean);
                    }


                    @SuppressWarnings("unused")
                    public Observable<Boolean> clearLocalData(Boolean ret) {
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                try {
                                    // Same wipe as the local path: all box and device-info rows,
                                    // plus plans and records for this hwid.
                                    BoxDBController.getInstance(context).deleteAll();
                                    PlanDataHelper.deletePlansByHwid(context, boxInfo.getAddressWithoutColons());
                                    RecordDBController.getInstance(context).deleteRecordsByHwid(boxInfo.getAddressWithoutColons());
                                    DeviceInfoDBController.getInstance(context).deleteAll();
                                    subscriber.onNext(true);
                                } catch (Throwable t) {
                                    // A failed wipe is reported as 805, without the cause.
                                    subscriber.onError(new DingException(805));
                                }

                            }
                        });
                    }
                })
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof DingException) {
                            // DingException codes pass with their sub code, so 802 arrives with
                            // the device's converted code; other throwables become 806 with sub
                            // code 0.
                            notifyFailedWithDetail(((DingException) e).getErrorCode(), ((DingException) e).getSubCode());
                        } else {
                            notifyFailed(806);
                        }
                    }

                    public void handleResult(Boolean ret) {
                        // A false result from the device reaches here only after the local data
                        // was already wiped, and is reported as 806.
                        if (ret) {
                            notifySuccess();
                        } else {
                            notifyFailed(806);
                        }
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        handleResult(aBoolean);
                    }
                });

    }


    //-------------------------------------------------------------------------------------
    // Error
    //-------------------------------------------------------------------------------------

    public void notifyFailedWithDetail(final int errorCode, final int subDetailCode) {
        // One Runnable serves both cases: posted to the activity's UI thread when context is a
        // BaseActivity, otherwise run on the calling thread.
        Runnable notifier = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUnbindFailed(errorCode, subDetailCode);
                }
            }
        };
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(notifier);
        } else {
            notifier.run();
        }
    }

    /**
     * Failures are delivered on the UI thread when context is a BaseActivity, otherwise on the
     * calling thread.
     */
    void notifyFailed(final int errorCode) {
        notifyFailedWithDetail(errorCode, 0);
    }


    //-------------------------------------------------------------------------------------
    // Success
    //-------------------------------------------------------------------------------------

    public void notifySuccess() {
        // The null check runs before posting, so the posted Runnable relies on the listener still
        // being set when it runs.
        if (listener != null) {
            if (context instanceof BaseActivity) {

                ((BaseActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUnbindSuccess();
                    }
                });
            } else {
                listener.onUnbindSuccess();
            }
        }

    }

    //-------------------------------------------------------------------------------------
    // Interface
    //-------------------------------------------------------------------------------------

    public interface UnBindBoxListener {
        void onUnbindSuccess();

        /**
         * errorCode is one of this class's codes such as 801, 802, 803, 805 or 806; subErrorCode
         * carries the converted device code for 802.
         */
        void onUnbindFailed(int errorCode, int subErrorCode);
    }

    //-------------------------------------------------------------------------------------
    // API
    //-------------------------------------------------------------------------------------

    private DingBindApi getApi() {
        // Built once on first use from the application context and cached for later calls.
        if (dingBindApi == null) {
            dingBindApi = new AuthRetrofitFactory(context.getApplicationContext()).createRetrofit().create(DingBindApi.class);
        }
        return dingBindApi;
    }

}

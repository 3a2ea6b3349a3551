/*
 * Releases a box according to its BoxInfo status and reports either the BoxInfo or an error code
 * to a ResetBoxStatusListener. start() first makes sure the BoxManager service exists; if it does
 * not, it connects and waits for onBindSuccess, then dispatches on status. The unbind path is one
 * Rx chain. It fetches the box token from the server by hardware id, connects to the box, sends a
 * notify command and then an unbind command carrying that token, and finally tells the server to
 * unbind. Each box command is bridged into Rx by sending it through the service and turning its
 * listener callbacks into onNext or onError.
 */
package com.evrodor.dingbox.processer;

import android.content.Context;

import com.evrodor.boxble.order.command.ConnectCommand;
import com.evrodor.boxble.order.command.NotifyCommand;
import com.evrodor.boxble.order.command.UnBindDeviceCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.common.error.DingException;
import com.evrodor.dingbox.data.api.DingBindApi;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.request.ReqUnBindBox;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResBoxToken;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.processer.base.Processer;
import com.evrodor.dingbox.ui.base.BaseActivity;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 根据箱子状态处理：
 *
 *     * 2 直接返回成功
 *
 *     * 3 连接箱子并发送解绑命令，再通知服务器解绑
 *
 *     * 1 及其他状态 无法释放
 */
public class ResetBoxStatusProcesser extends Processer {

    private static final String TAG = ResetBoxStatusProcesser.class.getSimpleName();

    /**
     * Taken from BoxManager at construction and may be null until start() connects; every box
     * command in the chain is sent through it.
     */
    DingBoxService service;
    BoxInfo boxInfo;

    DingBindApi bindApi;

    ResetBoxStatusListener listener;

    public ResetBoxStatusProcesser(Context context, BoxInfo boxInfo) {
        super(context);
        this.boxInfo = boxInfo;
        this.service = BoxManager.getInstance(context).getService();
    }

    public void setResetBoxStatusListener(ResetBoxStatusListener listener) {
        this.listener = listener;
    }

    public void start() {
        // With no service yet, status handling waits until BoxManager reports a bind, then
        // re-reads the service so the later commands have one.
        if (service == null) {
            BoxManager.getInstance(context).connect(new BoxManager.LauchSDKListener() {
                @Override
                public void onBindStart() {

                }

                @Override
                public void onBindSuccess() {
                    service = BoxManager.getInstance(context).getService();
                    checkBoxStatus();
                }
            });
        } else {
            checkBoxStatus();
        }
    }

    private void checkBoxStatus() {
        // Status 1 reports 501, and any status other than 1, 2 or 3 reports 502, both with sub
        // code 0.
        if (boxInfo.getStatus() == 2) {
            notifySuccess();
        } else if (boxInfo.getStatus() == 3) {
            unbindBox();
        } else if (boxInfo.getStatus() == 1) {
            notifyError(501);
        } else {
            notifyError(502);
        }
    }

    public void notifyFailure(final int errorCode, final int subCode) {
        if (listener != null) {
            // On the UI-thread path the service is also disconnected after the listener runs; the
            // direct path only calls the listener.
            if (context instanceof BaseActivity) {
                ((BaseActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(errorCode, subCode);
                        BoxManager.getInstance(context).getService().disconnect();
                    }
                });
            } else {
                listener.onFailed(errorCode, subCode);
            }
        }
    }

    void notifyError(final int errorCode) {
        notifyFailure(errorCode, 0);
    }

    public void notifySuccess() {
        if (listener != null) {
            // Runs on the current thread, unlike notifyFailure, and hands back the same BoxInfo
            // given to the constructor.
            listener.onSucceeded(boxInfo);
        }
    }

    private void unbindBox() {
        // The hardware id sent to the server is the box address with its colons removed.
        subscription = getBindApi().getBoxToken(boxInfo.getAddressWithoutColons())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<BaseResponse<ResBoxToken>, Boolean>() {
                    @Override
                    public Boolean call(BaseResponse<ResBoxToken> response) {
                        // Passes code 0 with data and code 3 on to the box steps. Codes 1 and 2
                        // report 503 and 501, and a null reply reports 505. Every other code,
                        // including 806 and code 0 without data, is filtered out with no callback.
                        if (response != null) {
                            if (response.getCode() == 0) {
                                if (response.getData() != null) {
                                    return true;
                                }
                            } else if (response.getCode() == 3) {
                                return true;
                            } else if (response.getCode() == 1) {
                                notifyError(503);
                            } else if (response.getCode() == 2) {
                                notifyError(501);
                            } else if (response.getCode() == 806) {
                                // 806 不做处理
                            }
                        } else {
                            notifyError(505);
                        }
                        return false;
                    }
                }).flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<ResBoxToken>>() {
                    @Override
                    public Observable<ResBoxToken> call(BaseResponse<ResBoxToken> response) {
                        // 拿到箱子token去解绑
                        // 拿到解绑结果给服务器发送命令
                        return unbindDevice(response.getData()).subscribeOn(AndroidSchedulers.mainThread());
                    }
                }).flatMap(new Func1<ResBoxToken, Observable<BaseResponse>>() {
                    @Override
                    public Observable<BaseResponse> call(ResBoxToken boxToken) {
                        // The server unbind request carries the same hardware id and the token the
                        // box accepted.
                        ReqUnBindBox request = new ReqUnBindBox();
                        request.setHwid(boxInfo.getAddressWithoutColons());
                        request.setMboxToken(boxToken.getMboxToken());
                        return getBindApi().unbindBox(request).subscribeOn(Schedulers.io());
                    }
                }).subscribe(new Subscriber<BaseResponse>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A DingException from any step keeps its codes, such as 507 for a failed connect;
                // other throwables become 502.
                if (e instanceof DingException) {
                    notifyFailure(((DingException)e).getErrorCode(), ((DingException)e).getSubCode());
                } else {
                    notifyError(502);
                }
            }

            @Override
            public void onNext(BaseResponse response) {
                handleResult(response);
            }
        });

    }

    private void handleResult(BaseResponse response) {
        if (response != null) {
            // Maps the server reply: 0 succeeds, 801 and 2 give 502, 1 gives 503, 3 gives 504 and
            // null gives 505; other codes produce no callback.
            if (response.getCode() == 0) {
                notifySuccess();
            } else if (response.getCode() == 801) {
                notifyError(502);
            } else if (response.getCode() == 1) {
                notifyError(503);
            } else if (response.getCode() == 2) {
                notifyError(502);
            } else if (response.getCode() == 3) {
                notifyError(504);
            }
        } else {
            notifyError(505);
        }
    }

    /**
     * Emits the given token only after the connect and notify steps succeed and the box confirms
     * the unbind command.
     */
    private Observable<ResBoxToken> unbindDevice(final ResBoxToken boxToken) {
        return connectBox(boxInfo).flatMap(new Func1<Boolean, Observable<ResBoxToken>>() {
            @Override
            public Observable<ResBoxToken> call(Boolean aBoolean) {
                final ResBoxToken token = boxToken;
                return Observable.create(new Observable.OnSubscribe<ResBoxToken>() {
                    @Override
                    public void call(final Subscriber<? super ResBoxToken> subscriber) {
                        UnBindDeviceCommand unbindCommand = new UnBindDeviceCommand(boxToken.getMboxToken(), new BaseCommand.CommandListener<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {
                                // The token is emitted first and the service is disconnected
                                // afterwards; the server step that follows uses the bind API, not
                                // the box link.
                                subscriber.onNext(token);
                                service.disconnect();
                            }

                            @Override
                            public void onComplete() {
                            }

                            @Override
                            public void onError(int error) {
                                // A box error number becomes the sub code through
                                // ProcesserErrorCode; for example box error 6 gives
                                // DingException(506, 11).
                                subscriber.onError(new DingException(506, ProcesserErrorCode.convertErrorCode(error)));
                            }
                        });
                        ResetBoxStatusProcesser.this.service.sendCommand(unbindCommand);
                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    private Observable<Boolean> connectBox(final BoxInfo boxInfo) {
        return Observable.create(new Observable.OnSubscribe<BoxInfo>() {
            @Override
            public void call(final Subscriber<? super BoxInfo> subscriber) {
                // Connects using the box address and name; success emits the BoxInfo so the notify
                // step can run.
                ConnectCommand connectCommand = new ConnectCommand(boxInfo.getBoxAddress(), boxInfo.getBoxName(),
                        new BaseCommand.CommandListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        subscriber.onNext(boxInfo);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(int error) {
                        // Connect failures use 507 and notify failures use 508, each with the
                        // converted sub code.
                        subscriber.onError(new DingException(507, ProcesserErrorCode.convertErrorCode(error)));
                    }
                });
                ResetBoxStatusProcesser.this.service.sendCommand(connectCommand);
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<BoxInfo, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(BoxInfo boxInfo) {
                return sendNotify(boxInfo);
            }

            public Observable<Boolean> sendNotify(BoxInfo boxInfo) {

                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(final Subscriber<? super Boolean> subscriber) {
                        NotifyCommand notifyCommand = new NotifyCommand(new BaseCommand.CommandListener<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {
                                // The notify reply is passed on, but unbindDevice ignores its
                                // value and proceeds whether it is true or false.
                                subscriber.onNext(result);
                            }

                            @Override
                            public void onComplete() {
                            }

                            @Override
                            public void onError(int error) {
                                subscriber.onError(new DingException(508, ProcesserErrorCode.convertErrorCode(error)));
                            }
                        });

                        service.sendCommand(notifyCommand);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread());
            }
        });
    }

    private DingBindApi getBindApi() {
        if (bindApi == null) {
            // Uses the auth factory with this processer's context, unlike CheckTokenProcesser,
            // which uses the plain factory.
            AuthRetrofitFactory factory = new AuthRetrofitFactory(context);
            bindApi = factory.createRetrofit().create(DingBindApi.class);
        }
        return bindApi;
    }

    public interface ResetBoxStatusListener {

        void onSucceeded(BoxInfo boxInfo);

        void onFailed(int errorCode, int subCode);
    }
}

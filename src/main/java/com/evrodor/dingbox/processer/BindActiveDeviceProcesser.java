/*
 * Binds one box to the current user over BLE, choosing between two RxJava pipelines by the box's
 * status. Status 1 takes the scan path: it finds the box by address, connects, sends a notify
 * command, then sends a bind command with a bind time taken at that moment. Any other status takes
 * the token path: it asks the server for a box token, runs the connect, notify, get-info and bind
 * commands, reports the bind to the server and stores the token. Each BLE step wraps a command
 * sent through the shared DingBoxService in an Observable. The command's listener either emits the
 * next value or fails with a DingException that carries a step code. Both paths merge the settings
 * returned by the bind command into the box's config, save it to the device table and end in
 * finishBind, while failures reach the listener's onError.
 */
package com.evrodor.dingbox.processer;

import android.content.Context;
import android.util.Log;

import com.evrodor.boxble.modle.BTDevice;
import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.boxble.modle.DingBoxInfo;
import com.evrodor.boxble.order.bean.BoxSettingInfo;
import com.evrodor.boxble.order.command.BindBoxOrderCommand;
import com.evrodor.boxble.order.command.ConnectCommand;
import com.evrodor.boxble.order.command.GetBoxInfoOrderCommand;
import com.evrodor.boxble.order.command.NotifyCommand;
import com.evrodor.boxble.order.command.ScanDevicesCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.common.error.DingException;
import com.evrodor.dingbox.data.api.DingBindApi;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.DeviceInfoDBController;
import com.evrodor.dingbox.data.request.ReqHwid;
import com.evrodor.dingbox.data.request.ReqUpdateRemoteBindStatus;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResBoxToken;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.processer.base.Processer;
import com.evrodor.dingbox.ui.base.BaseActivity;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Holds the state of one bind attempt: the box being bound, the service used to send commands, and
 * values that the pipeline callbacks collect for the final handler to read.
 */
public class BindActiveDeviceProcesser extends Processer {

  private static final String LOG_TAG = BindActiveDeviceProcesser.class.getSimpleName();

  /**
   * Reads the service from BoxManager at once; when it is still null, startBind connects first and
   * reads it again.
   */
  public BindActiveDeviceProcesser(Context context, BoxInfo boxInfo) {
    super(context);
    this.boxInfo = boxInfo;
    this.boxService = BoxManager.getInstance(context).getService();
  }

  /**
   * Same as the two-argument form, but also registers the listener before any bind starts.
   */
  public BindActiveDeviceProcesser(Context context, BoxInfo boxInfo, BindActiveListener listener) {
    super(context);
    this.boxInfo = boxInfo;
    this.boxService = BoxManager.getInstance(context).getService();
    setListener(listener);
  }

  /**
   * onStart is called on the caller's thread. onSuccess and onError are posted to the UI thread
   * only when the context is a BaseActivity; otherwise they run on whatever thread reports the
   * result.
   */
  public interface BindActiveListener {
    void onStart();

    void onSuccess();

    void onError(int errorCode, int subErrorCode);
  }

  private BindActiveListener listener;

  private BoxInfo boxInfo;

  private DingBoxService boxService;

  private DingBindApi bindApi;

  /**
   * Set by the bind command's success callback in either path; the token path's final handler
   * applies it to the box config.
   */
  private BoxSettingInfo settingInfo;

  /**
   * Filled by the get-info step of the token path.
   */
  private DingBoxInfo dingBoxInfo;

  /**
   * Last value written by refreshBindTime, in whole seconds since the epoch; only the scan path
   * takes a fresh bind time, while the token path uses the one the server issued.
   */
  private int bindTime;

  public void setListener(BindActiveListener listener) {
    this.listener = listener;
  }

  /**
   * onStart fires before any check, so a listener can get onStart followed at once by onError,
   * for example code 108 when BLE is unsupported.
   */
  public void startBind() {
    if (listener != null) {
      listener.onStart();
    }
    // Without a service, dispatchBind runs only from BoxManager's onBindSuccess callback, after
    // the service has been read again, so no command is sent through a null service.
    if (boxService == null) {
      BoxManager boxManager = BoxManager.getInstance(context);
      boxManager.connect(new BoxManager.LauchSDKListener() {
        @Override
        public void onBindStart() {
        }

        @Override
        public void onBindSuccess() {
          boxService = BoxManager.getInstance(context).getService();
          dispatchBind();
        }
      });
    } else {
      dispatchBind();
    }
  }

  /**
   * Picks the path. Without BLE support it reports 108 and sends nothing; status 1 goes to the
   * scan path and every other status goes to the token path; boxInfo must be non-null here.
   */
  private void dispatchBind() {
    if (BLESupportChecker.isBleSupported()) {
      if (boxInfo.getStatus() == 1) {
        bindWithScan();
      } else {
        bindWithToken();
      }
    } else {
      notifyError(108);
    }
  }

  /**
   * Reports a failure with sub-code 0, for errors that have no mapped device code.
   */
  public void notifyError(int errorCode) {
    notifyFailure(errorCode, 0);
  }

  /**
   * When the context is a BaseActivity, onError is posted to its UI thread, so this may be called
   * from any thread; with no listener set the failure is dropped.
   */
  public void notifyFailure(final int errorCode, final int subErrorCode) {
    if (listener != null) {
      if (context instanceof BaseActivity) {
        ((BaseActivity) context).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            listener.onError(errorCode, subErrorCode);
          }
        });
      } else {
        listener.onError(errorCode, subErrorCode);
      }
    }
  }

  /**
   * Stores boxInfo in BoxManager before telling the listener, so a listener that reads BoxManager
   * in onSuccess already sees the newly bound box.
   */
  public void finishBind() {
    BoxManager.getInstance(context).setBoxInfo(boxInfo);
    if (listener != null) {
      if (context instanceof BaseActivity) {
        ((BaseActivity) context).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            listener.onSuccess();
          }
        });
      } else {
        listener.onSuccess();
      }
    }
  }

  /**
   * Token path. The box's hwid sent to the server is its address without colons; the token request
   * runs on the io scheduler and its reply is observed on the main thread.
   */
  private void bindWithToken() {
    ReqHwid reqHwid = new ReqHwid();
    reqHwid.setHwid(boxInfo.getAddressWithoutColons());

    // Keeps the Subscription in the inherited subscription field.
    subscription = getBindApi().generateBoxToken(reqHwid)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .filter(new Func1<BaseResponse<ResBoxToken>, Boolean>() {
          @Override
          public Boolean call(BaseResponse<ResBoxToken> response) {
            // A null reply or a non-zero code reports 101 and is filtered out, so no later step
            // runs and the subscriber's onError is not reached for this case.
            if (response == null || response.getCode() != 0) {
              notifyError(101);
              return false;
            }
            return true;
          }
        })
        .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse<ResBoxToken>>>() {
          @Override public Observable<BaseResponse<ResBoxToken>> call(
              final BaseResponse<ResBoxToken> response) {
            //连接指定的设备
            Observable<BaseResponse<ResBoxToken>> observable = Observable.create(new Observable.OnSubscribe<BaseResponse<ResBoxToken>>() {
              @Override
              public void call(final Subscriber<? super BaseResponse<ResBoxToken>> subscriber) {
                ConnectCommand connectCommand =
                    new ConnectCommand(boxInfo.getBoxAddress(), boxInfo.getBoxName(),
                        new BaseCommand.CommandListener<String>() {
                          @Override public void onSuccess(String result) {
                            // The server's box token is copied onto boxInfo only after the connect
                            // succeeds; the database step at the end writes this value.
                            boxInfo.setBoxToken(response.getData().getMboxToken());
                            subscriber.onNext(response);
                          }

                          @Override public void onComplete() {
                          }

                          @Override public void onError(int errorCode) {
                            // Code 102 marks the connect step and the command's own code is mapped
                            // into the sub-code; the later steps use 103 for notify, 104 for
                            // get-info and 105 for bind in the same way.
                            subscriber.onError(new DingException(102,
                                ProcesserErrorCode.convertErrorCode(errorCode)));
                          }
                        });
                boxService.sendCommand(connectCommand);
              }
            });
            // Subscribing on the main thread makes sendCommand run there rather than on the io
            // thread that carried the server reply; every BLE step below does the same.
            return observable.subscribeOn(AndroidSchedulers.mainThread());
          }
        })
        .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse<ResBoxToken>>>() {
          @Override public Observable<BaseResponse<ResBoxToken>> call(
              final BaseResponse<ResBoxToken> response) {
            //发送notify广播
            Observable<BaseResponse<ResBoxToken>> observable = Observable.create(new Observable.OnSubscribe<BaseResponse<ResBoxToken>>() {
              @Override
              public void call(final Subscriber<? super BaseResponse<ResBoxToken>> subscriber) {
                NotifyCommand notifyCommand =
                    new NotifyCommand(new BaseCommand.CommandListener<Boolean>() {
                      @Override public void onSuccess(Boolean result) {
                        subscriber.onNext(response);
                      }

                      @Override public void onComplete() {
                      }

                      @Override public void onError(int errorCode) {
                        subscriber.onError(new DingException(103,
                                ProcesserErrorCode.convertErrorCode(errorCode)));
                      }
                    });
                boxService.sendCommand(notifyCommand);
              }
            });
            return observable.subscribeOn(AndroidSchedulers.mainThread());
          }
        })
        .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse<ResBoxToken>>>() {
          @Override public Observable<BaseResponse<ResBoxToken>> call(
              final BaseResponse<ResBoxToken> response) {
            //获取设备信息
            Observable<BaseResponse<ResBoxToken>> observable = Observable.create(new Observable.OnSubscribe<BaseResponse<ResBoxToken>>() {
              @Override
              public void call(final Subscriber<? super BaseResponse<ResBoxToken>> subscriber) {
                GetBoxInfoOrderCommand getBoxInfoOrderCommand =
                    new GetBoxInfoOrderCommand(new BaseCommand.CommandListener<DingBoxInfo>() {
                      @Override public void onSuccess(DingBoxInfo info) {
                        dingBoxInfo = info;
                        subscriber.onNext(response);
                      }

                      @Override public void onComplete() {
                      }

                      @Override public void onError(int errorCode) {
                        subscriber.onError(new DingException(104,
                                ProcesserErrorCode.convertErrorCode(errorCode)));
                      }
                    });
                boxService.sendCommand(getBoxInfoOrderCommand);
              }
            });
            return observable.subscribeOn(AndroidSchedulers.mainThread());
          }
        })
        .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse<ResBoxToken>>>() {
          @Override public Observable<BaseResponse<ResBoxToken>> call(
              final BaseResponse<ResBoxToken> response) {
            //绑定指令
            Observable<BaseResponse<ResBoxToken>> observable = Observable.create(new Observable.OnSubscribe<BaseResponse<ResBoxToken>>() {
              @Override
              public void call(final Subscriber<? super BaseResponse<ResBoxToken>> subscriber) {
                // The bind command carries the user token from local prefs together with the box
                // token and bind time the server issued, so the box and the server hold the same
                // bind time.
                BindBoxOrderCommand bindBoxOrderCommand =
                    new BindBoxOrderCommand(getUserToken(), response.getData().getMboxToken(),
                        response.getData().getBindTime(),
                        new BaseCommand.CommandListener<BoxSettingInfo>() {
                          @Override public void onSuccess(BoxSettingInfo info) {
                            Log.d(LOG_TAG, "onSuccess: 绑定成功：" + info.toString());
                            settingInfo = info;
                            subscriber.onNext(response);
                          }

                          @Override public void onComplete() {
                            Log.d(LOG_TAG, "onStart: 开始绑定");
                          }

                          @Override public void onError(int errorCode) {
                            subscriber.onError(new DingException(105, ProcesserErrorCode.convertErrorCode(errorCode)));
                            Log.d(LOG_TAG, "onFail: 绑定失败:" + errorCode);
                          }
                        });
                boxService.sendCommand(bindBoxOrderCommand);
              }
            });
            return observable.subscribeOn(AndroidSchedulers.mainThread());
          }
        })
        .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse>>() {
          @Override
          public Observable<BaseResponse> call(BaseResponse<ResBoxToken> response) {
            // Reports the finished bind to the server, using the same hwid, the device tag and
            // decimal firmware version from the box config, and the server's bind time.
            ReqUpdateRemoteBindStatus reqBoxBind = new ReqUpdateRemoteBindStatus();
            reqBoxBind.setHwid(boxInfo.getAddressWithoutColons());
            reqBoxBind.setHwProdId(boxInfo.getExtraInfo().getDeviceTag());
            reqBoxBind.setFirmwareVersion(String.valueOf(boxInfo.getExtraInfo().getFirmwareVersion()));
            reqBoxBind.setBindTime(response.getData().getBindTime());
            // The server call is moved back onto the io scheduler.
            return getBindApi().bindBox(reqBoxBind).subscribeOn(Schedulers.io());
          }
        })
        .flatMap(new Func1<BaseResponse, Observable<BaseResponse>>() {
          @Override public Observable<BaseResponse> call(BaseResponse response) {
            final BaseResponse result = response;
            return Observable.create(new Observable.OnSubscribe<BaseResponse>() {
              @Override public void call(final Subscriber<? super BaseResponse> subscriber) {
                try {
                  // Saves the box token taken in the connect step under the colon-free hwid; any
                  // throwable here becomes a DingException with code 107.
                  BoxDBController.getInstance(context).updateToken(boxInfo.getAddressWithoutColons(),
                      boxInfo.getBoxToken());
                  subscriber.onNext(result);
                } catch (Throwable e) {
                  subscriber.onError(
                      new DingException(e, 107));
                }
              }
            }).subscribeOn(AndroidSchedulers.mainThread());
          }
        })
        .subscribe(new Subscriber<BaseResponse>() {
          @Override
          public void onCompleted() {

          }

          @Override
          public void onError(Throwable e) {
            // A DingException passes its step code on; any other error, such as a failed network
            // call, reports 1010.
            if (e instanceof DingException) {
              notifyError(((DingException)e).getErrorCode());
            } else {
              notifyError(1010);
            }
          }

          @Override
          public void onNext(BaseResponse response) {
            handleResult(response);
          }

          void handleResult(BaseResponse response) {
            // The server's reply to the bind report decides the outcome: code 0 applies the bind
            // settings, saves the config and finishes, and any other code reports 106.
            if (response.getCode() == 0) {
              boxInfo.getExtraInfo().applySettings(settingInfo);
              saveBoxConfig(boxInfo.getExtraInfo());
              finishBind();
            } else {
              notifyError(106);
            }
          }
        });
  }

  /**
   * Scan path: it scans, connects, sends notify and then sends the bind command with the token
   * already on boxInfo and a bind time taken at that moment, with no server call.
   */
  private void bindWithScan() {
    Observable<BoxSettingInfo> observable = Observable.create(new Observable.OnSubscribe<BoxInfo>() {
      @Override
      public void call(final Subscriber<? super BoxInfo> subscriber) {
        //第一步：扫描到特定的设备
        boxService.sendCommand(
            new ScanDevicesCommand(new ScanDevicesCommand.ScanDevicesCommandListenr<BTDevice>() {
              @Override
              public void onSuccess(Object response) {

              }

              @Override
              public void onScanFinished(List<BTDevice> deviceList) {
                if (BoxManager.getInstance(context).getService() != null) {
                  for (BTDevice btDevice : deviceList) {
                    // Emits boxInfo as soon as a scanned address equals the box address; the
                    // return ends the loop, so this emits only once.
                    if (btDevice.getAddress().equals(boxInfo.getBoxAddress())) {
                      subscriber.onNext(boxInfo);
                      return;
                    }
                  }
                  if (BoxManager.getInstance(context).getService().getBleManager() != null) {
                    BoxManager.getInstance(context).getService().getBleManager().stopScan();
                    subscriber.onNext(boxInfo);
                  }
                }
              }

              @Override
              public void onDeviceFound(BTDevice BTDevice) {
                // Stops the scan early once the target address is seen.
                if (BTDevice.getAddress().equals(boxInfo.getBoxAddress())) {
                  BoxManager.getInstance(context).getService().getBleManager().stopScan();
                }
              }

              @Override
              public void onError(int error) {
                // A scan failure is mapped to code 1011.
                subscriber.onError(new DingException(1011));
              }

              @Override
              public void onComplete() {

              }
            }));
      }
    }).flatMap(new Func1<BoxInfo, Observable<String>>() {
      @Override
      public Observable<String> call(BoxInfo info) {
        //第二步：连接到指定的设备
        Observable<String> observable = Observable.create(new Observable.OnSubscribe<String>() {
          @Override
          public void call(final Subscriber<? super String> subscriber) {
            ConnectCommand connectCommand =
                new ConnectCommand(boxInfo.getBoxAddress(), boxInfo.getBoxName(),
                    new BaseCommand.CommandListener<String>() {
                      @Override public void onSuccess(String response) {
                        // Passes on the token already stored on boxInfo; this path never asks the
                        // server for a token.
                        subscriber.onNext(boxInfo.getBoxToken());
                      }

                      @Override public void onComplete() {

                      }

                      @Override public void onError(int errorCode) {
                        subscriber.onError(new DingException(102,
                                ProcesserErrorCode.convertErrorCode(errorCode)));
                      }
                    });
            boxService.sendCommand(connectCommand);
          }
        });
        return observable;
      }
    }).subscribeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<String, Observable<String>>() {
      @Override public Observable<String> call(final String token) {
        //第三步：发送NOTIFY命令
        Observable<String> observable = Observable.create(new Observable.OnSubscribe<String>() {
          @Override
          public void call(final Subscriber<? super String> subscriber) {
            NotifyCommand notifyCommand =
                new NotifyCommand(new BaseCommand.CommandListener<Boolean>() {
                  @Override public void onSuccess(Boolean response) {
                    subscriber.onNext(token);
                  }

                  @Override public void onComplete() {
                  }

                  @Override public void onError(int errorCode) {
                    subscriber.onError(new DingException(103,
                            ProcesserErrorCode.convertErrorCode(errorCode)));
                  }
                });
            boxService.sendCommand(notifyCommand);
          }
        });
        return observable.subscribeOn(AndroidSchedulers.mainThread());
      }
    }).flatMap(new Func1<String, Observable<BoxSettingInfo>>() {
      @Override public Observable<BoxSettingInfo> call(final String token) {
        //第四步：发送绑定指令
        Observable<BoxSettingInfo> observable =
            Observable.create(new Observable.OnSubscribe<BoxSettingInfo>() {
              @Override
              public void call(final Subscriber<? super BoxSettingInfo> subscriber) {
                BindBoxOrderCommand bindBoxOrderCommand =
                    new BindBoxOrderCommand(getUserToken(), token, refreshBindTime(),
                        new BaseCommand.CommandListener<BoxSettingInfo>() {
                          @Override public void onSuccess(BoxSettingInfo response) {
                            settingInfo = response;
                            subscriber.onNext(response);
                          }

                          @Override public void onComplete() {

                          }

                          @Override public void onError(int errorCode) {
                            subscriber.onError(new DingException(105, ProcesserErrorCode.convertErrorCode(errorCode)));
                          }
                        });
                boxService.sendCommand(bindBoxOrderCommand);
              }
            });
        return observable.subscribeOn(AndroidSchedulers.mainThread());
      }
    });

    // Unlike the token path, failures here pass on both the step code and the mapped sub-code.
    subscription = observable.subscribe(new Subscriber<BoxSettingInfo>() {
      @Override
      public void onCompleted() {
      }

      @Override
      public void onError(Throwable e) {
        if (e instanceof DingException) {
          notifyFailure(((DingException)e).getErrorCode(), ((DingException) e).getSubCode());
        } else {
          notifyError(1010);
        }
      }

      @Override
      public void onNext(BoxSettingInfo response) {
        handleResult(response);
      }

      void handleResult(BoxSettingInfo response) {
        // With no config yet, a new one keyed by the colon-free address is created and attached
        // before the settings are applied, so saveBoxConfig has a hwid to look up.
        if (boxInfo.getExtraInfo() != null) {
          boxInfo.getExtraInfo().applySettings(response);
          saveBoxConfig(boxInfo.getExtraInfo());
        } else {
          BoxConfigInfo info = new BoxConfigInfo();
          boxInfo.setExtraInfo(info);
          info.setHwid(boxInfo.getAddressWithoutColons());
          info.applySettings(response);
          saveBoxConfig(boxInfo.getExtraInfo());
        }
        finishBind();
      }
    });
  }

  /**
   * Upserts by hwid: it updates the row when one is found and otherwise inserts a new one.
   */
  private void saveBoxConfig(BoxConfigInfo configInfo) {
    if (DeviceInfoDBController.getInstance(context).findByHwid(configInfo.getHwid()) != null) {
      DeviceInfoDBController.getInstance(context).update(configInfo);
    } else {
      DeviceInfoDBController.getInstance(context).insert(configInfo);
    }
  }

  /**
   * Reads the user token from local prefs under a fixed key.
   */
  private String getUserToken() {
    return LocalConfig.getStringPref("localconfig_token_user");
  }

  /**
   * 获取当前绑定时间,以秒为单位.
   *
   * @return 绑定时间
   */
  private int refreshBindTime() {
    // Whole seconds since the epoch, truncated; for example 1,700,000,000,123 ms becomes
    // 1,700,000,000. The int cast wraps once the seconds pass 2^31-1.
    this.bindTime = (int) (System.currentTimeMillis() / 1000);
    return bindTime;
  }

  /**
   * Builds the authenticated Retrofit API on first use and reuses it afterwards.
   */
  private DingBindApi getBindApi() {
    if (bindApi == null) {
      bindApi = new AuthRetrofitFactory(context).createRetrofit().create(DingBindApi.class);
    }
    return bindApi;
  }
}

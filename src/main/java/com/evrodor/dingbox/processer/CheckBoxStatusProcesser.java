/*
 * Asks the server for the bind status of a list of scanned BLE boxes and turns the reply into
 * BoxInfo entries for the caller. start builds a request from each device's address, device tag
 * and firmware version, sends it on the io scheduler and handles the reply on the main thread.
 * Each status in the reply is matched to the scanned devices by hex address. A match is kept when
 * it is not yet bound (status other than 1), and also when a filter id is given and the bound
 * device's address equals it. Results and errors reach the listener, on the UI thread when the
 * context is a BaseActivity.
 */
package com.evrodor.dingbox.processer;

import android.content.Context;
import android.text.TextUtils;

import com.evrodor.boxble.modle.BTDevice;
import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.data.api.DingBindApi;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.request.ReqBoxInfo;
import com.evrodor.dingbox.data.request.ReqBoxsStatus;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResStatus;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.processer.base.Processer;
import com.evrodor.dingbox.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CheckBoxStatusProcesser extends Processer {
  private static final String LOG_TAG = CheckBoxStatusProcesser.class.getSimpleName();

  public interface CheckDevicesStatusListener {
    void onStart();

    void onResult(List<BoxInfo> boxes);

    void onError(int errorCode, int subCode);
  }

  /**
   * Scanned devices; buildRequest reads each one's config info to fill the request.
   */
  List<BTDevice> devices;

  /**
   * Address of an already bound device that the caller still wants listed; null or empty means
   * only unbound boxes are listed.
   */
  private String filterDeviceId = "";

  CheckDevicesStatusListener listener;

  DingBindApi bindApi;

  public CheckBoxStatusProcesser(List<BTDevice> deviceList, Context context,
      String filterDeviceId) {
    super(context);
    this.devices = deviceList;
    this.filterDeviceId = filterDeviceId;
  }

  public void setListener(CheckDevicesStatusListener listener) {
    this.listener = listener;
  }

  public void start() {
    requestStatus();
  }

  public void notifyError(final int errorCode, final int subErrorCode) {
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

  void notifyErrorCode(int errorCode) {
    notifyError(errorCode, 0);
  }

  void notifyResult(final List<BoxInfo> boxes) {
    if (listener != null) {
      if (context instanceof BaseActivity) {
        ((BaseActivity) context).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            listener.onResult(boxes);
          }
        });
      } else {
        listener.onResult(boxes);
      }
    }
  }

  /**
   * onStart fires on the caller's thread before the request is built; a null or empty device list
   * reports 203 without any server call.
   */
  private void requestStatus() {

    if (listener != null) {
      listener.onStart();
    }

    ReqBoxsStatus req = buildRequest();

    if (req == null) {
      notifyErrorCode(203);
      return;
    }

    Observable<BaseResponse<List<ResStatus>>> observable = getBindApi().getBindStatus(req);
    subscription = observable.subscribeOn(Schedulers.io()).
        observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BaseResponse<List<ResStatus>>>() {
      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {
        // Any transport or parse failure of the status request reports 201.
        notifyErrorCode(201);
      }

      @Override
      public void onNext(BaseResponse<List<ResStatus>> response) {
        handleResponse(response);
      }

      void handleResponse(BaseResponse<List<ResStatus>> response) {
        if (response.getCode() == 0) {

          List<ResStatus> netBoxs = response.getData();

          int netCount = netBoxs.size();
          int deviceCount = devices.size();

          List<BoxInfo> result = new ArrayList<BoxInfo>(netCount);

          // Every status is compared with every device, so the order of the reply sets the order
          // of the result. Example: statuses A=1 and B=0 with an empty filter keep only B; with
          // the filter equal to A's address, both A and B are kept.
          for (int i = 0; i < netCount; i++) {

            ResStatus resStatus = netBoxs.get(i);

            for (int j = 0; j < deviceCount; j++) {
              BTDevice device = devices.get(j);

              if (TextUtils.equals(resStatus.getHwid(), device.getAddressHex())) {
                if (TextUtils.isEmpty(filterDeviceId)) {
                  if (resStatus.getBindStatus() != 1) {//只保存未完成绑定的盒子
                    BoxInfo boxInfo = new BoxInfo();
                    boxInfo.setBoxAddress(device.getAddress());
                    boxInfo.setBoxName(device.getName());
                    boxInfo.setStatus(resStatus.getBindStatus());
                    // The new entry reuses the scanned device's config info as its extra info.
                    boxInfo.setExtraInfo(device.getConfigInfo());
                    result.add(boxInfo);
                  }
                } else{
                  if ((resStatus.getBindStatus() != 1)
                      || (device.getAddress().equals(filterDeviceId)
                      && resStatus.getBindStatus() == 1)) {//未完成绑定,或是指定的已绑定设备
                    BoxInfo boxInfo = new BoxInfo();
                    boxInfo.setBoxAddress(device.getAddress());
                    boxInfo.setBoxName(device.getName());
                    boxInfo.setStatus(resStatus.getBindStatus());
                    boxInfo.setExtraInfo(device.getConfigInfo());
                    result.add(boxInfo);
                  }
                }
              }
            }
          }
          notifyResult(result);
        } else {
          // A non-zero code reports 202; codes 806 and 801 also pick a message string from
          // resources.
          notifyErrorCode(202);
          if (response.getCode() == 806) {
            showMessage(context.getString(R.string.ding_http_error806));
          } else if (response.getCode() == 801) {
            showMessage(context.getString(R.string.ding_http_error801));
          }
        }
      }
    });

  }

  /**
   * Returns null for a null or empty list. Each device's firmware version is sent as a decimal
   * string, so 12 becomes "12".
   */
  private ReqBoxsStatus buildRequest() {
    ReqBoxsStatus req = null;
    if (devices != null && !devices.isEmpty()) {
      req = new ReqBoxsStatus();
      int firmwareVersion = 0;
      List<ReqBoxInfo> boxes = new ArrayList<ReqBoxInfo>();
      for (BTDevice device : devices) {
        BoxConfigInfo info = device.getConfigInfo();
        firmwareVersion = info.getFirmwareVersion();
        ReqBoxInfo boxInfo = new ReqBoxInfo();
        boxInfo.setHwid(device.getAddress());
        boxInfo.setHwProdId(info.getDeviceTag());
        boxInfo.setFirmwareVersion(String.valueOf(firmwareVersion));
        boxes.add(boxInfo);
      }
      req.setMboxes(boxes);
    }
    return req;
  }

  private void showMessage(String message) {

  }

  private DingBindApi getBindApi() {
    if (bindApi == null) {
      bindApi = new AuthRetrofitFactory(context).createRetrofit().create(DingBindApi.class);
    }
    return bindApi;
  }
}

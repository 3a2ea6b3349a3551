/*
 * Lets the user choose how many days ahead a box reminder fires, 0, 5 or 10, from a three-row
 * list. initData reads the stored interval for the box from the local device table and preselects
 * its row. Tapping a row shows a progress dialog and runs saveAlertSetting: a setting command is
 * sent to the box through the BoxManager service, its outcome shapes a server update request, and
 * a reply with code 0 updates the local tables, broadcasts the change and leaves the page. On
 * failure the highlighted row reverts to the stored interval.
 */
package com.evrodor.dingbox.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.boxble.order.command.SettingOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.adapter.AdvanceAlertAdapter;
import com.evrodor.dingbox.data.api.DingSettingApi;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.bean.UpdateSetting;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.DeviceInfoDBController;
import com.evrodor.dingbox.data.request.ReqSettingConfig;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingProgressStatusDialog;
import com.evrodor.dingbox.ui.dialog.DingToast;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 提前提醒页面
 */
public class AdvanceAlertFragment extends BaseFragment {

  private ListView listView;
  private AdvanceAlertAdapter alertAdapter;
  /**
   * Days chosen by the latest tap; the box command, the request body and the local update all read
   * it, so it must be set before saveAlertSetting runs.
   */
  private int alertDays;
  private BoxInfo boxInfo;
  private DingProgressStatusDialog progressDialog;
  /**
   * Local config row for this box; it stays null when no row is found, which skips both the
   * preselection and the local update after saving.
   */
  private BoxConfigInfo boxConfig;
  private DeviceInfoDBController deviceDb;
  private int savedAlertDays = 0; // 存储提前提醒，默认数据

  /**
   * 初始化
   */
  public static AdvanceAlertFragment newInstance(BoxInfo boxInfo) {
    AdvanceAlertFragment fragment = new AdvanceAlertFragment();
    Bundle arguments = new Bundle();
    arguments.putSerializable("boxInfo_key", boxInfo);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override public int getLayoutId() {
    return R.layout.ding_fragment_advance_alert;
  }

  private TextView titleView;
  private ImageView backButton;

  @Override public void initViews(View rootView) {
    titleView = (TextView) rootView.findViewById(R.id.tv_title);
    backButton = (ImageView) rootView.findViewById(R.id.iv_back);
    listView = (ListView) rootView.findViewById(R.id.frag_advance_alert_listview);
    titleView.setText(getString(R.string.ding_notice));

    setListeners();
  }

  @Override public void initData() {
    // The box passed through newInstance; when it is null no row is preselected and boxConfig
    // stays null.
    boxInfo = (BoxInfo) getArguments().getSerializable("boxInfo_key");
    alertAdapter = new AdvanceAlertAdapter(getActivity());
    listView.setAdapter(alertAdapter);

    if (boxInfo != null) {
      deviceDb = DeviceInfoDBController.getInstance(getActivity());
      // Looks up the config row by the box address with colons removed.
      boxConfig = deviceDb.findByHwid(boxInfo.getAddressWithoutColons());
      if (boxConfig == null) {
        return;
      }
      // Only 5 and 10 select a row here; any other stored value leaves savedAlertDays at 0 and the
      // adapter's selection untouched.
      int remindTimeLength = boxConfig.getRemindInterval();
      if (remindTimeLength == 5) {
        savedAlertDays = 5;
        alertAdapter.setSelectedIndex(1);
      } else if (remindTimeLength == 10) {
        savedAlertDays = 10;
        alertAdapter.setSelectedIndex(2);
      }
    }
  }

  private void setListeners() {
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ((BaseActivity) getActivity()).goBack();
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row position maps to days as 0→0, 1→5, 2→10; the row is highlighted at once, before the
        // save outcome is known.
        alertAdapter.setSelectedIndex(position);
        if (position == 0) {
          alertDays = 0;
        } else if (position == 1) {
          alertDays = 5;
        } else if (position == 2) {
          alertDays = 10;
        }
        // The dialog is kept in a field so the result handlers can mark it done or remove it.
        progressDialog =
            DingProgressStatusDialog.newInstance(1,
                getString(R.string.ding_setting_loading), getString(R.string.ding_setting_loaded));
        progressDialog.show(getActivity().getSupportFragmentManager());
        saveAlertSetting();
      }
    });
  }

  /**
   * 保存提前提醒 发送命令和网络请求
   */
  private void saveAlertSetting() {
    // The command is built and sent on the main thread; its listener turns success into true and
    // an error code into false, each followed by completion, so the chain receives exactly one
    // Boolean per save.
    saveSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override public void call(final Subscriber<? super Boolean> subscriber) {
        SettingOrderCommand command =
            new SettingOrderCommand(10, 20, 20, alertDays, new BaseCommand.CommandListener<Boolean>() {
              @Override public void onSuccess(Boolean result) {
                subscriber.onNext(true);
                subscriber.onCompleted();
              }

              @Override public void onError(int errorCode) {
                subscriber.onNext(false);
                subscriber.onCompleted();
              }

              @Override public void onComplete() {
              }
            });
        BoxManager.getInstance(getActivity()).getService().sendCommand(command);
      }
    }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.newThread())

        .flatMap(new Func1<Boolean, Observable<BaseResponse<UpdateSetting>>>() {
          @Override
          public Observable<BaseResponse<UpdateSetting>> call(Boolean result) {
            return buildRequest(result);
          }

          // When the box accepted the command the request carries the box address and the new day
          // count; otherwise the request is sent with a null body.
          public Observable<BaseResponse<UpdateSetting>> buildRequest(Boolean result) {
            Observable<BaseResponse<UpdateSetting>> observable;
            if (result) {
              ReqSettingConfig config = new ReqSettingConfig();
              config.setHwid(boxInfo.getBoxAddress());
              config.setRemindTimeLength(alertDays);
              observable = getSettingApi().updateSetting(config);
            } else {
              observable = getSettingApi().updateSetting(null);
            }
            return observable;
          }
        })
        .doOnNext(new Action1<BaseResponse<UpdateSetting>>() {
          @Override public void call(BaseResponse<UpdateSetting> response) {
            applyResponse(response);
          }

          public void applyResponse(BaseResponse<UpdateSetting> response) {
            // 提醒成功更新本地数据库
            if (response != null && response.getCode() == 0 && boxConfig != null) {
              // This step runs on a worker thread ahead of the main-thread subscriber, so the
              // database write stays off the UI thread.
              boxConfig.setRemindInterval(alertDays);
              deviceDb.update(boxConfig);
            }
          }
        })
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new BaseSubscriber<BaseResponse<UpdateSetting>>() {
          @Override public void onFinish() {
          }

          @Override public void onNext(BaseResponse<UpdateSetting> response) {
            handleResult(response);
          }

          public void handleResult(BaseResponse<UpdateSetting> response) {
            // Success path: marks the dialog done, broadcasts the ADVANCE_TIME action, stores the
            // server's box update time, then leaves the page.
            if (response != null && response.getCode() == 0) {
              progressDialog.showDone();
              getActivity().sendBroadcast(new Intent("dingcare.intent.action.ADVANCE_TIME"));
              updateBoxAlert(response);
              ((BaseActivity) getActivity()).goBack();
            } else {
              // Failure path: removes the dialog through a fragment transaction, shows a failure
              // toast and puts the highlight back on the stored row.
              getActivity().getSupportFragmentManager().beginTransaction().remove(progressDialog).commit();
              DingToast.make(1, getString(R.string.ding_setting_load_fail),
                  300).show();
              restoreSelection();
            }
          }

          // Errors from anywhere in the chain, including the network call and the database update,
          // land here and are handled like a non-zero code after BaseSubscriber's own handling.
          @Override public void onError(Throwable e) {
            super.onError(e);
            getActivity().getSupportFragmentManager().beginTransaction().remove(progressDialog).commit();
            DingToast.make(1, getString(R.string.ding_setting_load_fail),
                300).show();
            restoreSelection();
          }
        });
  }

  /**
   * 更新盒子闹钟数据
   */
  public void updateBoxAlert(BaseResponse<UpdateSetting> baseResponse) {
    // Reads the box from BoxDBController rather than the argument, and stores the server's mbox
    // update time against its colon-free address.
    if (baseResponse.isSuccess() && baseResponse.getData() != null) {
      BoxInfo boxInfo = BoxDBController.getInstance(getActivity()).getBoxInfo();
      BoxDBController.getInstance(getActivity())
          .updateUpdatedTimes(baseResponse.getData().getMboxUpdatedTime(), 0, 0,
              boxInfo.getAddressWithoutColons());
    }
  }

  /**
   * 保存失败恢复默认选择
   */
  private void restoreSelection() {
    // Maps the stored days back to a row, 0→0, 5→1, 10→2, and resets alertDays so the next save
    // starts from the stored value.
    int index = 0;
    if (savedAlertDays == 0) {
      alertDays = 0;
      index = 0;
    } else if (savedAlertDays == 5) {
      alertDays = 5;
      index = 1;
    } else if (savedAlertDays == 10) {
      alertDays = 10;
      index = 2;
    }
    alertAdapter.setSelectedIndex(index);
  }

  private Subscription saveSubscription;

  /**
   * Cancels a save still in flight before the fragment is destroyed, so its handlers do not run
   * against a dead activity.
   */
  @Override public void onDestroy() {
    if (saveSubscription != null && !saveSubscription.isUnsubscribed()) {
      saveSubscription.unsubscribe();
    }
    super.onDestroy();
  }

  private DingSettingApi settingApi;

  /**
   * Builds the authenticated Retrofit client on first use and reuses it for later saves.
   */
  private DingSettingApi getSettingApi() {
    if (null == settingApi)
      settingApi = new AuthRetrofitFactory(getActivity()).createRetrofit().create(DingSettingApi.class);
    return settingApi;
  }
}

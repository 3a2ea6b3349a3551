/*
 * Shows and toggles the box's prompt tone switch. The starting state comes from the device config
 * stored for the box passed in the arguments, where 1 means on. A tap flips the state and image at
 * once, then sends an audio switch command to the box. The command's result feeds flatMap, which
 * on success saves the new value locally and posts it to the server. Errors flip the state back
 * and toast, a non-zero server code only toasts, and stopping the screen broadcasts PROMPT_TONE.
 */
package com.evrodor.dingbox.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.boxble.order.command.AudioSwitcherCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.R;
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
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * 提示音开关页面
 */
public class PromptToneFragment extends BaseFragment {

  /**
   * Argument key for the serialized BoxInfo set by newInstance and read in initViews.
   */
  private static final String BOX_INFO_KEY = "boxInfo_key";
  private ImageView backButton;
  private TextView titleView;
  private ImageView toggleView;
  private TextView tipView;

  /**
   * Switch state shown to the user. It changes before the box and server answer, and
   * toggleToneState flips it back on error.
   */
  private boolean toneEnabled;
  private BoxInfo boxInfo;
  private BoxConfigInfo configInfo;
  private DeviceInfoDBController deviceInfoDb;
  private DingProgressStatusDialog progressDialog;
  private DingSettingApi settingApi;

  public static PromptToneFragment newInstance(BoxInfo boxInfo) {
    PromptToneFragment fragment = new PromptToneFragment();
    Bundle args = new Bundle();
    args.putSerializable(BOX_INFO_KEY, boxInfo);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public int getLayoutId() {
    return R.layout.ding_fragment_prompt_tone;
  }

  @Override public void initViews(View view) {
    backButton = (ImageView) view.findViewById(R.id.iv_back);
    titleView = (TextView) view.findViewById(R.id.tv_title);
    toggleView = (ImageView) view.findViewById(R.id.frag_prompt_tone_iv);
    tipView = (TextView) view.findViewById(R.id.frag_prompt_tone_tv2);
    // The arguments are read in initViews because the toggle needs the stored config before it is
    // first drawn.
    boxInfo = (BoxInfo) getArguments().getSerializable(BOX_INFO_KEY);
    deviceInfoDb = DeviceInfoDBController.getInstance(getActivity());
    configInfo = deviceInfoDb.findByHwid(boxInfo.getAddressWithoutColons());
    // Only 1 counts as enabled; 2 or any other stored value shows the switch as off.
    if (configInfo.getAudioSwitcher() == 1) {
      toneEnabled = true;
    }
    else {
      toneEnabled = false;
    }
    refreshToggleView();
    titleView.setText(getString(R.string.ding_notice_voice));
    setListeners();
  }

  @Override public void initData() {

  }

  @Override public void onStop() {
    super.onStop();
    // Sent every time the fragment stops, whether or not the setting changed.
    getActivity().sendBroadcast(new Intent("dingcare.intent.action.PROMPT_TONE"));
  }

  private void setListeners() {
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ((BaseActivity) getActivity()).goBack();
      }
    });
    // The view flips first, so the new state shows while the command and request run.
    toggleView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (toneEnabled) {
          toneEnabled = false;
        }
        else {
          toneEnabled = true;
        }
        refreshToggleView();
        saveToneSetting();
      }
    });
  }

  private void refreshToggleView() {
    if (toneEnabled) {
      toggleView.setImageResource(R.drawable.ding_voice_switch_open);
      tipView.setText(getString(R.string.ding_prompt_tone_tip1));
    }
    else {
      toggleView.setImageResource(R.drawable.ding_voice_switch_closed);
      tipView.setText(getString(R.string.ding_prompt_tone_tip2));
    }
  }

  private void saveToneSetting() {
    progressDialog = DingProgressStatusDialog.newInstance(1,
                                                          getString(R.string.ding_setting_loading),
                                                          getString(R.string.ding_setting_loaded));
    progressDialog.show(getActivity().getSupportFragmentManager());
    // Wraps the callback-based box command in an Observable that emits true when the command
    // succeeds and false when it errors. The command's onComplete emits nothing.
    Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override public void call(final Subscriber<? super Boolean> subscriber) {
        AudioSwitcherCommand command =
            new AudioSwitcherCommand(toneEnabled, new BaseCommand.CommandListener() {
              @Override public void onComplete() {

              }

              @Override public void onSuccess(Object object) {
                subscriber.onNext(true);
              }

              @Override public void onError(int errorCode) {
                subscriber.onNext(false);
              }
            });
        // The command goes to the box through the BoxManager service, and the Observable emits
        // only when the listener fires.
        BoxManager.getInstance(getActivity()).getService().sendCommand(command);
      }
    })
        .flatMap(new Func1<Boolean, Observable<BaseResponse<UpdateSetting>>>() {
          @Override
          public Observable<BaseResponse<UpdateSetting>> call(Boolean isSuccessful) {
            return toSettingRequest(isSuccessful);
          }

          public Observable<BaseResponse<UpdateSetting>> toSettingRequest(Boolean isSuccessful) {
            if (isSuccessful) {
              // Both the local config and the server field use 1 for on and 2 for off, so enabling
              // stores 1 in each.
              configInfo.setAudioSwitcher(toneEnabled ? 1 : 2);
              deviceInfoDb.update(configInfo);

              ReqSettingConfig config = new ReqSettingConfig();
              config.setHwid(boxInfo.getBoxAddress());
              config.setSoundSwitch(!toneEnabled ? 2 : 1);
              return getSettingApi().updateSetting(config);
            }
            else {
              return getSettingApi().updateSetting((ReqSettingConfig) null);
            }
          }
        })
        .subscribeOn(AndroidSchedulers.mainThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new BaseSubscriber<BaseResponse<UpdateSetting>>() {
          // Any error in the chain flips toneEnabled and the image back to the previous state
          // before toasting.
          @Override public void onError(Throwable e) {
            toggleToneState();
            progressDialog.dismissSafely();
            DingToast.make(1, getString(R.string.ding_setting_load_fail), 300)
                .show();
          }

          @Override public void onFinish() {
          }

          @Override public void onNext(BaseResponse<UpdateSetting> updateSettingBaseResponse) {
            handleSettingResponse(updateSettingBaseResponse);
          }

          public void handleSettingResponse(BaseResponse<UpdateSetting> responsePack) {
            // A non-zero code dismisses and toasts without calling toggleToneState, so the switch
            // keeps its new state.
            if (responsePack.getCode() == 0) {
              progressDialog.showDone();
              saveSettingResult(responsePack);
            }
            else {
              progressDialog.dismissSafely();
              DingToast.make(1, getString(R.string.ding_setting_load_fail), 300)
                  .show();
            }
          }
        });
  }

  /**
   * Stores the server's mbox update time for the current box, and does nothing unless the response
   * succeeded with data.
   */
  public void saveSettingResult(BaseResponse<UpdateSetting> responsePack) {
    if (!responsePack.isSuccess() || responsePack.getData() == null) {
      return;
    }
    BoxInfo boxInfo = BoxDBController.getInstance(getActivity()).getBoxInfo();
    BoxDBController.getInstance(getActivity())
        .updateUpdatedTimes(responsePack.getData().getMboxUpdatedTime(), 0, 0,
                            boxInfo.getAddressWithoutColons());
  }

  /**
   * Undoes a tap by flipping toneEnabled and redrawing; only the chain's onError calls it.
   */
  private void toggleToneState() {
    if (toneEnabled) {
      toneEnabled = false;
    }
    else {
      toneEnabled = true;
    }
    refreshToggleView();
  }

  /**
   * Created on first use and cached for later toggles.
   */
  private DingSettingApi getSettingApi() {
    if (settingApi == null) {
      AuthRetrofitFactory retrofitFactory = new AuthRetrofitFactory(getActivity());
      settingApi = retrofitFactory.createRetrofit().create(DingSettingApi.class);
    }
    return settingApi;
  }
}

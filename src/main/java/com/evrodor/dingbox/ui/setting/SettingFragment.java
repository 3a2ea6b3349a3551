/*
 * Shows and edits the settings of the single box kept in the local database. initData loads the
 * box record, its device config and its bind record, fills the rows, and starts a firmware check
 * over the network. Clicks either open child fragments in the activity's ding_activity_setting
 * container or send BLE commands through the BoxManager service, and most clicks need a live
 * connection. A broadcast receiver is registered in initData and removed in onDestroy; it re-reads
 * stored values when other screens announce a change. The firmware check leaves its result as a
 * tag on versionPromptText, and the version button reads that tag.
 */
package com.evrodor.dingbox.ui.setting;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.boxble.order.bean.BoxBatteryInfo;
import com.evrodor.boxble.order.command.FindBoxOrderCommand;
import com.evrodor.boxble.order.command.ReadBatteryInfoOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.common.NetUtil;
import com.evrodor.dingbox.common.Utils;
import com.evrodor.dingbox.config.KeyContainer;
import com.evrodor.dingbox.data.api.DingSettingApi;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.UpdateVersion;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.DeviceInfoDBController;
import com.evrodor.dingbox.data.db.PlanDataHelper;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResBindBox;
import com.evrodor.dingbox.data.response.ResCheckBoxFirmware;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.processer.UnBindBoxProcesser;
import com.evrodor.dingbox.ui.BoxHomeActivity;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.base.BaseBLEActivity;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingAlertDialog;
import com.evrodor.dingbox.ui.dialog.DingProgressStatusDialog;
import com.evrodor.dingbox.ui.dialog.DingToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

  private BoxDBController boxDbController;

  private BoxInfo boxInfo;
  /**
   * Device config for the box, looked up by the box address without colons. It may be null, and
   * the receiver replaces it when the prompt tone or the advance time changes.
   */
  private BoxConfigInfo boxConfigInfo;

  private ImageView backIcon;

  private TextView titleText;
  private TextView nameText;
  private TextView macText;
  private TextView modelText;
  private TextView batteryText;
  private TextView dateText;
  private TextView promptStatusText;
  private TextView timeText;
  private TextView versionText;
  private TextView versionPromptText;
  private TextView boxNameText;
  private TextView findText;
  private TextView remindStatusText;

  private ProgressBar findProgress;

  private View setBoxNameButton;
  private View findBoxButton;
  private View alertButton;
  private View soundButton;
  private View remindButton;
  private View questionButton;
  private View versionButton;
  private View feedbackButton;
  private View simButton;
  private TextView unbindButton;

  private DeviceInfoDBController deviceInfoDbController;

  /**
   * Bind record from the box table. initData parses its hardware product id to choose the model
   * text and to decide whether the SIM row is shown.
   */
  private ResBindBox bindInfo;
  private DingSettingApi settingApi;

  private DingAlertDialog unbindDialog;
  /**
   * Kept so that onDestroy can cancel the firmware check before its callback writes to the views
   * of a destroyed fragment.
   */
  private Subscription firmwareSubscription;

  /**
   * Rebuilt on each showProgressDialog call. unbindBox shows it and later dismisses it from the
   * unbind listener.
   */
  private DingProgressStatusDialog progressDialog;
  /**
   * True when the box has at least one plan with status 1. It chooses which warning text the
   * unbind dialog shows.
   */
  private boolean hasMedPlan = false;
  /**
   * Written by the find command's listener with the outcome of the last find. The timer that
   * resets the find row runs whatever its value.
   */
  private boolean findSucceeded = false;

  public static SettingFragment newInstance() {
    return new SettingFragment();
  }

  @Override public int getLayoutId() {
    return R.layout.ding_fragment_setting;
  }

  /**
   * Binds every row and button and sends all clicks to onClick, which tells them apart by view id.
   */
  @Override public void initViews(View convertView) {
    titleText = (TextView) convertView.findViewById(R.id.tv_title);
    backIcon = (ImageView) convertView.findViewById(R.id.iv_back);

    titleText.setText(getString(R.string.ding_setting));

    nameText = (TextView) convertView.findViewById(R.id.frag_setting_tv_name);
    boxNameText = (TextView) convertView.findViewById(R.id.frag_setting_tv_box_name);
    modelText = (TextView) convertView.findViewById(R.id.frag_setting_tv_model);
    macText = (TextView) convertView.findViewById(R.id.frag_setting_tv_mac_address);
    dateText = (TextView) convertView.findViewById(R.id.frag_setting_tv_date);
    batteryText = (TextView) convertView.findViewById(R.id.frag_setting_tv_battery);
    promptStatusText = (TextView) convertView.findViewById(R.id.frag_setting_tv_prompt_status);
    remindStatusText = (TextView) convertView.findViewById(R.id.frag_setting_tv_remind_status);
    timeText = (TextView) convertView.findViewById(R.id.frag_setting_tv_time);
    versionText = (TextView) convertView.findViewById(R.id.frag_setting_tv_version);
    versionPromptText = (TextView) convertView.findViewById(R.id.frag_setting_tv_version_prompt);
    findText = (TextView) convertView.findViewById(R.id.frag_setting_tv_find);

    findProgress = (ProgressBar) convertView.findViewById(R.id.frag_setting_progress);

    setBoxNameButton = convertView.findViewById(R.id.frag_setting_btn_set_box_name);
    findBoxButton = convertView.findViewById(R.id.frag_setting_btn_find_box);
    alertButton = convertView.findViewById(R.id.frag_setting_btn_alert);
    soundButton = convertView.findViewById(R.id.frag_setting_btn_sound);
    remindButton = convertView.findViewById(R.id.frag_setting_btn_remind);
    questionButton = convertView.findViewById(R.id.frag_setting_btn_question);
    feedbackButton = convertView.findViewById(R.id.frag_setting_btn_feedback);
    versionButton = convertView.findViewById(R.id.frag_setting_btn_version);
    unbindButton = (TextView) convertView.findViewById(R.id.frag_setting_btn_unbind);
    simButton = convertView.findViewById(R.id.frag_setting_btn_sim);

    backIcon.setOnClickListener(this);
    setBoxNameButton.setOnClickListener(this);
    findBoxButton.setOnClickListener(this);

    simButton.setOnClickListener(this);

    alertButton.setOnClickListener(this);
    soundButton.setOnClickListener(this);
    remindButton.setOnClickListener(this);
    questionButton.setOnClickListener(this);
    versionButton.setOnClickListener(this);
    feedbackButton.setOnClickListener(this);
    unbindButton.setOnClickListener(this);
  }

  /**
   * Receivers are registered first, before any early return, so the unconditional unregister in
   * onDestroy always has a matching registration.
   */
  @Override public void initData() {
    registerReceivers();
    boxDbController = BoxDBController.getInstance(getActivity());
    deviceInfoDbController = DeviceInfoDBController.getInstance(getActivity());

    boxInfo = boxDbController.getBoxInfo();

    boxConfigInfo = boxInfo == null ? null
        : deviceInfoDbController.findByHwid(boxInfo.getAddressWithoutColons());

    bindInfo = boxInfo == null ? null : boxDbController.queryBox(boxInfo.getAddressWithoutColons());

    showBatteryInfo();

    if (boxInfo != null) {
      // Takes the text between the first and the last underscore of the hardware product id; for
      // example "ab_27_cd" yields "27". That value selects the blue model strings, and any other
      // value selects GPRS and shows the SIM row. Integer.valueOf throws if the slice is not a
      // number.
      String productId = bindInfo.getHwProdId()
          .substring(bindInfo.getHwProdId().indexOf("_") + 1,
              bindInfo.getHwProdId().lastIndexOf("_"));
      setNameTitle(Integer.valueOf(productId));

      modelText.setText(getString(R.string.ding_model_version,
          getString(R.string.ding_product_model,
              productId.equals("27") ? getString(R.string.ding_product_model_blue)
                  : getString(R.string.ding_product_model_gprs))));
      // Shows the address with dashes in place of colons; for example AA:BB becomes AA-BB.
      macText.setText(getString(R.string.ding_mac,
          boxInfo.getBoxAddress().replaceAll(":", "-")));
      // 只有GPRS型号需要SIM卡设置按钮
      if (!productId.equals("27")) {
        simButton.setVisibility(View.VISIBLE);
      }
    } else {
      // With no stored box the toast is shown and the rest of setup is skipped. The rows keep
      // their layout defaults and no firmware check starts.
      DingToast.make(Toast.LENGTH_LONG, getString(R.string.ding_box_not_connect), 500).show();
      return;
    }

    boxNameText.setText(boxInfo.getBoxName());

    // A missing config counts as sound off; the row shows sound on only for a switch value of 1.
    if (boxConfigInfo != null && boxConfigInfo.getAudioSwitcher() == 1) {
      promptStatusText.setText(getString(R.string.ding_sound_open));
    } else {
      promptStatusText.setText(getString(R.string.ding_sound_close));
    }

    // 展示提醒提前时间
    if (boxConfigInfo != null && boxConfigInfo.getRemindInterval() > 0) {
      timeText.setText(getString(R.string.ding_before_time, boxConfigInfo.getRemindInterval()));
    } else {
      timeText.setText(getString(R.string.ding_on_time_remind));
    }

    // The remind switch is kept in local preferences, not in the box config, and it defaults to on
    // when it was never set.
    remindStatusText.setText(
        getString(LocalConfig.getBooleanPref("remind_switch", true) ? R.string.ding_sound_open
            : R.string.ding_sound_close));

    List<MedPlan> plans =
        PlanDataHelper.getPlansByStatus(getActivity(), boxInfo.getAddressWithoutColons(), 1);
    if (plans != null && plans.size() > 0) {
      hasMedPlan = true;
    }

    // Runs last because it needs boxInfo, which is known to be non-null only past the early return
    // above.
    showFirmwareVersion();
  }

  /**
   * Joins two strings into the title, giving the first eight characters the big font and
   * everything after them the small font. The split point is the fixed index 8, not the length of
   * the first string.
   */
  private void setNameTitle(int productId) {
    String text = getResources().getString(R.string.ding_set_name) + getResources().getString(
        R.string.ding_set_name_type,
        productId == 27 ? getString(R.string.ding_product_type_blue)
            : getString(R.string.ding_product_type_gprs));
    SpannableString spannableString = new SpannableString(text);

    spannableString.setSpan(
        new TextAppearanceSpan(getActivity(), R.style.dingbox_text_big_font), 0, 8,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    spannableString.setSpan(
        new TextAppearanceSpan(getActivity(), R.style.dingbox_text_small_font), 8, text.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    nameText.setText(spannableString, TextView.BufferType.SPANNABLE);
  }

  /**
   * Reads the last battery level and the last charge time cached in preferences, without
   * contacting the box. A level outside 1 to 100 leaves the battery text unchanged.
   */
  private void showBatteryInfo() {
    String dateString = LocalConfig.getStringPref(KeyContainer.batteryFormatLastTimeKey());
    int batteryLevel = LocalConfig.getIntPref(KeyContainer.batteryLevelKey());

    if (batteryLevel > 0 && batteryLevel <= 100) {
      batteryText.setText(batteryLevel + "%");
    }
    // Skips a timestamp that is empty or that contains 1970.
    if (!TextUtils.isEmpty(dateString) && !dateString.contains("1970")) {

      SimpleDateFormat sdf = Utils.dateTimeFormat;
      // 获取当前系统时间
      String currentString = sdf.format(System.currentTimeMillis());
      // 将系统时间转为毫秒
      long currentTime = 0;
      long dateTime = 0;

      try {
        // Formatting and then re-parsing the current time gives it the same precision as the
        // stored string, so the two times subtract on equal terms.
        currentTime = sdf.parse(currentString).getTime();

        dateTime = sdf.parse(dateString).getTime();

        // A stored time in the future gives a negative difference, and nothing is shown.
        if ((currentTime - dateTime) >= 0) {
          // Under 24 hours the gap is shown in whole hours, otherwise in whole days, both rounded
          // down. A 30-hour gap of 108,000,000 ms is past 86,400,000 and prints 1 day, while 5.5
          // hours prints 5 hours.
          if (currentTime - dateTime < 60 * 60 * 24 * 1000) {
            dateText.setVisibility(View.VISIBLE);
            dateText.setText("距离上次充电已" + (currentTime - dateTime) / (1000 * 60 * 60) + "小时");
          } else {
            dateText.setVisibility(View.VISIBLE);
            dateText.setText(
                "距离上次充电已" + (currentTime - dateTime) / (1000 * 60 * 60 * 24) + "天");
          }
        }
      } catch (ParseException e) {
        // An unparsable stored date is only logged; the date row keeps its previous visibility.
        e.printStackTrace();
      }
    }
  }

  /**
   * Ignores rapid repeated taps, then blocks any action that needs the box unless the box is
   * connected.
   */
  @Override public void onClick(View v) {
    // 按钮连续点击的处理
    if (Utils.isFastClick()) {
      return;
    }

    int id = v.getId();
    // Unbind, back, FAQ and feedback work offline. Every other button, the SIM button included,
    // requires a live connection.
    if (id != R.id.frag_setting_btn_unbind && id != R.id.iv_back
        && id != R.id.frag_setting_btn_question && id != R.id.frag_setting_btn_feedback) {
      if (!isBoxConnected()) {
        DingToast.make(Toast.LENGTH_LONG, getString(R.string.ding_box_not_connect), 300).show();
        return;
      }
    }

    if (R.id.frag_setting_btn_set_box_name == id) {
      addChildFragment(R.id.ding_activity_setting, ModifyBoxNameFragment.newInstance());
    } else if (R.id.frag_setting_btn_find_box == id) {
      findBox();
    } else if (R.id.frag_setting_btn_alert == id) {
      addChildFragment(R.id.ding_activity_setting, AdvanceAlertFragment.newInstance(boxInfo));
    } else if (R.id.frag_setting_btn_sound == id) {
      addChildFragment(R.id.ding_activity_setting, PromptToneFragment.newInstance(boxInfo));
    } else if (R.id.frag_setting_btn_remind == id) {
      addChildFragment(R.id.ding_activity_setting, RemindSwitcherFragment.newInstance());
    } else if (R.id.frag_setting_btn_question == id) {
      addChildFragment(R.id.ding_activity_setting,
          DisplayWebFragment.newInstanceWithFlag("faq"));
    } else if (R.id.frag_setting_btn_feedback == id) {
      addChildFragment(R.id.ding_activity_setting,
          DisplayWebFragment.newInstanceWithFlag("feedback"));
    } else if (R.id.frag_setting_btn_sim == id) {
      addChildFragment(R.id.ding_activity_setting,
          DisplayWebFragment.newInstanceWithFlag("sim"));
    } else if (R.id.frag_setting_btn_version == id) {
      // The tag is an UpdateVersion only after the server check returned code 1 with data; without
      // one the tap does nothing.
      if (versionPromptText.getTag() == null || !(versionPromptText.getTag()
          instanceof UpdateVersion)) {
        return;
      }

      // 添加低电量的检测，
      ReadBatteryInfoOrderCommand command =
          new ReadBatteryInfoOrderCommand(1,
              new BaseCommand.CommandListener<BoxBatteryInfo>() {
                // Blocks the update when the box reports a level under 30 and a charge status
                // other than 1. For example, level 25 with status 0 shows the low-battery toast,
                // while level 25 with status 1, or level 40, opens the version screen.
                @Override public void onSuccess(final BoxBatteryInfo boxBatteryInfoEntity) {
                  if (boxBatteryInfoEntity.getBatteryLevel() < 30
                      && boxBatteryInfoEntity.getChargeStatus() != 1) {
                    // The toast and the battery text are posted with runOnUiThread, so the view
                    // work runs on the main thread whatever thread delivers the result.
                    getActivity().runOnUiThread(new Runnable() {
                      @Override public void run() {
                        DingToast.showResource(R.string.ding_low_battery_update);
                        int batteryLevel = boxBatteryInfoEntity.getBatteryLevel();
                        // Uses the same 1 to 100 bound as showBatteryInfo, so a fresh reading also
                        // refreshes the battery row.
                        if (batteryLevel > 0 && batteryLevel <= 100) {
                          batteryText.setText(batteryLevel + "%");
                        }
                      }
                    });
                  } else {
                    addChildFragment(R.id.ding_activity_setting,
                        VersionFragment.newInstance(((UpdateVersion) versionPromptText.getTag()),
                            boxInfo));
                  }
                }

                // A failed battery read does not stop the update; the version screen opens anyway.
                @Override public void onError(int errorCode) {
                  addChildFragment(R.id.ding_activity_setting,
                      VersionFragment.newInstance(((UpdateVersion) versionPromptText.getTag()),
                          boxInfo));
                }

                @Override public void onComplete() {

                }
              });
      // The battery read is sent first, and the version screen opens only from its callbacks.
      BoxManager.getInstance(getActivity()).getService().sendCommand(command);
    } else if (R.id.frag_setting_btn_unbind == id) {
      // Unbind needs its own guard because it skipped the connection check above.
      if (boxInfo == null) {
        DingToast.showText(getString(R.string.ding_nothing_box));
        return;
      }

      // A new dialog is built on each tap and kept in a field so that unbindBox can dismiss it
      // after confirmation.
      unbindDialog = DingAlertDialog.create(false,
          hasMedPlan ? getString(R.string.ding_box_unbind_tip1)
              : getString(R.string.ding_box_unbind_tip2),
          new DingAlertDialog.DialogListener() {
            @Override public void onCancel(BaseDialogFragment fragment) {
            }

            @Override public void onConfirm(BaseDialogFragment fragment) {
              unbindBox();
            }
          });

      if (!unbindDialog.isAdded()) {
        unbindDialog.show(getActivity().getSupportFragmentManager());
      }
    } else if (R.id.iv_back == id) {
      ((BaseActivity) getActivity()).goBack();
    }
  }

  /**
   * Asks the BoxManager service, not the stored box record, whether BLE is connected.
   */
  private boolean isBoxConnected() {
    return BoxManager.getInstance(getActivity()).getService().isConnected();
  }

  /**
   * Only builds and stores the dialog; callers decide whether to show it, as unbindBox does.
   */
  private void showProgressDialog(String title, String message) {
    progressDialog = DingProgressStatusDialog.newInstance(1, title, message);
  }

  /**
   * Puts the find row into its searching look, sends the find command, and restores the row five
   * seconds later whatever the command reports.
   */
  private void findBox() {
    showProgressDialog(getString(R.string.ding_finding_box),
        getString(R.string.ding_find_box_success));

    updateFindStatus(false);

    FindBoxOrderCommand command = new FindBoxOrderCommand(
        new BaseCommand.CommandListener<Boolean>() {
          @Override public void onSuccess(Boolean aBoolean) {
            findSucceeded = true;
          }

          @Override public void onError(int errorCode) {
            findSucceeded = false;
          }

          @Override public void onComplete() {

          }
        });

    // 5秒后恢复找盒按钮状态
    Observable.timer(5, TimeUnit.SECONDS)
        .subscribeOn(AndroidSchedulers.mainThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new BaseSubscriber<Long>() {

          @Override public void onNext(Long aLong) {
            // The fragment may have left its activity during the five seconds, and in that case
            // the reset is dropped.
            if (!isAdded()) {
              return;
            }
            try {
              updateFindStatus(true);
            } catch (Exception e) {
            }
          }

          @Override public void onFinish() {

          }
        });

    // The command is sent after the timer starts, so the five seconds count from just before
    // sending.
    BoxManager.getInstance(getActivity()).getService().sendCommand(command);
  }

  /**
   * True shows the idle find label in the accent colour with the spinner hidden; false shows the
   * searching label in grey with the spinner visible. It does nothing once the fragment is
   * detached.
   */
  private void updateFindStatus(boolean hasFound) {
    if (!isAdded()) {
      return;
    }
    if (hasFound) {
      findProgress.setVisibility(View.GONE);
      findText.setText(getString(R.string.ding_find_box2));
      findText.setTextColor(Color.parseColor("#07aed7"));
    } else {
      findProgress.setVisibility(View.VISIBLE);
      findText.setText(getString(R.string.ding_finding_box2));
      findText.setTextColor(Color.parseColor("#999999"));
    }
  }

  /**
   * Runs only from the dialog's confirm callback, so unbindDialog is already set here.
   */
  private void unbindBox() {

    unbindDialog.dismissSafely();

    showProgressDialog(getString(R.string.ding_box_unbinding), null);

    if (!progressDialog.isAdded()) {
      progressDialog.show(getActivity().getSupportFragmentManager());
    }
    // The host activity must be a BaseBLEActivity, or this cast throws ClassCastException.
    UnBindBoxProcesser processer =
        new UnBindBoxProcesser((BaseBLEActivity) getActivity(), new UnBindBoxProcesser.UnBindBoxListener() {
          @Override public void onUnbindSuccess() {
            progressDialog.dismissSafely();
            DingToast.make(Toast.LENGTH_LONG, getString(R.string.ding_box_unbinded), 500).show();
            // On success the home screen starts with no box info and this activity finishes, so
            // the user does not return to the settings of the unbound box.
            BoxHomeActivity.startActivityWithBoxInfo(getActivity(), null);
            getActivity().finish();
          }

          // Only reason is checked and stage is ignored. Reasons 806 and 801 get the retry
          // message, and any other reason gets the generic failure text.
          @Override public void onUnbindFailed(int reason, int stage) {
            progressDialog.dismissSafely();
            // 网络异常
            if (reason == 806 || reason == 801) {
              DingToast.make(Toast.LENGTH_LONG, getString(R.string.ding_network_exception_retry),
                  500).show();
            } else {
              DingToast.make(Toast.LENGTH_LONG, getString(R.string.ding_box_unbind_fail), 500)
                  .show();
            }
          }
        });

    processer.start();
  }

  /**
   * Skipped entirely when no network is available. The prompt tag then stays null, and the version
   * button does nothing.
   */
  private void checkFirmwareUpdate(String firmwareVersion) {
    if (NetUtil.isNetworkAvailable(getActivity())) {
      firmwareSubscription = getSettingApi().checkFirmwareVersion(
          boxInfo.getAddressWithoutColons(), firmwareVersion)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new BaseSubscriber<BaseResponse<ResCheckBoxFirmware>>() {
            @Override public void onNext(BaseResponse<ResCheckBoxFirmware> response) {
              // A null response changes nothing on screen.
              if (response != null) {
                // Code 1 with non-null data marks an update as available. Any other code, or
                // missing data, shows the up-to-date text and disables the version button.
                if (response.getCode() == 1 && (response.getData() != null)) {
                  // get firmware response, show message
                  versionPromptText.setText(R.string.ding_enable_update);
                  versionPromptText.setTextColor(
                      getResources().getColor(R.color.ding_test_content));

                  ResCheckBoxFirmware data = response.getData();
                  UpdateVersion version = new UpdateVersion();
                  // The UpdateVersion built here carries the box name as its version name and the
                  // box address as its download url, together with the server's content, date and
                  // MD5, for VersionFragment to use.
                  version.setVersionName(boxInfo.getBoxName());
                  version.setDownloadUrl(boxInfo.getAddressWithoutColons());
                  version.setUpdateContent(data.getUpdateContent());
                  version.setReleaseDate(data.getReleaseDate());
                  version.setMd5(data.getMd5());
                  versionPromptText.setTag(version);
                  versionButton.setEnabled(true);
                } else {
                  versionPromptText.setTextColor(Color.parseColor("#c0c0c0"));
                  versionPromptText.setText(getString(R.string.ding_version_newest));
                  versionButton.setEnabled(false);
                }
              }
            }

            @Override public void onFinish() {

            }
          });
    }
  }

  /**
   * Creates the Retrofit API on first use and reuses it for later checks.
   */
  private DingSettingApi getSettingApi() {
    if (settingApi == null) {
      AuthRetrofitFactory retrofitFactory = new AuthRetrofitFactory(getActivity());
      settingApi = retrofitFactory.createRetrofit().create(DingSettingApi.class);
    }
    return settingApi;
  }

  /**
   * Unregistering pairs with the registration in initData. Cancelling the firmware subscription
   * stops its callback from writing to views after destruction.
   */
  @Override public void onDestroy() {
    super.onDestroy();

    unregisterReceivers();
    if (firmwareSubscription != null && !firmwareSubscription.isUnsubscribed()) {
      firmwareSubscription.unsubscribe();
    }
  }

  // receiver
  private void registerReceivers() {
    // Listens for Bluetooth adapter state and for four app actions that other settings screens
    // broadcast after they change stored values.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    intentFilter.addAction("dingcare.intent.action.ADVANCE_TIME");
    intentFilter.addAction("dingcare.intent.action.PROMPT_TONE");
    intentFilter.addAction("dingcare.intent.action.MODIFY_NAME");
    intentFilter.addAction("dingcare.intent.action.REMIND_SWITCHER");
    getActivity().registerReceiver(stateReceiver, intentFilter);
  }

  private void unregisterReceivers() {
    getActivity().unregisterReceiver(stateReceiver);
  }

  /**
   * Each app action re-reads the value it names from storage or preferences and refreshes only its
   * own row, using the boxInfo loaded in initData.
   */
  private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (action.equals("dingcare.intent.action.PROMPT_TONE")) {
        boxConfigInfo =
            deviceInfoDbController.findByHwid(boxInfo.getAddressWithoutColons());

        if (boxConfigInfo.getAudioSwitcher() == 1) {
          promptStatusText.setText(getString(R.string.ding_sound_open));
        } else {
          promptStatusText.setText(getString(R.string.ding_sound_close));
        }
      } else if (action.equals("dingcare.intent.action.ADVANCE_TIME")) {
        boxConfigInfo =
            deviceInfoDbController.findByHwid(boxInfo.getAddressWithoutColons());

        if (boxConfigInfo.getRemindInterval() > 0) {
          timeText.setText(
              getString(R.string.ding_before_time, boxConfigInfo.getRemindInterval()));
        } else {
          timeText.setText(getString(R.string.ding_on_time_remind));
        }
      } else if (action.equals("dingcare.intent.action.MODIFY_NAME")) {
        boxInfo = boxDbController.getBoxInfo();
        boxNameText.setText(boxInfo.getBoxName());
      } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        // A missing extra reads as ERROR, which falls to the default branch and does nothing.
        final int state =
            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

        switch (state) {
          // Disconnects the box service as soon as Bluetooth starts turning off, not only once it
          // is off.
          case BluetoothAdapter.STATE_OFF:
          case BluetoothAdapter.STATE_TURNING_OFF:
            BoxManager.getInstance(getActivity()).getService().disconnect();
            break;
          default:
            break;
        }
      } else if (action.equals("dingcare.intent.action.REMIND_SWITCHER")) {
        remindStatusText.setText(getString(
            LocalConfig.getBooleanPref("remind_switch", true) ? R.string.ding_sound_open
                : R.string.ding_sound_close));
      }
    }
  };

  /**
   * Queries the config again into a local variable that shadows the field, and does nothing if no
   * config is stored.
   */
  private void showFirmwareVersion() {
    BoxConfigInfo boxConfigInfo =
        DeviceInfoDBController.getInstance(getActivity())
            .findByHwid(boxInfo.getAddressWithoutColons());

    // The stored firmware number is divided by ten to form the version shown; for example 12
    // becomes "1.2".
    if (boxConfigInfo != null) {
      // 固件版本
      String firmware =
          String.valueOf(Float.valueOf(boxConfigInfo.getFirmwareVersion()) / 10);

      // Values 0 and -1 only hide the version row. The text is still set, and checkFirmwareUpdate
      // still receives "0.0" or "-0.1".
      if (boxConfigInfo.getFirmwareVersion() == 0
          || boxConfigInfo.getFirmwareVersion() == -1) {
        versionText.setVisibility(View.GONE);
      } else {
        versionText.setVisibility(View.VISIBLE);
      }
      versionText.setText(getString(R.string.ding_fw_version, firmware));

      // Passes the dotted form, not the raw number, to the server check.
      checkFirmwareUpdate(firmware);
    }
  }
}

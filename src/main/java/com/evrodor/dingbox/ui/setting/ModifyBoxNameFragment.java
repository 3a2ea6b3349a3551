/*
 * Renames the box. The stored box name fills a text field, and saving sends the trimmed name to
 * the server settings API. On a zero response code, the name is written into the local box record
 * on a background thread. Then, on the main thread, the stored update time is saved, a MODIFY_NAME
 * broadcast is sent and the screen goes back. Empty input only shows a toast, while failures
 * remove the progress dialog and show a failure toast.
 */
package com.evrodor.dingbox.ui.setting;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.Utils;
import com.evrodor.dingbox.data.api.DingSettingApi;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.bean.UpdateSetting;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.request.ReqSettingConfig;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResBindBox;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingProgressStatusDialog;
import com.evrodor.dingbox.ui.dialog.DingToast;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ModifyBoxNameFragment extends BaseFragment {
  private ImageView backButton;
  private TextView titleView;
  private TextView nextButton;
  private ImageView clearButton;

  private EditText nameInput;

  private BoxInfo boxInfo;
  private DingSettingApi settingApi;
  private DingProgressStatusDialog progressDialog;

  public static ModifyBoxNameFragment newInstance() {
    return new ModifyBoxNameFragment();
  }

  @Override public int getLayoutId() {
    return R.layout.ding_fragment_modify_box_name;
  }

  @Override public void initViews(View view) {
    backButton = (ImageView) view.findViewById(R.id.iv_back);
    titleView = (TextView) view.findViewById(R.id.tv_title);
    nextButton = (TextView) view.findViewById(R.id.tv_next);

    titleView.setText(getString(R.string.ding_modify_name));
    nextButton.setText(getString(R.string.ding_save));

    nameInput = (EditText) view.findViewById(R.id.frag_modify_name_et);
    clearButton = (ImageView) view.findViewById(R.id.frag_modify_clear_iv);
    // Opens the soft keyboard on the input as soon as the views exist.
    Utils.showSoftInput(getActivity(), nameInput);
    setListeners();
  }

  @Override public void initData() {
    boxInfo = BoxDBController.getInstance(getActivity()).getBoxInfo();
    nameInput.setText(boxInfo.getBoxName());
    // Puts the cursor after the last character, e.g. at position 5 for a five-letter name.
    nameInput.setSelection(boxInfo.getBoxName().length());
  }

  private void setListeners() {
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        nameInput.setText("");
      }
    });
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Utils.hideSoftInput(getActivity(), nameInput);
        ((BaseActivity) getActivity()).goBack();
      }
    });
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        String name = nameInput.getText().toString().trim();
        // Input made only of spaces counts as empty: "   " trims to "" and shows the toast instead
        // of saving.
        if (name == null || name.length() <= 0) {
          DingToast.make(1, getString(R.string.ding_name_not_null), 500).show();
        }
        else {
          saveBoxName(name);
        }
      }
    });
  }

  private void saveBoxName(final String name) {
    // Shown before the request. It switches to its done state on success and is dismissed or
    // removed otherwise.
    progressDialog = DingProgressStatusDialog.newInstance(1,
                                                          getString(R.string.ding_setting_modifying),
                                                          getString(R.string.ding_setting_modifyed));
    progressDialog.show(getActivity().getSupportFragmentManager());
    ReqSettingConfig config = new ReqSettingConfig();
    // The request sends the box address as stored, colons included, while the local lookup below
    // uses the colon-free form.
    config.setHwid(boxInfo.getBoxAddress());
    config.setMboxName(name);
    // doOnNext runs on the new thread chosen by subscribeOn, so the database write happens off the
    // main thread before onNext reaches the UI.
    getSettingApi().updateSetting(config)
        .doOnNext(new Action1<BaseResponse<UpdateSetting>>() {
          @Override public void call(BaseResponse<UpdateSetting> response) {
            if (response != null && response.getCode() == 0) {//服务器修改成功,更新数据库
              BoxDBController db = BoxDBController.getInstance(getActivity());
              // Box rows are keyed by the address without colons.
              ResBindBox box = db.queryBox(boxInfo.getAddressWithoutColons());
              box.setNickname(name);
              db.updateBox(box);
            }
          }
        })
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new BaseSubscriber<BaseResponse<UpdateSetting>>() {
          // A network or parse error dismisses the dialog and toasts, leaving the typed name in
          // the field for another try.
          @Override public void onError(Throwable e) {
            super.onError(e);
            progressDialog.dismissSafely();
            DingToast.make(1, getString(R.string.ding_setting_modify_fail), 500)
                .show();
          }

          @Override public void onFinish() {

          }

          @Override
          public void onNext(BaseResponse<UpdateSetting> updateSettingBaseResponse) {
            handleSettingResult(updateSettingBaseResponse);
          }

          public void handleSettingResult(BaseResponse<UpdateSetting> response) {
            // Uses the same success test as doOnNext, so the UI outcome matches whether the local
            // name was written.
            if (response != null && response.getCode() == 0) {
              saveSettingResult(response);
              progressDialog.showDone();
              Utils.hideSoftInput(getActivity(), nameInput);
              // Announces the rename to any receiver registered for this action before leaving the
              // screen.
              getActivity().sendBroadcast(new Intent("dingcare.intent.action.MODIFY_NAME"));
              ((BaseActivity) getActivity()).goBack();
            }
            else {
              // On a non-zero code, the dialog fragment is removed with a direct transaction
              // rather than dismissSafely.
              getActivity().getSupportFragmentManager()
                  .beginTransaction()
                  .remove(progressDialog)
                  .commit();
              DingToast.make(1, getString(R.string.ding_setting_modify_fail),
                             500).show();
            }
          }
        });
  }

  /**
   * Needs isSuccess and non-null data. It stores the server's mbox update time for the current
   * box, passing 0 for the other two time values.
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
   * Created on first use and cached, so later saves reuse the same client.
   */
  private DingSettingApi getSettingApi() {
    if (settingApi == null) {
      AuthRetrofitFactory retrofitFactory = new AuthRetrofitFactory(getActivity());
      settingApi = retrofitFactory.createRetrofit().create(DingSettingApi.class);
    }
    return settingApi;
  }
}

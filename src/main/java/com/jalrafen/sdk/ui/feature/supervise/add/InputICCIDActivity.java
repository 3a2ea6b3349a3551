/*
 * Takes an ICCID typed by the user, queries the SIM's status and hands off to the payment proxy.
 * The query carries this class's TAG. Replies come back through a UICallbackObserver to onSuccess
 * or onFailure, and both act only when the tag matches. A null result, or a gsm_service other than
 * 1, starts the payment-error flow; otherwise the SIM-payment flow starts. The screen subscribes
 * to the event bus and closes itself when a PayFinishEvent is posted.
 */
package com.jalrafen.sdk.ui.feature.supervise.add;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.support.data.db.struct.GSMInfoEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.PayFinishEvent;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.base.UICallbackListener;
import com.jalrafen.sdk.ui.base.UICallbackObserver;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.utils.tools.StringUtils;

/**
 * 输入 ICCID 界面
 */
public class InputICCIDActivity extends BaseActivity implements UICallbackListener {
  private final String TAG = InputICCIDActivity.class.getSimpleName();
  private TextView btn_input_iccid;
  private EditText edit_iccid;
  private DialogProgress dialog;
  private UICallbackObserver uiCallbackObserver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initView();
    uiCallbackObserver = new UICallbackObserver(this, this);
    // The observer and the event-bus subscription are both removed in onDestroy.
    BaseApplication.app.registerObserver(uiCallbackObserver.getSUIObserver());
    EventBus.defaultBus().register(this);
  }

  @Override
  protected void setContentViewCreate() {
    setContentView(R.layout.layout_input_sim);
  }

  @Override
  protected void setToolbarView() {
    mtitleCenter.setText(getString(R.string.pay_sim));
    setLeftTitle(R.string.back);
  }

  @Override
  protected void initView() {
    btn_input_iccid = (TextView) findViewById(R.id.btn_input_iccid);
    edit_iccid = (EditText) findViewById(R.id.edit_iccid);
    btn_input_iccid.setOnClickListener(this);
    dialog = new DialogProgress(this);
  }

  @Override
  protected void initData() {

  }

  @Subscribe
  public void onPayFinish(PayFinishEvent event) {
    finish();
  }

  @Override
  public void onDebounceClick(View v) {
    if (v.getId() == R.id.btn_input_iccid) {
      // Blank input after trimming sends nothing; the trimmed text is what gets queried.
      if (!StringUtils.isEmpty(edit_iccid.getText().toString().trim())) {
        dialog.show();
        // TAG lets the callbacks pick out replies to this screen's own request.
        BaseApplication.mQQCore.mBusinessManager.querySimReq(edit_iccid.getText().toString().trim(), TAG);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.defaultBus().unregister(this);
    BaseApplication.app.unRegisterObserver(uiCallbackObserver.getSUIObserver());
  }

  @Override
  public boolean onSuccess(int reqCode, Object obj, String className) {
    // Replies tagged for another screen are ignored, and false is returned in every case.
    if (TAG.equals(className)) {
      dialog.dismiss();
      switch (reqCode) {
        // 查询 SIM 卡
        case JalrafenMessageCommon.Command.TN_CMD_QUERY_SIM_INFO:
          GSMInfoEntity gsmInfoEntity = (GSMInfoEntity) obj;

          // For example, gsm_service 0 goes to startPayError, which receives the untrimmed field
          // text rather than the trimmed text that was queried.
          if (gsmInfoEntity == null || gsmInfoEntity.gsm_service != 1) {
            InnerProxy.IPayProxy payProxy = BaseApplication.app.getInnerProxy().getPayProxy();
            // With no pay proxy nothing starts, and since the dialog is already dismissed, the
            // user stays on this screen with no message.
            if (payProxy != null) {
              payProxy.startPayError(this, edit_iccid.getText().toString());
            }

          } else {
            InnerProxy.IPayProxy payProxy = BaseApplication.app.getInnerProxy().getPayProxy();
            if (payProxy != null) {
              payProxy.startPaySim(this, gsmInfoEntity);
            }
          }


          break;

      }
    }
    return false;
  }

  @Override
  public boolean onFailure(int reqCode, final int errCode, Object obj, String className) {
    // Like onSuccess, this acts only on failures tagged for this screen.
    if (!TAG.equals(className)) {
      return false;
    }
    dialog.dismiss();
    switch (reqCode) {
      case JalrafenMessageCommon.Command.TN_CMD_QUERY_SIM_INFO:
        // Only the invalid-id code gets its own message; every other failure of this query shows
        // the generic invalid-argument text.
        if (errCode == JalrafenMessageCommon.RetCode.TN_RT_MEMOBOX_UNVALID_ID) {
          showErrorDialog(getString(R.string.memobox_id_input_erorr));
        } else {
          showErrorDialog(getString(R.string.tn_rt_invalid_argument));
        }
        break;

    }
    return false;
  }
}

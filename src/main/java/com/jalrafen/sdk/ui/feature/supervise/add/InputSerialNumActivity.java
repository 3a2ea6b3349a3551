/*
 * Lets the user type a box serial number and asks the server to supervise that box. A click sends
 * the trimmed ID without force. The reply reaches onSuccess or onFailure through the
 * UICallbackObserver that is registered in onCreate. onSuccess keeps the returned entity and
 * routes on its supervised status: it opens the waiting screen, shows an error, or asks for
 * force-pair confirmation. If the user confirms, onActivityResult marks the same entity as forced
 * and opens the waiting screen.
 */
package com.jalrafen.sdk.ui.feature.supervise.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.core.sdk.MemoSDK;
import com.jalrafen.sdk.support.data.db.struct.SuperviseMemoBoxEntity;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.base.UICallbackListener;
import com.jalrafen.sdk.ui.base.UICallbackObserver;
import com.jalrafen.sdk.ui.common.DialogActivity;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.utils.tools.StringUtils;

public class InputSerialNumActivity extends BaseActivity implements UICallbackListener {

    private EditText edit_id;
    private TextView btn_add_gprsbox;
    private UICallbackObserver uiCallbackObserver;
    private DialogProgress dialog;
    /**
     * Request code for the force-pair confirmation dialog, matched in onActivityResult; it is
     * unrelated to AppConstants.Supervise.MSS_BINDED_BY_OTHER, which is a status inside the server
     * reply.
     */
    private final int MSS_BINDED_BY_OTHER = 1001;
    /**
     * Set by onSuccess and read again in onActivityResult, so the dialog result can act on the
     * entity that triggered the dialog.
     */
    private SuperviseMemoBoxEntity entity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer is registered before any request can be sent, so the reply to
        // sendSuperviseMemoBox reaches onSuccess/onFailure; onDestroy removes this same observer.
        uiCallbackObserver = new UICallbackObserver(this, this);
        BaseApplication.app.registerObserver(uiCallbackObserver.getSUIObserver());
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.layout_input_trust_box);
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.add_sim_box));
        setLeftTitle(R.string.back);
    }

    @Override
    protected void initView() {
        edit_id = (EditText) findViewById(R.id.edit_id);
        btn_add_gprsbox = (TextView) findViewById(R.id.btn_add_gprsbox);
        btn_add_gprsbox.setOnClickListener(this);
        dialog = new DialogProgress(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_add_gprsbox) {
            // Blank or whitespace-only input does nothing and shows no message; the progress
            // dialog is only shown when a request actually goes out.
            if (!StringUtils.isEmpty(edit_id.getText().toString().trim())) {
                dialog.show();
                // The false force flag makes this a first, non-forced attempt; forcing only
                // happens after the user confirms in the dialog opened for a box bound by another
                // user.
                BaseApplication.mQQCore.mBusinessManager.sendSuperviseMemoBox(edit_id.getText().toString().trim(), false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.app.unRegisterObserver(uiCallbackObserver.getSUIObserver());
    }

    @Override
    public boolean onSuccess(int reqCode, Object obj, String className) {
        // The progress dialog is dismissed for every reply, even for request codes this screen
        // does not handle.
        dialog.dismiss();
        switch (reqCode) {
            case JalrafenMessageCommon.Command.TN_CMD_SUPERVISE_MEMOBOX: {
                entity = (SuperviseMemoBoxEntity) obj;

                // The reply entity is marked as waiting before routing, so a waiting screen that
                // receives it sees the waiting type.
                entity.setType(AppConstants.Supervise.TYPE_GPRS_WAITING);
                doSuperviseStatus(entity);
                AnaliticsEvents.trackEvent(AnaliticsEvents.CLENTERDEVICESN, "Result", 0);
            }
            break;
        }

        return false;
    }

    /**
     * A status other than the three handled here leaves the user on this screen with only the
     * progress dialog gone.
     */
    private void doSuperviseStatus(SuperviseMemoBoxEntity entity) {
        switch (entity.getSupervisedStatus()) {
            case AppConstants.Supervise.MSS_WAIT_TO_ACCEPT:
            {
                // The entity is stored with the supervise manager before the waiting screen opens,
                // so it can be found there by ID.
                BaseApplication.mQQCore.mMemoBoxSuperviseManager.addSuperviseEntity(entity);
                Intent intent = MemoSDK.getInstance().getMainIntent(this);
                // Routes through the host app's main intent with the waiting screen's action;
                // CLEAR_TOP with SINGLE_TOP reuses an instance already on the stack instead of
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction("com.jalrafen.project.ui.WatiAcceptGPRSActivity");
                intent.putExtra("supervisememobox", entity);
                startActivity(intent);
            }
            break;
            case AppConstants.Supervise.MSS_BINDED_BY_OTHER:
            {
                Intent i = new Intent(this, DialogActivity.class);
                i.putExtra("dialog_title", getString(R.string.dialog_exit_edit__title));
                i.putExtra("dialog_content", getString(R.string.gprs_dialog_content));
                i.putExtra("dialog_cancel_flag", "cancelable");
                i.putExtra("dialog_commit", getString(R.string.force_pair_commit));
                i.putExtra("dialog_cancle", getString(R.string.cancel));
                // The user's choice comes back to onActivityResult under request code 1001.
                startActivityForResult(i, MSS_BINDED_BY_OTHER);
            }
            break;

            case AppConstants.Supervise.MSS_SUPERVISED_ALREADYLY:
                showErrorDialog(getString(R.string.memobox_already_supervised));
                break;
        }
    }

    @Override
    public boolean onFailure(int reqCode, int errCode, Object obj, String className) {
        dialog.dismiss();
        switch (reqCode) {
            case JalrafenMessageCommon.Command.TN_CMD_SUPERVISE_MEMOBOX: {
                // The analytics event records the server error code here, while onSuccess records
                // 0.
                AnaliticsEvents.trackEvent(AnaliticsEvents.CLENTERDEVICESN, "Result", errCode);
                // Only the invalid-ID code gets its own message; every other failure shows the
                // generic invalid-argument text.
                if (errCode == JalrafenMessageCommon.RetCode.TN_RT_MEMOBOX_UNVALID_ID) {

                    showErrorDialog(getString(R.string.memobox_id_input_erorr));
                } else {
                    showErrorDialog(getString(R.string.tn_rt_invalid_argument));
                }
            }
            break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case MSS_BINDED_BY_OTHER:
                if (resultCode == RESULT_OK) {
                    // Only the commit button continues; cancel, or any result other than
                    // RESULT_OK, leaves the user on this screen.
                    if (data.getStringExtra("dialog_button").equals("dialog_commit")) {
                        // Unregistered before opening the waiting screen, because that screen
                        // re-sends the request with force; this stops this screen's callbacks from
                        // also handling that reply.
                        BaseApplication.app.unRegisterObserver(uiCallbackObserver.getSUIObserver());
                        Intent intent = MemoSDK.getInstance().getMainIntent(InputSerialNumActivity.this);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setAction("com.jalrafen.project.ui.WatiAcceptGPRSActivity");
                        // Setting force on the kept entity tells the waiting screen to repeat the
                        // request as a forced pairing.
                        entity.setForce(true);
                        intent.putExtra("supervisememobox", entity);
                        startActivity(intent);
                    }
                }
        }
    }
}

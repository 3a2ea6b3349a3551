/*
 * Shows firmware upgrade status for one memo box device and lets the user start an upgrade, or
 * cancel one from the back key. onCreate binds the views and looks the device up by the id carried
 * in the intent. onStart obtains an upgrader from UpgradeManager and registers this activity as
 * its listener. If the upgrader is in state 2 it shows progress; otherwise it registers
 * mSUIObserver and sends a ROM info request for the device. The observer's reply fills
 * upgradeInfo, then either closes the page for a forced update or redraws through setupData.
 * onStop unregisters both the observer and the listener, so each onStart registers them again.
 */
package com.jalrafen.sdk.ui.feature.device.upgrade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.memobox.bledevice.upgrade.IUpgrader;
import com.jalrafen.sdk.memobox.bledevice.upgrade.UpgradeManager;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.FirmwareUpgradeInfo;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.ui.widget.MyProgressBar;
import com.jalrafen.sdk.utils.tools.DialogUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;

public class MemoUpgradeCheckerActivity extends BaseActivity implements IUpgrader.IUpgradeListener {

    private static final String TAG = MemoUpgradeCheckerActivity.class.getSimpleName();

    /**
     * Intent extra key for the device id; newIntent writes it and onCreate reads it back.
     */
    private static final String ARG_DEVICE_ID = "ARG_DEVICE_ID";

    private TextView versionInfoTextView;
    private MyProgressBar progressBar;
    private TextView upgradeButton;

    private TextView firmwareDescriptionTextView;
    private TextView firmwareFileSizeTextView;

    private IUpgrader upgrader;
    private FirmwareUpgradeInfo upgradeInfo;

    private MemoBoxDeviceEntity device;

    /**
     * Only the device id travels in the intent, and onCreate fetches the entity again from the
     * shared device manager.
     */
    public static Intent newIntent(Context context, MemoBoxDeviceEntity device) {
        Intent intent = new Intent(context, MemoUpgradeCheckerActivity.class);
        intent.putExtra(ARG_DEVICE_ID, device.getDeviceId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is shown, which includes the time an
        // upgrade runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_memo_upgrade_page);
        mtitleCenter.setText(getString(R.string.upgrade));
        mtitleLeft.setText(getString(R.string.back));

        // The icon is clickable only in debug builds, and a click on it cancels the upgrade in
        // onDebounceClick.
        if (SDKSetting.IS_DEBUG_VERSION) {
            findViewById(R.id.icon).setOnClickListener(this);
        }
        versionInfoTextView = (TextView) findViewById(R.id.version);

        progressBar = (MyProgressBar) findViewById(R.id.progress_bar);

        upgradeButton = (TextView) findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(this);

        firmwareDescriptionTextView = (TextView) findViewById(R.id.notes);
        firmwareFileSizeTextView = (TextView) findViewById(R.id.size);

        // Values from getUpgradeProgress and onUpdateUpgradeProgress go straight into the bar, so
        // its maximum is the upgrader's own constant.
        progressBar.setMax(IUpgrader.UPGRADE_PROGRESS_MAX);

        String deviceId = getIntent().getStringExtra(ARG_DEVICE_ID);
        // With no id the page closes; otherwise the entity is read from the device manager.
        if (TextUtils.isEmpty(deviceId)) {
            finish();
        } else {
            device = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(deviceId);
        }
    }

    /**
     * A new version is shown only when upgradeInfo exists and its version is non-empty and differs
     * from the device's. For example, device "1.2" with new "1.3" shows the new version, its size
     * divided by 1024 with a KB suffix, the notes and the upgrade button. An equal or empty
     * version, or no info yet, shows the current version and hides the button.
     */
    protected void setupData() {
        if (upgradeInfo != null) {
            String newVersion = upgradeInfo.getNewVersion();
            if (!StringUtils.isEmpty(newVersion) && !newVersion.equals(device.getVersion())) {
                versionInfoTextView.setText(getString(R.string.new_version, upgradeInfo.getNewVersion()));
                firmwareFileSizeTextView.setText((upgradeInfo.getFirmwareSize() / 1024) + "KB");
                firmwareDescriptionTextView.setText(upgradeInfo.getDetail());
                upgradeButton.setVisibility(View.VISIBLE);
            } else {
                versionInfoTextView.setText(getString(R.string.current_version, device.getVersion()));
                firmwareFileSizeTextView.setText(getString(R.string.no_new_version));
                firmwareDescriptionTextView.setText(String.format(getString(R.string.default_version_desc), getString(R.string.app_name)));
                upgradeButton.setVisibility(View.GONE);
            }
        } else {
            versionInfoTextView.setText(getString(R.string.current_version, device.getVersion()));
            firmwareFileSizeTextView.setText(getString(R.string.no_new_version));
            upgradeButton.setVisibility(View.GONE);
            firmwareDescriptionTextView.setText(String.format(getString(R.string.default_version_desc), getString(R.string.app_name)));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new upgrader is obtained on each start, chosen by the device's upgrade handler.
        upgrader = UpgradeManager.getInstance().obtainUpgrader(device.getUpgradeHandler().fromNet());
        upgrader.registerUpgradeListener(this);

        // In state 2 no ROM query is sent and the bar shows the upgrader's current progress. In
        // any other state the observer is registered before the request goes out, so the reply can
        // be handled.
        if (upgrader.getUpgradeState() == 2) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(upgrader.getUpgradeProgress());
            upgradeButton.setVisibility(View.GONE);
        } else {
            upgradeButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            BaseApplication.mQQCore.mObserverManger.registerObserver(mSUIObserver);
            BaseApplication.mQQCore.mBusinessManager.sendUpdateMemoBoxRomReq(device);
        }

        // This runs after the branch above, so the button visibility set here is the one that
        // stays, except while an upgrade is running. On the first start upgradeInfo is still null.
        setupData();
        if (upgrader.getUpgradeState() == 2) {
            upgradeButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseApplication.mQQCore.mObserverManger.unRegisterObserver(mSUIObserver);
        if (upgrader != null) {
            upgrader.unregisterUpgradeListener(this);
        }
    }

    /**
     * The upgrade button calls pending() and at once switches to a bar at 0; later values arrive
     * through onUpdateUpgradeProgress.
     */
    @Override
    public void onDebounceClick(View v) {
        if (v.getId() == R.id.upgrade_button) {
            upgrader.pending();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            upgradeButton.setVisibility(View.GONE);
        } else if (v.getId() == R.id.icon) {
            upgrader.cancel();
        }
    }

    private void notifyUpgradeFailed(final String alertTitle) {
        DialogUtils.alertDialg(this, alertTitle);
    }

    @Override
    public void onUpdateUpgradeProgress(IUpgrader upgrader, int progress) {
        // The reference check drops callbacks from any upgrader other than the one obtained in
        // onStart.
        if (upgrader == this.upgrader) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onUpgradeStateChanged(IUpgrader upgrader, int newState) {
        // Cancel and error both reset the bar, bring the button back and show the same error
        // toast. The page also closes if the device is disconnected. Finish shows a success toast
        // and closes the page.
        if (upgrader == this.upgrader) {
            switch (newState) {
                case IUpgrader.UPGRADE_STATE_PENDING:
                case IUpgrader.UPGRADE_STATE_UPGRADING:
                    progressBar.setProgress(upgrader.getUpgradeProgress());
                    progressBar.setVisibility(View.VISIBLE);
                    upgradeButton.setVisibility(View.GONE);
                    break;
                case IUpgrader.UPGRADE_STATE_CANCEL:
                case IUpgrader.UPGRADE_STATE_ERROR:
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    upgradeButton.setVisibility(View.VISIBLE);

                    Toast.makeText(this, getString(R.string.upgrade_error), Toast.LENGTH_LONG).show();
                    if (device.isDisconnected()) {
                        finish();
                    }
                    break;
                case IUpgrader.UPGRADE_STATE_FINISH:
                    Toast.makeText(this, getString(R.string.activity_upgrade_force__success), Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In state 2 the back key first asks for confirmation. Confirming cancels the upgrade and
        // then goes back; the negative button does nothing further.
        if (upgrader != null && upgrader.getUpgradeState() == 2) {
            final BaseDialog dialog = new BaseDialog(this);
            dialog.setTitle(R.string.dialog_exit_edit__title);
            dialog.setContent(getString(R.string.cancel_upgrade));
            dialog.setOnPositiveClick(getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upgrader.cancel();
                    // The qualified super call runs the base back behaviour from inside the
                    // listener, so this override and its dialog are not entered again.
                    MemoUpgradeCheckerActivity.super.onBackPressed();
                }
            });
            dialog.setOnNegativeClick(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    // 获取盒子更新固件原始数据回调(根据sdk返回数据判断)
    private SUIObserver mSUIObserver = new CommonsObserver() {
        @Override
        public void onUpdate(int code, final UIMessage msg) {
            super.onUpdate(code, msg);
            // msg.obj is cast to the device entity, and only replies for this same instance,
            // compared by reference, are handled.
            final MemoBoxDeviceEntity device = (MemoBoxDeviceEntity) msg.obj;
            if (device == MemoUpgradeCheckerActivity.this.device) {

                switch (msg.mCmdCode) {
                    case JalrafenMessageCommon.Command.TN_CMD_UPDATE_MEMOBOX_ROM:
                        // The observer removes itself after the first matching ROM reply, so each
                        // request sent from onStart is handled once.
                        BaseApplication.mQQCore.mObserverManger.unRegisterObserver(this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A non-zero code leaves the page as it is, with no upgrade info.
                                if (msg.code == 0) {
                                    upgradeInfo = device.getUpgradeHandler().getNetUpgradeInfo();
                                    if (upgradeInfo.isForceUpdate()) {
                                        // 强制更新
                                        finish();
                                    } else {
                                        setupData();
                                    }
                                }
                            }
                        });
                        break;
                }
            }
        }

    };
}

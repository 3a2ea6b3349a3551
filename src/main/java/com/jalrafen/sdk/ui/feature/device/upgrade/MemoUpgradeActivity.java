/*
 * Runs the firmware upgrade of one device while holding an upgrading lock taken in onCreate and
 * released in onDestroy. onStart obtains an upgrader from server info when present, or else from
 * the local firmware file, registers as its listener and shows the target version. The button
 * starts pending, the listener callbacks drive the progress bar, and the screen closes on finish
 * or resets and disconnects on cancel or error. The back key only opens a dialog and never leaves
 * the screen.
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

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.memobox.bledevice.upgrade.IUpgrader;
import com.jalrafen.sdk.memobox.bledevice.upgrade.UpgradeManager;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.MemoUpgradeHelper;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.ui.widget.MyProgressBar;

public class MemoUpgradeActivity extends BaseActivity implements IUpgrader.IUpgradeListener {

    private static final String ARG_DEVICE_ID = "ARG_DEVICE_ID";
    private TextView versionInfoTextView;
    private MyProgressBar progressBar;
    private TextView upgradeButton;
    private MemoBoxDeviceEntity device;
    private IUpgrader upgrader;

    public static Intent newIntent(Context context, MemoBoxDeviceEntity device) {
        Intent intent = new Intent(context, MemoUpgradeActivity.class);
        intent.putExtra(ARG_DEVICE_ID, device.getDeviceId());
        // With these flags, an instance already at the top is reused instead of a second one being
        // stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_memo_upgrade);
        upgradeButton = (TextView) findViewById(R.id.upgrade_button);
        // Only debug builds make the icon clickable; tapping it cancels the upgrade.
        if (SDKSetting.IS_DEBUG_VERSION) {
            findViewById(R.id.upgrade_icon).setOnClickListener(this);
        }
        versionInfoTextView = (TextView) findViewById(R.id.version);
        progressBar = (MyProgressBar) findViewById(R.id.progress_bar);
        progressBar.setMax(IUpgrader.UPGRADE_PROGRESS_MAX);
        upgradeButton.setOnClickListener(this);

        mtitleCenter.setText(getString(R.string.activity_upgrade_force__title));
        mtitleLeft.setVisibility(View.GONE);

        String deviceId = getIntent().getStringExtra(ARG_DEVICE_ID);
        if (TextUtils.isEmpty(deviceId)) {
            finish();
        } else {
            device = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(deviceId);
            // If the lock is not granted, the screen closes and the device is disconnected.
            if (!MemoUpgradeHelper.requestUpgradingLocker(device)) {
                finish();
                device.disconnect(null);
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Server info is preferred; the local firmware file is used only when the handler has no
        // server info.
        upgrader = UpgradeManager.getInstance().obtainUpgrader(device.getUpgradeHandler().getNetUpgradeInfo() != null ?
                device.getUpgradeHandler().fromNet() :
                device.getUpgradeHandler().setFirmwareFile(MemoUpgradeHelper.getLocalFirmwareFile(device)));
        upgrader.registerUpgradeListener(MemoUpgradeActivity.this);
        versionInfoTextView.setText(getString(R.string.activity_upgrade_force__lastversion, upgrader.getTargetVersionName()));
        // A state value of 2 restores the progress bar with the upgrader's current progress and
        // hides the button; any other state shows the button.
        if (upgrader.getUpgradeState() == 2) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(upgrader.getUpgradeProgress());
            upgradeButton.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            upgradeButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onStop() {
        // The listener is unregistered here and registered again in onStart, so callbacks arrive
        // only while the screen is visible.
        if (upgrader != null) {
            upgrader.unregisterUpgradeListener(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MemoUpgradeHelper.releaseUpgradingLocker(device);
        super.onDestroy();
    }

    @Override
    public void onDebounceClick(View v) {
        if (v.getId() == R.id.upgrade_button) {
            upgrader.pending();
        } else if (v.getId() == R.id.upgrade_icon) {
            upgrader.cancel();
        }
    }

    @Override
    public void onUpdateUpgradeProgress(IUpgrader upgrader_, int progress) {
        // Callbacks from any other upgrader are ignored.
        if (upgrader_ == upgrader) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onUpgradeStateChanged(IUpgrader upgrader_, int newState) {
        if (upgrader_ == this.upgrader) {
            switch (newState) {
                case IUpgrader.UPGRADE_STATE_PENDING:
                case IUpgrader.UPGRADE_STATE_UPGRADING:
                    progressBar.setProgress(upgrader.getUpgradeProgress());
                    progressBar.setVisibility(View.VISIBLE);
                    upgradeButton.setVisibility(View.GONE);
                    break;
                case IUpgrader.UPGRADE_STATE_FINISH:
                    Toast.makeText(getApplicationContext(), getString(R.string.activity_upgrade_force__success), Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case IUpgrader.UPGRADE_STATE_CANCEL:
                case IUpgrader.UPGRADE_STATE_ERROR:
                    // The bar is reset and hidden and the button is shown again, so the user can
                    // retry after the disconnect.
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    upgradeButton.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), getString(R.string.upgrade_error), Toast.LENGTH_LONG).show();
                    device.disconnect();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        BaseDialog dialog = new BaseDialog(this);
        dialog.setTitle(R.string.dialog_exit_edit__title);
        // The text depends on whether the state is 2. The positive button does nothing and the
        // cancel button is hidden, so the dialog can only inform the user.
        dialog.setContent(upgrader.getUpgradeState() == 2 ? getString(R.string.upgrading) : getString(R.string.click_upgrade));
        dialog.setOnPositiveClick(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        dialog.cancel.setVisibility(View.INVISIBLE);
        dialog.show();
    }
}

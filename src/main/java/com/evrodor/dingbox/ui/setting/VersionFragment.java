/*
 * Drives the firmware update screen for one box. initData reads the UpdateVersion argument, builds
 * an UpdatePresenter and starts the download at once, and the presenter reports back through the
 * UpgradeListener callbacks. Those callbacks change the views only while the fragment is not
 * paused; otherwise they record the outcome in updateState, and onResume replays it. A Bluetooth
 * state receiver, registered in onAttach and removed in onDestroy, treats the adapter being
 * switched off as a failure. The back control stays hidden while an update runs and reappears only
 * after a failure, and isUpdating exposes the running flag to callers.
 */
package com.evrodor.dingbox.ui.setting;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.boxble.order.bean.BoxBatteryInfo;
import com.evrodor.boxble.order.command.ReadBatteryInfoOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.StatusBarUtil;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.bean.UpdateVersion;
import com.evrodor.dingbox.data.db.DeviceInfoDBController;
import com.evrodor.dingbox.ui.BoxHomeActivity;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.evrodor.dingbox.update.UpdatePresenter;

/**
 * 更新固件的界面
 */
public class VersionFragment extends BaseFragment implements UpdatePresenter.UpgradeListener {

    private View layoutView;
    private ImageView backButton;
    private TextView titleView;
    private TextView tipView;
    private TextView retryButton;
    private ProgressBar progressBar;

    private UpdatePresenter updatePresenter;
    /**
     * Outcome recorded by the latest callback: 0 means none yet, 1 means success and 2 means
     * failure. onResume uses it to replay a result that arrived while the fragment was paused.
     */
    private int updateState = 0;//升级状态，从后台进来之前的
    /**
     * Set in onPause and cleared at the end of onResume; the callbacks check it and defer their
     * view changes while it is true.
     */
    private boolean paused = false;
    /**
     * True from startUpdate until a success or failure callback arrives.
     */
    private boolean updating = false; // 是否正在更新

    private String firmwareVersion = "";//目标版本号
    private String firmwareUrl;//下载地址
    private String firmwareChecksum;//固件校验码
    private BoxInfo boxInfo;

    /**
     * Any switch of the adapter to STATE_OFF is reported as a failed upgrade, without waiting for
     * the presenter to notice the lost link; other state changes are ignored.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    onUpgradeFailed();
                }
            }
        }
    };

    /**
     * boxInfo is assigned directly to the field rather than through the bundle; onUpgradeSuccess
     * and startHomeActivity read it from there.
     */
    public static VersionFragment newInstance(UpdateVersion boxVersion,BoxInfo boxInfo) {
        VersionFragment fragment = new VersionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("boxVersion", boxVersion);
        fragment.boxInfo = boxInfo;
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_version;
    }

    @Override
    public void initViews(View v) {
        layoutView = v.findViewById(R.id.version_frag_layout1);
        backButton = v.findViewById(R.id.iv_back);
        titleView = v.findViewById(R.id.tv_title);
        tipView = v.findViewById(R.id.frag_version_tip);
        retryButton = v.findViewById(R.id.btn_retry);
        progressBar = v.findViewById(R.id.frag_version_progreeebar);
        layoutView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_blue));
        // The back icon is set here, but the line after hides its whole parent container, not just
        // the icon; the container reappears only after a failure.
        backButton.setImageResource(R.drawable.ding_back_blue_icon);
        ((View) backButton.getParent()).setVisibility(View.GONE);
        bindClickListeners();
    }

    @Override
    public void initData() {
        StatusBarUtil.setColor(getActivity(), ContextCompat.getColor(getActivity(), R.color.ding_blue));
        titleView.setText(getString(R.string.ding_update_firmware));
        titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
        // Without arguments or an UpdateVersion, the screen keeps its title, but no presenter is
        // created and no update starts.
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }
        UpdateVersion boxVersion = (UpdateVersion) bundle.getSerializable("boxVersion");
        if (boxVersion == null) {
            return;
        }
        // The download URL and the version name are passed as the presenter's address and name,
        // and startDfu later uses those two values as the target device's address and name.
        startUpdatePresenter(boxVersion.getDownloadUrl(), boxVersion.getVersionName());
        // These three fields must be set before startUpdate, which passes firmwareUrl and
        // firmwareChecksum to downloadFirmware. firmwareUrl is read from getMd5 and
        // firmwareChecksum from getReleaseDate.
        firmwareVersion = boxVersion.getUpdateContent();//目标版本号
        firmwareChecksum = boxVersion.getReleaseDate();//固件校验码
        firmwareUrl = boxVersion.getMd5();//下载地址
        startUpdate();
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).goBack();
            }
        });

        // Retry first asks the box for its battery level and restarts the update only if the level
        // is at least 30: a reading of 45 restarts it, while 29 shows the low-battery toast. If
        // the reading fails, the update is restarted anyway.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReadBatteryInfoOrderCommand command = new ReadBatteryInfoOrderCommand(
                        1, new BaseCommand.CommandListener() {
                    @Override
                    public void onSuccess(Object object) {
                        handleBatteryInfo((BoxBatteryInfo) object);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(int i) {
                        startUpdate();
                    }

                    public void handleBatteryInfo(BoxBatteryInfo boxBatteryInfo) {
                        // 根据当前电量显示可用状态
                        if (boxBatteryInfo.getBatteryLevel() >= 30) {
                            startUpdate();
                        } else {
                            DingToast.showResource(R.string.ding_low_battery_update);
                        }
                    }
                });
                // The command is sent through the BoxManager service, and the reply comes back
                // through the listener above.
                BoxManager.getInstance(getActivity()).getService().sendCommand(command);
            }
        });

    }

    /**
     * 初始化升级presenter
     */
    private void startUpdatePresenter(String address, String name) {
        updatePresenter = new UpdatePresenter(getActivity(), address, name);
        updatePresenter.setUpgradeListener(this);
    }

    /**
     * 开始升级
     */
    private void startUpdate() {
        // Switches the UI to the in-progress look, hides retry and back, then starts the download.
        // updatePresenter must already exist, which initData ensures before its first call.
        updating = true;
        showIndeterminateProgress();
        retryButton.setVisibility(View.GONE);
        ((View) backButton.getParent()).setVisibility(View.GONE);
        tipView.setText(R.string.ding_is_update);
        updatePresenter.downloadFirmware(firmwareUrl, firmwareChecksum);
    }

    @Override
    public void onUpgradeFailed() {
        // The failure is stored before the paused check so that onResume can show it later.
        updateState = 2;
        updating = false;
        if (!paused) {
            showFailedProgress();
            tipView.setText(R.string.ding_update_failed_tips);
            retryButton.setVisibility(View.VISIBLE);
            ((View) backButton.getParent()).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUpgradeSuccess() {
        // Success is stored before the paused check; if the fragment is paused, onResume shows the
        // toast and navigates instead.
        updateState = 1;
        updating = false;
        if (!paused) {
            tipView.setText(R.string.ding_update_success_tips);
            DingToast.makeWithIcon(2
                    , getString(R.string.ding_update_success), 300).show();
            if (!TextUtils.isEmpty(firmwareVersion)) {
                // The version string is stored as tenths, so "2.5" becomes 25. The database row is
                // keyed by the box address without colons, then read back and logged.
                DeviceInfoDBController.getInstance(getActivity())
                        .updateFirmwareVersion(String.valueOf((int) (Float.valueOf(firmwareVersion) * 10)), boxInfo.getAddressWithoutColons());//存蓝牙发来的硬件id
                BoxConfigInfo boxconfigInfo = DeviceInfoDBController
                        .getInstance(getActivity()).findByHwid(boxInfo.getAddressWithoutColons());
                Log.d(className,"onSuccess: configInfo:"+boxconfigInfo.toString());
            }
            startHomeActivity();
        }
    }

    /**
     * Opens the home screen with the upgrade flag and the box info, then finishes the hosting
     * activity so this screen cannot be returned to.
     */
    private void startHomeActivity() {
        Intent intent = new Intent(getActivity(), BoxHomeActivity.class);
        intent.putExtra("upgrade", true);
        intent.putExtra("boxInfo_key", boxInfo);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onUpgradeFinished() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The receiver is registered on the activity, so onDestroy unregisters it from the same
        // activity and then nulls it so it is not unregistered twice.
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(bluetoothStateReceiver, filter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter is null until initData creates it. Registering here lets DFU service
        // callbacks reach the presenter, and they stay registered until onDestroy.
        if (updatePresenter != null)
            updatePresenter.registerDfuListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays an outcome that arrived while paused: success navigates home, and failure
        // restores the retry screen. The paused check keeps an outcome that was already shown from
        // being shown again.
        if (updateState == 1 && paused) {
            DingToast.makeWithIcon(2
                    , getString(R.string.ding_update_success), 300).show();
            startHomeActivity();
        } else if (updateState == 2 && paused) {
            progressBar.setIndeterminate(false);
            tipView.setText(R.string.ding_update_failed_tips);
            retryButton.setVisibility(View.VISIBLE);
            ((View) backButton.getParent()).setVisibility(View.VISIBLE);
        }
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts back the grey status bar in place of the blue one set in initData.
        StatusBarUtil.setColor(getActivity(), ContextCompat.getColor(getActivity(), R.color.ding_grey));
        if (updatePresenter != null)
            updatePresenter.unregisterDfuListener();
        if (bluetoothStateReceiver != null){
            getActivity().unregisterReceiver(bluetoothStateReceiver);
            bluetoothStateReceiver = null;
        }
    }

    /**
     * 正在更新状态
     */
    private void showIndeterminateProgress() {
        // isAdded guards the getActivity calls, because presenter callbacks can arrive after the
        // fragment is detached.
        if (isAdded()) {
            progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ding_progress_circle));
            progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity()
                    , R.drawable.ding_progress_circle));
        }
    }

    /**
     * 失败状态
     */
    private void showFailedProgress() {
        if (isAdded()) {
            progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity()
                    , R.drawable.ding_update_progress_bg));
            progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity()
                    , R.drawable.ding_update_progress_bg));
        }
    }

    public boolean isUpdating() {
        return updating;
    }

}

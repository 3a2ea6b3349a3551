/*
 * Shows the settings and live status of one stored box, chosen by the "bleAddress" extra, and
 * leads to the rename, upgrade, more-options, SIM, alarm and seven-box screens. getIntentBundle
 * looks up the device and finishes the screen when it is missing. onResume then redraws through
 * showDeviceStatus and initData; for seven-set boxes initData also shows the day and starts a
 * connection when Bluetooth is on. Connection changes, info updates and deletions arrive as
 * event-bus events. Unbind and SIM-query replies arrive through an observer that switches to the
 * UI thread. Both subscriptions start in onCreate and end in onDestroy.
 */
package com.jalrafen.sdk.ui.feature.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.listener.IOnConnectListener;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.core.constants.IntentCodes;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.MemoSDK;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.MemoUpgradeHelper;
import com.jalrafen.sdk.support.data.db.struct.GSMInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceConnectionStateChangedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceDeletedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceInfoUpdateEvent;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.common.RenameActivity;
import com.jalrafen.sdk.ui.feature.alarm.AlarmAddActivity;
import com.jalrafen.sdk.ui.feature.device.add.UpdateAlarmToBoxActivity;
import com.jalrafen.sdk.ui.feature.device.more.DeviceMoreActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.OpenSimActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.ui.widget.SettingItem;
import com.jalrafen.sdk.utils.common.sensor.BluetoothUtils;
import com.jalrafen.sdk.utils.tools.DialogUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;

public class BoxDetailActivity extends BaseActivity {

    private static final String TAG = BoxDetailActivity.class.getSimpleName();

    private SettingItem mSetName;
    private SettingItem mSoftware;
    private ViewGroup mMore;
    private TextView mMoreTitle;
    private ViewGroup mMoreImageLayout;
    private ImageView mSmartModeImage;
    private ImageView mMisplaceImage;

    /**
     * The box this screen shows, looked up by device id. Most handlers below use it without a null
     * check, so it must be resolved before the screen is used.
     */
    private MemoBoxDeviceEntity mDevice;
    /**
     * True from the moment connectDevice starts a connection until either listener callback runs.
     * showDeviceStatus asks the device's own isConnecting() instead.
     */
    private boolean mIsConnecting;
    /**
     * Remembers which button, connect or ping, triggered the request to enable Bluetooth.
     */
    private View mNeedBluetoothView;
    /**
     * Read from the "update_alarm_tobox" extra and cleared the first time onResume sees it, so the
     * alarm-update screen opens once.
     */
    private boolean isUpdateAlarmBox;

    private TextView mPercent;
    private TextView mDisconnect;

    private TextView mConnectBtn;

    /**
     * Day label, made visible only for seven-set boxes in initData.
     */
    private TextView current_day;

    /**
     * Shown while an unbind or SIM query is pending; the observer dismisses it when the matching
     * reply arrives.
     */
    private DialogProgress mLoading;

    /**
     * SIM row, visible only when the box is connected and reports itself as a GSM box.
     */
    private SettingItem sim;

    private RelativeLayout sevenbox;
    /**
     * Mark that initData shows when any slot of a seven-set box has low battery.
     */
    private ImageView sevenBoxLowBat;

    private TextView activity_box_detail_ping;

    private TextView mRemaining;

    private TextView device_detail_addalarm;

    /**
     * Cover over the info area, visible only while the box is disconnected.
     */
    private View activity_box_detail_info_mask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets the @Subscribe methods below receive events. It is paired with
        // unregister in onDestroy so a destroyed screen gets no more events.
        EventBus.defaultBus().register(this);
        // Starts delivery of business replies (unbind, SIM query) to mSUIObserver; removed again
        // in onDestroy.
        BaseApplication.mQQCore.mObserverManger.registerObserver(mSUIObserver);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_box_detail);
    }

    @Override
    protected void setToolbarView() {
        // 设置标题
        mtitleCenter.setText(getString(R.string.setting));
        setLeftTitle(getString(R.string.back));
    }

    @Override
    protected boolean getIntentBundle() {
        super.getIntentBundle();
        // A missing extra or an unknown id leaves mDevice null, which the next check handles.
        String deviceId = getIntent().getStringExtra("bleAddress");
        mDevice = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(deviceId);

        // Finish and return false, because later code dereferences mDevice without checking it.
        if (mDevice == null) {
            finish();
            return false;
        } else {
            // Only read once a device exists; it defaults to false when the extra is absent.
            isUpdateAlarmBox = getIntent().getBooleanExtra("update_alarm_tobox", false);
            return true;
        }
    }

    @Override
    protected void initView() {
        sevenbox = (RelativeLayout) findViewById(R.id.sevenbox);
        current_day = (TextView) findViewById(R.id.current_day);
        mPercent = ((TextView) findViewById(R.id.battery_percent));
        mDisconnect = ((TextView) findViewById(R.id.disconnected));
        mConnectBtn = (TextView) findViewById(R.id.connect_btn);
        device_detail_addalarm = (TextView) findViewById(R.id.device_detail_addalarm);
        activity_box_detail_ping = ((TextView) findViewById(R.id.activity_box_detail_ping));
        mRemaining = (TextView) findViewById(R.id.remaining);
        mSetName = (SettingItem) findViewById(R.id.box_name);
        mSoftware = (SettingItem) findViewById(R.id.software);
        mMore = (ViewGroup) findViewById(R.id.more);
        mMoreTitle = (TextView) findViewById(R.id.more_text);
        mMoreImageLayout = (ViewGroup) findViewById(R.id.more_image_layout);
        mSmartModeImage = (ImageView) findViewById(R.id.smart_mode_image);
        mMisplaceImage = (ImageView) findViewById(R.id.misplace_image);
        sim = (SettingItem) findViewById(R.id.sim);
        sevenBoxLowBat = (ImageView) findViewById(R.id.tip_image);
        activity_box_detail_info_mask = findViewById(R.id.activity_box_detail_info_mask);

        mLoading = new DialogProgress(this);

        // The activity itself listens to each of these views; the ids set here are the ones
        // onDebounceClick branches on.
        findViewById(R.id.device_detail_delete).setOnClickListener(this);
        mSetName.setOnClickListener(this);
        mSoftware.setOnClickListener(this);
        sevenbox.setOnClickListener(this);
        mMore.setOnClickListener(this);
        mConnectBtn.setOnClickListener(this);
        device_detail_addalarm.setOnClickListener(this);
        activity_box_detail_ping.setOnClickListener(this);
        sim.setOnClickListener(this);
        // Outside the memo app the whole more-options row is hidden, not just disabled.
        if (!SDKSetting.IS_MEMO_APP) {
            findViewById(R.id.layout_more_item).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData() {
        // Runs on every onResume, so a name changed elsewhere is picked up when the user comes
        // back.
        mSetName.getExtraTextView().setText(mDevice.getName());
        if (mDevice instanceof MemoBoxSevenSetDeviceEntity) {
            current_day.setVisibility(View.VISIBLE);
            // getDayPosition indexes the seven_day array, so it must stay within that array's
            // bounds; for example, position 0 shows the array's first entry.
            current_day.setText(getResources().getStringArray(R.array.seven_day)[((MemoBoxSevenSetDeviceEntity) mDevice).getDayPosition()]);
            sevenbox.setVisibility(View.VISIBLE);
            sevenBoxLowBat.setVisibility(((MemoBoxSevenSetDeviceEntity) mDevice).hasLowBatteryDevice() ? View.VISIBLE : View.GONE);
            // A connection is attempted only when Bluetooth is already on; unlike the connect
            // button, this path never asks the user to enable it.
            if (BluetoothUtils.isEnabled(this)) {
                connectDevice();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistration mirrors onCreate so replies stop reaching views of a destroyed screen.
        BaseApplication.mQQCore.mObserverManger.unRegisterObserver(mSUIObserver);
        EventBus.defaultBus().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guards the redraw in case setup went ahead without a device.
        if (mDevice != null) {
            // Status is drawn first, then initData refreshes the name and seven-box parts, which
            // may start a connection.
            showDeviceStatus();
            initData();
            // 显示location警告
            mMisplaceImage.setVisibility(BaseApplication.mQQCore.mMemoBoxMapsLocationManager.hasMisplaceReminder(mDevice) ? View.VISIBLE : View.GONE);
            // 显示智能模式
            mSmartModeImage.setVisibility(mDevice.isSmartMode() ? View.VISIBLE : View.GONE);
        }
        // The flag is cleared before starting the screen, so returning here later does not open it
        // again.
        if (isUpdateAlarmBox) {
            isUpdateAlarmBox = false;
            startActivity(new Intent(this, UpdateAlarmToBoxActivity.class).putExtra("bleAddress", mDevice.getDeviceId()));
        }
    }

    /**
     * Does nothing when the box is already connected. Otherwise it shows a "connecting" button and
     * lets both listener callbacks clear mIsConnecting and redraw through showDeviceStatus.
     */
    private void connectDevice() {
        if (mDevice != null && !mDevice.isConnected()) {
            mIsConnecting = true;
            mConnectBtn.setText(getString(R.string.connecting));
            mConnectBtn.setTextColor(getResources().getColor(R.color.title_bar_text_color));
            mConnectBtn.setBackgroundResource(R.drawable.button_login_bg);
            mDevice.connect(new IOnConnectListener() {
                @Override
                public void onConnected(IBleDevice device) {
                    mIsConnecting = false;
                    showDeviceStatus();
                }

                @Override
                public void onConnectFailure(IBleDevice device) {
                    mIsConnecting = false;
                    showDeviceStatus();
                    // On failure the status is redrawn first, then an alert names the device that
                    // could not be reached.
                    DialogUtils.alertDialg(BoxDetailActivity.this, BoxDetailActivity.this.getString(R.string.device_disconnected_not_found, device.getName()));
                }
            });
        }
    }

    /**
     * Branches on the clicked view's id. The connect and ping buttons first make sure Bluetooth is
     * on; the other rows open screens or start requests for mDevice.
     */
    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        if (id == R.id.connect_btn) {
            // With Bluetooth off, the clicked view is kept and the system is asked to enable
            // Bluetooth instead of connecting.
            if (!BluetoothUtils.isEnabled(this)) {
                mNeedBluetoothView = v;
                BluetoothUtils.enabledBluetoothForResult(this);
            } else {
                connectDevice();
            }
        } else if (id == R.id.activity_box_detail_ping) {
            if (!BluetoothUtils.isEnabled(this)) {
                mNeedBluetoothView = v;
                BluetoothUtils.enabledBluetoothForResult(this);
            } else if (mDevice.isConnected()) {
                // The write result is ignored; the button feedback below depends only on time.
                mDevice.ping(new IOnWriteDataListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(Exception e) {

                    }
                });
                // Restores the normal ping look after 3000 ms, whether or not the ping succeeded.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity_box_detail_ping.setBackgroundResource(R.drawable.xlj_selector_btn_green);
                        activity_box_detail_ping.setText(R.string.box_oprate_ping);
                    }
                },3000);
                // The "pinging" look is applied right away and lasts until the delayed runnable
                // above restores it.
                activity_box_detail_ping.setBackgroundResource(R.drawable.button_pinging);
                activity_box_detail_ping.setText(R.string.box_oprate_pinging);
            } else {
                showDeviceStatus();
            }
        } else if (id == R.id.box_name) {
            Intent renameIntent = new Intent(this, RenameActivity.class);
            renameIntent.putExtra("rename_type", AppConstants.RenameType.DEVICE_NAME);
            // Passes the name currently on screen. The new name is read back from mDevice in
            // onActivityResult under EDIT_DEVICE_NAME.
            renameIntent.putExtra("name", mSetName.getExtraTextView().getText().toString());
            renameIntent.putExtra("title", getString(R.string.devices));
            renameIntent.putExtra("title_left", getString(R.string.setting));
            renameIntent.putExtra("bleAddress", mDevice.getDeviceId());
            startActivityForResult(renameIntent, IntentCodes.EDIT_DEVICE_NAME);
        } else if (id == R.id.software) {
            Intent upgradeIntent = MemoUpgradeHelper.upgradeIntent(this, mDevice);
            startActivity(upgradeIntent);
        } else if (id == R.id.more) {
            Intent moreIntent = new Intent(this, DeviceMoreActivity.class);
            moreIntent.putExtra("bleAddress", mDevice.getDeviceId());
            startActivity(moreIntent);
        } else if (id == R.id.device_detail_delete) {
            // Only the dialog text depends on the connection state; both choices lead to the same
            // unbind.
            if (mDevice.isConnected()) {
                notifyUserToForceRemove(getString(R.string.device_remove_tip_connected));
            } else {
                notifyUserToForceRemove(getString(R.string.device_remove_tip_not_connected));
            }
        } else if (id == R.id.sim) {
            // A box without GSM info ignores the tap.
            GSMInfoEntity gsmInfoEntity = mDevice.getGsmInfo();
            if (gsmInfoEntity != null) {
                // An empty iccid opens the SIM activation screen directly. Otherwise a query is
                // sent tagged with TAG, so the observer handles only this screen's reply.
                if (StringUtils.isEmpty(gsmInfoEntity.iccid)) {
                    Intent intent = new Intent(BoxDetailActivity.this, OpenSimActivity.class);
                    intent.putExtra("gsm_info", gsmInfoEntity);
                    startActivity(intent);
                } else {
                    mLoading.show();
                    BaseApplication.mQQCore.mBusinessManager.querySimReq(gsmInfoEntity.iccid, TAG);
                }
            }
        } else if (id == R.id.device_detail_addalarm) {
            // The box reaches the alarm screen through the device manager's selection, not through
            // an intent extra.
            BaseApplication.mQQCore.mMemoBoxDeviceManager.setSelectedBox(mDevice);
            Intent alarmIntent = new Intent(BoxDetailActivity.this, AlarmAddActivity.class);
            startActivityForResult(alarmIntent, IntentCodes.ADD_ALARM);
        } else if (id == R.id.sevenbox) {
            Intent intent = new Intent(BoxDetailActivity.this, SevenBoxListActivity.class);
            intent.putExtra("bleAddress", mDevice.getDeviceId());
            startActivity(intent);
        }
    }

    /**
     * Redraws only when the event is about the device shown here, compared with equals.
     */
    @Subscribe
    public void on(DeviceConnectionStateChangedEvent event) {
        if (event.getDevice().equals(mDevice)) {
            showDeviceStatus();
        }
    }

    /**
     * Business replies may arrive on another thread, so the handling is posted with runOnUiThread
     * before any dialog or view is touched.
     */
    private SUIObserver mSUIObserver = new CommonsObserver() {

        @Override
        public void onUpdate(int code, UIMessage msg) {
            super.onUpdate(code, msg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 121: device unbound, 202: SIM info queried
                    if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_UNPAIR_MEMOBOX) {
                        mLoading.dismiss();
                        if (msg.code == 0) {
                            onBackPressed();
                        }
                    } else if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_QUERY_SIM_INFO && TAG.equals(msg.className)) {
                        mLoading.dismiss();
                        if (msg.code == 0) {
                            GSMInfoEntity gsmInfoEntity = (GSMInfoEntity) msg.obj;
                            // gsm_service 1 starts payment through the pay proxy, if one exists; 2
                            // opens SIM activation with the returned info. Any other value, or a
                            // null object, does nothing after the loader is dismissed.
                            if (gsmInfoEntity != null && gsmInfoEntity.gsm_service == 1) {
                                InnerProxy.IPayProxy payProxy = BaseApplication.app.getInnerProxy().getPayProxy();
                                if (payProxy != null) {
                                    payProxy.startPaySim(BoxDetailActivity.this, gsmInfoEntity);
                                }
                            } else if (gsmInfoEntity != null && gsmInfoEntity.gsm_service == 2) {
                                Intent intent = new Intent(BoxDetailActivity.this, OpenSimActivity.class);
                                intent.putExtra("gsm_info", gsmInfoEntity);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK counts. The name is re-read from mDevice, not taken from the returned
        // intent.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case IntentCodes.EDIT_DEVICE_NAME:
                    mSetName.getExtraTextView().setText(mDevice.getName());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks for confirmation with the given title. OK dismisses the dialog, shows the loader and
     * asks the device manager to unbind. The reply is handled by the observer, and a later
     * DeviceDeletedEvent navigates away.
     */
    private void notifyUserToForceRemove(String title) {
        final BaseDialog dialog = new BaseDialog(this);
        dialog.setTitle(title);
        dialog.setOnPositiveClick(getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mLoading.show();
                BaseApplication.mQQCore.mMemoBoxDeviceManager.unbind(mDevice);
            }
        });
        dialog.show();
    }

    @Subscribe
    public void on(DeviceInfoUpdateEvent event) {
        // Not filtered by device: any info update redraws this screen.
        showDeviceStatus();
    }

    @Subscribe
    public void on(DeviceDeletedEvent event) {
        MemoBoxDeviceEntity eventDev = event.getDevice();
        // Matches by device id rather than by equals. For this box it opens the main screen with
        // the "delete_device" action; CLEAR_TOP with SINGLE_TOP finishes the activities above an
        // existing main instance and reuses it.
        if (eventDev != null && eventDev.getDeviceId().equals(mDevice.getDeviceId())) {
            Intent intent = MemoSDK.getInstance().getMainIntent(this);
            intent.setAction("delete_device");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Redraws every status-dependent control from mDevice. Connected enables the rows and shows
     * battery, upgrade badge and SIM row. Disconnected disables them, hides battery, shows the
     * disconnected label and the mask, and leaves only the connect button active.
     */
    private void showDeviceStatus() {
        if (mDevice.isConnected()) {
            if (!mDevice.isGSMBox()) {
                sim.setVisibility(View.GONE);
            } else {
                sim.setVisibility(View.VISIBLE);
            }
            //检查是否有更新
            mConnectBtn.setTextColor(getResources().getColor(R.color.title_bar_text_color));
            mConnectBtn.setBackgroundResource(R.drawable.button_login_bg);
            mConnectBtn.setText(getString(R.string.connected));
            // The badge on the software row marks that MemoUpgradeHelper reports a newer firmware
            // for this box.
            if (MemoUpgradeHelper.hasNewVersion(mDevice)) {
                mSoftware.getExtraImageView().setVisibility(View.VISIBLE);
            } else {
                mSoftware.getExtraImageView().setVisibility(View.GONE);
            }
            activity_box_detail_ping.setEnabled(true);
            mPercent.setText(mDevice.getLowBatteryPercentage() + "%");
            mPercent.setVisibility(View.VISIBLE);
            // The comparison is <=, so a reading exactly equal to LOW_BATTERY_LEVEL already shows
            // in red.
            if (mDevice.getLowBatteryPercentage() <= MemoBoxCommon.LOW_BATTERY_LEVEL) {
                mPercent.setTextColor(getResources().getColor(
                        R.color.basic_red));
            } else {
                mPercent.setTextColor(getResources().getColor(R.color.title_bar_text_color));
            }
            mDisconnect.setVisibility(View.GONE);
            mRemaining.setVisibility(View.VISIBLE);
            mSetName.setEnabled(true);
            // Connecting again is pointless while connected, so the button stays disabled until
            // the link drops.
            mConnectBtn.setEnabled(false);
            mSoftware.setEnabled(true);
            mMore.setEnabled(true);
            mMoreTitle.setTextColor(getResources().getColor(R.color.detail_text));
            activity_box_detail_info_mask.setVisibility(View.GONE);
        } else {
            // While a connection attempt is running, the button keeps the "connecting" look;
            // otherwise it offers "connect" in the green style.
            mConnectBtn.setTextColor(mDevice.isConnecting() ? getResources().getColor(R.color.title_bar_text_color) :
                    getResources().getColor(R.color.basic_white));
            mConnectBtn.setBackgroundResource(mDevice.isConnecting() ? R.drawable.button_login_bg :
                    R.drawable.xlj_selector_btn_green);
            mConnectBtn.setText(mDevice.isConnecting() ? getString(R.string.connecting) :
                    getString(R.string.connect));
            activity_box_detail_ping.setEnabled(false);
            mPercent.setVisibility(View.GONE);
            mRemaining.setVisibility(View.GONE);
            mDisconnect.setVisibility(View.VISIBLE);
            mSetName.setEnabled(false);
            mConnectBtn.setEnabled(true);
            mSoftware.setEnabled(false);
            mMore.setEnabled(false);
            mMoreTitle.setTextColor(getResources().getColor(R.color.basic_gray_bright));
            activity_box_detail_info_mask.setVisibility(View.VISIBLE);
        }
    }

}

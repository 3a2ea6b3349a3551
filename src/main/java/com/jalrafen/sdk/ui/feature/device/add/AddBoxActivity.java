/*
 * Lets the user find nearby memo boxes over BLE, pick one and pair it, then opens that box's
 * detail screen. Discovery callbacks feed DeviceAdapter. Tapping a permitted box sends a bind
 * request straight to the device manager. Any other box first goes through a confirmation dialog,
 * a BLE connect and a pairing view that waits for a long press on the box's key before binding.
 * The pair response comes back through mSUIObserver, is matched against mSelectedDevice and, if
 * accepted, is written to the box, saved, and followed by a switch to BoxDetailActivity.
 * isPairingBox keeps the list hidden during pairing, and analytics attributes gathered along the
 * way are sent when the screen is left by back press.
 */
package com.jalrafen.sdk.ui.feature.device.add;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.jalrafen.lib.ble.BleDeviceDiscovery;
import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.listener.IOnConnectListener;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.lib.ble.utils.TimeoutManager;
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.bledevice.IDeviceContainer;
import com.jalrafen.sdk.memobox.bledevice.MemoBoxDeviceFactory;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceKeyLongPressedEvent;
import com.jalrafen.sdk.support.msgobserver.business.CommonBusiness;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.feature.device.BoxDetailActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.ui.widget.MeasuerListView;
import com.jalrafen.sdk.ui.widget.pairboxview.PairBoxView;
import com.jalrafen.sdk.utils.common.sensor.BluetoothUtils;
import com.jalrafen.sdk.utils.tools.DialogUtils;
import com.jalrafen.sdk.utils.tools.WebUtils;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives scan results directly as the discovery listener registered in onCreate.
 */
public class AddBoxActivity extends BaseActivity implements BleDeviceDiscovery.IOnDiscoverListener {
    private static final String TAG = AddBoxActivity.class.getSimpleName();
    /**
     * Reason codes stored as the analytics result. notifyUserBindFailed shows the disconnect text
     * only for BIND_DISCONN; every other code shows the pair-timeout text.
     */
    private static final int BIND_CANCEL = 0;
    private static final int BIND_SUCCESS = 1;
    private static final int BIND_DISCONN = 2;
    private static final int BIND_TIMEOUT = 3;
    private static final int BIND_ERR = 4;

    private BleDeviceDiscovery discovery;
    private MeasuerListView mDeviceListView;
    private DeviceAdapter mDeviceAdapter;
    private TextView btn_buy;
    private ImageView staticBox;
    private PercentRelativeLayout rl_buy;
    TextView mFinding;

    /**
     * Set once the detail screen has been started, so a second bindSuccessToBoxDetail call does
     * not open it again.
     */
    boolean hasChangeToDetailActivity;

    /**
     * Number of distinct boxes added to the adapter, reported as DevCnt on back press.
     */
    int mDeviceCnt;
    long mEnterTime;
    /**
     * Time of the first addDevice call; mHasFirst makes sure it is recorded only once, and a zero
     * value means no box was ever seen.
     */
    long mFirstTime;
    boolean mHasFirst;
    ScrollView mScrollView;
    ImageView mConnecting;
    DialogProgress mLoading;
    /**
     * Analytics payload. Entry and result are seeded in initData, the result is overwritten on
     * success or failure, and the counts and times are added in onBackPressed.
     */
    Map<String, Object> attributes = new HashMap<>();

    /**
     * Box currently being paired, set by notifyUserToPair or by confirming the force-pair dialog
     * and cleared by notifyUserBindFailed.
     */
    MemoBoxDeviceEntity mSelectedDevice;
    private PairBoxView pairBoxView;
    private AnimationDrawable boxAnimation;
    /**
     * True from the start of a pair attempt until a pair response is handled; while true,
     * discovered boxes do not make the list visible again.
     */
    private boolean isPairingBox = false;
    /**
     * onUpdate is hopped onto the UI thread because the response handling touches views and
     * dialogs.
     */
    private SUIObserver mSUIObserver = new CommonsObserver() {
        @Override
        public void onUpdate(int code, final UIMessage msg) {
            super.onUpdate(code, msg);
            AddBoxActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (msg.mCmdCode) {
                        // pair response
                        case JalrafenMessageCommon.Command.TN_CMD_PAIR_MEMOBOX:
                            // This runs before handlePairMemoBoxRsp clears isPairingBox, so the
                            // list is shown here only when no pairing was in progress and it
                            // already has entries.
                            if (!isPairingBox && mDeviceAdapter != null && mDeviceAdapter.getCount() > 0) {
                                mDeviceListView.setVisibility(View.VISIBLE);
                            }
                            handlePairMemoBoxRsp(msg);
                            break;
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both registrations are undone in onDestroy.
        EventBus.defaultBus().register(this);
        BaseApplication.mQQCore.mObserverManger.registerObserver(mSUIObserver);

        // Built with the application context; scanning itself starts in onStart through
        // startBluetooth.
        discovery = new BleDeviceDiscovery(BaseApplication.getContext());
        discovery.registerDicoverListener(this);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_add_box_percent);
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.add_memo_box));
        mtitleLeft.setText(getString(R.string.back));
    }

    @Override
    protected void initView() {
        mDeviceListView = (MeasuerListView) findViewById(R.id.ble_scan_device_list);
        mDeviceAdapter = new DeviceAdapter();
        mDeviceListView.setClickable(true);
        mDeviceListView.setAdapter(mDeviceAdapter);
        mFinding = (TextView) findViewById(R.id.finding_text);
        mLoading = new DialogProgress(this);
        rl_buy = (PercentRelativeLayout) findViewById(R.id.rl_buy);
        mScrollView = (ScrollView) findViewById(R.id.scroll_layout);
        mConnecting = (ImageView) findViewById(R.id.connecting);
        staticBox = (ImageView) findViewById(R.id.staticBox);
        pairBoxView = (PairBoxView) findViewById(R.id.pair_box_view);
        btn_buy = (TextView) findViewById(R.id.btn_buy);
        btn_buy.setOnClickListener(this);
        // The pairing animation replaces the static box image while it runs and restores it when
        // it ends.
        pairBoxView.setOnPairingStatusCallbak(new PairBoxView.OnPairingStatusCallbak() {
            @Override
            public void onPairingBegin() {
                staticBox.setVisibility(View.GONE);
            }

            @Override
            public void onPairingFinish() {
                staticBox.setVisibility(View.VISIBLE);
            }
        });
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's own list, which only changes on the UI
                // thread.
                final MemoBoxDeviceEntity deviceEntity = mDeviceAdapter.mDeviceList.get(position);

                // A permitted box stops scanning and is bound right away. Any other box keeps
                // scanning until the force-pair dialog is confirmed.
                if (deviceEntity.isPermitted()) {
                    discovery.stop();
                    notifyUserToPair(deviceEntity);
                } else {
                    notifyUserToForcePair(deviceEntity);
                }
            }
        });
        // The background is expected to be an AnimationDrawable; the null check only covers a view
        // with no background.
        boxAnimation = (AnimationDrawable) staticBox.getBackground();
        if (boxAnimation != null) {
            boxAnimation.start();
        }
        // After 3000 ms the buy panel appears, unless addNewDevice cancels this first because a
        // box was found.
        TimeoutManager.getInstance().scheduleTimeout(showBuyBoxTimeoutable, 3000);
    }


    @Override
    protected void initData() {
        attributes.put("Entry", 0);
        attributes.put(AnaliticsEvents.ATTR_RESULT, 0);

        // Starts the looping connecting indicator shown while scanning.
        AnimationDrawable connecting = (AnimationDrawable) mConnecting.getBackground();
        connecting.start();
        mDeviceCnt = 0;
        // Start time for the elapsed-time metric computed in onBackPressed.
        mEnterTime = System.currentTimeMillis();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every start so scanning resumes when the screen returns from the background;
        // onStop stops it again.
        startBluetooth();

    }

    @Override
    protected void onStop() {
        super.onStop();
        discovery.stop(); // stop scanning
        // moved to BG, and disconnect.
        if (mSelectedDevice != null && !mSelectedDevice.isBind() && mSelectedDevice.isConnected()) {
            EventBus.defaultBus().unregister(onDeviceLongPressedListener);
            mSelectedDevice.disconnect();
        }
        // Puts the screen back in finding mode, but leaves isPairingBox and mSelectedDevice
        // unchanged.
        resetState();
    }

    @Override
    public void onDebounceClick(View v) {
        if (v.getId() == R.id.btn_buy) {
            // The store page opened depends on the SDKSetting region flag.
            if (SDKSetting.IS_CHINA_VERSION) {
                WebUtils.viewUrl(this, "http://www.vendor-cn.example/smart-pill-box/");
            } else {
                WebUtils.viewUrl(this, "http://store.vendor.example/");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.defaultBus().unregister(this);
        EventBus.defaultBus().unregister(onDeviceLongPressedListener);
        BaseApplication.mQQCore.mObserverManger.unRegisterObserver(mSUIObserver);
        TimeoutManager.getInstance().removeSchedule(showBuyBoxTimeoutable);
        // discovery is set to null here, which is why startBluetooth, onActivityResult and the
        // connect-failure path check it before use.
        discovery.unregisterDicoverListener(this);
        discovery.close();
        discovery = null;
        if (boxAnimation != null) {
            boxAnimation.stop();
        }
    }

    /**
     * Called from the discovery callback. The adapter posts the insert to the UI thread, while the
     * view changes below run right away.
     */
    private void addNewDevice(MemoBoxDeviceEntity device) {
        LogUtils.i(TAG, String.format("new device: %s", device.getDeviceId()));
        // add new device.
        mDeviceAdapter.addDevice(device);
        // During pairing the list stays hidden even though the new box is still added to it.
        if (!isPairingBox) {
            if (mDeviceListView.getVisibility() != View.VISIBLE) {
                mDeviceListView.setVisibility(View.VISIBLE);
            }
        }
        rl_buy.setVisibility(View.GONE);
        // A found box cancels the pending buy-panel timeout and hides the panel if it was already
        // shown.
        TimeoutManager.getInstance().removeSchedule(showBuyBoxTimeoutable);
        mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Checks run in this order: a timeout fails at once without looking at the device, then a
     * response for another device is dropped, then error codes fail, and only then is the bind
     * written to the box.
     */
    private void handlePairMemoBoxRsp(UIMessage msg) {
        isPairingBox = false;
        final MemoBoxDeviceEntity device = (MemoBoxDeviceEntity) msg.obj;
        LogUtils.i(TAG, "receive server pair rsp " + msg.code + " device " + device);
        if (CommonBusiness.isTimeout(msg.code)) {
            notifyUserBindFailed(BIND_TIMEOUT);
            mLoading.dismiss();
            return;
        } else {
            // A response for a box other than mSelectedDevice returns here without dismissing the
            // loading dialog or showing any message.
            if (device != null && !device.equals(mSelectedDevice)) {
                LogUtils.i(TAG, "handlePairMemoBoxRsp: not equal current device " + mSelectedDevice);
                return;
            }
        }
        // 0 is success, 12 means the box is already bound
        if (msg.code != 0 && msg.code != JalrafenMessageCommon.RetCode.TN_RT_MEMOBOX_ALREADY_PAIR) {
            mLoading.dismiss();
            notifyUserBindFailed(BIND_ERR);
            return;
        }

        // success
        device.bind(new IOnWriteDataListener() {
            @Override
            public void onSuccess() {
                BaseApplication.mQQCore.mMemoBoxDeviceManager.save(device);
                bindSuccessToBoxDetail();
                mLoading.dismiss();
            }

            @Override
            public void onFailure(Exception e) {
                BaseApplication.mQQCore.mMemoBoxDeviceManager.save(device);
                mLoading.dismiss();
                bindSuccessToBoxDetail();
            }
        });
        // Runs as soon as the bind write is started, without waiting for either callback.
        BaseApplication.mQQCore.mMemoBoxAlarmManager.syncAlarmToServer();
    }

    /**
     * resetState runs first so the list and finding text are back before the alert appears. For
     * example, BIND_ERR (4) shows the pair-timeout text and stores 4 as the result.
     */
    private void notifyUserBindFailed(int reason) {
        resetState();
        if (reason == BIND_DISCONN) {
            DialogUtils.alertDialg(this, getString(R.string.bluetooth_disconnect_timeout));
        } else {
            DialogUtils.alertDialg(this, getString(R.string.pair_timeout));
        }
        mSelectedDevice = null;
        attributes.put(AnaliticsEvents.ATTR_RESULT, reason);
    }

    /**
     * device callback
     */
    @Override
    public void onDiscoverNewDevice(IBleDevice device) {
        // Only memo-box entities are considered, and a null from the factory drops the device
        // without adding it.
        if (device instanceof MemoBoxDeviceEntity) {
            MemoBoxDeviceEntity memoBoxDeviceEntity =
                    MemoBoxDeviceFactory.getMemoBoxDevice((MemoBoxDeviceEntity) device);
            if (memoBoxDeviceEntity != null) {
                addNewDevice(memoBoxDeviceEntity);
            }
        }
    }

    /**
     * Force-pair flow: after the user confirms, the box is selected, scanning stops and the
     * pairing view is shown. If the box is not yet connected, a connect happens first behind the
     * loading dialog.
     */
    private void notifyUserToForcePair(final MemoBoxDeviceEntity entity) {
        final BaseDialog dialog = new BaseDialog(this);

        dialog.setTitle(getString(R.string.force_pair, entity.getName()));
        dialog.setOnPositiveClick(getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mSelectedDevice = entity;
                discovery.stop();
                // A connected box goes straight to the pairing view. Otherwise the pairing state
                // is entered only in onConnected.
                if (!entity.isConnected()) {
                    mLoading.show();
                    entity.connect(new IOnConnectListener() {
                        @Override
                        public void onConnected(IBleDevice device) {
                            LogUtils.i(TAG, "connected to force bind...");
                            isPairingBox = true;
                            mDeviceListView.setVisibility(View.GONE);
                            mFinding.setText(getString(R.string.force_paring));
                            mDeviceListView.setVisibility(View.GONE);
                            mLoading.hide();
                            showPairBoxView();
                        }

                        @Override
                        public void onConnectFailure(IBleDevice device) {
                            LogUtils.e(TAG, "connect fail to force bind...");
                            mLoading.hide();
                            resetState();
                            notifyUserBindFailed(BIND_TIMEOUT);
                            if (discovery != null) {
                                discovery.start();
                            }
                        }
                    });
                } else {
                    isPairingBox = true;
                    mDeviceListView.setVisibility(View.GONE);
                    mFinding.setText(getString(R.string.force_paring));
                    mDeviceListView.setVisibility(View.GONE);
                    showPairBoxView();
                    EventBus.defaultBus().register(onDeviceLongPressedListener);
                }
            }
        });

        dialog.show();
    }

    /**
     * mSelectedDevice must already be set, since the pairing view and the long-press listener both
     * work from it.
     */
    private void showPairBoxView() {
        EventBus.defaultBus().register(onDeviceLongPressedListener);
        pairBoxView.showPairing(mSelectedDevice);
    }




    /**
     * The bind request goes through the device manager. Its result comes back as
     * TN_CMD_PAIR_MEMOBOX in mSUIObserver and is handled in handlePairMemoBoxRsp.
     */
    private void notifyUserToPair(MemoBoxDeviceEntity entity) {
        isPairingBox = true;
        mLoading.show();
        mDeviceListView.setVisibility(View.GONE);
        mFinding.setText(getString(R.string.paring));
        mSelectedDevice = entity;
        BaseApplication.mQQCore.mMemoBoxDeviceManager.bind(entity);
    }

    /**
     * Records success, selects the box, and starts BoxDetailActivity with the box id as
     * bleAddress. update_alarm_tobox is added when the alarm list for the given id is not empty.
     * onBackPressed then sends the analytics and finishes this screen. If anything throws, the
     * guard flag is cleared so a later call can try again.
     */
    private void bindSuccessToBoxDetail() {
        attributes.put(AnaliticsEvents.ATTR_RESULT, BIND_SUCCESS);
        try {
            if (!hasChangeToDetailActivity) {
                hasChangeToDetailActivity = true;
                BaseApplication.mQQCore.mMemoBoxDeviceManager.setSelectedBox(mSelectedDevice);
                Intent detailIntent = new Intent(AddBoxActivity.this, BoxDetailActivity.class);
                detailIntent.putExtra("bleAddress", mSelectedDevice.getDeviceId());
                int deviceAlarmCounts = BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList("00:00:00:00:00:01").size();
                if (deviceAlarmCounts > 0) {
                    detailIntent.putExtra("update_alarm_tobox", true);
                }
                startActivity(detailIntent);
                onBackPressed();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "open box detail failed: " + e);
            hasChangeToDetailActivity = false;
        }

    }


    private void resetState() {
        pairBoxView.canclePairing();
        mFinding.setText(getString(R.string.finding));
        mDeviceListView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onLeftButtonClicked() {
        finish();
    }

    @Override
    public void onBackPressed() {
        long ctime = System.currentTimeMillis();
        attributes.put("DevCnt", mDeviceCnt);
        long used = (ctime - mEnterTime) / 1000;
        attributes.put(AnaliticsEvents.ATTR_ELAPSETIME, used);
        if (mFirstTime > 0) {
            long discTime = (ctime - mFirstTime) / 1000;
            attributes.put(AnaliticsEvents.ATTR_DISCTIME, discTime);
        } else {
            attributes.put(AnaliticsEvents.ATTR_DISCTIME, 0);
        }
        AnaliticsEvents.trackEvent(AnaliticsEvents.ADD_DEVICE, attributes);
        finish();
    }


    /**
     * Every change to the list is posted to the UI thread, so the list view never sees it change
     * between layout passes.
     */
    public class DeviceAdapter extends BaseAdapter {
        private List<MemoBoxDeviceEntity> mDeviceList = new ArrayList<MemoBoxDeviceEntity>();

        public void addDevice(final MemoBoxDeviceEntity newDevice) {
            AddBoxActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mHasFirst) {
                        mHasFirst = true;
                        mFirstTime = System.currentTimeMillis();
                    }
                    // Duplicates are found through the entity's equals, so a box seen again
                    // neither grows the list nor the count. The first-seen time is still set by
                    // any call, including a duplicate.
                    if (!mDeviceList.contains(newDevice)) {
                        mDeviceCnt++;
                        mDeviceList.add(newDevice);
                    }
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Removes by equals and refreshes only when something was actually removed.
         */
        public void removeDevice(final MemoBoxDeviceEntity deviceAddr) {
            AddBoxActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDeviceList.contains(deviceAddr)) {
                        mDeviceList.remove(deviceAddr);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        /**
         * Replaces the whole list, and a null argument leaves it empty. mDeviceCnt and the
         * first-seen time are left unchanged.
         */
        public void setData(final List<MemoBoxDeviceEntity> deviceList) {
            AddBoxActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDeviceList.clear();
                    if (deviceList != null) {
                        mDeviceList.addAll(deviceList);
                    }
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return mDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it shifts when earlier entries are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder vh = null;
            // A row is inflated only when there is no recycled view; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(AddBoxActivity.this).inflate(R.layout.adapter_device_connect_list, null);
                vh.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.name.setText(mDeviceList.get(position).getName());
            return convertView;
        }

        class ViewHolder {
            TextView name;
        }
    }

    private void startBluetooth() {
        // Without BLE support nothing happens. With Bluetooth off, the user is asked to enable it
        // and scanning starts later from onActivityResult.
        if (BluetoothUtils.isSupportBle()) {
            if (BluetoothUtils.isEnabled(AddBoxActivity.this)) {
                if (discovery != null) {
                    discovery.start();
                }
            } else {
                BluetoothUtils.enabledBluetoothForResult(AddBoxActivity.this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BluetoothUtils decides whether this result means Bluetooth was enabled and only then
        // calls back to start scanning.
        BluetoothUtils.onActivityResult(requestCode, resultCode, data, new BluetoothUtils.OnEnableBluetoothListener() {
            @Override
            public void onEnableBluetooth() {
                if (discovery != null) {
                    discovery.start();
                }
            }
        });
    }


    /**
     * Scheduled in initView and cancelled by addNewDevice or onDestroy.
     */
    private TimeoutManager.ITimeoutable showBuyBoxTimeoutable = new TimeoutManager.ITimeoutable() {
        @Override
        public void onTimeout() {
            rl_buy.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Registered on the bus while a force pair waits for the user to hold the box key. A long
     * press from a child of a container box is treated as coming from the container. Only a press
     * whose id matches mSelectedDevice triggers the bind, after which the listener unregisters
     * itself so later presses do nothing.
     */
    private Object onDeviceLongPressedListener = new Object() {
        @Subscribe
        public void on(DeviceKeyLongPressedEvent event) {
            MemoBoxDeviceEntity device = event.getDevice();
            if (mSelectedDevice instanceof IDeviceContainer
                    && ((IDeviceContainer) mSelectedDevice).getDevice(device.getDeviceId()) != null) {
                device = mSelectedDevice;
            }
            if (device.getDeviceId().equals(mSelectedDevice.getDeviceId())) {
                LogUtils.i(TAG, String.format("receive long key hold from %s", device.getDeviceId()));
                BaseApplication.mQQCore.mMemoBoxDeviceManager.bind(device);
                EventBus.defaultBus().unregister(this);
            }

        }
    };
}

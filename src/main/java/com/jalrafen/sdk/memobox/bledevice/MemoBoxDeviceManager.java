/*
 * Keeps the in-memory set of memo boxes, keyed by device id, and tracks which box is selected. The
 * boxes are loaded from the local database or from a server list. An app-side virtual box always
 * sits in that set and stands in for the selection when no real box is chosen. Connecting all
 * boxes runs as one counted pass, and the callbacks collected during that pass fire together when
 * its last connect attempt ends. The class is registered on the event bus. It clears its state on
 * logout, connects on foreground and disconnects on background, and it posts events when boxes are
 * added or removed or change connection state.
 */
package com.jalrafen.sdk.memobox.bledevice;

import android.support.annotation.NonNull;

import com.squareup.otto.Subscribe;
import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.listener.IConnectionStateChangedListener;
import com.jalrafen.lib.ble.listener.IOnConnectListener;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.AppLifecycleManager;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.BecomeBackgroundAppEvent;
import com.jalrafen.sdk.support.eventbus.event.BecomeForegroundAppEvent;
import com.jalrafen.sdk.support.eventbus.event.LogoutEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceAddedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceConnectionStateChangedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceDataChangedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceDeletedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoBoxDeviceManager implements
                                  IConnectionStateChangedListener, // 连接状态改变时的监听
                                  IDeviceContainer { // 蓝牙设备容器

    public static final int         BOX_IS_UNSELECTED     = 0; // 蓝牙设备未被选中
    public static final int         BOX_IS_SELECTED       = 1; // 蓝牙设备被选中

    private static final String     TAG                   = MemoBoxDeviceManager.class.getSimpleName();

    /**
     * Stays null when no real box is chosen; getSelectedBox then returns the virtual box instead.
     */
    private MemoBoxDeviceEntity     mSelectedBox          = null; // 被选中的蓝牙设备盒子
    /**
     * Rebuilt on every loadLocal and added to mDeviceMap under its own id, but skipped by every
     * connect, disconnect and listener loop in this class.
     */
    private MemoBoxDeviceEntity     virtualBox            = null; // 虚拟盒子，不对应真实设备
    /**
     * Holds every loaded box plus the virtual box; a second put with the same id replaces the
     * first entry.
     */
    private Map<String, MemoBoxDeviceEntity> mDeviceMap   = new HashMap<>(); // 盒子容器

    /**
     * Number of connect attempts in the current connect-all pass that have not yet reported
     * success or failure; any value above zero means a pass is running.
     */
    private int                     connectingCount       = 0; // 正在连接的盒子数量

    /**
     * Callbacks gathered while a pass is running; all of them are called once when the count
     * reaches zero and then the set is emptied.
     */
    private Set<IConnectAllCallback> connectAllCallbacks   = new HashSet<>();  // 全部连接结束后的回调接口
    private boolean                 needToNotifyLowBattery = true;


    public MemoBoxDeviceManager() {
        EventBus.defaultBus().register(this); // 注册EventBus
        new DeviceStateChecker(); //监测device状态
    }

    /**
     * Clearing first disconnects the old boxes and drops this listener from them before the map is
     * refilled. The virtual box must exist before init, because init puts it into the map.
     */
    public void loadLocal() {
        clearRunningInfo(); // 清运行时的数据、修改状态等

        List<MemoBoxDeviceEntity> deviceList = BaseApplication.mQQCore.mDBDataController.getDevice();
        LogUtils.i(TAG, "loadLocal DB MemoboxDevice number " + deviceList.size());

        initVirtualBox(); //加载虚拟盒子信息
        init(deviceList);
    }

    /**
     * 初始化虚拟盒子信息，virtualBox为虚拟盒子
     */
    private void initVirtualBox() {
        virtualBox = new MemoBoxDeviceEntity();
        virtualBox.setDeviceId(MemoBoxCommon.VIRTUAL_BOX_DEVICE_ID);
        virtualBox.setName(BaseApplication.getContext().getResources().getString(R.string.virtual_box_name));
        virtualBox.setIsBind(true);
    }

    /**
     * Unbound entries are deleted from the database and skipped, and so are entries the factory
     * turns into null. Selection example: for [A unflagged, B flagged, C flagged], A is taken
     * first because nothing is selected yet, then B, then C, so the last flagged box wins. If no
     * box is flagged, the first one wins.
     */
    private void init(List<MemoBoxDeviceEntity> deviceEntityList) {
        for (MemoBoxDeviceEntity deviceEntity : deviceEntityList) {
            LogUtils.i(TAG, "[LoadDevice] " + deviceEntity);

            if (!deviceEntity.isBind()) {
                LogUtils.e(TAG, "[LoadDevice] " + deviceEntity + " is not _bind");
                deviceEntity.deleteFromDB();
                continue;
            }
            deviceEntity = MemoBoxDeviceFactory.getMemoBoxDevice(deviceEntity);
            if (deviceEntity != null) {
                mDeviceMap.put(deviceEntity.getDeviceId(), deviceEntity);
                deviceEntity.getConnector().registerConnectionStateChangedListener(this);

                //设置被选中的设备
                if ((mSelectedBox == null || deviceEntity.isSelected()) && !deviceEntity.isAppVirtualBox()) {
                    mSelectedBox = deviceEntity;
                } else if (!deviceEntity.equals(mSelectedBox) && deviceEntity.isSelected()) {
                    deviceEntity.setSelected(false);
                    deviceEntity.saveToDB();
                }
            }
        }
        // Put last, so it replaces any loaded entry that has the virtual box id.
        mDeviceMap.put(virtualBox.getDeviceId(), virtualBox);
        EventBus.defaultBus().post(new DeviceDataChangedEvent());
        // No callback is passed; the call returns at once when the app is in the background.
        connectAllDevice(null);
    }

    public List<MemoBoxDeviceEntity> getAllDevices() {
        // Returns a copy that includes the virtual box, so callers can change the list without
        // touching the map.
        return new ArrayList<>(mDeviceMap.values());
    }

    public List<MemoBoxDeviceEntity> getAllRealDevices() {
        List<MemoBoxDeviceEntity> deviceEntityList = new ArrayList<>();
        for (Map.Entry<String, MemoBoxDeviceEntity> entry : mDeviceMap.entrySet()) {
            if (!(entry.getValue().isAppVirtualBox())) {
                deviceEntityList.add(entry.getValue());
            }
        }
        return deviceEntityList;
    }

    /**
     * The virtual box is skipped in both loops, and the map and selection are emptied afterwards.
     * virtualBox itself is kept, so getSelectedBox still falls back to it.
     */
    private void clearRunningInfo() {
        LogUtils.d(TAG, "---------------------- clear running info");
        disconnectAllDevice();
        for (MemoBoxDeviceEntity device : mDeviceMap.values()) {
            if (!device.isAppVirtualBox()) {
                device.getConnector().unregisterConnectionStateChangedListener(this);
            }
        }
        mDeviceMap.clear();
        mSelectedBox = null;
    }

    public MemoBoxDeviceEntity getSelectedBox() {
        return mSelectedBox != null ? mSelectedBox : virtualBox;
    }

    public boolean contains(String deviceId) {
        return mDeviceMap.containsKey(deviceId);
    }

    /**
     * Sets the box as given, with no check that it is in mDeviceMap.
     */
    public void setSelectedBox(MemoBoxDeviceEntity mSelectedBox) {
        this.mSelectedBox = mSelectedBox;
    }

    public void disconnectAllDevice() {
        BleLogger.i(TAG, "disconnect all...... ");
        for (MemoBoxDeviceEntity device : mDeviceMap.values()) {
            if (!device.isAppVirtualBox()) {
                device.disconnect();
            }
        }
    }

    public boolean isConnectingAll() {
        return connectingCount > 0;
    }

    public synchronized void connectAllDevice(IConnectAllCallback connectAllCallback) {
        connectAllDevice(connectAllCallback, false);
    }

    /**
     * 连接所有未在连接中且未连接的设备
     *
     * @param isForce 为true时即使app不在前台运行也执行连接
     */
    public synchronized void connectAllDevice(IConnectAllCallback connectAllCallback, boolean isForce) {
        // Returns before the callback is registered, so a callback passed in this case is never
        // called.
        if (!isForce && !AppLifecycleManager.getInstance().isRunningForeground()) {
            BleLogger.w(TAG, "not force & not foreground running, stop connect all......");
            return;
        }

        BleLogger.i(TAG, "connect all......");
        if (connectAllCallback != null) {
            connectAllCallbacks.add(connectAllCallback);
        }
        // While a pass is running, a new caller only joins the callback set and is notified when
        // that pass ends. Boxes that dropped their connection in the meantime are not added to it.
        if (isConnectingAll()) {
            return;
        }

        List<MemoBoxDeviceEntity> devices = getDisconnectedDevice();

        //开始连接，计数
        connectingCount = devices.size();

        if (connectingCount > 0) {
            for (int i = 0; i < devices.size(); i++) {
                MemoBoxDeviceEntity device = devices.get(i);
                connect(device, new IOnConnectListener() {
                    @Override
                    public void onConnected(IBleDevice device) {
                        connectingCount--;
                        if (connectingCount <= 0) {
                            connectingCount = 0;
                            for (IConnectAllCallback callback : connectAllCallbacks) {
                                callback.onConnectAllFinished();
                            }
                            connectAllCallbacks.clear();
                        }
                    }

                    @Override
                    public void onConnectFailure(IBleDevice device) {
                        connectingCount--;
                        if (connectingCount <= 0) {
                            connectingCount = 0;
                            for (IConnectAllCallback callback : connectAllCallbacks) {
                                callback.onConnectAllFinished();
                            }
                            connectAllCallbacks.clear();
                        }
                    }
                });
            }
        } else {
            // With nothing to connect, the waiting callbacks are called right away and no pass is
            // counted.
            for (IConnectAllCallback callback : connectAllCallbacks) {
                callback.onConnectAllFinished();
            }
            connectAllCallbacks.clear();
        }
    }

    /**
     * 发送未同步的闹铃到设备上
     */
    public void sendNoSyncedAlarmToDevice() {
        // Only connected real boxes are asked to send their unsynced alarms.
        List<MemoBoxDeviceEntity> devices = getAllRealDevices();
        for (MemoBoxDeviceEntity deviceEntity : devices) {
            if (deviceEntity.isConnected()) {
                deviceEntity.sendNoSyncedAlarm();
            }
        }
    }

    /**
     * 当盒子连接为七日通的时候需要发送
     */
    public void sendAllAlarmToDevice() {
        // Sends the full stored alarm list of each seven-set box whether or not it is connected,
        // with no result listener.
        List<MemoBoxDeviceEntity> devices = getAllRealDevices();
        for (MemoBoxDeviceEntity deviceEntity : devices) {
            if (deviceEntity instanceof MemoBoxSevenSetDeviceEntity) {
                deviceEntity.sendAlarm(BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList(deviceEntity.getDeviceId()), null);
            }
        }
    }

    public void bind(MemoBoxDeviceEntity deviceEntity) {
        // Only sends a pairing request; the local map and database are not changed here.
        if (deviceEntity.isBind()) {
            LogUtils.i(TAG, deviceEntity + " already _bind");
        } else {
            BaseApplication.mQQCore.mBusinessManager.sendPairMemoBoxReq(deviceEntity); // 盒子与用户绑定
        }
    }

    /**
     * 根据从服务器获取的deviceEntity列表重新初始化并保存设备
     *
     * @param deviceEntityList
     */
    public void _storeDeviceListFromServer(List<MemoBoxDeviceEntity> deviceEntityList) {
        if (deviceEntityList != null) {
            LogUtils.i(TAG, "_storeDeviceListFromServer: num " + deviceEntityList.size());
            disconnectAllDevice();
            MemoBoxDeviceEntity.clearDB();
            clearRunningInfo();
            init(deviceEntityList);
            for (MemoBoxDeviceEntity deviceEntity : deviceEntityList) {
                deviceEntity.saveToDB();
            }
        }
    }

    /**
     * Wraps the listener so a null listener is allowed.
     */
    public void connect(MemoBoxDeviceEntity device, IOnConnectListener listener) {
        device.connect(new IOnConnectListener() {
            @Override
            public void onConnected(IBleDevice device) {
                if (listener != null) {
                    listener.onConnected(device);
                }
            }

            @Override
            public void onConnectFailure(IBleDevice device) {
                if (listener != null) {
                    listener.onConnectFailure(device);
                }
            }
        });
    }

    /**
     * 与用户解除绑定
     */
    public void unbind(final MemoBoxDeviceEntity device) {
        LogUtils.i(TAG, "unbindDevice: " + device.getDeviceId());
        if (device.isBind()) {
            BaseApplication.mQQCore.mBusinessManager.sendUnPairMemoBoxReq(device);
        }
    }

    /**
     * The local cleanup runs first: alarms, map and database entry (with reselection), then the
     * geofence. Only after that is the unbind written to the box. The bind flag is cleared only
     * when that write succeeds, and the box is disconnected either way. The method returns true in
     * every case.
     */
    public boolean _unbind(MemoBoxDeviceEntity device) {
        LogUtils.i(TAG, "_doUnBindDevice: " + device.getDeviceId());
        BaseApplication.mQQCore.mMemoBoxAlarmManager.deleteAllBoxAlarm(device);
        remove(device);
        BaseApplication.mQQCore.mMemoBoxMapsLocationManager.deleteGeofence(device);
        device.unbind(new IOnWriteDataListener() {
            @Override
            public void onSuccess() {
                device.setIsBind(false);
                device.disconnect();
            }

            @Override
            public void onFailure(Exception e) {
                device.disconnect();
            }
        });
        return true;
    }

    /**
     * 保存新绑定的设备
     *
     * @param device
     */
    public void save(@NonNull MemoBoxDeviceEntity device) {
        // Acts only on a box that is not yet bound; a bound box passed in is ignored. An existing
        // entry with the same id is disconnected and loses this listener before it is replaced.
        if (!device.isBind()) {
            LogUtils.i(TAG, "save: " + device.getDeviceId());

            if (mDeviceMap.get(device.getDeviceId()) != null) {
                LogUtils.e(TAG, "error: mDeviceMap contain device");
                mDeviceMap.get(device.getDeviceId()).disconnect();
                mDeviceMap.get(device.getDeviceId()).getConnector().unregisterConnectionStateChangedListener(this);
            }
            mDeviceMap.put(device.getDeviceId(), device); // 添加到MemoBoxDeviceManager里面
            device.getConnector().registerConnectionStateChangedListener(this);
            device.setIsBind(true);
            device.saveToDB(); // 更新到本地数据库

            // reselectBox takes the first bound real box in HashMap iteration order, which need
            // not be the box just saved.
            if (mSelectedBox == null || mSelectedBox == virtualBox) {
                reselectBox();
            }
            EventBus.defaultBus().post(new DeviceAddedEvent(device)); // 发送EventBus添加box的事件
            EventBus.defaultBus().post(new DeviceDataChangedEvent()); // 发送EventBus更改box的事件
        }
    }

    private void remove(@NonNull MemoBoxDeviceEntity device) {
        LogUtils.i(TAG, "remove: " + device.getDeviceId());
        device.getConnector().unregisterConnectionStateChangedListener(this);
        mDeviceMap.remove(device.getDeviceId());
        device.deleteFromDB();
        // Compared by reference, so only the exact selected instance triggers reselection.
        if (device == mSelectedBox) {
            reselectBox();
        }
        EventBus.defaultBus().post(new DeviceDeletedEvent(device)); // 发送EventBus，删除box的事件
        EventBus.defaultBus().post(new DeviceDataChangedEvent()); // 发送EventBus，box数据变化事件
    }

    /**
     * Falls back to the virtual box when no bound real box is left in the map.
     */
    private void reselectBox() {
        mSelectedBox = virtualBox;
        for (Map.Entry<String, MemoBoxDeviceEntity> entry : mDeviceMap.entrySet()) {
            if (entry.getValue().isBind() && !entry.getValue().isAppVirtualBox()) {
                setSelectedBox(entry.getValue());
                break;
            }
        }
    }

    public boolean enableDeviceSmartMode(MemoBoxDeviceEntity device, boolean enable) {
        // 只有模式需要改变时才处理
        if ((!enable || !device.isSmartMode()) && (enable || device.isSmartMode())) {
            if (enable) {
                LogUtils.i(TAG, "tryEnableDeviceSmartMode: enable smart mode " + device);
                device.enableSmartMode();
            } else {
                LogUtils.i(TAG, "tryDisableDeviceSmartMode: enable smart mode " + device);
                device.disableSmartMode();
            }
            BaseApplication.mQQCore.mMemoBoxAlarmManager.syncAlarmToServer();
        }
        return true;
    }

    /**
     * IDeviceContainer 接口中的方法，用来获取指定deviceId的设备
     *
     * @param deviceId
     * @return
     */
    @Override
    public MemoBoxDeviceEntity getDevice(String deviceId) {
        // A direct id hit wins. Otherwise each box that is itself a container is searched, and for
        // a sub-device id the containing box is returned, not the sub-device.
        MemoBoxDeviceEntity result = mDeviceMap.get(deviceId);
        if (result == null) {
            for (MemoBoxDeviceEntity device : mDeviceMap.values()) { // 遍历所有的MemoBoxDevice，包括所有的MemoBoxSevenDevice
                if (device instanceof IDeviceContainer && ((IDeviceContainer) device).getDevice(deviceId) != null) {
                    result = device;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * 收到登出时，断开并清除所有设备
     *
     * @param event
     */
    @Subscribe
    public void on(LogoutEvent event) {
        // After logout only the virtual box object remains, and it is no longer in the emptied
        // map.
        clearRunningInfo();
    }

    /**
     * 收到APP前台切换，连接所有设备
     *
     * @param event
     */
    @Subscribe
    public void on(BecomeForegroundAppEvent event) {
        // Connects only for a logged-in account; the pass still honours the foreground check.
        if (BaseApplication.mQQCore.mAccountManager.isHasLogin()) {
            connectAllDevice(null);
        }
    }

    /**
     * 收到APP后台切换，断开所有设备
     *
     * @param event
     */
    @Subscribe
    public void on(BecomeBackgroundAppEvent event) {
        disconnectAllDevice();
    }

    @Override
    public void onConnectionStateChanged(IBleDevice device) {
        // The cast relies on the listener being registered only on MemoBoxDeviceEntity boxes, as
        // this class does.
        EventBus.defaultBus().post(new DeviceConnectionStateChangedEvent((MemoBoxDeviceEntity) device));
        // 连接后记录firmware版本号
        if (((MemoBoxDeviceEntity) device).isConnected()) {
            BleLogger.i(TAG, "firmware version : " + ((MemoBoxDeviceEntity) device).getVersion(), device);
        }

    }

    public MemoBoxDeviceEntity getVirtualBox() {
        return virtualBox;
    }

    /**
     * 获取所有处于未连接状态的设备列表
     * 遍历整个mDeviceMap时获取到所有未连接的外部设备
     */
    public List<MemoBoxDeviceEntity> getDisconnectedDevice() {
        List<MemoBoxDeviceEntity> deviceList = new ArrayList<>();
        for (Map.Entry<String, MemoBoxDeviceEntity> entry : mDeviceMap.entrySet()) {
            MemoBoxDeviceEntity device = entry.getValue();
            // Boxes that are mid-connect or already connected are left out, so a pass never starts
            // a second connect on the same box.
            if (device.isBind() && !device.isConnecting() && !device.isConnected() && !MemoBoxCommon.isAppVirtualBox(entry.getKey())) {
                LogUtils.i(TAG, device.getDeviceId() + " is disconnected");
                deviceList.add(device);
            }
        }

        return deviceList;
    }

    /**
     * 检测是否有低电量的设备
     */
    public boolean hasLowBatteryDevice() {
        // Counts connected boxes too, unlike getLowBatteryDevice, which lists only disconnected
        // ones.
        for (Map.Entry<String, MemoBoxDeviceEntity> entry : mDeviceMap.entrySet()) {
            if (entry.getValue().isLowBattery() && !(entry.getValue().isAppVirtualBox())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取有低电量的设备
     *
     * @return
     */
    public List<MemoBoxDeviceEntity> getLowBatteryDevice() {
        List<MemoBoxDeviceEntity> deviceList = new ArrayList<>();
        for (Map.Entry<String, MemoBoxDeviceEntity> entry : mDeviceMap.entrySet()) {
            if (!entry.getValue().isConnected() && entry.getValue().isLowBattery() && !(entry.getValue().isAppVirtualBox())) {
                LogUtils.i(TAG, entry.getValue().getDeviceId() + " is lowBattery");
                deviceList.add(entry.getValue());
            }
        }

        return deviceList;
    }

    public boolean needToNotifyLowBattery() {
        // Needs both the flag and at least one disconnected low-battery real box.
        return needToNotifyLowBattery && (getLowBatteryDevice().size() > 0);
    }

    public void setNeedToNotifyLowBattery(boolean needToNotifyLowBattery) {
        this.needToNotifyLowBattery = needToNotifyLowBattery;
    }
}

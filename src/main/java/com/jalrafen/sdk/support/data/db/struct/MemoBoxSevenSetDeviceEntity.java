/*
 * Presents seven day boxes as one device: slot 0 (Monday) is built from the stored entity and the
 * other six from the device id list kept in Monday's extra JSON. Settings and identity (name, id,
 * key, binding, extra JSON, persistence, hash) are read from and written to the Monday box. Live
 * state (connector, connection, version, battery level, connected flags) comes from today's box,
 * falling back to Monday when that slot is empty. The set listens to every box's connection
 * changes, runs state checks, and queues alarms for the boxes through MemoBoxSendAlarmManager,
 * while events from boxes are reposted with the set as their device.
 */
package com.jalrafen.sdk.support.data.db.struct;

import android.content.Context;

import com.jalrafen.lib.ble.IBleConnector;
import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.listener.IConnectionStateChangedListener;
import com.jalrafen.lib.ble.listener.IOnConnectListener;
import com.jalrafen.lib.ble.listener.IOnDisconnectListener;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxSendAlarmManager;
import com.jalrafen.sdk.memobox.bledevice.DeviceStateChecker;
import com.jalrafen.sdk.memobox.bledevice.IDeviceContainer;
import com.jalrafen.sdk.memobox.bledevice.callback.HandleRecordCallBack;
import com.jalrafen.sdk.memobox.bledevice.protocol.IMemoProtocol;
import com.jalrafen.sdk.support.data.SendAlarmEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceRecordReportEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxDeviceConnection;
import com.jalrafen.sdk.support.msgobserver.business.helper.SwitchRecordNotification;
import com.jalrafen.sdk.utils.common.app.DeviceExtraUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;
import com.jalrafen.sdk.utils.tools.UpgradeUtils;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

/**
 * 七盒联动设备类
 */
public class MemoBoxSevenSetDeviceEntity extends MemoBoxDeviceEntity implements IDeviceContainer, IConnectionStateChangedListener, HandleRecordCallBack {
    private static final String TAG = MemoBoxSevenSetDeviceEntity.class.getSimpleName();
    public static final int MONDAY = 0;    // 星期一

    /**
     * Indexed by day position 0 to 6. Slots stay null until initSevenDeviceEntity fills them,
     * which is why most loops check for null.
     */
    private MemoBoxSevenDeviceEntity[] deviceEntities = new MemoBoxSevenDeviceEntity[7];

    /**
     * @param entity 以星期一为盒子id的设置信息，并生成其他设备信息
     */
    public MemoBoxSevenSetDeviceEntity(MemoBoxDeviceEntity entity) {
        // Monday must be stored first, because getExtraJson below reads deviceEntities[0]; the id
        // list therefore comes from the stored entity's extra JSON.
        deviceEntities[MONDAY] = parseFromMonDayDevice(entity); // change device to this sever device
        deviceEntities[MONDAY].getConnector().registerConnectionStateChangedListener(this);
        initSevenDeviceEntity(entity.getWriteKey(), DeviceExtraUtils.getDeviceIdList(this.getExtraJson()));
    }

    /**
     * Wraps the stored entity as the Monday box owned by this set.
     */
    private MemoBoxSevenDeviceEntity parseFromMonDayDevice(MemoBoxDeviceEntity entity) {
        MemoBoxSevenDeviceEntity mondayDevice = new MemoBoxSevenDeviceEntity(this).parseFrom(entity);
        mondayDevice.setDayPosition(0); // 星期一
        return mondayDevice;
    }

    /**
     * Left empty, so the set performs no registration of its own here.
     */
    @Override
    protected void registerAsBleDevice() {
    }

    /**
     * TimeUtils.getToday() is used directly as an array index, so it must return 0 to 6.
     */
    private MemoBoxSevenDeviceEntity getCurrentDevice() {
        // 获得当前的设备
        MemoBoxSevenDeviceEntity currentDevice = deviceEntities[TimeUtils.getToday()];
        if (currentDevice == null) {
            // 当天设备不存在时退回到星期一的设备
            currentDevice = deviceEntities[0];
        }
        return currentDevice;
    }

    /**
     * 七盒联动设备初始化
     *
     * @param writeKey
     * @param devieIdStrings
     */
    public void initSevenDeviceEntity(int writeKey, List<String> devieIdStrings) {
        // An absent or empty id list leaves only the Monday box in place.
        if ((devieIdStrings == null) || (devieIdStrings.size() == 0))
            return;

        // Positions 1 to 6 get new bound boxes whose ids come from the list, so the list needs at
        // least seven entries, since get(6) is reached. Each new box reports its connection
        // changes to this set.
        for (int position = 0; position < 7; position++) {
            // An existing Monday box is reused, taking the key and storing the id list in its
            // extra JSON; if slot 0 is still empty, Monday is created like the others from list
            // index 0.
            if ((position == 0) && (deviceEntities[0] != null)) {
                deviceEntities[0].setWriteKey(writeKey);
                deviceEntities[0].setExtraJson(DeviceExtraUtils.setDeviceIdList(deviceEntities[0].getExtraJson(), devieIdStrings));
            } else {
                MemoBoxSevenDeviceEntity deviceEntity = new MemoBoxSevenDeviceEntity(this);
                deviceEntity.setDeviceId(devieIdStrings.get(position));
                deviceEntity.setIsBind(true);
                deviceEntity.setWriteKey(writeKey);
                deviceEntity.setDayPosition(position);
                deviceEntity.getConnector().registerConnectionStateChangedListener(this);
                deviceEntities[position] = deviceEntity;
            }
            LogUtils.e(TAG, "position = " + position + ", writekey = " + deviceEntities[position].getWriteKey() + ", deviceid = " + deviceEntities[position].getDeviceId());
        }
    }

    /**
     * Returns the box at day position 0 to 6, or null if that slot was never filled.
     */
    public MemoBoxSevenDeviceEntity getDevice(int position) {
        return deviceEntities[position];
    }

    /**
     * Returns the first non-null box whose id equals deviceID, else null; same lookup as
     * getDevice(String).
     */
    public MemoBoxSevenDeviceEntity fingdDeviceByID(String deviceID) {
        for (MemoBoxSevenDeviceEntity entity : deviceEntities) {
            if ((null != entity) && (entity.getDeviceId().equals(deviceID))) {
                return entity;
            }
        }
        return null;
    }

    // 寻找七盒中版本最低的设备
    public MemoBoxSevenDeviceEntity getMinimumVersionDevice() {
        // Folds the stored per-day version list through UpgradeUtils.checkMinimumVersion and keeps
        // the last index whose entry equals the running result. For example, if entries 1 and 2
        // both equal the result at their step, index 2 is chosen.
        ArrayList<String> versionList = DeviceExtraUtils.getVersionList(getExtraJson());
        int min = 0;
        String minimumVersion = "";
        for (int i = 0; i < versionList.size(); i++) {
            minimumVersion = UpgradeUtils.checkMinimumVersion(minimumVersion, versionList.get(i));
            if (versionList.get(i).equals(minimumVersion)) {
                min = i;
            }
        }

        // Setting the version on the chosen box goes through its setVersion override, which writes
        // it back into the version list and saves Monday's row.
        deviceEntities[min].setVersion(minimumVersion);
        return deviceEntities[min];
    }

    /**
     * pos is the caller's day position and indexes the list stored in Monday's extra JSON. Nothing
     * happens while Monday is unset, as during Monday's own parseFrom in the constructor.
     */
    public void saveVersionList(int pos, String version) {
        if (deviceEntities[0] != null) {
            ArrayList<String> versionList = DeviceExtraUtils.getVersionList(getExtraJson());
            // An empty list is seeded with seven "999" entries so set(pos) finds a slot for every
            // day.
            if ((null != versionList) && (versionList.size() == 0)) {
                for (int i = 0; i < 7; i++) {
                    versionList.add("999");
                }
            }
            versionList.set(pos, version);

            setExtraJson(DeviceExtraUtils.setVersionList(getExtraJson(), versionList));
            // Persists through saveToDB, which writes Monday's row.
            saveToDB();
        }
    }

    @Override
    public int getBatteryVol() {
        // 星期一的电量值
        return deviceEntities[0].getBatteryVol();
    }

    @Override
    public void setBatteryVol(int batteryVol) {
        deviceEntities[0].setBatteryVol(batteryVol);
    }

    @Override
    public int getOption() {
        return deviceEntities[0].getOption();
    }

    @Override
    public void setOption(int option) {
        deviceEntities[0].setOption(option);
    }

    @Override
    public String getName() {
        return deviceEntities[0].getName();
    }

    @Override
    public void setName(String name) {
        deviceEntities[0].setName(name);
    }

    /**
     * Connector of today's box, so the box this reaches follows TimeUtils.getToday().
     */
    @Override
    public IBleConnector<IMemoProtocol> getConnector() {
        return getCurrentDevice().getConnector();
    }

    @Override
    public void deleteFromDB() {
        deviceEntities[0].deleteFromDB();
    }

    @Override
    public void disableSmartMode() {
        deviceEntities[0].disableSmartMode();
    }

    @Override
    public void enableSmartMode() {
        deviceEntities[0].enableSmartMode();
    }

    @Override
    public String getAddress() {
        return deviceEntities[0].getAddress();
    }

    @Override
    public String getAlarmDeviceName(Context context) {
        return deviceEntities[0].getAlarmDeviceName(context);
    }

    @Override
    public String getExtraJson() {
        return deviceEntities[0].getExtraJson();
    }

    @Override
    public void setExtraJson(String extraJson) {
        deviceEntities[0].setExtraJson(extraJson);
    }

    /**
     * Battery level of today's box only; hasLowBatteryDevice checks all seven.
     */
    @Override
    public int getLowBatteryPercentage() {
        return getCurrentDevice().getLowBatteryPercentage();
    }

    @Override
    public BoxDeviceConnection getConnection() {
        return getCurrentDevice().getConnection();
    }

    @Override
    public String getDeviceId() {
        return deviceEntities[0].getDeviceId();
    }

    @Override
    public SwitchRecordNotification getSwitchRecord() {
        return getCurrentDevice().getSwitchRecord();
    }

    /**
     * Day position of today's box, or 0 if that slot is empty; sendAlarm starts its rotation here.
     */
    public int getDayPosition() {
        return getCurrentDevice().getDayPosition();
    }

    @Override
    public String getVersion() {
        return getCurrentDevice().getVersion();
    }

    @Override
    public int getWriteKey() {
        return deviceEntities[0].getWriteKey();
    }

    @Override
    public boolean isAppVirtualBox() {
        return false;
    }

    @Override
    public boolean isBind() {
        return deviceEntities[0].isBind();
    }

    @Override
    public boolean isChargeBox() {
        return deviceEntities[0].isChargeBox();
    }

    @Override
    public boolean isConnected() {
        return getCurrentDevice().isConnected();
    }

    @Override
    public boolean isConnecting() {
        return getCurrentDevice().isConnecting();
    }

    @Override
    public boolean isDisconnected() {
        return getCurrentDevice().isDisconnected();
    }

    /**
     * Disconnects every filled slot; the listener argument is not called here.
     */
    @Override
    public void disconnect(IOnDisconnectListener listener) {
        for (int i = 0; i < 7; i++) {   //主动断开
            if (deviceEntities != null && deviceEntities[i] != null)
                deviceEntities[i].disconnect();
        }
    }

    @Override
    public boolean isGSMBox() {
        return false;
    }

    @Override
    public boolean isLowBattery() {
        return getCurrentDevice().isLowBattery();
    }

    @Override
    public boolean isMiniBox() {
        return deviceEntities[0].isMiniBox();
    }

    @Override
    public boolean isPermitted() {
        // 星期一的设备控制权限
        return deviceEntities[0].isPermitted();
    }

    @Override
    public boolean isSmartMode() {
        return deviceEntities[0].isSmartMode();
    }

    @Override
    public void setConnector(IBleConnector connector) {
        getCurrentDevice().setConnector(connector);
    }

    @Override
    public int getDeviceType() {
        return DeviceType.SEVENDAYBOX;
    }

    /**
     * Hash taken from Monday's box, matching the Monday-based identity.
     */
    @Override
    public int hashCode() {
        return deviceEntities[0].hashCode();
    }

    /**
     * Connects today's box but reports success or failure with the set itself, so callers see one
     * device; listener must be non-null.
     */
    @Override
    public void connect(IOnConnectListener listener) {
        getCurrentDevice().connect(new IOnConnectListener() {
            @Override
            public void onConnected(IBleDevice device) {
                listener.onConnected(MemoBoxSevenSetDeviceEntity.this);
            }

            @Override
            public void onConnectFailure(IBleDevice device) {
                listener.onConnectFailure(MemoBoxSevenSetDeviceEntity.this);
            }
        });
    }

    @Override
    public void saveToDB() {
        deviceEntities[0].saveToDB();
    }

    /**
     * Renaming always goes through Monday, connecting it first if needed; a failed connect is
     * reported to the listener as a ConnectException.
     */
    @Override
    public void rename(final String name, final IOnWriteDataListener listener) {
        if (deviceEntities[0].isConnected()) {
            deviceEntities[0].rename(name, listener);
        } else {
            deviceEntities[0].connect(new IOnConnectListener() {
                @Override
                public void onConnected(IBleDevice device) {
                    deviceEntities[0].rename(name, listener);
                }

                @Override
                public void onConnectFailure(IBleDevice device) {
                    listener.onFailure(new ConnectException());
                }
            });
        }
    }

    @Override
    public void bind(IOnWriteDataListener listener) {
        deviceEntities[0].bind(listener);
    }

    @Override
    public void unbind(IOnWriteDataListener listener) {
        deviceEntities[0].unbind(listener);
    }

    @Override
    public void ping(IOnWriteDataListener listener) {
        getCurrentDevice().ping(listener);
    }

    @Override
    public void setIsBind(boolean isBind) {
        deviceEntities[0].setIsBind(isBind);
    }

    /**
     * Same lookup as fingdDeviceByID: first filled slot with a matching id, else null.
     */
    @Override
    public MemoBoxDeviceEntity getDevice(String deviceId) {
        for (MemoBoxSevenDeviceEntity entity : deviceEntities) {
            if ((null != entity) && entity.getDeviceId().equals(deviceId)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Called for each box whose connector this set registered on. Acts only when the set is bound
     * and the reporting box is connected; the cast assumes the reporting device is one of the day
     * boxes.
     */
    @Override
    public void onConnectionStateChanged(IBleDevice device) {
        if ((isBind()) && (device.getConnector().isConnected())) {
            final MemoBoxDeviceEntity deviceEntity = (MemoBoxDeviceEntity) device;
            // Monday gets the full state check. Other boxes get a version check, after a bind
            // attempt if they lack permission; permitted is set only when that bind succeeds, and
            // bind failures are ignored.
            if (deviceEntity == deviceEntities[0]) {
                // 星期一的设备进行完整的状态检查
                DeviceStateChecker.check(deviceEntity);
            } else if (!deviceEntity.isPermitted()) {
                // 未获得权限的设备，绑定并考虑是否成功
                deviceEntity.bind(new IOnWriteDataListener() {
                    @Override
                    public void onSuccess() {
                        deviceEntity.setPermitted(true);
                    }

                    @Override
                    public void onFailure(Exception e) {
                    }
                });

                DeviceStateChecker.checkVersion(deviceEntity);
            } else {
                // todo 这里还需要加入其它设备本身的状态请求
                DeviceStateChecker.checkVersion(deviceEntity);
            }
            // 当前的设备发送未同步的闹钟
            if (deviceEntity == getCurrentDevice()) {
                sendNoSyncedAlarm();
            }
        }
    }

    @Override
    public void sendNoSyncedAlarm() {
        // Alarms are looked up under the set's device id, which is Monday's, and sent with
        // send=false, so a box is queued only when the unsynced check below calls for it.
        List<BoxAlarm> alarms = BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList(getDeviceId());
        sendAlarm(alarms, false);
    }

    private void sendAlarm(List<BoxAlarm> alarms, boolean send) {
        // 将闹钟列表根据7盒内的每个位置的自定义闹钟情况进行创建
        if (alarms != null) {
            for (int i = 0; i < 7; i++) {
                // Starts with today's box and wraps around; today at position 4 gives the order 4,
                // 5, 6, 0, 1, 2, 3.
                int tmpI = (getDayPosition() + i) % 7;
                List<BoxAlarm> writeAlarms = new ArrayList<>();

                // lastTime ends as the largest alarm id in the list, the same value for every box.
                int lastTime = 0;
                boolean isAllSync = true;
                for (int j = 0; j < alarms.size(); j++) {
                    BoxAlarm alarm = alarms.get(j);

                    if (lastTime < alarm.getAlarm().getAlarmId()) {
                        lastTime = alarm.getAlarm().getAlarmId();
                    }
                    // isAllSync stays true only while isUnsynced(tmpI) returns true; the first
                    // false result fixes it at false for this box. An empty list leaves it true.
                    if (isAllSync)
                        isAllSync = alarm.isUnsynced(tmpI);
                    // 只有已启动的闹钟才会被发送
                    if (alarm.getAlarm().isTimeAlarmCustomizeEnabled(tmpI)) {
                        // Each alarm enabled for this day is cloned and pinned to it as a custom
                        // repeat, so the objects in the shared list are not re-pinned for the
                        // other passes.
                        BoxAlarmEntity entity = alarm.getAlarm().clone();
                        entity.setRepeatCustomize();
                        entity.setOtherCustomizeOffset(tmpI);
                        writeAlarms.add(new BoxAlarm().setAlarm(entity));
                    }
                }

                // A box is queued when sending is forced or some alarm returned false above; the
                // queued list can be empty if no alarm is enabled for that day.
                if (send || !isAllSync) {
                    SendAlarmEntity sendAlarmEntity = new SendAlarmEntity();
                    sendAlarmEntity.setAlarms(new ArrayList<BoxAlarm>(writeAlarms));
                    sendAlarmEntity.setLastTime(lastTime);
                    MemoBoxSendAlarmManager.getInstance().addSendDevice(deviceEntities[tmpI], sendAlarmEntity);
                }
            }

            // Starts sending once after all seven passes, even if none queued anything; a null
            // list skips everything, including this call.
            MemoBoxSendAlarmManager.getInstance().beginSendAlarm();
        }
    }

    /**
     * The public entry always forces every box to be queued; the listener is not used.
     */
    @Override
    public void sendAlarm(List<BoxAlarm> alarms, IOnWriteDataListener listener) {
        sendAlarm(alarms, true);
    }

    @Override
    public void handleNewRecord() {
        // do nothing
    }

    /**
     * Records reported by any box are stamped with the set's id (Monday's), and every event is
     * posted with the set as its device.
     */
    @Override
    public void onNotify(DEvent event) {
        if (event instanceof DeviceRecordReportEvent) {
            ((DeviceRecordReportEvent) event).getRecordNotification().setDeviceId(getDeviceId());
        }

        EventBus.defaultBus().post(event.setDevice(this));
    }

    /**
     * True if any filled slot is low on battery, unlike isLowBattery, which looks only at today's
     * box.
     */
    public boolean hasLowBatteryDevice() {
        for (int i = 0; i < deviceEntities.length; i++) {
            if (deviceEntities[i] != null && deviceEntities[i].isLowBattery()) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Represents one box device as a stored database row and also as the BLE device object registered
 * with BleLib. Protocol operations such as rename, alarms, bind, unbind and ping go through the
 * connector's protocol interface, and the connector must be set before they are used. The firmware
 * version sets deviceType from its third dot-separated segment, and deviceType picks the voltage
 * curve that turns batteryVol into a percentage. setDeviceInfo takes a status report from the box,
 * refreshes the version, type, name and battery, saves the row when the device is bound, and posts
 * update events. BoxDeviceConnection stores timestamps around connect and disconnect, and virtual
 * app boxes skip all real BLE work.
 */
package com.jalrafen.sdk.support.data.db.struct;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.jalrafen.lib.ble.BleLib;
import com.jalrafen.lib.ble.IBleConnector;
import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.listener.IOnConnectListener;
import com.jalrafen.lib.ble.listener.IOnDisconnectListener;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.memobox.bledevice.callback.HandleRecordCallBack;
import com.jalrafen.sdk.memobox.bledevice.entities.UploadDevStatusEntry;
import com.jalrafen.sdk.memobox.bledevice.protocol.IMemoProtocol;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.MemoUpgradeHandler;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.v1.MemoUpgradeV1Handler;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.v2.MemoUpgradeV2Handler;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.ignore;
import com.jalrafen.sdk.support.data.db.basedata.unique;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceInfoUpdateEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceNameInfoUpdateEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxDeviceConnection;
import com.jalrafen.sdk.support.msgobserver.business.helper.SwitchRecordNotification;
import com.jalrafen.sdk.utils.common.app.DeviceExtraUtils;
import com.jalrafen.sdk.utils.tools.HashUtils;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.net.BindException;
import java.net.ConnectException;
import java.util.List;

/**
 * ble_address is the unique column with a REPLACE conflict clause, so adding an entity whose
 * address already exists replaces the existing row rather than adding a second one.
 */
@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = "ble_address")
public class MemoBoxDeviceEntity extends Entity implements IBleDevice<IMemoProtocol>, IMemoProtocol, HandleRecordCallBack {
    @ignore
    private static final String TAG = MemoBoxDeviceEntity.class.getSimpleName();

    @ignore
    public static final int BOX_IS_BIND = 1;

    @ignore
    public static final int BOX_IS_UNBIND = 0;

    @ignore
    public static final int NAME_LEN = 20;

    @ignore
    public static final int BOX_IS_SELECTED = 1;

    @ignore
    public static final int BOX_IS_UNSELECTED = 0;


    /**
     * Shared creator used to rebuild instances from a parcel; getCreator returns it.
     */
    public static ParcelableObject.CreatorImpl<MemoBoxDeviceEntity> CREATOR = new ParcelableObject.CreatorImpl(MemoBoxDeviceEntity.class);


    private String name; // 设备名称，上限20字节，采用UTF8编码

    /**
     * Virtual boxes get a fixed localized label; every other box gets a localized prefix followed
     * by the stored name.
     */
    public String getAlarmDeviceName(Context mContext) {
        String name;

        if(isAppVirtualBox()) {
                name = mContext.getString(R.string.virtual_box_name);
        } else {
                name = mContext.getString(R.string.xlj_adapter_popup_device_pre) + getName();
        }
        return name;
    }
    /*
     *默认 0x00
     *bit0  智能模式开关
     */
    private int option;
    /**
     * Set through setConnector; most protocol methods below call getConnector() without a null
     * check, so a connector must be set before using them.
     */
    @Expose
    private transient IBleConnector connector;

    private SwitchRecordNotification switchRecord;

    private int battery; // 电量百分比
    private int batteryVol; // 物理电量电压
    private int low_battery_time;
    private String firmware_version;

    //-1为默认值，1为第一版蓝牙升级协议
    @ignore
    private int upgradeProtocolVersion = -1;

    @ignore
    private UploadDevStatusEntry deviceStatusInfo = null; // 盒子当前信息，不存数据库

    // 设备类型  0：普通蓝牙设备，1：GSM设备，2：miniBox，3：七天盒子
    private int deviceType;

    private GSMInfoEntity gsmInfo;

    private int ctime;

    /**
     * equals compares this value and hashCode hashes it, so two entities with the same address are
     * treated as the same device in sets and maps.
     */
    @unique
    private String ble_address;//设备蓝牙地址，作为设备的唯一标识

    /**
     * 0 means not yet known; getWriteKey derives and caches the key on demand.
     */
    private int writeKey;

    private int is_bind = BOX_IS_UNBIND;
    private int selected;

    /**
     * Not stored in the database; a successful bind sets it back to true.
     */
    @ignore
    private boolean permitted = true;

    /**
     * Stays -1 until parseFrom or setDeviceInfo copies the current account uid.
     */
    private long uid = -1;

    private String extraJson = "";

    private transient MemoUpgradeHandler upgradeHandler;

    /**
     * Holds the connecting, connected, disconnected and sync timestamps; clone gives the copy its
     * own instance.
     */
    private BoxDeviceConnection connection = new BoxDeviceConnection();

    /**
     * Every instance built this way registers itself with BleLib using the application context,
     * and that includes copies made by clone.
     */
    public MemoBoxDeviceEntity() {
        registerAsBleDevice();
    }

    @Override
    public void setConnector(IBleConnector connector) {
        this.connector = connector;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    @Override
    public IBleConnector<IMemoProtocol> getConnector() {
        return connector;
    }

    public int getUpgradeProtocolVersion() {
        return upgradeProtocolVersion;
    }

    public SwitchRecordNotification getSwitchRecord() {
        return switchRecord;
    }

    public void setSwitchRecord(SwitchRecordNotification switchRecord) {
        this.switchRecord = switchRecord;
    }

    /**
     * Dropping the cached handler only when the version actually changes makes the next
     * getUpgradeHandler call build the handler for the new version; setting the same value keeps
     * the current handler.
     */
    public void setUpgradeProtocolVersion(int upgradeProtocolVersion) {
        if (this.upgradeProtocolVersion != upgradeProtocolVersion) {
            this.upgradeProtocolVersion = upgradeProtocolVersion;
            //清除上一次的升级Handler
            upgradeHandler = null;
        }
    }

    /**
     * Reads the firmware string directly instead of deviceType: "1.2.3" or "1.2.4" gives true,
     * while "1.2" (fewer than three segments) or "1.2.6" gives false.
     */
    public boolean isChargeBox(){
        boolean isCharge = false;
        if(!StringUtils.isEmpty(firmware_version)){
            String[] ver = firmware_version.split("\\.");
            if(ver.length > 2 && (ver[2].equals("3") || ver[2].equals("4"))){
                isCharge = true;
            }
        }
        return isCharge;
    }

    public String getExtraJson() {
        return extraJson;
    }

    public void setExtraJson(String extraJson) {
        this.extraJson = extraJson;
    }


    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    protected void analysisDeviceType() {
        deviceType = DeviceType.NORMALBOX;
        if (!StringUtils.isEmpty(firmware_version)) {
            String[] ver = firmware_version.split("\\.");
            if (ver.length > 2 && ver[2].equals("3")) {
                deviceType = DeviceType.GSMBOX;
            } else if (ver.length > 2 && ver[2].equals("4")) {
                deviceType = DeviceType.MINIBOX;
            } else if (ver.length > 2 && ver[2].equals("6")) {
                deviceType = DeviceType.SEVENDAYBOX;
            }
        }
    }

    public boolean isGSMBox() {
        return getDeviceType() == DeviceType.GSMBOX;
    }

    public boolean isSevenDayBox() {
        return getDeviceType() == DeviceType.SEVENDAYBOX;
    }

    public boolean isMiniBox() {
        return getDeviceType() == DeviceType.MINIBOX;
    }


    /**
     * Both events are posted on every call, even when the name has not changed; setDeviceInfo
     * assigns the field directly and posts the same two events itself.
     */
    public void setName(String name) {
        this.name = name;

        EventBus.defaultBus().post(new DeviceNameInfoUpdateEvent(this));
        EventBus.defaultBus().post(new DeviceInfoUpdateEvent(this));
    }
    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

    protected void registerAsBleDevice() {
        BleLib.getInstance().registerBleDevice(BaseApplication.getContext(), this);
    }

    public int getCtime() {
        return ctime;
    }

    public void setCtime(int ctime) {
        this.ctime = ctime;
    }

    @Override
    public MemoBoxDeviceEntity clone() {
        MemoBoxDeviceEntity device = new MemoBoxDeviceEntity();
        device.ble_address = this.ble_address;
        device.name = this.name;
        device.uid = this.uid;
        device.is_bind = this.is_bind;
        device.battery = this.battery;
        device.low_battery_time = this.low_battery_time;
        device.firmware_version = this.firmware_version;
        device.option = this.option;
        device.deviceType = this.deviceType;
        device.batteryVol = this.batteryVol;
        device.gsmInfo = this.gsmInfo;
        device.writeKey = this.writeKey;
        device.extraJson = this.extraJson;
        device.connection = this.connection.clone();
        return device;
    }

    /**
     * The box id is copied into a zero-padded 6-byte buffer before conversion, so an id shorter
     * than 6 bytes is padded at the end, and one longer than 6 bytes makes arraycopy throw. The
     * device is marked bound to the current account.
     */
    public void parseFrom(MemoBox.MemoBoxSetting boxSetting) {
        byte[] buf = new byte[6];
        byte[] boxId = boxSetting.getMemoBoxId().toByteArray();
        System.arraycopy(boxId, 0, buf, 0, boxId.length);
        this.ble_address = MemoDeviceUtils.convertToDiviceId(buf);//地址转换
        this.name = boxSetting.getName();
        this.uid = BaseApplication.mQQCore.mAccountManager.getUid();
        this.is_bind = BOX_IS_BIND;
        this.batteryVol = boxSetting.getBatteryVol();
        this.option = boxSetting.getOption();
        this.gsmInfo = new GSMInfoEntity();
        this.gsmInfo.parseFrom(boxSetting.getGsmInfo());

        //七日盒子数据同步
        if (boxSetting.getSetNo() != 0) {
            this.deviceType = DeviceType.SEVENDAYBOX;
            this.writeKey = boxSetting.getSetNo();
            this.extraJson = DeviceExtraUtils.setDeviceIdList(extraJson,
                    MemoDeviceUtils.byteStrListToStrings(boxSetting.getSetMemberListList()));
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MemoBoxDeviceEntity that = (MemoBoxDeviceEntity) o;

        // Calls getDeviceId() on this object without a null check, so this object must have an
        // address.
        return getDeviceId().equals(that.getDeviceId());

    }

    @Override
    public int hashCode() {
        // Falls back to the inherited hash when there is no address, which keeps it consistent
        // with equals for entities that have one.
        return ble_address != null ? ble_address.hashCode() : super.hashCode();
    }


    /**
     * Unbound devices are never written, so every caller of saveToDB, including the smart-mode
     * toggles and the battery decay, persists nothing until the device is bound.
     */
    public void saveToDB() {
        if(isBind()){
            BaseApplication.mQQCore.mDBDataController.addEntity(this);
        }
    }

    public GSMInfoEntity getGsmInfo() {
        return gsmInfo;
    }

    public void setGsmInfo(GSMInfoEntity gsmInfo) {
        this.gsmInfo = gsmInfo;
    }

    public boolean isSmartMode() {
        // Smart mode is bit 0 of option; for example, option 0x03 is smart and 0x02 is not.
        return ((option & 0x01) != 0);
    }

    public boolean isAppVirtualBox() {
        return MemoBoxCommon.isAppVirtualBox(ble_address);
    }

    public void enableSmartMode() {
        // Sets bit 0 and leaves the other option bits unchanged, then saves (only if bound).
        option = option | 0x01;
        saveToDB();
    }

    public void disableSmartMode() {
        // Clears only bit 0, then saves (only if bound).
        option = option & (~0x01);
        saveToDB();
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public boolean isConnected() {
        // A missing connector counts as not connected here and as disconnected in isDisconnected.
        return getConnector() != null && getConnector().isConnected();
    }

    public boolean isConnecting() {
        return getConnector() != null && getConnector().isConnecting();
    }

    public boolean isDisconnected() {
        return getConnector() == null || getConnector().isDisconnected();
    }


    public void setIsBind(boolean isBind) {
        this.is_bind = (isBind) ? BOX_IS_BIND : BOX_IS_UNBIND;
    }

    public boolean isBind() {
        return (is_bind == BOX_IS_BIND);
    }


    public boolean isLowBattery() {
        // Both conditions must hold: the stored percentage is at or below the low level, and a
        // low-battery timestamp above the given threshold is recorded. setDeviceInfo resets that
        // timestamp to 0, which ends the low state.
        return this.battery <= MemoBoxCommon.LOW_BATTERY_LEVEL && this.low_battery_time > 1364138880;
    }


    public boolean isSelected() {
        return (selected == BOX_IS_SELECTED);
    }

    public void setSelected(boolean selected) {
        this.selected = selected ? BOX_IS_SELECTED : BOX_IS_UNSELECTED;
    }

    @Override
    public String toString() {
        return TextUtils.isEmpty(name) ? ble_address : name;
    }

    public BoxDeviceConnection getConnection() {
        return connection;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    /**
     * This getter changes state. While the box is low and above the lowest level, the percentage
     * drops one point for every two elapsed seconds. The timestamp moves forward only by the
     * seconds that were used, so an odd leftover second carries into the next call. For example,
     * after 11 s the interval is 5, the battery drops 5 and the time moves forward 10 s. The
     * result is clamped at the lowest level and then saved.
     */
    public int getLowBatteryPercentage() {
        if (this.isLowBattery() && battery > MemoBoxCommon.LOWEST_BATTERY_LEVEL) {
            int ctime = (int) (System.currentTimeMillis() / 1000);
            int interval = (int) ((ctime - this.low_battery_time) * 0.5);
            battery -= interval;
            this.low_battery_time += interval * 2;
            if (battery < MemoBoxCommon.LOWEST_BATTERY_LEVEL)
                battery = MemoBoxCommon.LOWEST_BATTERY_LEVEL;
            saveToDB();
        }
        return this.battery;
    }

    /**
     * The curve depends on deviceType, so setVersion has to run before this for the right formula
     * to be picked; Math.floor truncates the fractional percentage.
     */
    public int getBatteryPercentage() {
        double battery;
        //GSMBOX电压曲线
        if (isGSMBox()) {
            battery = getBatteryPersentageFromGSM();
        } else if(isMiniBox() || isSevenDayBox()){
            battery = getBatteryPersentageFromMini();
        } else {
            battery = getBatteryPersentageFromNomal();
        }
        return (int) Math.floor(battery);
    }

    /**
     * Gives 100 at or above the maximum, 10 at or below the minimum, and a linear 10–100 scale
     * over a fixed 400 mV span in between. For example, minimum + 200 mV gives 100*(0.1+0.9*0.5) =
     * 55.
     */
    private double getBatteryPersentageFromGSM() {
        double battery = 100;
        if (getBatteryVol() < MemoBoxCommon.MAX_CALC_BATTERY_MILL_VOL_GSM) {
            if (getBatteryVol() <= MemoBoxCommon.MIN_CALC_BATTERY_MILL_VOL_GSM) {
                battery = 10;
            } else {
                battery = 100 * (0.1 + 0.9 * ((getBatteryVol() - MemoBoxCommon.MIN_CALC_BATTERY_MILL_VOL_GSM) / 400.0));
            }
        }
        return battery;
    }

    /**
     * Same shape as the GSM curve but over a 300 mV span, so minimum + 150 mV gives 55.
     */
    private double getBatteryPersentageFromMini() {
        double battery = 100;
        if (getBatteryVol() < MemoBoxCommon.MAX_CALC_BATTERY_MILL_VOL_MINIBOX) {
            if (getBatteryVol() <= MemoBoxCommon.MIN_CALC_BATTERY_MILL_VOL_MINIBOX) {
                battery = 10;
            } else {
                battery = 100 * (0.1 + 0.9 * ((getBatteryVol() - MemoBoxCommon.MIN_CALC_BATTERY_MILL_VOL_MINIBOX) / 300.));
            }
        }
        return battery;
    }

    // 电压对应的电量百分比的拟合函数  f(battery voltage v) = -3.0381*v^3 + 23.51*v^2 - 58.734*v + 47.643
    private double getBatteryPersentageFromNomal() {
        // Voltage is turned from millivolts into volts, then the cubic is scaled by 100; there is
        // no clamping between the two thresholds.
        double battery = 100;
        if (getBatteryVol() < MemoBoxCommon.MAX_CALC_BATTERY_MILL_VOL) {
            if (getBatteryVol() <= MemoBoxCommon.MIN_CALC_BATTERY_MILL_VOL) {
                battery = 10;
            } else {
                double v = (double) getBatteryVol() / 1000;
                battery = (-3.0381 * v * v * v + 23.51 * v * v - 58.734 * v + 47.643) * 100;
            }
        }
        return battery;
    }

    /**
     * Only the first call records the percentage and the time; while the box is already low, later
     * calls are ignored, so the decay in getLowBatteryPercentage keeps its original starting
     * point.
     */
    public void enterLowBattery(int battery) {
        if (!this.isLowBattery()) {
            this.battery = battery;
            this.low_battery_time = (int) (System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Deletes by address from the table named after the class, whether or not the device is bound.
     */
    public void deleteFromDB() {
        String[] whereArgs = {ble_address};
        BaseApplication.mQQCore.mDBDataController.deleteData(MemoBoxDeviceEntity.class.getSimpleName(), "ble_address=?", whereArgs);
    }
    /**
     * Removes every stored device row.
     */
    public static void clearDB() {
        BaseApplication.mQQCore.mDBDataController.clearData(MemoBoxDeviceEntity.class.getSimpleName());
    }

    public int getLowBatteryTime() {
        return low_battery_time;
    }

    public void setLowBatteryTime(int low_battery_time) {
        this.low_battery_time = low_battery_time;
    }

    /**
     * Reads the address held by the connection object, which is a different value from
     * getDeviceId's ble_address.
     */
    public String getAddress() {
        return this.connection.getAddress();
    }

    @Override
    public String getDeviceId() {
        return ble_address;
    }

    public void setDeviceId(String deviceId) {
        this.ble_address = deviceId;
    }


    /**
     * Built lazily and then cached until setUpgradeProtocolVersion changes the version.
     */
    public MemoUpgradeHandler getUpgradeHandler() {
        if (upgradeHandler == null) {
            if(upgradeProtocolVersion == 1) {
                upgradeHandler = new MemoUpgradeV1Handler(BaseApplication.getContext(), this);
            } else {
                upgradeHandler = new MemoUpgradeV2Handler(this);
            }
        }
        return upgradeHandler;
    }

    public int getBatteryVol() {
        return batteryVol;
    }

    public void setBatteryVol(int batteryVol) {
        this.batteryVol = batteryVol;
    }


    /**
     * 获取设备运行信息
     */
    public UploadDevStatusEntry getDeviceStatusInfo() {
        return deviceStatusInfo;
    }

    /**
     * 设置设备运行信息
     */
    public void setDeviceInfo(UploadDevStatusEntry devStatusEntry) {
        // devStatusEntry must be non-null, since it is used for logging before any other step.
        this.deviceStatusInfo = devStatusEntry;

        LogUtils.i(TAG, "MenoBox.System.LastTime:" + TimeUtils.getDateTime(devStatusEntry.getCurrent_time()));
        LogUtils.i(TAG, devStatusEntry.toString());

        try {
            this.uid = BaseApplication.mQQCore.mAccountManager.getUid();
            // The version is decoded first because setVersion updates deviceType, and the isGSMBox
            // check below depends on it. Each byte field is decoded only up to the valid length
            // that getByteValidLenght reports.
            setVersion(new String(devStatusEntry.getVersion(), 0, StringUtils.getByteValidLenght(devStatusEntry.getVersion()), "utf-8"));
            LogUtils.i(TAG, "Meno box version:" + getVersion());

            if(isGSMBox()){
                GSMInfoEntity gsmInfoEntity = new GSMInfoEntity();
                gsmInfoEntity.iccid = new String(devStatusEntry.getIccid(), 0, StringUtils.getByteValidLenght(devStatusEntry.getIccid()), "utf-8");
                this.gsmInfo = gsmInfoEntity;
            }

            this.name = new String(devStatusEntry.getName(), 0, StringUtils.getByteValidLenght(devStatusEntry.getName()), "utf-8");
            LogUtils.i(TAG, "Meno box name:" + this.name);

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.batteryVol = devStatusEntry.getCurrent_bat();
        // Recomputed from the new voltage using the type just updated above; resetting
        // low_battery_time to 0 then clears the low-battery state.
        this.battery = getBatteryPercentage();
        this.low_battery_time = 0;

        if(isBind()){
            saveToDB();
        }

        // 广播设备更新
        EventBus.defaultBus().post(new DeviceNameInfoUpdateEvent(this));
        EventBus.defaultBus().post(new DeviceInfoUpdateEvent(this));
    }

    @Override
    public void handleNewRecord() {
    }

    public void setVersion(String version) {
        // A null version keeps the stored firmware string but still re-runs the type analysis.
        if ((version != null) && (!version.equals(this.firmware_version))) {
            this.firmware_version = version;
        }
        analysisDeviceType();
    }

    public String getVersion() {
        return this.firmware_version;
    }

    private long last_sync_device_status_time = 0;


    public long getLastSyncDeviceStatusTime() {
        return last_sync_device_status_time;
    }

    public void setLastSyncDeviceStatusTime(long lastSyncDeviceStatusTime) {
        this.last_sync_device_status_time = lastSyncDeviceStatusTime;
    }

    public void setPermitted(boolean permitted) {
        this.permitted = permitted;
    }

    public boolean isPermitted() {
        return permitted;
    }


    public int getWriteKey() {
        // Derived from the current account uid and the address, then cached. parseFrom or
        // setWriteKey can supply it instead. If the derived key is 0, it is derived again on every
        // call.
        if (writeKey == 0) {
            // 唯一永恒的获取加锁的密钥
            byte[] scrKey = HashUtils.getBoxValidKey(BaseApplication.mQQCore.mAccountManager.getUid(), this.ble_address);
            writeKey = StringUtils.byte2int(scrKey);
        }
        return writeKey;
    }

    public void setWriteKey(int writeKey) {
        this.writeKey = writeKey;
    }


    /**
     * Only seven-day boxes return their write key; every other type returns 0.
     */
    public int getUnBindWriteKey() {
        int unBindWriteKey = 0;
        if (isSevenDayBox()) {
            unBindWriteKey = getWriteKey();
        }
        return unBindWriteKey;
    }

    @Override
    public void rename(final String name, final IOnWriteDataListener listener) {
        getConnector().getProtocolInterface().rename(name, listener);
    }

    public void sendNoSyncedAlarm() {
    }

    /**
     * 未连接时先连接盒子再发送Alarm
     */
    @Override
    public void sendAlarm(final List<BoxAlarm> alarms, final IOnWriteDataListener listener) {
        // Null alarms, an unbound device or a virtual box make this return without calling the
        // listener. Otherwise the box is connected first if needed. The sync time is recorded once
        // the send is issued, not when the write completes.
        if ((alarms != null) && isBind() && !isAppVirtualBox()) {
            if (!isConnected()) {
                connect(new IOnConnectListener() {
                    @Override
                    public void onConnected(IBleDevice device) {
                        getConnector().getProtocolInterface().sendAlarm(alarms, listener);
                        getConnection().setSyncFinishedTime(TimeUtils.getCurrentTimeInLong());
                    }

                    @Override
                    public void onConnectFailure(IBleDevice device) {
                        // The listener is called without a null check in the failure path, so
                        // callers must pass a non-null one.
                        listener.onFailure(new ConnectException());
                    }
                });
            } else {
                getConnector().getProtocolInterface().sendAlarm(alarms, listener);
                getConnection().setSyncFinishedTime(TimeUtils.getCurrentTimeInLong());
            }
        }
    }

    @Override
    public void bind(final IOnWriteDataListener listener) {
        // If already connected, protocol failures reach the caller unchanged. In the connect-first
        // path below, a bind failure becomes a BindException and a connect failure becomes a
        // ConnectException. A successful bind always leaves permitted set to true.
        if (isConnected()) {
            getConnector().getProtocolInterface().bind(new IOnWriteDataListener() {
                @Override
                public void onSuccess() {

                    if (!isPermitted()) {
                        setPermitted(true);
                    }
                    listener.onSuccess();

                }

                @Override
                public void onFailure(Exception e) {

                    listener.onFailure(e);
                }
            });
        } else {
            connect(new IOnConnectListener() {
                @Override
                public void onConnected(IBleDevice device) {
                    getConnector().getProtocolInterface().bind(new IOnWriteDataListener() {
                        @Override
                        public void onSuccess() {
                            if (!isPermitted()) {
                                setPermitted(true);
                            }
                            listener.onSuccess();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            listener.onFailure(new BindException());
                        }
                    });
                }

                @Override
                public void onConnectFailure(IBleDevice device) {
                    listener.onFailure(new ConnectException());
                }
            });
        }
    }

    @Override
    public void unbind(final IOnWriteDataListener listener) {
        // Unlike sendAlarm and bind, this does not try to connect; it fails at once with
        // ConnectException.
        if (!isConnected()) {
            listener.onFailure(new ConnectException());
        } else {
            getConnector().getProtocolInterface().unbind(listener);
        }
    }

    @Override
    public void ping(IOnWriteDataListener listener) {
        getConnector().getProtocolInterface().ping(listener);
    }

    @Override
    public void enterLowBattery(IOnWriteDataListener listener) {
        getConnector().getProtocolInterface().enterLowBattery(listener);
    }

    @Override
    public int getProtocolVersion() {
        return getConnector().getProtocolInterface().getProtocolVersion();
    }


    public void disconnect() {
        disconnect(null);
    }

    /**
     * Virtual boxes do nothing here and never call the listener. A real disconnect records its
     * time before notifying the optional listener.
     */
    public void disconnect(final IOnDisconnectListener listener) {
        if (!isAppVirtualBox()) {
            getConnector().disconnect(new IOnDisconnectListener() {
                @Override
                public void onDisconnected(IBleDevice device) {
                    // 设置断开连接时间
                    getConnection().setDisconnectedTime(TimeUtils.getCurrentTimeInLong());

                    if (listener != null) {
                        listener.onDisconnected(device);
                    }
                }

                @Override
                public void onDisconnectFailure(IBleDevice device) {
                    if (listener != null) {
                        listener.onDisconnectFailure(device);
                    }
                }
            });
        }
    }

    /**
     * 连接具体的蓝牙设备
     *
     * @param listener 监听
     */
    public void connect(final IOnConnectListener listener) {
        if (isAppVirtualBox()) {
            if (listener != null) {
                listener.onConnected(this);
            }
        } else {
            // 设置开始连接时间
            getConnection().setConnectingTime(TimeUtils.getCurrentTimeInLong());
            getConnector().connect(new IOnConnectListener() {
                @Override
                public void onConnected(IBleDevice device) {
                    // 记录连接成功时间
                    getConnection().setConnectedTime(TimeUtils.getCurrentTimeInLong());

                    if (listener != null) {
                        listener.onConnected(MemoBoxDeviceEntity.this);
                    }
                }

                @Override
                public void onConnectFailure(IBleDevice device) {
                    if (listener != null) {
                        listener.onConnectFailure(MemoBoxDeviceEntity.this);
                    }
                }
            });
        }
    }

    /**
     * Re-posts device events from the BLE layer onto the default event bus.
     */
    public void onNotify(DEvent event) {
        EventBus.defaultBus().post(event);
    }
}

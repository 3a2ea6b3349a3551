/*
 * Represents one box of a seven-box set, identified by its day position from 0 (Monday) to 6, and
 * keeps a reference to the set that owns it. Record, upgrade and long-press events it receives are
 * forwarded to that set, which posts them as coming from the whole set. Version changes are pushed
 * into the set's shared version list. Only the Monday box writes a database row, and alarms sent
 * to a single box are rewritten as custom repeats offset by its day.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceKeyLongPressedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceRecordReportEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceUpgradeEvent;
import com.jalrafen.sdk.support.eventbus.event.device.ProtocolAnalysisiErrorEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.SwitchRecord;
import com.jalrafen.sdk.support.msgobserver.business.helper.SwitchRecordNotification;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class MemoBoxSevenDeviceEntity extends MemoBoxDeviceEntity {
    private int dayPosition;
    /**
     * Owning set, which must be non-null because setVersion and onNotify call into it. Marked
     * transient, so Java serialisation leaves it out.
     */
    private transient MemoBoxSevenSetDeviceEntity parent;

    public MemoBoxSevenDeviceEntity(MemoBoxSevenSetDeviceEntity parent) {
        this.parent = parent;
    }

    public int getDayPosition() {
        return dayPosition;
    }

    public void setDayPosition(int dayPosition) {
        this.dayPosition = dayPosition;
    }

    /**
     * Copies identity, binding, battery, key, option and extra data from a stored device and
     * returns this for chaining. The setVersion call here already reaches the parent, whose
     * saveVersionList does nothing while the parent's Monday slot is still unset during
     * construction.
     */
    public MemoBoxSevenDeviceEntity parseFrom(MemoBoxDeviceEntity device) {
        this.setDeviceId(device.getDeviceId());
        this.setName(device.getName());
        this.setIsBind(device.isBind());
        this.setBattery(device.getLowBatteryPercentage());
        this.setUid(device.getUid());
        this.setLowBatteryTime(device.getLowBatteryTime());
        this.setVersion(device.getVersion());
        this.setOption(device.getOption());
        this.setPermitted(device.isPermitted());
        this.setWriteKey(device.getWriteKey());
        this.setExtraJson(device.getExtraJson());

        return this;
    }

    /**
     * Only the Monday box persists, as a plain MemoBoxDeviceEntity copy of its fields, so the
     * whole set is stored as one row under Monday's device id; boxes for other days write nothing.
     */
    @Override
    public void saveToDB() {
        if (getDayPosition() == 0) {
            MemoBoxDeviceEntity device = new MemoBoxDeviceEntity();
            device.setDeviceId(this.getDeviceId());
            device.setName(this.getName());
            device.setUid(this.getUid());
            device.setSelected(this.isSelected());
            device.setIsBind(this.isBind());
            device.setBattery(this.getLowBatteryPercentage());
            device.setLowBatteryTime(this.getLowBatteryTime());
            device.setBatteryVol(this.getBatteryVol());
            device.setVersion(this.getVersion());
            device.setOption(this.getOption());
            device.setWriteKey(this.getWriteKey());
            device.setDeviceType(this.getDeviceType());
            device.setCtime(this.getCtime());
            device.setExtraJson(this.getExtraJson());
            device.saveToDB();
            // 保存为一条设备信息
        }
    }

    /**
     * Besides storing the version, records it at this box's day index in the parent's version
     * list, which also saves the Monday row.
     */
    @Override
    public void setVersion(String version) {
        super.setVersion(version);
        parent.saveVersionList(getDayPosition(), version);
    }

    @Override
    protected void analysisDeviceType() {
        setDeviceType(DeviceType.SEVENDAYBOX);
    }

    /**
     * Routes device events: record, upgrade and long-press events go through the parent so they
     * are posted with the set as their device; a protocol parse error disconnects this box before
     * posting; anything else is posted unchanged.
     */
    @Override
    public void onNotify(DEvent event) {
        if (event instanceof DeviceKeyLongPressedEvent) {
            parent.onNotify(event);
        } else if (event instanceof DeviceRecordReportEvent) {
            ((DeviceRecordReportEvent) event).getRecordNotification().setWeekDay(getDayPosition());
            SwitchRecordNotification recordNotification = ((DeviceRecordReportEvent) event).getRecordNotification();
            ArrayList<SwitchRecord> tmpSwitchRecord = new ArrayList<>();
            for (SwitchRecord switchRecord : recordNotification.getSwitchRecordList()) {
                // Keeps only switch records whose happened time maps to this box's day, so box 2
                // drops a record that TimeUtils places on day 0. The event's notification is
                // changed in place before it reaches the parent.
                if (TimeUtils.getToday(switchRecord.getHappenedTime()) == getDayPosition()) {
                    tmpSwitchRecord.add(switchRecord);
                }
            }
            ((DeviceRecordReportEvent) event).getRecordNotification().setSwitchRecordList(tmpSwitchRecord);
            parent.onNotify(event);
        } else if (event instanceof DeviceUpgradeEvent) {
            parent.onNotify(event);
        } else if (event instanceof ProtocolAnalysisiErrorEvent) {
            this.disconnect();
            EventBus.defaultBus().post(event);
        } else {
            EventBus.defaultBus().post(event);
        }
    }

    public MemoBoxSevenSetDeviceEntity getParent() {
        return parent;
    }

    /**
     * Turns each alarm into a custom repeat tied to this box's day, working on the entity returned
     * by clone() rather than the caller's one, then hands the new list to the base sender.
     */
    @Override
    public void sendAlarm(List<BoxAlarm> alarms, IOnWriteDataListener listener) {
        List<BoxAlarm> writeAlarms = new ArrayList<>();

        // A null list is sent as an empty one.
        if (alarms == null) {
            alarms = new ArrayList<>();
        }

        for (int i = 0; i < alarms.size(); i++) {
            BoxAlarm alarm = alarms.get(i);
            BoxAlarmEntity entity = alarm.getAlarm().clone();

            entity.setRepeatCustomize();
            entity.setOtherCustomizeOffset(getDayPosition());
            writeAlarms.add(new BoxAlarm().setAlarm(entity));
        }

        super.sendAlarm(writeAlarms, listener);
    }
}

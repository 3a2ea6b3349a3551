/*
 * Read-only view of one scheduled alarm, built from stored database entities. The constructor
 * copies the alarm id, repeat type and postpone base time from a BoxAlarmEntity. It wraps an
 * optional device entity in a MemoDeviceInfo and turns each description row into a MemoMedInfo.
 * After construction nothing is changed by this class; the getters only hand back the values
 * captured then.
 */
package com.jalrafen.sdk.core.sdk;

import com.jalrafen.sdk.core.sdk.listener.MemoDeviceInfo;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

import java.util.ArrayList;
import java.util.List;

public class MemoAlarm {
    private int alarmId;
    private int mode;
    private int alarmTime;
    private List<MemoMedInfo> medList;
    private MemoDeviceInfo deviceInfo;

    public MemoAlarm(MemoBoxDeviceEntity deviceEntity, BoxAlarmEntity boxAlarmEntity, List<BoxAlarmDescEntity> boxAlarmDescEntities) {
        // The alarm time comes from the postpone base time, not from a separate trigger field.
        alarmTime = boxAlarmEntity.getPostponeBaseTime();
        this.alarmId = boxAlarmEntity.getAlarmId();
        this.mode = boxAlarmEntity.getRepeatType();
        // With no device entity, deviceInfo stays null, so callers of getDeviceInfo must handle
        // null.
        if (deviceEntity != null) {
            this.deviceInfo = new MemoDeviceInfo(deviceEntity);
        }
        // A null description list yields an empty medList rather than null, so getMedList never
        // returns null.
        int length = boxAlarmDescEntities == null ? 0 : boxAlarmDescEntities.size();
        medList = new ArrayList<>(length);
        if (boxAlarmDescEntities != null) {
            for (BoxAlarmDescEntity desc : boxAlarmDescEntities) {
                // One medicine entry per description row, in list order; the integer pill count is
                // stored as a float dosage.
                medList.add(new MemoMedInfo(desc.pillId, desc.desc, desc.pills_num));
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up in this alarm.
     */
    public List<MemoMedInfo> getMedList() {
        return medList;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public int getMode() {
        return mode;
    }

    public MemoDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public int getAlarmTime() {
        return alarmTime;
    }

    /**
     * Non-static inner class: every instance keeps a reference to the MemoAlarm that created it.
     */
    public class MemoMedInfo {
        private int id;
        private String name;
        private float dosage;

        public MemoMedInfo(int id, String name, float dosage) {
            this.id = id;
            this.name = name;
            this.dosage = dosage;

        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public float getDosage() {
            return dosage;
        }

    }
}

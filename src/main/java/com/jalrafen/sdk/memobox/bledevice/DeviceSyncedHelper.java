/*
 * Marks every unsynced alarm in the list as synced, using the current time in seconds and the
 * device's day position, and saves each one. It then posts a single AlarmSentEvent, even when
 * nothing changed.
 */
package com.jalrafen.sdk.memobox.bledevice;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.AlarmSentEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;

import java.util.List;

public class DeviceSyncedHelper {
    public static void setAlarmSynced(MemoBoxDeviceEntity deviceEntity, List<BoxAlarm> boxAlarmList) {
        // Seconds since the epoch, cast to int; one timestamp is shared by every alarm in this
        // batch.
        int updateTime = (int) (System.currentTimeMillis() / 1000);

        for (int i = 0; i < boxAlarmList.size(); i++) {
            BoxAlarm boxAlarm = boxAlarmList.get(i);
            if (boxAlarm.isUnsynced()) {
                boxAlarm.setSynced(updateTime, getDevicePos(deviceEntity));
                boxAlarm.saveToDB();
            }
        }

        EventBus.defaultBus().post(new AlarmSentEvent());
    }

    private static int getDevicePos(MemoBoxDeviceEntity memoBoxDeviceEntity) {
        int position = 0;
        // Only the two seven-day entity types carry a day position; any other device type records
        // position 0.
        if (memoBoxDeviceEntity instanceof MemoBoxSevenSetDeviceEntity) {
            position = ((MemoBoxSevenSetDeviceEntity) memoBoxDeviceEntity).getDayPosition();
        } else if (memoBoxDeviceEntity instanceof MemoBoxSevenDeviceEntity) {
            position = ((MemoBoxSevenDeviceEntity) memoBoxDeviceEntity).getDayPosition();
        }

        return position;
    }
}

package com.jalrafen.sdk.memobox;

import com.jalrafen.sdk.core.constants.AppConstants.TimeSecondsInterval;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MemoBoxSuperviseAlarmManager {
  private static final String LOG_TAG = MemoBoxSuperviseAlarmManager.class.getSimpleName();

  public MemoBoxSuperviseAlarmManager() {
  }

  /**
   * Get one alarm which is next alarm
   *
   * @param mAlarmMap daypillbox alarm info
   * @return the next alarm over all daypillboxes, or null if there is none
   */
  public BoxAlarm getCurrAlarm(Map<String, List<BoxAlarm>> mAlarmMap) {
    List<BoxAlarm> mNextAlarmList = new ArrayList<>();
    BoxAlarm nextAlarm = null;
    // A running alarm on an app virtual box is returned at once. Otherwise each box's next alarm
    // is collected for comparison below.
    for (Map.Entry<String, List<BoxAlarm>> entry : mAlarmMap.entrySet()) {
      nextAlarm = getNextAlarm(entry.getValue());
      if (nextAlarm == null) {
        continue;
      }
      mNextAlarmList.add(nextAlarm);
      if (!MemoBoxCommon.isAppVirtualBox(entry.getKey()) || !nextAlarm.isRunningAlarm()) {
        continue;
      }
      return nextAlarm;
    }

    nextAlarm = null;
    // The first collected alarm is taken unconditionally. Later ones replace it only if customize
    // is enabled and their latency time is earlier, so the result follows map iteration order.
    for (BoxAlarm alarm : mNextAlarmList) {
      if (nextAlarm == null) {
        nextAlarm = alarm;
        continue;
      }
      if (!alarm.getAlarm().isTimeAlarmCustomizeEnabled()) {
        continue;
      }
      if (nextAlarm.getAlarm().getLatencyTime() > alarm.getAlarm().getLatencyTime()) {
        nextAlarm = alarm;
      }
    }
    return nextAlarm;
  }

  /**
   * Get the next alarm in one daypillbox
   *
   * @param boxAlarms one daypillbox alarm info
   * @return the next alarm, the first one if none is due, or null for an empty list
   */
  public BoxAlarm getNextAlarm(List<BoxAlarm> boxAlarms) {
    if (boxAlarms == null || boxAlarms.size() == 0) {
      return null;
    }
    // If no alarm qualifies, the first alarm in the list is returned.
    BoxAlarm boxAlarm = boxAlarms.get(0);
    int currentUnixTime = (int) (System.currentTimeMillis() / 1000);
    // look ahead one day
    long nextUnixTime = currentUnixTime + TimeSecondsInterval.DAY;
    for (BoxAlarm alarm : boxAlarms) {
      if (alarm.getAlarm().isRepeatOff() || !alarm.getAlarm().isTimeAlarmCustomizeEnabled()
          || nextUnixTime <= alarm.getAlarm().getLatencyTime()) {
        continue;
      }
      if (alarm.isPassAlarm(currentUnixTime)) {
        continue;
      }
      nextUnixTime = alarm.getAlarm().getLatencyTime();
      boxAlarm = alarm;
    }

    return boxAlarm;
  }

  /**
   * Get MemoBoxDeviceEntity from list
   *
   * @param boxDeviceEntityList include find device
   * @param deviceID find device id
   */
  public MemoBoxDeviceEntity getDevice(List<MemoBoxDeviceEntity> boxDeviceEntityList, String deviceID) {
    // Linear scan that returns null when the id is absent. Every entry must have a non-null device
    // id.
    for (int i = 0; i < boxDeviceEntityList.size(); i++) {
      if (boxDeviceEntityList.get(i).getDeviceId().equals(deviceID)) {
        return boxDeviceEntityList.get(i);
      }
    }
    return null;
  }
}

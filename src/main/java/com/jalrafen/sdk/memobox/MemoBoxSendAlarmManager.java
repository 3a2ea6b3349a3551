/*
 * Singleton that writes alarm lists to day boxes one device at a time. addSendDevice stores the
 * alarm payload per device id and queues the device once. beginSendAlarm starts the chain if it is
 * idle, and each write callback disconnects the device where allowed and sends the next one, until
 * the queue is empty. A successful write also marks the stored alarms as synced and posts
 * AlarmSentEvent. A 10 s timeout pushes the chain on if a callback never arrives, and a logout
 * clears the queue.
 */
package com.jalrafen.sdk.memobox;

import com.squareup.otto.Subscribe;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.lib.ble.utils.TimeoutManager;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.SendAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.AlarmSentEvent;
import com.jalrafen.sdk.support.eventbus.event.LogoutEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;

import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MemoBoxSendAlarmManager implements TimeoutManager.ITimeoutable{

  private static final String TAG = MemoBoxSendAlarmManager.class.getSimpleName();
  private static MemoBoxSendAlarmManager instance;
  /**
   * Only read and written through its accessors in this class.
   */
  private boolean isFirstInit = true;
  /**
   * Set to true when sendAlarm starts and back to false only when the queue turns out empty or
   * clearQueue runs.
   */
  private boolean isSending = false;

  private Queue<MemoBoxSevenDeviceEntity> sendQueue = new ConcurrentLinkedQueue<>();
  /**
   * Keyed by device id, so a later call for the same id replaces the payload for every queued
   * device that shares that id.
   */
  private HashMap<String, SendAlarmEntity> syncAlarmMap = new HashMap<>();

  private MemoBoxSendAlarmManager() {
    register();
  }

  public static MemoBoxSendAlarmManager getInstance() {
    if(instance == null) {
      // Created on the first call; the constructor subscribes the instance to the event bus.
      instance = new MemoBoxSendAlarmManager();
    }
    return instance;
  }

  public boolean isFirstInit() {
    return isFirstInit;
  }

  public void setFirstInit(boolean firstInit) {
    isFirstInit = firstInit;
  }

  public boolean isSending() {
    return isSending;
  }

  public void addSendDevice(MemoBoxSevenDeviceEntity device, SendAlarmEntity sendAlarm) {

    if (device != null) {
      syncAlarmMap.put(device.getDeviceId(), sendAlarm);
      // Uses the entity's equals, so re-adding a queued device updates only its payload.
      if (!sendQueue.contains(device)) {
        LogUtils.i(TAG, "add queue pos = " + device.getDayPosition());
        sendQueue.add(device);
      }
    }
  }

  public void beginSendAlarm() {
    // sendAlarm cancels this at its start, so it fires only when a send was already running and no
    // callback came within 10 s.
    TimeoutManager.getInstance().scheduleTimeout(this, 10000L);

    if(!isSending) {
      sendAlarm();
    }
  }

  @Override
  public void onTimeout() {
    LogUtils.i(TAG, "onTimeout to send alarm");
    // Moves on to the next device even though the previous write may still be pending.
    sendAlarm();
  }

  private void sendAlarm() {
    // Cancels the timeout so it cannot fire while callbacks are driving the chain normally.
    TimeoutManager.getInstance().removeSchedule(this);
    isSending = true;

    MemoBoxSevenDeviceEntity device = sendQueue.poll();
    if (device == null) {
      isSending = false;
      return;
    }

    SendAlarmEntity sendAlarm = syncAlarmMap.get(device.getDeviceId());
    LogUtils.i(TAG, "begin send = " + device.getDayPosition());
    device.sendAlarm(sendAlarm.getAlarms(), new IOnWriteDataListener() {
      @Override
      public void onSuccess() {
        LogUtils.i(TAG, "send success = " + device.getDayPosition());
        disconnect(device);
        setAlarmSynced(sendAlarm.getLastTime(), device);
        // Each callback starts the next send, so writes happen one after another and never
        // overlap.
        sendAlarm();
      }

      @Override
      public void onFailure(Exception e) {
        LogUtils.i(TAG, "send onFailure = " + device.getDayPosition());
        disconnect(device);
        sendAlarm();
      }
    });
  }

  private void disconnect(MemoBoxSevenDeviceEntity device) {
    MemoBoxSevenSetDeviceEntity centerBabyDevice = (MemoBoxSevenSetDeviceEntity)
            BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(
                    device.getDeviceId());
    // Nothing is done when no set device is known or the device sits at the set's own day
    // position.
    if (centerBabyDevice == null ||
            centerBabyDevice.getDayPosition() == device.getDayPosition()) {
      return;
    }

    // don't disconnect a daypillbox that is upgrading
    if (device.getUpgradeHandler().isUpgrading()) {
      return;
    }

    // keep daypillbox at position 0 connected unless the set is permitted
    if (device.getDayPosition() != 0 ||
            centerBabyDevice.isPermitted()) {
      device.disconnect();
    }
  }

  private void setAlarmSynced(int lastAlarmId, MemoBoxSevenDeviceEntity device) {
     MemoBoxDeviceEntity centerBabyDevice  = BaseApplication.mQQCore.
            mMemoBoxDeviceManager.getDevice(device.getDeviceId());

    if (centerBabyDevice != null) {
      List<BoxAlarm> boxAlarms = BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList(centerBabyDevice.getDeviceId());
      for (BoxAlarm boxAlarm : boxAlarms) {
        // Alarms with an id up to lastAlarmId are marked synced with the current Unix seconds. For
        // example, lastAlarmId 5 marks alarms 1 to 5 and leaves alarm 6 untouched.
        if (boxAlarm.getAlarm().getAlarmId() <= lastAlarmId) {
          int ctime = (int) (System.currentTimeMillis() / 1000);
          boxAlarm.setSynced(ctime, device.getDayPosition());
          boxAlarm.saveToDB();
        }
      }
      // The event is posted even when no alarm matched.
      EventBus.defaultBus().post(new AlarmSentEvent());//设置完闹铃，吧事件发出去
    }

  }

  private void register() {
    EventBus.defaultBus().register(this);
  }

  private void clearQueue() {
    // Only the queue and the flag are reset; stored payloads stay in syncAlarmMap, and a write
    // already in progress still calls sendAlarm, which finds an empty queue.
    sendQueue.clear();
    isSending = false;
  }

  @Subscribe
  public void on(LogoutEvent event) {
    clearQueue();
  }
}

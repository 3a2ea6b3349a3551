/*
 * Sends the alarm list to each of the seven day sub-devices of a seven-set box. One cloned alarm
 * list is built per day, starting at the set's current day position. Each day whose alarms need it
 * becomes a job on a shared two-thread pool. A job writes the alarms to its day sub-device and
 * marks stored alarms as synced on success. It then disconnects that sub-device unless it must
 * stay connected, and it retries failed writes. Its worker thread stays busy until the disconnect
 * path clears the syncing flag.
 */
package com.jalrafen.sdk.memobox.bledevice;

import android.os.SystemClock;

import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.listener.IOnDisconnectListener;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.lib.ble.utils.TimeoutManager;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.AlarmSentEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 发送全部七组闹铃至box
 */
public class SevenBoxAlarmSynchro {
    private final static String TAG      = SevenBoxAlarmSynchro.class.getSimpleName();
    private static SevenBoxAlarmSynchro INSTANCE = new SevenBoxAlarmSynchro();
    private ExecutorService        executor = Executors.newFixedThreadPool(2); // 线程数量为2

    private SevenBoxAlarmSynchro() {
    }

    public static SevenBoxAlarmSynchro getInstance() {
        return INSTANCE;
    }

    public void sendAlarms(MemoBoxSevenSetDeviceEntity sevenSetDeviceEntity, List<BoxAlarm> alarms, boolean isSyncAll) {
        // 按星期依次准备闹铃并提交同步任务
        for (int weekDay = 0; weekDay < 7; weekDay++) {
            // Example: with day position 3, weekDay 0..6 gives days 3,4,5,6,0,1,2, so the current
            // day is handled first.
            int finalWeekDay = (sevenSetDeviceEntity.getDayPosition() + weekDay) % 7;
            ArrayList<BoxAlarm> newAlarms = new ArrayList<BoxAlarm>();

            boolean isSynced = true;

            for (int i = 0; i < alarms.size(); i++) {
                BoxAlarm boxAlarm = alarms.get(i);
                // Cloned so that the per-day repeat and offset settings do not change the stored
                // alarm.
                BoxAlarmEntity alarmEntity = boxAlarm.getAlarm().clone();
                alarmEntity.setRepeatCustomize();
                // 按星期设置自定义偏移
                alarmEntity.setOtherCustomizeOffset(finalWeekDay);

                // isSynced stays true only while isUnsynced returns true for every alarm on this
                // day, and the first false sticks. An empty list leaves it true, so a job is then
                // queued only when isSyncAll is set.
                if (isSynced) {
                    isSynced = boxAlarm.isUnsynced(finalWeekDay);
                }
                newAlarms.add(new BoxAlarm().setAlarm(alarmEntity));
            }

            if (isSyncAll || !isSynced) {
                executor.execute(new SyncAlarmJob(sevenSetDeviceEntity.getDevice(finalWeekDay), newAlarms));
            }
        }
    }

    private class SyncAlarmJob implements
                               Runnable, // 线程
                               TimeoutManager.ITimeoutable {

        /**
         * Allows at most three attempts: after failures, retryTime 1 and 2 resubmit the job, and
         * at 3 it stops.
         */
        private final static int            MAX_RETRY_TIME = 3;
        private int                         retryTime      = 0;

        private        MemoBoxSevenDeviceEntity device;
        private        List<BoxAlarm>           alarms;
        /**
         * Volatile because it is cleared from BLE callback threads while the worker thread polls
         * it.
         */
        private volatile boolean                syncing      = false;

        SyncAlarmJob(MemoBoxSevenDeviceEntity device, List<BoxAlarm> alarms) {
            this.device = device;
            this.alarms = alarms;
            retryTime = 0;
        }

        @Override
        public void run() {
            BleLogger.i(TAG, "send begin... Runnable: " + this + " , Device: " + device, device);
            syncing = true;

            // Taken before sending, so only alarms with ids up to this value are marked synced
            // afterwards.
            final int lastId = getLastAlarmId(alarms);
            device.sendAlarm(alarms, new IOnWriteDataListener() {
                @Override
                public void onSuccess() {
                    BleLogger.i(TAG, "send success", device);
                    setAlarmSynced(lastId, device);
                    disconnect(device);
                }

                @Override
                public void onFailure(Exception e) {
                    disconnect(device);

                    retryTime++;
                    if (retryTime < MAX_RETRY_TIME) {
                        BleLogger.e(TAG, "send fail & retry again...", device);
                        // Resubmits the same object, so retryTime carries over between attempts.
                        executor.execute(SyncAlarmJob.this);
                    } else {
                        BleLogger.i(TAG, "send fail...", device);
                    }
                }
            });

            // Holds the pool thread until a disconnect path clears the flag. With two threads, at
            // most two day writes are in progress at once.
            while (syncing) {
            }
            SystemClock.sleep(10);
            BleLogger.i(TAG, "send finish...", device);
        }

        @Override
        public void onTimeout() {
            disconnect(device);
        }

        /**
         * Returns 0 for an empty list.
         */
        private int getLastAlarmId(List<BoxAlarm> alarms) {
            int lastId = 0;
            for (BoxAlarm boxAlarm : alarms) {
                if (lastId < boxAlarm.getAlarm().getAlarmId()) {
                    lastId = boxAlarm.getAlarm().getAlarmId();
                }
            }
            return lastId;
        }


        // 断开连接
        private void disconnect(MemoBoxSevenDeviceEntity deviceEntity) {
            // getDevice maps the sub-device id to its containing set, so the cast targets the
            // parent box.
            MemoBoxSevenSetDeviceEntity setDeviceEntity = (MemoBoxSevenSetDeviceEntity) BaseApplication
                    .mQQCore.mMemoBoxDeviceManager.getDevice(deviceEntity.getDeviceId());

            // 当前所在的盒子或正在升级时不断开，直接结束同步
            if (setDeviceEntity == null ||
                    setDeviceEntity.getDayPosition() == deviceEntity.getDayPosition() ||
                    deviceEntity.getUpgradeHandler().isUpgrading()) {
                syncing = false;
                return;
            }

            // 位置为0且未获许可时不断开
            if (setDeviceEntity.getDayPosition() == 0 && !setDeviceEntity.isPermitted()) {
                syncing = false;
                return;
            }

            deviceEntity.disconnect(new IOnDisconnectListener() {
                @Override
                public void onDisconnected(IBleDevice device) {
                    syncing = false;
                }

                @Override
                public void onDisconnectFailure(IBleDevice device) {
                    syncing = false;
                }
            }); // 断开BT连接
        }

        private void setAlarmSynced(int lastAlarmId, MemoBoxSevenDeviceEntity deviceEntity) {
            // Example: with lastAlarmId 12, stored alarms 5 and 12 get the current time in seconds
            // for this day position and are saved, while alarm 15 is left unchanged.
            MemoBoxDeviceEntity parenDevice = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(deviceEntity.getDeviceId());
            List<BoxAlarm> boxAlarms = BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList(parenDevice.getDeviceId());
            for (BoxAlarm boxAlarm : boxAlarms) {
                if (boxAlarm.getAlarm().getAlarmId() <= lastAlarmId) {
                    int ctime = (int) (System.currentTimeMillis() / 1000);
                    boxAlarm.setSynced(ctime, deviceEntity.getDayPosition());
                    boxAlarm.saveToDB();
                }
            }

            EventBus.defaultBus().post(new AlarmSentEvent());
        }
    }


}

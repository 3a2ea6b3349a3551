/*
 * Collects constants, code tables and static helpers used across the memobox package. The two work
 * methods expand one BoxAlarm into its reminder check times. Each time goes to a caller-supplied
 * AlarmPointRunnable, and the methods count how many calls return true. A single static
 * MemoBoxLocalConfig holds the local alarm version, the highest message sequence and the latest
 * record time. setBoxConfig swaps that object in, and each setter writes its change straight back
 * with saveToDB.
 */
package com.jalrafen.sdk.memobox;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxLocalConfig;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;

public class MemoBoxCommon {

    /**
     * One minute in milliseconds.
     */
    public static final int CHECK_CONNECT_TIMEOUT = 1 * 60 * 1000;
    /**
     * Thirty seconds in milliseconds.
     */
    public static final int CONNECT_KEEP_ALIVE = 30 * 1000;
    /**
     * Battery bounds in millivolts, with one min and max pair each for plain, GSM and minibox
     * boxes.
     */
    public static final int MIN_CALC_BATTERY_MILL_VOL = 2400;
    public static final int MAX_CALC_BATTERY_MILL_VOL = 3000;
    public static final int MAX_CALC_BATTERY_MILL_VOL_GSM = 4000;
    public static final int MIN_CALC_BATTERY_MILL_VOL_GSM = 3600;
    public static final int MIN_CALC_BATTERY_MILL_VOL_MINIBOX = 3700;
    public static final int MAX_CALC_BATTERY_MILL_VOL_MINIBOX = 4000;
    public static final int RECORD_TYPE_UNSURE_VALUE = 0xFF;
    public static final int ALARM_NOT_REMIND = 0;
    public static final int ALARM_IS_REMIND = 1;
    public static final int LOW_BATTERY_LEVEL = 10;
    public static final int LOWEST_BATTERY_LEVEL = 2;

    public static final int TAKE_NOW_TIME = 240;
    /**
     * One day in seconds, 86,400.
     */
    public static final int TAKEN_TIME_RANGE = 60 * 60 * 24;
    /**
     * Twelve hours in seconds, 43,200.
     */
    public static final int UNREAD_RECORD_TIME_RANGE = 60 * 60 * 12;
    public static final int UNREAD_RECORD_LIMIT = 50;

    public static final String SYNC_DEVICE_STA = "STA";
    public static final String SYNC_DEVICE_END = "END";

    public static final String VIRTUAL_BOX_DEVICE_ID;

    static {
        // A six-byte address that is zero except for its first byte, converted once into the id
        // that isAppVirtualBox compares against.
        byte[] mVirtualBoxAddr = new byte[6];
        mVirtualBoxAddr[0] = 1;
        VIRTUAL_BOX_DEVICE_ID = MemoDeviceUtils.convertToDiviceId(mVirtualBoxAddr);
    }

    public static String getAlarmModeString(boolean appAlarmMode, emAlarmModeBox modeBox) {

        String result = "";
        // Switching on a null mode throws NullPointerException, so the null that
        // emAlarmModeBox.valueOf returns for unknown numbers must not reach here; BOX_SMART with
        // app mode true gives "Mode-App:true,Mode-Box:1.BOX_SMART".
        switch (modeBox) {
            case BOX_NORMAL:
                result = "Mode-App:" + appAlarmMode + ",Mode-Box:" + modeBox.getNumber() + "." + modeBox;
                break;
            case BOX_SMART:
                result = "Mode-App:" + appAlarmMode + ",Mode-Box:" + modeBox.getNumber() + "." + modeBox;
                break;
            case BOX_INTENSE:
                result = "Mode-App:" + appAlarmMode + ",Mode-Box:" + modeBox.getNumber() + "." + modeBox;
                break;
            default:
                result = "Mode-App:" + appAlarmMode + ",Mode-Box:" + modeBox.getNumber()
                        + ".Others" + ":" + modeBox;
                break;
        }
        return result;
    }

    // 是否是虚拟Device
    public static boolean isAppVirtualBox(String deviceId) {
        // Calls equals on the constant, so a null deviceId returns false.
        return VIRTUAL_BOX_DEVICE_ID.equals(deviceId);
    }

    /**
     * Walks days 0 to getRepeatDays()-1. In app mode a day counts if it is enabled or the alarm
     * repeats every two days, and it gets a point every 1,200 seconds from the begin check point
     * while below the latency range, plus the sense-end and app-miss-again points. A 3,600-second
     * range gives 3 + 2 = 5 calls per day. In box mode only enabled days get the begin and
     * sense-end points. Returns how many calls returned true.
     */
    public static int workAlarmPoint(BoxAlarm alarm, AlarmPointRunnable runnable) {
        int result = 0;
        int dayCount = alarm.getAlarm().getRepeatDays();
        if (alarm.getAlarm().isAlarmModeApp()) {
            for (int day_index = 0; day_index < dayCount; day_index++) {
                if (alarm.getAlarm().isRepeatEveryTwoday() || alarm.getAlarm().isTimeAlarmCustomizeEnabled(day_index)) {
                    final int alarmTimeRemindRangeTime = alarm.getAlarm().getLatencyRangeTime();
                    for (int i = 0; i * 20 * 60 < alarmTimeRemindRangeTime; i++) {    // one check point every 20 minutes within the latency range
                        // alarm point
                        int alarm_clock = alarm.getAlarm().getTimeAlarmBegCheckPoint(day_index) + i * 20 * 60;
                        if (runnable.run(alarm, alarm_clock, day_index)) result++;
                    }
                    if (runnable.run(alarm, alarm.getAlarm().getTimeSenseEndCheckPoint(day_index), day_index))
                        result++;
                    if (runnable.run(alarm, alarm.getAlarm().getTimeAlarmAppMissAgainCheckPoint(day_index), day_index))
                        result++;
                }
            }
        } else {
            for (int day_index = 0; day_index < dayCount; day_index++) {
                if (alarm.getAlarm().isTimeAlarmCustomizeEnabled(day_index)) {
                    // alarm point
                    if (runnable.run(alarm, alarm.getAlarm().getTimeAlarmBegCheckPoint(day_index), day_index))
                        result++;
                    if (runnable.run(alarm, alarm.getAlarm().getTimeSenseEndCheckPoint(day_index), day_index))
                        result++;
                }
            }
        }
        return result;
    }

    /**
     * Every call uses the next alarm weekday as its day index. From the postpone base time it
     * emits one point every 1,200 seconds below the latency range, then base plus the range and
     * base plus 7,200 seconds. A 2,400-second range gives base, base+1,200, base+2,400 and
     * base+7,200. Returns how many calls returned true.
     */
    public static int workAlarmPostpone(BoxAlarm alarm, AlarmPointRunnable runnable) {
        int result = 0;
        int day_index = alarm.getAlarm().getAlarmTimeNextWeekDay();
        final int alarmTimeRemindRangeTime = alarm.getAlarm().getLatencyRangeTime();
        for (int i = 0; i * 20 * 60 < alarmTimeRemindRangeTime; i++) {
            int alarm_clock = alarm.getAlarm().getPostponeBaseTime() + i * 20 * 60;
            if (runnable.run(alarm, alarm_clock, day_index)) result++;
        }
        if (runnable.run(alarm, alarm.getAlarm().getPostponeBaseTime() + alarm.getAlarm().getLatencyRangeTime(), day_index))
            result++;
        if (runnable.run(alarm, alarm.getAlarm().getPostponeBaseTime() + 60 * 60 * 2, day_index))
            result++;
        return result;
    }

    public static int getLocalAlarmVersion() {

        // Reads the in-memory config only; no database read happens here.
        return mBoxConfig.local_alarm_version;

    }

    public static void setLocalAlarmVersion(int alarmVersion) {

        mBoxConfig.local_alarm_version = alarmVersion;
        mBoxConfig.saveToDB();

    }
    public static void incrementLocalAlarmVersion(int alarmVersion) {

        // Adds the argument instead of 1, so passing 0 only saves the config again.
        mBoxConfig.local_alarm_version += alarmVersion;
        mBoxConfig.saveToDB();

    }

    public static long getMaxMessageSeq() {
        return mBoxConfig.max_message_seq;
    }

    public static void setMaxMessageSeq(long maxMessageSeq) {
        mBoxConfig.max_message_seq = maxMessageSeq;
        mBoxConfig.saveToDB();
    }

    public static void setBoxConfig(MemoBoxLocalConfig config) {
        // Replaces the shared config without saving it; later setters save through the new object.
        mBoxConfig = config;
    }

    public static void setMaxRecordMillisTime(long max_millis_time) {
        mBoxConfig.max_record_millis = max_millis_time;
        mBoxConfig.saveToDB();
    }

    /**
     * Shared by every static accessor; until setBoxConfig runs it is a newly constructed entity.
     */
    private static MemoBoxLocalConfig mBoxConfig = new MemoBoxLocalConfig();

    public interface FriendOption{
        /**
         * The values are distinct bits (1, 2, 4), so several options can be combined in one int.
         */
        int FO_DO_NOT_SEND_ALARM = 1;
        int FO_DO_NOT_RECV_ALARM = 2;
        int FO_CAN_NOT_GET_MY_RECORD = 4;     // Ta不能查看我的用药
    }

    public interface Friend {
        int IS_ADDED      = 0;
        int IS_WAITING    = 1;
    }
    public interface Message {
        int MSG_IS_PENDING = 0;
        int MSG_IS_FINISHED = 1;
    }
    public interface ErrCode{
        int SUCCESS = 0;
        int DEVICE_IS_NOT_CONNECTED = 1;
        int UPGRAD_INFO_IS_NULL     = 100;
        int UPGRADING_IS_INPROGRESS  = 101;
    }

    public interface Alarm{
        int SUCCESS = 0;
        int ALARM_TIME_CONFLICT = 1;
        int ALARM_TIME_INVALID  = 2;
        int DEVICE_IS_NOT_CONNECTED = 3;
        int ALARM_IS_NOT_EXIST      = 4;
        int DEVICE_IS_NOT_EXIST      = 5;
    }

    public enum emAlarmModeBox {

        BOX_NORMAL(0),
        BOX_SMART(1),
        BOX_INTENSE(2),
        ;

        public final static int BOX_NORMAL_VALUE = 0;
        public final static int BOX_SMART_VALUE = 1;
        public final static int BOX_INTENSE_VALUE = 2;

        /**
         * Maps a stored number to its constant, alongside the built-in valueOf(String); unknown
         * numbers are logged and return null instead of throwing.
         */
        public static emAlarmModeBox valueOf(int value) {
            switch (value) {
                case BOX_NORMAL_VALUE:
                    return BOX_NORMAL;
                case BOX_SMART_VALUE:
                    return BOX_SMART;
                case BOX_INTENSE_VALUE:
                    return BOX_INTENSE;
                default:
                    LogUtils.e("MemoBoxCommon", "emAlarmModeBox.valueOf(int value:" + value);
                    return null;
            }
        }

        /**
         * Returns the number passed to the constructor, which matches the *_VALUE constants above.
         */
        public int getNumber() {
            return value;
        }

        private int value;

        private emAlarmModeBox(int index) {
            this.value = index;
        }
    }

    /**
     * Called once for each computed check time, with the day that time belongs to; the work
     * methods count the calls that return true.
     */
    public interface AlarmPointRunnable {
        boolean run(BoxAlarm boxAlarm, int groupTime, int dayIndex);
    }
}

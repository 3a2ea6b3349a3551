/*
 * Holds one stored pill-box alarm and does its time arithmetic in whole seconds: the first time
 * set, the next due time, a postponed time, a repeat type, seven per-weekday offsets and a mode
 * number. getBaseAlarmTimeBy puts the time of day of alarm_time_init onto the day of a given
 * instant, and most scheduling methods build on it, adding weekday offsets, a pre-sense interval
 * before and a latency range after. initBaseTimeWithOffset, initBaseTimeSame or parseFrom must
 * fill alarm_time_init before the next-time methods give useful results. The methods that move
 * alarm_time_next also reset alarm_time_temp to it, so any pending postpone is dropped. Sync and
 * upload fields carry status flags, and saveToDB hands the record to the application's database
 * controller.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AppConstants.TimeSecondsInterval;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;
import com.jalrafen.sdk.utils.common.lang.GMTime;
import com.jalrafen.sdk.utils.tools.HashUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

/**
 * Rows are unique on alarm_id and a conflicting insert replaces the old row, so adding the same
 * alarm again overwrites it; equals and hashCode use the same key.
 */
@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = {"alarm_id"})
public class BoxAlarmEntity extends Entity implements Comparable<BoxAlarmEntity> {
    private static final String LOG_TAG = "[Alarm]" + BoxAlarmEntity.class.getSimpleName();
    // Returned by getCreator so the ParcelableObject base can rebuild instances of this class.
    public static com.jalrafen.sdk.support.data.db.basedata.ParcelableObject.CreatorImpl<BoxAlarmEntity> CREATOR = new com.jalrafen.sdk.support.data.db.basedata.ParcelableObject.CreatorImpl(BoxAlarmEntity.class);
    // Number of a MemoBoxCommon.emAlarmModeBox value; isAlarmModeBoxSmart tests for 1 and
    // isAlarmModeBoxIntense for 2.
    public int option = 0;
    private String ble_address;
    private int time_diff;
    private int alarm_id;
    private int alarm_time_init;
    private int alarm_time_next;
    // Postponed due time; getPostponeBaseTime uses it only while it is later than alarm_time_next.
    private int alarm_time_temp;
    private int repeat_type;  //0:off; 2:each day; 3:customize; 4:every two days

    // Seven per-weekday offsets in seconds, reached only through setCustomizeOffset and
    // getCustomizeOffset by weekday index mod 7; a value outside the MIN_TIME_DIFF..MAX_TIME_DIFF
    // range disables that day for repeat type 3.
    private int time_custom_offset0 = 0;
    private int time_custom_offset1 = 0;
    private int time_custom_offset2 = 0;
    private int time_custom_offset3 = 0;
    private int time_custom_offset4 = 0;
    private int time_custom_offset5 = 0;
    private int time_custom_offset6 = 0;

    public int pill_kind_num;

    public int last_remind_time;

    public int last_taken_time;

    public int is_remind;

    // Bit set of synced items built by setSyncToDevice; cleared with last_sync_time by
    // clearSyncStatus.
    public int is_sync_to_device = 0;
    public int last_sync_time = 0;

    public int is_upload_completed = 0;
    public int last_upload_time = 0;

    public BoxAlarmEntity() {
    }

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return BoxAlarmEntity.CREATOR;
    }

    private int getAlarmTimeInit() {
        return alarm_time_init;
    }

    // Subtracts the getTimeFromZeroClock part of the given instant and adds that of
    // alarm_time_init; e.g. with parts 54000 and 30600 the result is nowTimeSeconds minus 23400,
    // the alarm's time of day on that same day.
    private int getBaseAlarmTimeBy(int nowTimeSeconds) {
        return nowTimeSeconds - TimeUtils.getTimeFromZeroClock(nowTimeSeconds) + TimeUtils.getTimeFromZeroClock(getAlarmTimeInit());
    }

    public int getBaseAlarmTimeByToday() {
        return getBaseAlarmTimeBy(GMTime.now().toTimeSeconds());
    }

    // Depends on both ble_address (app virtual box or not) and the box mode in option, so changing
    // either changes every window end computed from it.
    public int getLatencyRangeTime() {
        return SDKSetting.Alarm.getAlarmSubSenseIntervalSeconds(this.isAlarmModeApp(), MemoBoxCommon.emAlarmModeBox.valueOf(option));
    }

    // alarm_id is taken from the current time, so two alarms created in the same id unit would
    // share a row under the REPLACE constraint.
    public void initEveryDayAlarm(String deviceId) {
        LogUtils.d(LOG_TAG, "initEveryDayAlarm", "{bleAddress:" + deviceId);
        this.alarm_id = GMTime.now().toTimeSecondsForAlarmID();
        this.repeat_type = 2;
        this.ble_address = deviceId;
        initBaseTimeWithOffset(GMTime.now().toTimeSeconds());
        LogUtils.d(LOG_TAG, "initEveryDayAlarm", "}");
    }

    public int getAlarmTimeNextWeekDay() {
        return GMTime.from(getAlarmTimeNext()).getWeekDayIndexLoc();
    }

    // diffdays is how many days ahead the wanted weekday lies from the weekday of alarm_time_next,
    // from 0 to 6; e.g. wanted 1 and current 5 give (1 - 5 + 7) % 7 = 3 days, and the day's offset
    // is added only when that day is enabled.
    private int getCustomizeAlarmBeginTime(int localWeekIndex) {
        int todayBaseAlarmTime = getAlarmTimeNext();
        int todayWeekDayIndex = GMTime.from(todayBaseAlarmTime).getWeekDayIndexLoc();
        int diffdays = (localWeekIndex - todayWeekDayIndex + 7) % 7;
        return isTimeAlarmCustomizeEnabled(localWeekIndex) ? diffdays * TimeSecondsInterval.DAY + todayBaseAlarmTime + getCustomizeOffset(localWeekIndex) : todayBaseAlarmTime + diffdays * TimeSecondsInterval.DAY;
    }

    // Returns -1 when repeat_type is not 2, 3 or 4; derived methods such as
    // getWeekDayAnticipatonTime add to that -1 without checking.
    public int getWeekDayAlarmBeginTime(int weekDay) {
        int result = -1;
        switch (repeat_type) {
            case 2:
                result = getPostponeBaseTime();
                break;
            case 3:
                result = getCustomizeAlarmBeginTime(weekDay);
                break;
            case 4:
                result = getPostponeBaseTime();
                break;
            default:
                LogUtils.e(LOG_TAG, "getWeekDayAlarmBeginTime(int weekDay)", "Invalid repeat_type:" + repeat_type + ",ChinaWeekIndex:" + weekDay);
                break;
        }
        return result;
    }

    public int getWeekDayAlarmBeginTime() {
        return getWeekDayAlarmBeginTime(GMTime.from(getAlarmTimeNext()).getWeekDayIndexLoc());
    }

    // For repeat type 3, a weekday start that falls before alarm_time_next on a different GMT
    // weekday is moved one week later, so the check point never lands in a week already passed;
    // types 2 and 4 ignore the index.
    public int getTimeAlarmBegCheckPoint(int chinaWeekIndex) {
        int result = -1;
        switch (repeat_type) {
            case 2:
                result = getPostponeBaseTime();
                break;
            case 3:
                result = getCustomizeAlarmBeginTime(chinaWeekIndex);
                if (result < alarm_time_next) {
                    if (GMTime.from(result).getWeekDayIndexGmt() != GMTime.from(alarm_time_next).getWeekDayIndexGmt()) {
                        result += TimeSecondsInterval.WEEK;  //Add a week
                    }
                }
                break;
            case 4:
                result = getPostponeBaseTime();
                break;
            default:
                LogUtils.e(LOG_TAG, "getWeekDayAlarmBeginTime(int chinaWeekIndex)", "Invalid repeat_type:" + repeat_type + ",ChinaWeekIndex:" + chinaWeekIndex);
                break;
        }
        return result;
    }

    public int getTimeSenseEndCheckPoint(int chinaWeekIndex) {
        return getTimeAlarmBegCheckPoint(chinaWeekIndex) + getLatencyRangeTime();
    }

    public int getTimeAlarmAppMissAgainCheckPoint(int chinaWeekIndex) {
        return getTimeAlarmBegCheckPoint(chinaWeekIndex) + 7200;
    }

    public int getWeekDayAnticipatonTime(int weekDay) {
        return getWeekDayAlarmBeginTime(weekDay) - SDKSetting.Alarm.getAlarmPreSenseIntervalSeconds(isAlarmModeApp(), option);
    }

    public int getWeekDayAlarmEndTime(int weekDay) {
        return getWeekDayAlarmBeginTime(weekDay) + getLatencyRangeTime();
    }

    // Without an enabled day the plain alarm_time_next is returned, ignoring any postpone;
    // otherwise the later of temp and next gets the offset of next's weekday, which stays 0 for
    // types 2 and 4 after the init methods clear all offsets.
    public int getPostponeBaseTime() {
        int result = alarm_time_next;
        if (!isTimeAlarmCustomizeEnabled()) {
            return result;
        }

        if (alarm_time_temp > alarm_time_next) result = alarm_time_temp;

        result += getCustomizeOffset(getAlarmTimeNextWeekDay());   //CUSTOMIZE
        return result;
    }

    public int getAnticipatonTime() {
        return getAlarmTimeNext() - SDKSetting.Alarm.getAlarmPreSenseIntervalSeconds(this.isAlarmModeApp(), this.option);
    }

    public int getAnticipatonTimeForPostpone() {
        return getPostponeBaseTime() - SDKSetting.Alarm.getAlarmPreSenseIntervalSeconds(this.isAlarmModeApp(), this.option);
    }

    // For every-two-days alarms on an off day, the window opens one DAY later than the plain
    // anticipation time.
    public int getTimeSenseBeg() {
        if (this.isRepeatEveryTwoday() && !checkAlarmTwoDayEnable(alarm_time_next)) //two days
            return getAnticipatonTime() + TimeSecondsInterval.DAY;
        return getAnticipatonTime();
    }

    // Same off-day shift as getTimeSenseBeg, but from the due time itself rather than the earlier
    // sense start.
    public int getTimeAlarmBeg() {
        if (this.isRepeatEveryTwoday() && !checkAlarmTwoDayEnable(alarm_time_next)) //two days
            return alarm_time_next + TimeSecondsInterval.DAY;
        return this.alarm_time_next;
    }

    public int getLatencyTime() {
        return getPostponeBaseTime() + getLatencyRangeTime();
    }

    // Count of days covered per cycle: 1 for types 2 and 4, 7 for type 3, and -1 after logging for
    // any other value.
    public int getRepeatDays() {
        int result = -1;
        switch (repeat_type) {
            case 2:
                result = 1;  // everyday 1 day
                break;
            case 3:
                result = 7;  // customizable weekdays 7 days
                break;
            case 4:
                result = 1;  // every two days 1 time
                break;
            default:
                LogUtils.e(LOG_TAG, "getRepeatDays", "Invalid repeat_type:" + repeat_type);
                break;
        }
        return result;
    }
    public String getDeviceId() {
        return ble_address;
    }

    public void setDeviceId(String deviceId) {
        LogUtils.i(LOG_TAG, "setDeviceId", "this.bleAddress:" + ble_address + ",new bleAddress:" + deviceId);
        this.ble_address = deviceId;
    }

    public int getAlarmTimeNext() {
        return alarm_time_next;
    }

    // Only types 2 to 4 get a new next time, but alarm_time_temp is reset to alarm_time_next in
    // every case, so an invalid type still clears a postpone.
    public int refreshNextAlarmTime() {
        LogUtils.i(LOG_TAG, "befor refreshNextAlarmTime alarm_time_next:" + TimeUtils.getDateTime(alarm_time_next));
        switch (repeat_type) {
            case 2:
            case 3:
            case 4:
                alarm_time_next = this.getNextBaseAlarmTime();
                break;
            default:
                LogUtils.e(LOG_TAG, "refreshNextAlarmTime", "Invalid repeat_type:" + repeat_type);
                break;
        }
        alarm_time_temp = alarm_time_next;
        LogUtils.i(LOG_TAG, "refreshNextAlarmTime after alarm_time_next:" + TimeUtils.getDateTime(alarm_time_next));
        return alarm_time_next;
    }

    public int initNextTimeBySaveAlarm() {
        // Rounds down to a whole minute, e.g. 125 seconds past a minute's start becomes 120, to
        // match the minute-rounded alarm_time_init.
        int nowTimeSeconds = GMTime.now().toTimeSeconds() / 60 * 60; //秒数取整
        int nowBaseAlarmTime = getBaseAlarmTimeBy(nowTimeSeconds);
        int weekDay = GMTime.from(nowBaseAlarmTime).getWeekDayIndexGmt();

        int nowAlarmStartTime = getWeekDayAlarmBeginTime(weekDay);
        // If the alarm for today has already started (or starts this exact second), the next one
        // is the same time tomorrow; otherwise it stays today.
        if (nowAlarmStartTime <= nowTimeSeconds) {
            alarm_time_next = getBaseAlarmTimeBy(nowTimeSeconds) + TimeSecondsInterval.DAY;
        } else {
            alarm_time_next = getBaseAlarmTimeBy(nowTimeSeconds);
        }
        LogUtils.e("testAlarm", "nowTimeSeconds:" + TimeUtils.getDateTime(nowTimeSeconds) + ", nowBaseAlarmTime:" + TimeUtils.getDateTime(nowBaseAlarmTime) + ", weekDay:" + weekDay + ", alarm_time_next:" + alarm_time_next + ", nowAlarmStartTime:" + TimeUtils.getDateTime(nowAlarmStartTime));
        alarm_time_temp = alarm_time_next;
        return alarm_time_next;
    }

    // When alarm_time_next is still in the future on another GMT weekday, the search starts from
    // it instead of now, so a next time already pushed ahead is not pulled back to today.
    private int getNextBaseAlarmTime() {
        int nowTimeSeconds = GMTime.now().toTimeSeconds();
        if(alarm_time_next > nowTimeSeconds && GMTime.from(alarm_time_next).getWeekDayIndexGmt() != GMTime.from(nowTimeSeconds).getWeekDayIndexGmt()){
            nowTimeSeconds = alarm_time_next;
        }
        return getNextBaseAlarmTime(nowTimeSeconds);
    }

    // Builds the day's window end as base, plus the weekday offset when that day is enabled, plus
    // the latency range; if that end is before time the result is the next day's base, else this
    // day's base, so an alarm still inside its window keeps today.
    private int getNextBaseAlarmTime(int time) {
        int nowBaseAlarmTime = getBaseAlarmTimeBy(time);
        int weekDay = GMTime.from(nowBaseAlarmTime).getWeekDayIndexGmt();
        int nowAlarmEndTime = 0;

        if (!isTimeAlarmCustomizeEnabled(weekDay)) {
            nowAlarmEndTime = nowBaseAlarmTime + getLatencyRangeTime();
        } else {
            nowAlarmEndTime = getCustomizeOffset(weekDay) + nowBaseAlarmTime + getLatencyRangeTime();
        }
        LogUtils.e(BoxAlarmEntity.LOG_TAG, "getNextBaseAlarmTime=" + TimeUtils.getDateTime(nowBaseAlarmTime) + ", nowAlarmEndTime:" + TimeUtils.getDateTime(nowAlarmEndTime));
        return nowAlarmEndTime < time ? getBaseAlarmTimeBy(time) + TimeSecondsInterval.DAY : getBaseAlarmTimeBy(time);
    }

    // alarm_time_init drops the seconds, e.g. 90 becomes 60, while alarm_time_next keeps the exact
    // value until a roll; all seven offsets are cleared to 0.
    public void initBaseTimeWithOffset(int alarmTimeSecods) {
        time_diff = TimeUtils.getCurrentTzOffset();
        alarm_time_init = alarmTimeSecods / 60 * 60;
        alarm_time_next = alarmTimeSecods;
        for (int i = 0; i < 7; i++) {
            setCustomizeOffset(i, 0);
        }

        int nowTime = GMTime.now().toTimeSeconds() ;
        // A time not later than now is rolled forward by whole days through rollToNextAlarm, which
        // also sets alarm_time_temp.
        if (alarmTimeSecods <= nowTime) {
            alarm_time_next = rollToNextAlarm(nowTime);
        }

        alarm_time_temp = alarm_time_next;
    }

    // Same setup as initBaseTimeWithOffset but with no roll forward, so a past time stays as given
    // in both next and temp.
    public void initBaseTimeSame(int alarmTimeSecods) {
        time_diff = TimeUtils.getCurrentTzOffset();
        alarm_time_init = alarmTimeSecods / 60 * 60;
        alarm_time_next = alarmTimeSecods;
        alarm_time_temp = alarmTimeSecods;

        for (int i = 0; i < 7; i++) {
            setCustomizeOffset(i, 0);
        }
    }

    public boolean isTimeAlarmCustomizeEnabled() {
        return isTimeAlarmCustomizeEnabled(GMTime.from(getAlarmTimeNext()).getWeekDayIndexLoc());
    }

    // Starts as true, so an unknown repeat type counts as enabled after logging; type 4 ignores
    // weekDay and tests the parity of the day of alarm_time_next.
    public boolean isTimeAlarmCustomizeEnabled(int weekDay) {
        boolean result = true;
        switch (repeat_type) {
            case 2:
                result = true;
                break;
            case 3:
                int diff = getCustomizeOffset(weekDay);
                result = (diff >= AppConstants.TimeSpecial.MIN_TIME_DIFF && diff <= AppConstants.TimeSpecial.MAX_TIME_DIFF);
                break;
            case 4:
                result = checkAlarmTwoDayEnable(getAlarmTimeNext()); //two days
                break;
            default:
                LogUtils.e(LOG_TAG, "isTimeAlarmCustomizeEnabled", ",Invalid  repeat_type:" + repeat_type + ",weekDay:" + weekDay);
                break;
        }
        return result;
    }

    // Counts whole days between the day starts of nowTime and alarm_time_init; an even count is an
    // alarm day, e.g. 4 days apart gives true and 3 gives false. A nowTime of 0 means the current
    // time.
    public boolean checkAlarmTwoDayEnable(int nowTime) {
        if(nowTime == 0)
            nowTime = GMTime.now().toTimeSeconds();
        int diff_days = Math.abs(nowTime - TimeUtils.getTimeFromZeroClock(nowTime) - (getAlarmTimeInit() - TimeUtils.getTimeFromZeroClock(getAlarmTimeInit()))) / TimeSecondsInterval.DAY;
        return diff_days % 2 == 0;
    }

    // When targetTime is later, whole days are added until next passes it; e.g. target at next
    // plus 1.5 DAY gives (1 + 1) days, so next becomes next plus 2 DAY. Types other than 2 to 4
    // leave next unchanged but still reset alarm_time_temp.
    public int rollToNextAlarm(int targetTime) {
        LogUtils.e(BoxAlarmEntity.LOG_TAG, "alarm_time_next：" + alarm_time_next + "， rollToNextAlarm(int targetTime)", "{targetTime:" + TimeUtils.getDateTime(targetTime)+","+targetTime);
        switch (repeat_type) {
            case 2:
            case 3:
            case 4:
                if (targetTime > alarm_time_next)
                    alarm_time_next += ((targetTime - alarm_time_next) / TimeSecondsInterval.DAY + 1) * TimeSecondsInterval.DAY;  // next day
                else
                    alarm_time_next += ((alarm_time_next - targetTime) / TimeSecondsInterval.DAY + 1) * TimeSecondsInterval.DAY;
                break;
            default:
                break;
        }
        alarm_time_temp = alarm_time_next;
        LogUtils.e(LOG_TAG, "rollToNextAlarm(int targetTime)",  "}alarm_time_next:" + TimeUtils.getDateTime(alarm_time_next));
        return alarm_time_next;
    }

    // The offset of weekDay itself is left as it was, so callers set that day's offset separately.
    public void setOtherCustomizeOffset(int weekDay) {
        for (int i = 0; i < 7; i++) {
            if (i == weekDay)
                continue;
            // an offset far outside +-3h marks the day as disabled
            setCustomizeOffset(i, AppConstants.TimeSpecial.DISABLE_TIME);
        }
    }

    // A negative weekDay leaves a negative remainder in Java, hits the default branch and changes
    // nothing.
    public void setCustomizeOffset(int weekDay, int offset) {
        switch (weekDay % 7) {
            case 0:
                time_custom_offset0 = offset;
                break;
            case 1:
                time_custom_offset1 = offset;
                break;
            case 2:
                time_custom_offset2 = offset;
                break;
            case 3:
                time_custom_offset3 = offset;
                break;
            case 4:
                time_custom_offset4 = offset;
                break;
            case 5:
                time_custom_offset5 = offset;
                break;
            case 6:
                time_custom_offset6 = offset;
                break;
            default:
                break;
        }
    }

    // Returns -1 and logs for a negative index; -1 may also fall within the valid offset range, so
    // callers cannot tell it from a real offset.
    public int getCustomizeOffset(int chinaWeekIndex) {
        int result = -1;
        switch (chinaWeekIndex % 7) {
            case 0:
                result = time_custom_offset0;
                break;
            case 1:
                result = time_custom_offset1;
                break;
            case 2:
                result = time_custom_offset2;
                break;
            case 3:
                result = time_custom_offset3;
                break;
            case 4:
                result = time_custom_offset4;
                break;
            case 5:
                result = time_custom_offset5;
                break;
            case 6:
                result = time_custom_offset6;
                break;
            default:
                LogUtils.e(LOG_TAG, "getCustomizeOffset", "Invalid chinaWeekIndex:" + chinaWeekIndex);
                break;
        }
        return result;
    }

    public int getTimeAlarmInit() {
        return alarm_time_init;
    }

    public int getTimeAlarmTemp() {
        return alarm_time_temp;
    }

    // Changes only the postpone time; the next refresh, roll or init overwrites it with
    // alarm_time_next.
    public BoxAlarmEntity setTempPostponeTime(int postponeTime) {
        alarm_time_temp = postponeTime;
        return this;
    }

    public void setAlarmModeBox(MemoBoxCommon.emAlarmModeBox alarmMode) {
        option = alarmMode.getNumber();
    }

    public MemoBoxCommon.emAlarmModeBox getAlarmModeBox() {
        return MemoBoxCommon.emAlarmModeBox.valueOf(option);
    }

    // App mode follows from ble_address alone, not from option, so setDeviceId can switch an alarm
    // between app and box intervals.
    public boolean isAlarmModeApp() {
        return MemoBoxCommon.isAppVirtualBox(ble_address);
    }

    public boolean isAlarmModeBoxSmart() {
        return option == 1;
    }

    public boolean isAlarmModeBoxIntense() {
        return option == 2;
    }

    public void enableSmartMode() {
        this.setAlarmModeBox(MemoBoxCommon.emAlarmModeBox.BOX_SMART);
    }

    // Both disable methods set BOX_NORMAL, so disabling smart mode also ends intense mode and the
    // reverse.
    public void disableSmartMode() {
        this.setAlarmModeBox(MemoBoxCommon.emAlarmModeBox.BOX_NORMAL);
    }

    public void enableIntenseMode() {
        this.setAlarmModeBox(MemoBoxCommon.emAlarmModeBox.BOX_INTENSE);
    }

    public boolean isIntenseMode() {
        return option == MemoBoxCommon.emAlarmModeBox.BOX_INTENSE.getNumber();
    }

    public void disableIntenseMode() {
        this.setAlarmModeBox(MemoBoxCommon.emAlarmModeBox.BOX_NORMAL);
    }

    public boolean isRepeatOff() {
        return this.repeat_type == 0;
    }

    // Unlike the repeat setters, this one writes the record to the database at once.
    public void shutdown() {
        repeat_type = 0;
        saveToDB();
        LogUtils.d(LOG_TAG, "shutdown", "}repeat_type:" + repeat_type);
    }

    public boolean isRepeatEveryday() {
        return this.repeat_type == 2;
    }

    public boolean isRepeatWeekday() {
        return this.repeat_type == 3;
    }

    public boolean isRepeatEveryTwoday() {
        return this.repeat_type == 4;
    }

    public BoxAlarmEntity setLastTakenTime(int lastTakenTime) {
        last_taken_time = lastTakenTime;
        return this;
    }

    public int getAlarmId() {
        return alarm_id;
    }

    public BoxAlarmEntity setAlarmId(int alarm_id) {
        this.alarm_id = alarm_id;
        return this;
    }

    public int getTime_diff() {
        return time_diff;
    }

    public void setTime_diff(int time_diff) {
        this.time_diff = time_diff;
    }

    public int getRepeatType() {
        return repeat_type;
    }

    public BoxAlarmEntity setRepeatEveryDay() {
        repeat_type = 2;
        LogUtils.d(LOG_TAG, "setRepeatEveryDay", "}repeat_type:" + repeat_type);
        return this;
    }

    public BoxAlarmEntity setRepeatCustomize() {
        repeat_type = 3;
        LogUtils.d(LOG_TAG, "setRepeatCustomize", "}repeat_type:" + repeat_type);
        return this;
    }

    public BoxAlarmEntity setRepeatEverytWoday() {
        repeat_type = 4;
        LogUtils.d(LOG_TAG, "setRepeatEverytWoday", "}repeat_type:" + repeat_type);
        return this;
    }

    public int getLastUploadTime() {
        return last_upload_time;
    }

    public BoxAlarmEntity setLastUploadTime(int last_upload_time) {
        this.last_upload_time = last_upload_time;
        return this;
    }

    public int getLastSyncTime() {
        return last_sync_time;
    }

    public BoxAlarmEntity setLastSyncTime(int last_sync_time) {
        this.last_sync_time = last_sync_time;
        return this;
    }

    // Marks the upload done and stamps it with timeNow; clearUploadStatus undoes both.
    public BoxAlarmEntity setUploadCompleted(int timeNow) {
        this.is_upload_completed = 1;
        this.last_upload_time = timeNow;
        return this;
    }

    // Sets one bit per item and keeps earlier bits, e.g. itemCount 3 ORs in 8; Java masks the
    // shift count to 0..31, so itemCount 32 sets bit 0 again.
    public BoxAlarmEntity setSyncToDevice(int timeNow, int itemCount) {
        this.is_sync_to_device |= 1 << itemCount;
        this.last_sync_time = timeNow;
        return this;
    }

    public void clearUploadStatus() {
        this.is_upload_completed = 0;
        this.last_upload_time = 0;
    }

    public void clearSyncStatus() {
        this.is_sync_to_device = 0;
        this.last_sync_time = 0;
    }

    // For type 3, the weekday index is added so that weekdays sharing one trigger time get codes
    // that differ by their index; other types return -1 after logging.
    public int getRequestCode(int chinaWeekIndex, int triggerAtSeconds){
        int result = -1;
        switch (repeat_type) {
            case 2:
            case 4:
                // The code derives from hashCode, which is the alarm_id.
                result = HashUtils.getRequestCode(this.hashCode(),triggerAtSeconds);
                break;
            case 3:
                result = HashUtils.getRequestCode(this.hashCode(),triggerAtSeconds) + chinaWeekIndex;
                break;
            default:
                LogUtils.e(LOG_TAG, "getRequestCode", "Invalid repeat_type:" + repeat_type + ",ChinaWeekIndex:" + chinaWeekIndex + ",triggerAtSeconds:" + TimeUtils.getDateTime(triggerAtSeconds));
                break;
        }
        return result;
    }

    // Only for every-two-days alarms, re-anchors alarm_time_init to today at the same time of day,
    // which restarts the even and odd day count in checkAlarmTwoDayEnable from today.
    public void resetAlarmTimeInitToToday() {
        if(repeat_type == 4){
            int nowTime = GMTime.now().toTimeSeconds();
            alarm_time_init = nowTime - TimeUtils.getTimeFromZeroClock(nowTime) + TimeUtils.getTimeFromZeroClock(alarm_time_init);
            LogUtils.e(LOG_TAG,  "resetAlarmTimeInitToToday:" + alarm_time_init);
        }
    }

    // Orders alarms by time of day of alarm_time_init only; adding DAY and taking the remainder
    // folds any value in (-DAY, DAY) into [0, DAY). Two alarms at the same time of day compare as
    // 0 even with different alarm_id.
    @Override
    public int compareTo(BoxAlarmEntity boxAlarmEntity) {
        int v1 = (TimeUtils.getTimeFromZeroClock(getAlarmTimeInit()) + TimeSecondsInterval.DAY) % TimeSecondsInterval.DAY;
        int v2 = (TimeUtils.getTimeFromZeroClock(boxAlarmEntity.getAlarmTimeInit()) + TimeSecondsInterval.DAY) % TimeSecondsInterval.DAY;
        return v1 == v2 ? 0 : v1 < v2 ? -1 : 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a subclass instance never equals a
        // BoxAlarmEntity with the same alarm_id.
        if (o == null || getClass() != o.getClass()) return false;

        BoxAlarmEntity that = (BoxAlarmEntity) o;

        if (alarm_id != that.alarm_id) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Only alarm_id, as in equals.
        int result = this.alarm_id;
        return result;
    }

    // The row is keyed by alarm_id under the REPLACE clause, so saving an existing alarm updates
    // it.
    public void saveToDB(){
        BaseApplication.mQQCore.mDBDataController.addEntity(this);
    }

    // Copies the alarm definition, postpone, mode and reminder fields; the sync and upload fields
    // are not copied and keep their defaults in the copy.
    @Override
    public BoxAlarmEntity clone() {
        BoxAlarmEntity newEntity = new BoxAlarmEntity();
        newEntity.alarm_id = this.alarm_id;
        newEntity.ble_address = this.ble_address;
        newEntity.repeat_type = this.repeat_type;
        LogUtils.d(LOG_TAG, "clone", "}repeat_type:" + repeat_type);
        newEntity.alarm_time_init = this.alarm_time_init;
        newEntity.alarm_time_next = this.alarm_time_next;

        newEntity.time_custom_offset0 = this.time_custom_offset0;
        newEntity.time_custom_offset1 = this.time_custom_offset1;
        newEntity.time_custom_offset2 = this.time_custom_offset2;
        newEntity.time_custom_offset3 = this.time_custom_offset3;
        newEntity.time_custom_offset4 = this.time_custom_offset4;
        newEntity.time_custom_offset5 = this.time_custom_offset5;
        newEntity.time_custom_offset6 = this.time_custom_offset6;

        newEntity.time_diff = this.time_diff;
        newEntity.pill_kind_num = this.pill_kind_num;

        newEntity.last_remind_time = this.last_remind_time;
        newEntity.last_taken_time = this.last_taken_time;

        newEntity.is_remind = this.is_remind;
        newEntity.option = this.option;
        newEntity.alarm_time_temp = this.alarm_time_temp;
        return newEntity;
    }

    // Both init and next come from the device's next alarm time, and temp matches next.
    public void parseFrom(String deviceId, MemoBox.AlarmSetting alarmSetting) {
        this.time_diff = alarmSetting.getTimeDiff();
        this.pill_kind_num = alarmSetting.getAlarmDescCount();
        this.ble_address = deviceId;
        this.alarm_id = alarmSetting.getAlarmId();
        this.option = alarmSetting.getOption();
        this.repeat_type = alarmSetting.getRepeatType();
        this.alarm_time_init = alarmSetting.getNextAlarmTime();
        this.alarm_time_next = alarmSetting.getNextAlarmTime();
        this.alarm_time_temp = this.alarm_time_next;
        // Offsets are taken only when exactly seven entries arrive, one per weekday index; any
        // other count keeps the offsets already stored.
        if (alarmSetting.getCustomizeInfoCount() == 7) {
            for (int i = 0; i < 7; i++) {
                setCustomizeOffset(i, alarmSetting.getCustomizeInfo(i).getOffset());
            }
        }
    }

    public void setAlarm_time_init(int alarm_time_init) {
        this.alarm_time_init = alarm_time_init;
    }

    @Override
    public String toString() {
        return "BoxAlarmEntity{" +
                "ble_address='" + ble_address + '\'' +
                ", time_diff=" + time_diff +
                ", alarm_id=" + alarm_id +
                ", alarm_time_init=" + alarm_time_init +
                ", alarm_time_next=" + alarm_time_next +
                ", alarm_time_temp=" + alarm_time_temp +
                ", option=" + option +
                ", repeat_type=" + repeat_type +
                ", time_custom_offset0=" + time_custom_offset0 +
                ", time_custom_offset1=" + time_custom_offset1 +
                ", time_custom_offset2=" + time_custom_offset2 +
                ", time_custom_offset3=" + time_custom_offset3 +
                ", time_custom_offset4=" + time_custom_offset4 +
                ", time_custom_offset5=" + time_custom_offset5 +
                ", time_custom_offset6=" + time_custom_offset6 +
                ", pill_kind_num=" + pill_kind_num +
                ", last_remind_time=" + last_remind_time +
                ", last_taken_time=" + last_taken_time +
                ", is_remind=" + is_remind +
                ", is_sync_to_device=" + is_sync_to_device +
                ", last_sync_time=" + last_sync_time +
                ", is_upload_completed=" + is_upload_completed +
                ", last_upload_time=" + last_upload_time +
                '}';
    }
}

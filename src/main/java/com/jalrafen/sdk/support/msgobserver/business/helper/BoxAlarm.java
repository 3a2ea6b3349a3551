/*
 * Holds one device-stored alarm as a BoxAlarmEntity, plus its pill description rows, optional
 * take-now detail records and a device. It moves that alarm between the MemoBox protobuf
 * AlarmSetting, the local database and Android parcels. Incoming bytes go through
 * parseFromAlarmSetting into parseFrom, which builds the entity and its descriptions; outgoing
 * settings come from toMemoBoxAlarmSetting or toPbArray. The database methods key child rows by
 * the entity's alarm id, so the entity must be set before calling them. The remaining checks
 * compare the entity's next, postpone, anticipation and latency times, or the newest detail
 * record, against a time in seconds.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AppConstants.TimeSecondsInterval;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxRecordDetailEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.utils.common.lang.GMTime;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * 闹钟(用于设备存储用)
 */
public class BoxAlarm implements Comparable<BoxAlarm>, Parcelable
{
    private static final String LOG_TAG = "[Alarm]" + BoxAlarm.class.getSimpleName();

    /**
     * Rebuilds an alarm through the private Parcel constructor, which reads the fields in the same
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<BoxAlarm> CREATOR = new Parcelable.Creator<BoxAlarm>()
    {
        @Override
        public BoxAlarm createFromParcel(Parcel source)
        {
            return new BoxAlarm(source);
        }

        @Override
        public BoxAlarm[] newArray(int size)
        {
            return new BoxAlarm[size];
        }
    };

    /**
     * Deep-copies the entity and each description through their own clone methods, while the copy
     * shares the device reference; a null description list stays null on the copy.
     */
    @Override
    public BoxAlarm clone()
    {
        BoxAlarm s = new BoxAlarm();
        s.mAlarm = mAlarm.clone();

        if (mAlarmDescList != null)
        {
            s.mAlarmDescList = new ArrayList<>();
            for (BoxAlarmDescEntity desc : this.mAlarmDescList)
            {
                s.mAlarmDescList.add(desc.clone());
            }
        }

        s.mDevice = this.mDevice;

        return s;
    }

    /**
     * Returns null when no alarm entity is set, otherwise an unbuilt builder, so callers can still
     * change it before build(). The time difference sent is the device's current time zone offset
     * at call time, not the offset stored in the entity.
     */
    public MemoBox.AlarmSetting.Builder toMemoBoxAlarmSetting()
    {
        MemoBox.AlarmSetting.Builder builder = null;
        if (this.getAlarm() != null)
        {
            builder = MemoBox.AlarmSetting.newBuilder();
            builder.setNextAlarmTime(this.getAlarm().getAlarmTimeNext());
            builder.setRepeatType(MemoBox.emRepeatType.valueOf(this.getAlarm().getRepeatType()).getNumber());
            builder.setAlarmId(this.getAlarm().getAlarmId());
            builder.setTimeDiff(TimeUtils.getCurrentTzOffset());
            builder.setOption(this.getAlarm().getAlarmModeBox().getNumber());
            List<BoxAlarmDescEntity> descEntityList = this.getAlarmDescList();
            if (descEntityList != null)
            {
                for (BoxAlarmDescEntity item : descEntityList)
                {
                    MemoBox.AlarmDesc.Builder descBuilder = MemoBox.AlarmDesc.newBuilder();
                    descBuilder.setDesc(item.desc);
                    descBuilder.setPillDose(item.pills_num);

                    // Format fields are added only when non-null and MD5 fields only when
                    // non-empty, so those unset fields are simply left off the message.
                    if (item.image_format != null)
                    {
                        descBuilder.setImageFormat(item.image_format);
                    }

                    if (!StringUtils.isEmpty(item.image_md5))
                    {
                        descBuilder.setImageMd5(ByteString.copyFrom(item.image_md5));
                    }

                    if (item.thumbnail_format != null)
                    {
                        descBuilder.setThumbnailFormat(item.thumbnail_format);
                    }

                    if (!StringUtils.isEmpty(item.thumbnail_md5))
                    {
                        descBuilder.setThumbnailMd5(ByteString.copyFrom(item.thumbnail_md5));
                    }

                    builder.addAlarmDesc(descBuilder.build());
                }
            }

            // Weekday repeats always send seven customize entries, one per weekday index 0 to 6,
            // each carrying that day's enabled flag and offset.
            if (getAlarm().isRepeatWeekday())
            {
                for (int i = 0; i < 7; i++)
                {
                    MemoBox.AlarmCustomize.Builder innerBuilder = MemoBox.AlarmCustomize.newBuilder();
                    innerBuilder.setEnable(this.getAlarm().isTimeAlarmCustomizeEnabled(i));
                    innerBuilder.setOffset(getAlarm().getCustomizeOffset(i));
                    builder.addCustomizeInfo(innerBuilder.build());
                }
            }
        }
        return builder;
    }

    /**
     * Serializes the built setting to bytes, or returns null when there is no alarm entity.
     */
    public byte[] toPbArray()
    {
        MemoBox.AlarmSetting.Builder builder = this.toMemoBoxAlarmSetting();
        return builder == null ? null : builder.build().toByteArray();
    }

    /**
     * Null or empty input is ignored. A stream that fails to parse is only printed and leaves this
     * object unchanged, because parseFrom runs only after parsing succeeds.
     */
    public void parseFromAlarmSetting(String bleAddress, byte[] protoStream)
    {
        if (protoStream == null || protoStream.length == 0) return;

        MemoBox.AlarmSetting alarmSetting;
        try
        {
            alarmSetting = MemoBox.AlarmSetting.parseFrom(protoStream);
            this.parseFrom(bleAddress, alarmSetting);
        } catch (InvalidProtocolBufferException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the entity with one parsed from the setting. The description list is rebuilt only
     * when the parsed pill_kind_num is positive; otherwise any earlier list is kept. Each new
     * description takes the device and alarm id of the new entity.
     */
    public void parseFrom(String deviceId, MemoBox.AlarmSetting setting)
    {
        BoxAlarmEntity alarmEntity = new BoxAlarmEntity();
        alarmEntity.parseFrom(deviceId, setting);
        this.setAlarm(alarmEntity);

        if (alarmEntity.pill_kind_num > 0)
        {
            List<BoxAlarmDescEntity> pillDescList = new ArrayList<>();
            for (MemoBox.AlarmDesc desc : setting.getAlarmDescList())
            {
                BoxAlarmDescEntity pillEntity = new BoxAlarmDescEntity();
                pillEntity.parseFrom(alarmEntity.getDeviceId(), alarmEntity.getAlarmId(), desc);
                pillDescList.add(pillEntity);
            }
            this.setAlarmDescList(pillDescList);
        }
    }

    private BoxAlarmEntity mAlarm;  // 闹钟
    private List<BoxAlarmDescEntity> mAlarmDescList;  // 吃药描述
    /**
     * Take-now detail records in append order; the take-now checks read only the last element.
     */
    private List<BoxRecordDetail> mDetailList;

    /**
     * Cached device; getDevice overwrites it from the device manager on every call.
     */
    private MemoBoxDeviceEntity mDevice;


    public BoxAlarmEntity getAlarm()
    {
        return mAlarm;
    }

    public BoxAlarm setAlarm(BoxAlarmEntity alarm)
    {
        mAlarm = alarm;
        return this;
    }

    public List<BoxAlarmDescEntity> getAlarmDescList()
    {
        return mAlarmDescList;
    }

    /**
     * A null argument is stored as an empty list, so the description list is non-null right after
     * this call.
     */
    public BoxAlarm setAlarmDescList(List<BoxAlarmDescEntity> alarmDescList)
    {
        if (alarmDescList == null)
        {
            mAlarmDescList = new ArrayList<>();
        } else
        {
            mAlarmDescList = alarmDescList;
        }
        return this;
    }

    /**
     * Looks the device up by the entity's device id on each call and caches the result; requires
     * an alarm entity to be set.
     */
    public MemoBoxDeviceEntity getDevice()
    {
        mDevice = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(this.getAlarm().getDeviceId());
        return mDevice;
    }

    public BoxAlarm setDevice(MemoBoxDeviceEntity device)
    {
        mDevice = device;
        return this;
    }

    /**
     * Two alarms are equal when their entities are equal or both null; descriptions, details and
     * device are ignored, which matches hashCode.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BoxAlarm alarm = (BoxAlarm) o;

        return !(mAlarm != null ? !mAlarm.equals(alarm.mAlarm) : alarm.mAlarm != null);

    }

    @Override
    public int hashCode()
    {
        return mAlarm != null ? mAlarm.hashCode() : 0;
    }

    /**
     * Does nothing without an entity. Saves the entity first, then replaces the description rows
     * and detail rows for this alarm id: old rows are deleted, and each current item is stamped
     * with the id and saved. For alarm id 7, every row with alarm_id "7" is rewritten. A null list
     * leaves its table untouched, while an empty list only deletes that table's rows.
     */
    public void saveToDB()
    {
        if (mAlarm != null)
        {
            mAlarm.saveToDB();

            if (mAlarmDescList != null)
            {
                String[] args = new String[]{String.format("%d", mAlarm.getAlarmId())};
                BaseApplication.mQQCore.mDBDataController.deleteData(BoxAlarmDescEntity.class.getSimpleName(), "alarm_id=?", args);  // 先删除旧的药片名称

                for (BoxAlarmDescEntity desc : mAlarmDescList)
                {
                    desc.alarm_id = mAlarm.getAlarmId();
                    desc.saveToDB();
                }
            }

            if (mDetailList != null)
            {
                String[] args = new String[]{String.format("%d", mAlarm.getAlarmId())};
                BaseApplication.mQQCore.mDBDataController.deleteData(BoxRecordDetailEntity.class.getSimpleName(), "alarm_id=?", args);

                for (BoxRecordDetail item : mDetailList)
                {
                    BoxRecordDetailEntity detail = item.toEntity();
                    detail.alarm_id = mAlarm.getAlarmId();
                    detail.saveToDB();
                }
            }
        }

    }

    /**
     * Deletes the entity row matching both device address and alarm id, then all description rows
     * with that alarm id; requires an entity.
     */
    public void removeFromDB()
    {
        String[] args = new String[]{mAlarm.getDeviceId(), String.format("%d", mAlarm.getAlarmId())};
        BaseApplication.mQQCore.mDBDataController.deleteData(BoxAlarmEntity.class.getSimpleName(), "ble_address=? and alarm_id=?", args);

        args = new String[]{String.format("%d", mAlarm.getAlarmId())};
        BaseApplication.mQQCore.mDBDataController.deleteData(BoxAlarmDescEntity.class.getSimpleName(), "alarm_id=?", args);
    }

    /**
     * Deletes every alarm row and description row stored for one device address.
     */
    public static void removeFromDB(String bleAddress)
    {
        String[] args = new String[]{bleAddress};
        BaseApplication.mQQCore.mDBDataController.deleteData(BoxAlarmEntity.class.getSimpleName(), "ble_address=? ", args);
        BaseApplication.mQQCore.mDBDataController.deleteData(BoxAlarmDescEntity.class.getSimpleName(), "ble_address=? ", args);
    }

    /**
     * Joins each description as name, " x", count and a newline. For example, entries A with 2 and
     * B with 1 give "A x2\nB x1\n"; no descriptions give an empty string.
     */
    public String getAlarmDesc()
    {
        String desc = "";
        if (mAlarmDescList == null || mAlarmDescList.size() == 0)
        {
            desc = "";
        } else
        {
            for (BoxAlarmDescEntity pill : mAlarmDescList)
            {
                desc += pill.desc + " x" + pill.pills_num + "\n";
            }
        }

        return desc;
    }

    /**
     * Returns only the first description's name, or an empty string when there are none.
     */
    public String getAlarmPillName()
    {

        String name = "";
        if (mAlarmDescList == null || mAlarmDescList.size() == 0)
        {
            name = "";
        } else
        {
            name = mAlarmDescList.get(0).desc;
        }

        return name;
    }

    /**
     * Ordering is delegated entirely to the entities, so both alarms need a non-null entity.
     */
    @Override
    public int compareTo(BoxAlarm another)
    {
        return this.mAlarm.compareTo(another.mAlarm);
    }

    public List<BoxRecordDetail> getDetailList()
    {
        return mDetailList;
    }

    public BoxAlarm setDetailList(List<BoxRecordDetail> detailList)
    {
        if (detailList == null)
        {
            mDetailList = new ArrayList<>();
        } else
        {
            mDetailList = detailList;
        }
        return this;
    }

    /**
     * Creates the list on first use, so appending works before any list has been set.
     */
    public BoxAlarm appendDetail(BoxRecordDetail detail)
    {
        if (mDetailList == null)
        {
            mDetailList = new ArrayList<>();
        }
        mDetailList.add(detail);
        return this;
    }

    /**
     * True when the temporary alarm time lies after the next scheduled alarm time.
     */
    public boolean isTempPostpone()
    {
        return mAlarm.getTimeAlarmTemp() > mAlarm.getAlarmTimeNext();
    }

    /**
     * Finds the local-time weekday index of the next alarm time and returns the customize offset
     * stored for that weekday.
     */
    public int getOffsetBaseAlarmTime()
    {
        int weekdayIndex = GMTime.from(mAlarm.getAlarmTimeNext()).getWeekDayIndexLoc();
        return mAlarm.getCustomizeOffset(weekdayIndex);
    }

    /**
     * Future means the postpone base time is still after the given second.
     */
    public boolean isFutureAlarm(int timeInSeconds)
    {
        return mAlarm.getPostponeBaseTime() > timeInSeconds;
    }

    /**
     * Passed means the given second is already after the latency time.
     */
    public boolean isPassAlarm(int timeInSeconds)
    {
        return timeInSeconds > mAlarm.getLatencyTime();
    }

    /**
     * Running means repeating is not off, customizing is enabled, and the time lies in the
     * half-open window from the postpone anticipation time up to, but not including, the latency
     * time.
     */
    public boolean isRunningAlarm(int timeInSeconds)
    {
        return !mAlarm.isRepeatOff()
                && mAlarm.isTimeAlarmCustomizeEnabled()
                && mAlarm.getAnticipatonTimeForPostpone() <= timeInSeconds
                && timeInSeconds < mAlarm.getLatencyTime();
    }

    public boolean isRunningAlarm()
    {

        // Current wall-clock time truncated to whole seconds.
        int timeInSeconds = (int) (System.currentTimeMillis() / 1000L);

        return isRunningAlarm(timeInSeconds);
    }

    /**
     * Counts as postponed only when the postpone base time is more than 240 seconds past the next
     * alarm time. For example, next 1000 with base 1300 gives 1060 > 1000 and is postponed; base
     * 1200 gives 960 and is not.
     */
    public boolean isPostponed()
    {
        return mAlarm.getPostponeBaseTime() - 240 > mAlarm.getAlarmTimeNext();
    }

    public boolean isEnablePostponed()
    {
        // Requires the postpone base to exceed the next alarm time plus the weekday offset by more
        // than 150 minutes (9000 seconds). For example, next 0, offset 600 and base 9700 leave
        // 9100, which passes.
        return mAlarm.getPostponeBaseTime() - mAlarm.getAlarmTimeNext() - getOffsetBaseAlarmTime() > 150 * 60;
    }

    /**
     * 判断是否可点击补吃
     */
    public boolean canTakeNow()
    {
        // Only the newest detail record matters. A type 4 record less than 240 seconds old blocks
        // taking now; anything else allows it, including an empty or null list.
        long currentTimeInSeconds = System.currentTimeMillis() / 1000L;

        if (mDetailList != null && mDetailList.size() != 0)
        {
            BoxRecordDetail detail = mDetailList.get(mDetailList.size() - 1);
            if (detail.getDetailType() == 4 && currentTimeInSeconds - detail.getActionTime() < 240)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True while the newest record is type 4 and under 120 seconds old. Together with
     * isComfirmTakeNow, this splits that record's first 240 seconds into 0–119 and 120–239. At 100
     * s old: click true, confirm false. At 200 s: click false, confirm true. At 300 s: both false,
     * and canTakeNow is true.
     */
    public boolean isClickTakeNow()
    {

        boolean isClickTakeNowed = false;
        long currentTimeInSeconds = System.currentTimeMillis() / 1000L;

        if (mDetailList != null && mDetailList.size() != 0)
        {
            BoxRecordDetail detail = mDetailList.get(mDetailList.size() - 1);
            if (detail.getDetailType() == 4 && currentTimeInSeconds - detail.getActionTime() < 120)
            {
                return true;
            }
        }

        return isClickTakeNowed;
    }

    /**
     * Covers the second window, from 120 up to 239 seconds after the newest type 4 record.
     */
    public boolean isComfirmTakeNow()
    {

        boolean isComfirmTakeNowed = false;
        long currentTimeInSeconds = System.currentTimeMillis() / 1000L;

        if (mDetailList != null && mDetailList.size() != 0)
        {
            BoxRecordDetail detail = mDetailList.get(mDetailList.size() - 1);
            if (detail.getDetailType() == 4
                    && currentTimeInSeconds - detail.getActionTime() >= 120
                    && currentTimeInSeconds - detail.getActionTime() < 240)
            {
                return true;
            }
        }

        return isComfirmTakeNowed;
    }

    public boolean isUploadCompleted()
    {
        // Upload counts as complete only when the flag is exactly 1.
        return mAlarm.is_upload_completed == 1;
    }

    public int getTzOffset()
    {
        return mAlarm.getTime_diff();
    }

    /**
     * Overwrites the entity's stored offset with the device's current time zone offset.
     */
    public void setTzOffset()
    {
        mAlarm.setTime_diff(TimeUtils.getCurrentTzOffset());
    }

    public void setUploadCompleted(int timeInSeconds)
    {
        mAlarm.setUploadCompleted(timeInSeconds);
    }

    public boolean isUnsynced()
    {
        // Any flag value other than exactly 1 counts as unsynced.
        return mAlarm.is_sync_to_device != 1;
    }

    /**
     * Turns the flag into its binary digit string, converts that with StringUtils.parseStrToBytes,
     * and tests whether the entry at index equals 1. An index beyond the converted length returns
     * false.
     */
    public boolean isUnsynced(int index)
    {
        String binaryValue = Integer.toBinaryString(mAlarm.is_sync_to_device);
        byte[] bytes = StringUtils.parseStrToBytes(binaryValue);

        if (index + 1 <= bytes.length)
        {
            return bytes[index] == 1;
        }

        return false;
    }

    public void setSynced(int timeInSeconds, int index)
    {
        mAlarm.setSyncToDevice(timeInSeconds, index);
    }

    /**
     * 重置补吃记录
     */
    public void clearDetail()
    {
        // Deletes this alarm's detail rows only.
        mDetailList = new ArrayList<>();
        String[] args = new String[]{String.format("%d", mAlarm.getAlarmId())};
        BaseApplication.mQQCore.mDBDataController.deleteData(BoxRecordDetailEntity.class.getSimpleName(), "alarm_id=?", args);
    }

    /**
     * 清除上传、同步状态并重置补吃记录
     */
    public void clearStatus()
    {
        // Clears the entity's upload and sync status, then empties the details both in memory and
        // in the database.
        this.getAlarm().clearUploadStatus();
        this.getAlarm().clearSyncStatus();
        this.clearDetail();
    }

    /**
     * 删除所有数据
     */
    public static void clearTable()
    {
        // Empties the alarm and description tables for every device.
        BaseApplication.mQQCore.mDBDataController.clearData(BoxAlarmEntity.class.getSimpleName());
        BaseApplication.mQQCore.mDBDataController.clearData(BoxAlarmDescEntity.class.getSimpleName());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes entity, description list, detail list and device in this order; the Parcel
        // constructor must read them back in the same order.
        dest.writeParcelable(this.mAlarm, flags);
        dest.writeTypedList(mAlarmDescList);
        dest.writeTypedList(mDetailList);
        dest.writeParcelable(this.mDevice, flags);
    }

    public BoxAlarm()
    {
    }

    private BoxAlarm(Parcel in)
    {
        this.mAlarm = in.readParcelable(BoxAlarmEntity.class.getClassLoader());
        // A list written as null by writeTypedList reads back as null here, not as an empty list.
        this.mAlarmDescList = in.createTypedArrayList(BoxAlarmDescEntity.CREATOR);
        this.mDetailList = in.createTypedArrayList(BoxRecordDetail.CREATOR);
        this.mDevice = in.readParcelable(MemoBoxDeviceEntity.class.getClassLoader());
    }

    /**
     * Asks MemoBoxCommon.workAlarmPoint to run the callback for this alarm and treats a positive
     * result as a match. Repeat types 2 and 4 match when a point's time of day (its seconds modulo
     * TimeSecondsInterval.DAY) equals the input's. Type 3 additionally needs the point's weekday
     * index to equal the input's GMT weekday index. Other types are logged and never match.
     */
    public boolean validIsTriggerTime(final int triggerTimeSecondsInput)
    {
        // Declared final so the anonymous callback can read it.
        final int finalNowDayOfWeekIndex = GMTime.from(triggerTimeSecondsInput).getWeekDayIndexGmt();

        int result = MemoBoxCommon.workAlarmPoint(this, new MemoBoxCommon.AlarmPointRunnable()
        {
            @Override
            public boolean run(BoxAlarm input, int triggerTimeSecondsPoint, int dayOfWeekIndex)
            {
                switch (input.getAlarm().getRepeatType())
                {
                    case 2:
                    case 4:
                        if (triggerTimeSecondsPoint % TimeSecondsInterval.DAY == triggerTimeSecondsInput % TimeSecondsInterval.DAY)
                        {
                            return true;
                        }
                        break;
                    case 3:
                        if (finalNowDayOfWeekIndex == dayOfWeekIndex)
                        {
                            if (triggerTimeSecondsPoint % TimeSecondsInterval.DAY == triggerTimeSecondsInput % TimeSecondsInterval.DAY)
                            {
                                return true;
                            }
                        }
                        break;
                    default:
                        LogUtils.e(LOG_TAG, "validIsTriggerTime", "Invalid repeat_type:" + input.getAlarm().getRepeatType());
                        break;
                }

                return false;
            }
        });

        return result > 0;
    }

    /**
     * Uses the same positive-result test through workAlarmPostpone, but matches on time of day
     * alone for every repeat type, so any point an exact multiple of TimeSecondsInterval.DAY away
     * from the input matches.
     */
    public boolean validIsTriggerTimeForPostpone(final int triggerTimeSecondsInput)
    {

        int result = MemoBoxCommon.workAlarmPostpone(this, new MemoBoxCommon.AlarmPointRunnable()
        {
            @Override
            public boolean run(BoxAlarm input, int triggerTimeSecondsPoint, int dayOfWeekIndex)
            {
                return triggerTimeSecondsPoint % TimeSecondsInterval.DAY == triggerTimeSecondsInput % TimeSecondsInterval.DAY;
            }
        });

        return result > 0;
    }

}

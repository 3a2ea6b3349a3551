/*
 * Models one box event record and converts it between four forms: the own-record and friend-record
 * database entities, the MemoBox protobuf record exchanged with the server, and an Android Parcel.
 * Timed detail entries live in a list that becomes one RecordDetailList blob for the database and
 * a nested message for the server, while alarm data sits in a BoxAlarm holder. display_time is
 * derived lazily, with zero meaning not yet computed, and is taken from the latest detail or from
 * the alarm's next time depending on action. milli_time acts as the record's identity for
 * equality, hashing and database deletion, whereas update_time drives natural ordering and the
 * new/update distinction.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxRecordManager;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxRecordEntity;
import com.jalrafen.sdk.support.data.db.struct.FriendBoxRecordEntity;
import com.jalrafen.sdk.utils.tools.Assertion;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BoxRecord implements Comparable<BoxRecord>, Parcelable {

    private final static String LOG_TAG = "[Alarm]" + BoxRecord.class.getSimpleName();

    /**
     * Identity of the record: equals, hashCode and deleteFromDB all key on this value, and it is
     * sent to the server as op_param.
     */
    private long milli_time;
    /**
     * Derived time shown for the record; 0 means not yet computed, and getDisplayTime fills it on
     * first read.
     */
    private int display_time;
    /**
     * Action codes as tested by the predicates below: 0 open, 1 taken, 2 missed, 3 skip, 255
     * unsure.
     */
    private int action;
    private String desc;
    private String deviceId;
    private String box_name;
    /**
     * 1 marks a deletion; with 0, isNew and isUpdate tell records apart by comparing milli_time
     * with update_time.
     */
    private int op;
    /**
     * Message time of the last change; compareTo orders records by it.
     */
    private long update_time;
    private byte[] data;
    /**
     * Read time; 0 means unread.
     */
    private int rtime;
    /**
     * toMemoBoxRecordBuilder, canMarkToTaken and calcDisplayTime for missed or unsure records
     * dereference this holder, so it must stay non-null there.
     */
    private BoxAlarm mBoxAlarm;
    /**
     * May be null; serialization turns an empty list into null, so a reloaded record never holds
     * an empty list.
     */
    private List<BoxRecordDetail> mDetailList;
    /**
     * Together with is_upload_completed (1 means uploaded), persisted by the own-record entity but
     * not by the friend entity.
     */
    private int last_upload_time;
    private int is_upload_completed;
    /**
     * UI expand state; it travels through the Parcel but is never written to either database
     * entity.
     */
    public boolean isShowExpanded;

    private long uid;

    @Override
    public String toString() {
        return "BoxRecord{" +
                " uid:" + uid +
                ", bleAddress:" + deviceId +
                ", update_time:" + update_time +
                ", rtime:" + rtime +
                ", box_name:" + box_name +
                ", milli_time:" + milli_time;
    }

    /**
     * Starts with an empty alarm holder so code that dereferences mBoxAlarm works, no detail list,
     * and cleared upload and read state.
     */
    public BoxRecord() {
        mBoxAlarm = new BoxAlarm();
        is_upload_completed = 0;
        last_upload_time = 0;
        isShowExpanded = false;
        rtime = 0;
    }

    public void storeRecordToDB() {
        BoxRecordEntity entity = new BoxRecordEntity();
        toMyRecordEntity(entity);
        entity.saveToDB();
    }

    public void storeFriendRecordToDB() {
        FriendBoxRecordEntity entity = new FriendBoxRecordEntity();
        toFriendRecordEntity(entity);
        entity.saveToDB();
    }


    /**
     * Copies every persisted field, encoding the alarm through BoxAlarm.toPbArray and the details
     * through toPbArray; a null alarm holder leaves entity.alarm as it was, and a null or empty
     * detail list is stored as null.
     */
    public void toMyRecordEntity(BoxRecordEntity entity) {
        entity.ble_address = deviceId;
        entity.box_name = box_name;
        entity.milli_time = milli_time;
        entity.action = action;
        entity.desc = desc;
        entity.data = data;
        entity.display_time = display_time;
        if (null != mBoxAlarm) {
            entity.alarm = mBoxAlarm.toPbArray();
        }
        entity.op = op;
        entity.update_time = update_time;
        entity.detail = toPbArray(mDetailList);
        entity.rtime = rtime;
        entity.is_upload_completed = is_upload_completed;
        entity.last_upload_time = last_upload_time;
        entity.uid = uid;
    }

    /**
     * Same mapping as toMyRecordEntity except op and the two upload fields, which the friend
     * entity does not receive.
     */
    public void toFriendRecordEntity(FriendBoxRecordEntity entity) {
        entity.ble_address = deviceId;
        entity.box_name = box_name;
        entity.milli_time = milli_time;
        entity.update_time = update_time;
        entity.action = action;
        entity.desc = desc;
        entity.data = data;
        entity.display_time = display_time;
        if (null != mBoxAlarm) {
            entity.alarm = mBoxAlarm.toPbArray();
        }
        entity.detail = toPbArray(mDetailList);
        entity.rtime = rtime;
        entity.uid = uid;
    }

    /**
     * Inverse of toMyRecordEntity; deviceId is assigned before the new BoxAlarm is parsed because
     * parsing uses it. A detail blob that is null, unparsable or holds no entries leaves
     * mDetailList null.
     */
    public void parseFrom(BoxRecordEntity entity) {
        deviceId = entity.ble_address;
        box_name = entity.box_name;
        milli_time = entity.milli_time;
        action = entity.action;
        desc = entity.desc;
        data = entity.data;
        display_time = entity.display_time;
        mBoxAlarm = new BoxAlarm();
        mBoxAlarm.parseFromAlarmSetting(deviceId, entity.alarm);
        update_time = entity.update_time;
        mDetailList = parseFrom(entity.detail);
        op = entity.op;
        rtime = entity.rtime;
        is_upload_completed = entity.is_upload_completed;
        last_upload_time = entity.last_upload_time;
        uid = entity.uid;
    }

    /**
     * Friend-table inverse; op, is_upload_completed and last_upload_time keep whatever values this
     * object already had.
     */
    public void parseFrom(FriendBoxRecordEntity entity) {
        deviceId = entity.ble_address;
        box_name = entity.box_name;
        milli_time = entity.milli_time;
        update_time = entity.update_time;
        action = entity.action;
        desc = entity.desc;
        data = entity.data;
        display_time = entity.display_time;
        mBoxAlarm = new BoxAlarm();
        mBoxAlarm.parseFromAlarmSetting(deviceId, entity.alarm);
        mDetailList = parseFrom(entity.detail);
        rtime = entity.rtime;
        uid = entity.uid;
    }

    /**
     * Decodes a stored RecordDetailList blob; a parse failure is printed and swallowed, returning
     * null just as a null input does.
     */
    public List<BoxRecordDetail> parseFrom(byte[] array) {
        List<BoxRecordDetail> list = null;
        if (array != null) {
            try {
                MemoBox.RecordDetailList recordDetailList = MemoBox.RecordDetailList.parseFrom(array);
                list = toBoxRecordDetailList(recordDetailList);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Returns null rather than an empty array for a null or empty list, so a zero-detail blob is
     * never stored.
     */
    public static byte[] toPbArray(List<BoxRecordDetail> list) {
        byte[] array = null;
        if (list != null && list.size() != 0) {
            MemoBox.RecordDetailList.Builder builder = toPbRecordDetailList(list);
            array = builder.build().toByteArray();
        }
        return array;
    }

    /**
     * Returns null for null or empty input; otherwise each detail contributes its own builder in
     * list order.
     */
    public static MemoBox.RecordDetailList.Builder toPbRecordDetailList(List<BoxRecordDetail> list) {
        MemoBox.RecordDetailList.Builder builder = null;
        if (list != null && list.size() != 0) {
            builder = MemoBox.RecordDetailList.newBuilder();
            for (BoxRecordDetail detail : list) {
                MemoBox.RecordDetail.Builder builderDetail = detail.toPbRecordDetail();
                builder.addDetail(builderDetail);
            }
        }
        return builder;
    }

    /**
     * Returns null, not an empty list, when the message is null or has no details, so callers must
     * treat null as no details.
     */
    public static List<BoxRecordDetail> toBoxRecordDetailList(MemoBox.RecordDetailList pbRecordDetailList) {
        List<BoxRecordDetail> detailList = null;
        if (pbRecordDetailList != null && pbRecordDetailList.getDetailCount() > 0) {
            detailList = new ArrayList<>();
            for (MemoBox.RecordDetail pbDetail : pbRecordDetailList.getDetailList()) {
                BoxRecordDetail detail = new BoxRecordDetail();
                detail.parseFrom(pbDetail);
                detailList.add(detail);
            }
        }
        return detailList;
    }

    /**
     * Builds the upload message. The record's own milli_time goes into op_param so the receiver
     * can recover the identity, while milli_time carries the request time when uploadReqMilliTime
     * is positive; e.g. milli_time 1000 with uploadReqMilliTime 0 sends 1000 in both, and with
     * 5000 sends op_param 1000 and milli_time 5000. op and action must map to defined enum values,
     * because protobuf's valueOf(int) yields null for unknown numbers.
     */
    public MemoBox.MemoBoxRecord.Builder toMemoBoxRecordBuilder(long uploadReqMilliTime, int op) {
        MemoBox.MemoBoxRecord.Builder pbBoxRecordBuilder = MemoBox.MemoBoxRecord.newBuilder();
        pbBoxRecordBuilder.setMemoBoxId(ByteString.copyFrom(MemoDeviceUtils.convertToBinDeviceId(deviceId)));

        // The name is optional in the message and skipped when null or empty.
        if (!TextUtils.isEmpty(box_name)) {
            pbBoxRecordBuilder.setMemoBoxName(box_name);
        }
        pbBoxRecordBuilder.setOp(MemoBox.emRecordOperator.valueOf(op));
        pbBoxRecordBuilder.setOpParam(milli_time);
        // Local 255 is mapped back to the server's 4 before the enum is chosen.
        pbBoxRecordBuilder.setType(MemoBox.emRecordType.valueOf(fromLocalAction(action)));
        pbBoxRecordBuilder.setMilliTime(uploadReqMilliTime <= 0 ? milli_time : uploadReqMilliTime);
        pbBoxRecordBuilder.setDisplayTime(display_time);
        if (mDetailList != null && mDetailList.size() > 0) {
            pbBoxRecordBuilder.setDetailList(BoxRecord.toPbRecordDetailList(mDetailList));
        }
        pbBoxRecordBuilder.setDesc(desc);
        // An alarm setting is attached only when the holder has an alarm entity; its descriptions
        // are copied in list order.
        BoxAlarmEntity record = mBoxAlarm.getAlarm();
        if (record != null) {
            MemoBox.AlarmSetting.Builder alarmSetting = MemoBox.AlarmSetting.newBuilder();
            alarmSetting.setAlarmId(record.getAlarmId());
            alarmSetting.setNextAlarmTime(record.getAlarmTimeNext());
            alarmSetting.setRepeatType(MemoBox.emRepeatType.valueOf(record.getRepeatType()).getNumber());
            // The time-zone offset comes from the device at build time, not from stored data.
            alarmSetting.setTimeDiff(TimeUtils.getCurrentTzOffset());

            List<BoxAlarmDescEntity> list = mBoxAlarm.getAlarmDescList();
            if (list != null) {
                for (BoxAlarmDescEntity entity : list) {
                    MemoBox.AlarmDesc.Builder descBuilder = entity.toPbAlarmDesc();
                    alarmSetting.addAlarmDesc(descBuilder.build());
                }
            }
            pbBoxRecordBuilder.setAlarmInfo(alarmSetting.build());
        }
        return pbBoxRecordBuilder;
    }

    /**
     * Fills the record from a server message. deviceId is set before the alarm is parsed because
     * the alarm entity and its descriptions are keyed by it, and getDisplayTime runs last so it
     * sees the new details and alarm.
     */
    public void parseFrom(long uid, MemoBox.MemoBoxRecord record) {
        this.uid = uid;
        box_name = record.getMemoBoxName();
        action = toLocalAction(record.getType().getNumber());
        // op_param carries the original milli_time; when it is 0 the message time is used, so
        // milli_time equals update_time and isNew holds for op 0. E.g. op_param 0 with message
        // time 7000 gives both 7000; op_param 3000 gives milli_time 3000 and update_time 7000, so
        // isUpdate holds.
        if (record.getOpParam() != 0) {
            milli_time = record.getOpParam();
        } else {
            milli_time = record.getMilliTime();
        }
        desc = record.getDesc();
        // An empty description falls back to MemoBoxRecordManager.OPEN_DESC.
        if (TextUtils.isEmpty(desc)) {
            desc = MemoBoxRecordManager.OPEN_DESC;
        }
        data = record.getData().toByteArray();

        // Replaced even when no alarm info arrives, so such a record ends with an empty holder.
        mBoxAlarm = new BoxAlarm();

        update_time = record.getMilliTime();
        // A record that came from the server counts as already uploaded.
        is_upload_completed = 1;
        display_time = record.getDisplayTime();
        op = record.getOp().getNumber();
        mDetailList = BoxRecord.toBoxRecordDetailList(record.getDetailList());
        // Without a box id the previous deviceId is kept.
        if (record.hasMemoBoxId()) {
            deviceId = MemoDeviceUtils.convertToDiviceId(record.getMemoBoxId().toByteArray());
        }
        if (record.hasAlarmInfo()) {
            BoxAlarmEntity entity = new BoxAlarmEntity();
            MemoBox.AlarmSetting setting = record.getAlarmInfo();
            entity.parseFrom(deviceId, setting);
            mBoxAlarm.setAlarm(entity);
            List<BoxAlarmDescEntity> descEntityList = new ArrayList<>();
            List<MemoBox.AlarmDesc> descList = setting.getAlarmDescList();
            for (MemoBox.AlarmDesc desc : descList) {
                BoxAlarmDescEntity descEntity = new BoxAlarmDescEntity();
                descEntity.parseFrom(entity.getDeviceId(), entity.getAlarmId(), desc);
                descEntityList.add(descEntity);
            }
            mBoxAlarm.setAlarmDescList(descEntityList);
        }
        // Return value ignored; the call fills display_time when the server sent 0.
        getDisplayTime();
    }

    // Remote type 4 is stored locally as 255 (unsure)
    int toLocalAction(int action) {
        return action == 4 ? 255 : action;
    }

    /**
     * Inverse of toLocalAction: 255 goes back to 4 and every other code passes through unchanged,
     * e.g. 2 stays 2.
     */
    int fromLocalAction(int action) {
        return action == 255 ? 4 : action;
    }

    /**
     * Computes and caches on demand; because 0 is the unset marker, a computed result of 0 is
     * recomputed on each call.
     */
    public int getDisplayTime() {
        if (display_time == 0) {
            display_time = calcDisplayTime();
        }
        return display_time;
    }

    public BoxRecord setDisplayTime(int display_time) {
        this.display_time = display_time;
        return this;
    }

    /**
     * Open, taken and skip records use the action time of the last detail, the latest one once
     * setDetailList or mergeDetailList has sorted the list; missed and unsure records use the
     * alarm's next time and so need an alarm entity. Any other action keeps the current
     * display_time, as does an open, taken or skip record with no details.
     */
    public int calcDisplayTime() {
        if (action == 0 || action == 1 || action == 3) {
            if (mDetailList != null && mDetailList.size() > 0) {
                display_time = mDetailList.get(mDetailList.size() - 1).getActionTime();
            } else {
                Assertion.Assert(true, "calcDisplayTime: detail is null");
            }
        } else if (action == 2 || action == 255) {
            BoxAlarmEntity alarm = mBoxAlarm.getAlarm();
            display_time = alarm.getAlarmTimeNext();
        }
        return display_time;
    }

    public int getOpenBoxTime() {
        return getActionTime(0);

    }

    public int getCloseBoxTime() {
        return getActionTime(1);
    }

    /**
     * Returns the first matching detail's action time in list order, or 0 when the list is null,
     * empty or lacks that type; getOpenBoxTime and getCloseBoxTime ask for types 0 and 1.
     */
    public int getActionTime(int type) {
        int ret = 0;
        if (mDetailList != null && mDetailList.size() != 0) {
            for (BoxRecordDetail detail : mDetailList) {
                if (detail.getDetailType() == type) {
                    ret = detail.getActionTime();
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Appends without sorting and sets display_time straight to the new action time, so the last
     * appended detail decides the display time even if it is earlier than existing ones.
     */
    public void appendRecordDetail(int type, int actionTime, long extraData) {
        BoxRecordDetail detail = new BoxRecordDetail();
        detail.setDetailType(type);
        detail.setActionTime(actionTime);
        detail.setExtraData(extraData);
        if (mDetailList == null) {
            mDetailList = new ArrayList<>();
        }
        mDetailList.add(detail);
        LogUtils.e(LOG_TAG, "appendRecordDetail=add=" + type);
        display_time = actionTime;
    }

    /**
     * A null argument is ignored. With no existing list the given list object itself is adopted
     * and sorted in place, so the caller's list is reordered and shared; otherwise entries are
     * appended, the whole list is sorted by action time and display_time is recomputed.
     */
    public void mergeDetailList(List<BoxRecordDetail> boxRecordDetails) {
        if (boxRecordDetails != null) {
            if (mDetailList == null) {
                mDetailList = boxRecordDetails;
            } else {
                mDetailList.addAll(boxRecordDetails);
            }
            Collections.sort(mDetailList);
            display_time = calcDisplayTime();
        }
    }


    /**
     * Orders ascending by update_time, while equals compares milli_time, so two records can
     * compare as 0 without being equal.
     */
    @Override
    public int compareTo(BoxRecord o) {
        return getUpdateTime() == o.getUpdateTime() ? 0 : (getUpdateTime() < o.getUpdateTime() ? -1 : 1);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BoxRecord record = (BoxRecord) o;

        // Equality rests only on milli_time, matching hashCode and the key used by deleteFromDB.
        return milli_time == record.milli_time;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit milli_time into 32 bits, so equal records hash alike.
        return (int) (milli_time ^ (milli_time >>> 32));
    }

    public boolean isUploadCompleted() {
        return is_upload_completed == 1;
    }

    public void setUploadCompletedFlag() {
        is_upload_completed = 1;
    }

    public int getLastUploadTime() {
        return last_upload_time;
    }

    public BoxRecord setLastUploadTime(int last_upload_time) {
        this.last_upload_time = last_upload_time;
        return this;
    }

    /**
     * Resets both upload fields so the record reads as not yet uploaded.
     */
    public void clearUploadCompletedFlag() {
        is_upload_completed = 0;
        last_upload_time = 0;
    }

    public void clearStatus() {
        clearUploadCompletedFlag();
    }

    public boolean isDelete() {
        return op == 1;
    }

    /**
     * op 0 with milli_time differing from update_time marks an edit to an existing record; equal
     * times mark a new one.
     */
    public boolean isUpdate() {
        return op == 0 && milli_time != update_time;
    }

    public boolean isNew() {
        return op == 0 && milli_time == update_time;
    }

    /**
     * Removes rows from the own-record table only, matched by milli_time; friend rows are not
     * touched.
     */
    public void deleteFromDB() {
        String[] args = {String.valueOf(milli_time)};
        BaseApplication.mQQCore.mDBDataController.deleteData(BoxRecordEntity.class.getSimpleName(), "milli_time=?", args);
    }

    public int getAction() {
        return action;
    }

    public BoxRecord setAction(int action) {
        this.action = action;
        return this;
    }

    /**
     * Stores and returns an empty string when StringUtils.isEmpty reports the id empty, so this
     * getter can change the field as a side effect.
     */
    public String getDeviceId() {
        if (StringUtils.isEmpty(deviceId)) {
            deviceId = "";
        }
        return deviceId;
    }

    public BoxRecord setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public String getBoxName() {
        return box_name;
    }

    public BoxRecord setBoxName(String box_name) {
        this.box_name = box_name;
        return this;
    }

    public byte[] getData() {
        return data;
    }

    public BoxRecord setData(byte[] data) {
        this.data = data;
        return this;
    }

    public String getDesc() {
        return desc;
    }

    public BoxRecord setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public BoxAlarm getBoxAlarm() {
        return mBoxAlarm;
    }

    public BoxRecord setBoxAlarm(BoxAlarm mBoxAlarm) {
        this.mBoxAlarm = mBoxAlarm;
        return this;
    }

    public long getMilliTime() {
        return milli_time;
    }

    public BoxRecord setMilliTime(long milli_time) {
        this.milli_time = milli_time;
        return this;
    }

    public int getOp() {
        return op;
    }

    public BoxRecord setOp(int op) {
        this.op = op;
        return this;
    }

    public long getUpdateTime() {
        return update_time;
    }

    public BoxRecord setUpdateTime(long update_time) {
        this.update_time = update_time;
        return this;
    }

    public List<BoxRecordDetail> getDetailList() {
        return mDetailList;
    }

    /**
     * A null argument is ignored and the old list kept; otherwise the given list is adopted,
     * sorted in place by action time, and display_time recomputed.
     */
    public BoxRecord setDetailList(List<BoxRecordDetail> detailList) {
        if (detailList != null) {
            this.mDetailList = detailList;
            Collections.sort(this.mDetailList);
            display_time = calcDisplayTime();
        }
        return this;
    }

    public boolean isOpenBox() {
        return action == 0;
    }

    public boolean isTaken() {
        return action == 1;
    }

    public boolean isUnsure() {
        return action == 255;
    }

    public boolean isMissed() {
        return action == 2;
    }

    public boolean isSkip() {
        return action == 3;
    }

    public boolean isMissedOrSkip() {
        return isMissed() || isSkip();
    }

    public boolean isMissedOrSkipOrUnsure() {
        return isMissed() || isSkip() || isUnsure();
    }

    public boolean isUnread() {
        return rtime == 0;
    }

    public boolean isUnreadMissedOrSkip() {
        return isUnread() && isMissedOrSkip();
    }


    public void setReadTime(int rtime) {
        this.rtime = rtime;
    }

    public int getReadTime() {
        return rtime;
    }

    /**
     * True for a missed or skipped record whose alarm postpone base time lies within 86400 of now
     * in either direction; e.g. now 100000 and base 20000 differ by 80000, so it qualifies.
     * Requires an alarm entity.
     */
    public boolean canMarkToTaken(int now) {
        return isMissedOrSkip() && Math.abs(now - mBoxAlarm.getAlarm().getPostponeBaseTime()) < 24 * 60 * 60;
    }

    /**
     * Compares with display time, so getDisplayTime may compute and cache display_time first.
     */
    public boolean canAsTakenForMissed(int time) {
        return isOpenBox() && Math.abs(time - getDisplayTime()) < 24 * 60 * 60;
    }


    /**
     * One shared instance; the comparator keeps no state.
     */
    private static BoxRecordComparetorReverse mFriendRecordComparetorReverse = new BoxRecordComparetorReverse();

    public static BoxRecordComparetorReverse getRecordComparetorReverse() {
        return mFriendRecordComparetorReverse;
    }

    /**
     * Sorts by display time descending, latest first; comparing may fill display_time through
     * getDisplayTime.
     */
    public static class BoxRecordComparetorReverse implements Comparator<BoxRecord> {
        @Override
        public int compare(BoxRecord lhs, BoxRecord rhs) {
            return lhs.getDisplayTime() == rhs.getDisplayTime() ? 0 : (lhs.getDisplayTime() < rhs.getDisplayTime() ? 1 : -1);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Field order here must match the private Parcel constructor exactly, or every later field is
     * read from the wrong position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.milli_time);
        dest.writeInt(this.display_time);
        dest.writeInt(this.action);
        dest.writeString(this.desc);
        dest.writeString(this.deviceId);
        dest.writeString(this.box_name);
        dest.writeInt(this.op);
        dest.writeLong(this.update_time);
        dest.writeInt(this.last_upload_time);
        dest.writeInt(this.is_upload_completed);
        dest.writeInt(this.rtime);
        dest.writeByteArray(this.data);
        dest.writeParcelable(this.mBoxAlarm, 0);
        // writeTypedList accepts a null list, and createTypedArrayList reads it back as null.
        dest.writeTypedList(mDetailList);
        dest.writeByte(isShowExpanded ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private BoxRecord(Parcel in) {
        this.milli_time = in.readLong();
        this.display_time = in.readInt();
        this.action = in.readInt();
        this.desc = in.readString();
        this.deviceId = in.readString();
        this.box_name = in.readString();
        this.op = in.readInt();
        this.update_time = in.readLong();
        this.last_upload_time = in.readInt();
        this.is_upload_completed = in.readInt();
        this.rtime = in.readInt();
        this.data = in.createByteArray();
        this.mBoxAlarm = in.readParcelable(BoxAlarm.class.getClassLoader());
        this.mDetailList = in.createTypedArrayList(BoxRecordDetail.CREATOR);
        this.isShowExpanded = in.readByte() != 0;
    }

    public static final Creator<BoxRecord> CREATOR = new Creator<BoxRecord>() {
        @Override
        public BoxRecord createFromParcel(Parcel source) {
            return new BoxRecord(source);
        }

        @Override
        public BoxRecord[] newArray(int size) {
            return new BoxRecord[size];
        }
    };

    public long getUid() {
        return uid;
    }

    public BoxRecord setUid(long uid) {
        this.uid = uid;
        return this;
    }

}

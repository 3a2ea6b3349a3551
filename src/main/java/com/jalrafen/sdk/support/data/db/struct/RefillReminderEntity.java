/*
 * Stores one medicine refill reminder: the alarm time, pill text and count, image and thumbnail
 * digests and formats, plus upload and read state. parseFrom fills it from a protocol message and
 * gives it a fresh alarm_id from nextAlarmId. saveToDB and deleteFromDB go through the
 * application's shared DB controller, keyed on alarm_id in the table named after this class. The
 * static sLastAlarmId is shared by every instance in the process.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;

/**
 * 续药提醒，存用药描述、药片数量和图片md5
 */
@SuppressWarnings("HardCodedStringLiteral")
@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = "alarm_id")
public class RefillReminderEntity extends Entity {

    public static ParcelableObject.CreatorImpl<RefillReminderEntity> CREATOR =
            new ParcelableObject.CreatorImpl<>(RefillReminderEntity.class);

    public int alarm_id;
    public int next_alarm_time; // seconds since 1970-1-1
    public String pill_desc;
    public int pill_num;
    public byte[] image_md5;
    public byte[] thumbnail_md5;
    public String thumbnail_format;
    public String image_format;
    public int is_upload_completed;            // 1 when upload completed
    public int last_upload_time;
    /**
     * Read time, where 0 means unread; parseFrom sets it to the new alarm_id, so parsed reminders
     * start as read.
     */
    public int rtime = 0;
    public int ctime;

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

    public void saveToDB() {
        BaseApplication.mQQCore.mDBDataController.addEntity(this);

    }

    public void deleteFromDB() {
        // Deletes by alarm_id alone, so the row with this id is removed whatever its other columns
        // hold.
        String where = "alarm_id=?";
        String[] condition = {"" + alarm_id};
        BaseApplication.mQQCore.mDBDataController.deleteData(RefillReminderEntity.class.getSimpleName(), where, condition);
    }

    public static void clearTable() {

        BaseApplication.mQQCore.mDBDataController.clearData(RefillReminderEntity.class.getSimpleName());

    }

    /**
     * Starts at 0 in each process run and only ever grows.
     */
    private static int sLastAlarmId;

    /**
     * Returns the current time in seconds, or one past the last id given out if that is larger,
     * under a class lock. Example: last id 1000 at second 1000 gives 1001, a second call in that
     * same second gives 1002, and a call at second 1005 gives 1005.
     */
    public static synchronized int nextAlarmId() {
        int now = (int) (System.currentTimeMillis() / 1000);
        sLastAlarmId = Math.max(now, sLastAlarmId + 1);
        return sLastAlarmId;
    }

    /**
     * Copies one reminder from the protocol message. alarm_id comes from the parse time in seconds,
     * not from the message. It is moved past any alarm_id already handed out, so reminders parsed
     * in the same second stay distinct under the REPLACE constraint on alarm_id.
     */
    public void parseFrom(MemoBox.RefillReminder fill_reminder) {

        this.alarm_id = nextAlarmId();
        this.next_alarm_time = fill_reminder.getReminderTime();
        this.pill_desc = fill_reminder.getPillDesc().getDesc();
        this.pill_num = fill_reminder.getPillDesc().getPills();
        this.image_md5 = fill_reminder.getPillDesc().getImageMd5().toByteArray();
        this.thumbnail_md5 = fill_reminder.getPillDesc().getThumbnailMd5().toByteArray();
        this.image_format = fill_reminder.getPillDesc().getImageFormat();
        this.thumbnail_format = fill_reminder.getPillDesc().getThumbnailFormat();
        this.rtime = this.alarm_id;
    }


    /**
     * 完成状态
     */
    public void clearUploadStatus() {
        this.is_upload_completed = 0;
        this.last_upload_time = 0;
    }

    public void setUploadCompleted() {
        this.is_upload_completed = 1;
    }

    /**
     * Resets upload state and rtime, so isUnread turns true again.
     */
    public void clearStatus() {
        clearUploadStatus();
        this.rtime = 0;

    }

    /**
     * Any positive value counts as completed, not just 1.
     */
    public boolean isUploadCompleted() {
        return is_upload_completed > 0;
    }

    /**
     * 已经上传时间
     */
    public void setUploadTime(int time) {
        this.last_upload_time = time;

    }

    public int getUploadTime() {
        return last_upload_time;

    }

    /**
     * 是否过期,用药提醒是否提醒
     */
    public boolean isExpired() {
        int now = (int) (System.currentTimeMillis() / 1000);
        // A reminder whose time equals the current second already counts as expired.
        return this.next_alarm_time <= now;
    }

    /**
     * 没读过
     */
    public boolean isUnread() {
        return this.rtime == 0;

    }

    public void setRead(int time) {
        this.rtime = time;
    }

}

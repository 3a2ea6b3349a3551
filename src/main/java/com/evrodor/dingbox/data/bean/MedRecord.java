/*
 * Record of one dose taken, decoded from a hex string. parseRecord slices fixed-width fields,
 * converts each with BLETools.hexToInt and stores both times as "yyyy-MM-dd HH:mm" text. parseTime
 * turns that text back into seconds, and getRecordKey joins the plan item id with those seconds
 * into a key. medicationStatus takes the values listed in RECORDSTATUS.
 */
package com.evrodor.dingbox.data.bean;

import android.support.annotation.IntDef;
import android.text.TextUtils;

import com.evrodor.boxble.utils.BLETools;
import com.evrodor.dingbox.common.NotProguard;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 吃药记录
 */

@NotProguard public class MedRecord {

  private int id;
  private int mplanItemId;
  private String planTime;
  private String medicationTime;
  private int medicationStatus;
  private int tongBuStatus;

  public String getPlanTime() {
    return planTime;
  }

  public void setPlanTime(String planTime) {
    this.planTime = planTime;
  }

  public String getMedicationTime() {
    return medicationTime;
  }

  public void setMedicationTime(String medicationTime) {
    this.medicationTime = medicationTime;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getMplanItemId() {
    return mplanItemId;
  }

  public void setMplanItemId(int mplanItemId) {
    this.mplanItemId = mplanItemId;
  }

  /**
   * @see RECORDSTATUS
   */
  public int getMedicationStatus() {
    return medicationStatus;
  }

  public void setMedicationStatus(int medicationStatus) {
    this.medicationStatus = medicationStatus;
  }

  public void setTongBuStatus(int tongBuStatus) {
    this.tongBuStatus = tongBuStatus;
  }

  @Override public String toString() {
    return "MedRecord{" +
        "id=" + id +
        ", mplanItemId=" + mplanItemId +
        ", planTime=" + planTime +
        ", medicationTime=" + medicationTime +
        ", medicationStatus=" + medicationStatus +
        ", tongBuStatus=" + tongBuStatus +
        '}';
  }

  /**
   * Source-only annotations for lint checks of int values: RECORDSTATUS lists the STATUS_* values
   * and SYNCSTATUS lists the SYNC_STATUS_* values.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({ STATUS_UNKNOW, STATUS_ADVANCE, STATUS_NORMAL, STATUS_DELAY, STATUS_FORGET, STATUS_ERROR })
  public @interface RECORDSTATUS {
  }

  @Retention(RetentionPolicy.SOURCE)
  @IntDef({ SYNC_STATUS_WAITUPLOAD, SYNC_STATUS_UPLOADED })
  public @interface SYNCSTATUS {
  }

  /**
   * 未知时间
   */
  public static final int STATUS_UNKNOW = 0;

  /**
   * 提前时间
   */
  public static final int STATUS_ADVANCE = 1;

  /**
   * 正常时间
   */
  public static final int STATUS_NORMAL = 2;

  /**
   * 延迟时间
   */
  public static final int STATUS_DELAY = 3;

  /**
   * 忘记时间
   */
  public static final int STATUS_FORGET = 4;

  /**
   * error
   */
  public static final int STATUS_ERROR = 5;

  public static final int SYNC_STATUS_WAITUPLOAD = 0;
  public static final int SYNC_STATUS_UPLOADED = 1;


  /**
   * 解析记录字符串，时间格式化为：yyyy-MM-dd HH:mm
   */
  public static MedRecord parseRecord(String record) {
    // Needs at least 28 characters: 8 for the plan item id, 8 each for plan time and medication
    // time in seconds, then 2 for medication status and 2 for sync status. A shorter string makes
    // substring throw.
    String mplanItemId = record.substring(0, 8);
    String planTime = record.substring(8, 16);
    String medicationTime = record.substring(16, 24);
    String medicationStatus = record.substring(24, 26);
    String tongBuStatus = record.substring(26, 28);

    int mplanItemIdInt = BLETools.hexToInt(mplanItemId);
    int planTimeInt = BLETools.hexToInt(planTime);
    int medicationTimeInt = BLETools.hexToInt(medicationTime);
    int medicationStatusInt = BLETools.hexToInt(medicationStatus);
    int tongBuStatusInt = BLETools.hexToInt(tongBuStatus);

    MedRecord medRecord = new MedRecord();
    medRecord.setMplanItemId(mplanItemIdInt);
    medRecord.setMedicationStatus(medicationStatusInt);
    medRecord.setPlanTime(formatTime(planTimeInt));
    medRecord.setMedicationTime(formatTime(medicationTimeInt));
    medRecord.setTongBuStatus(tongBuStatusInt);
    return medRecord;
  }

  /**
   * @return yyyy-MM-dd HH:mm
   */
  public static String formatTime(int timeInt) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    // The long literal makes the multiply 64-bit; in int, any value above 2147483 seconds would
    // overflow. Example: 60 becomes 60000 ms, shown as "1970-01-01 00:01" in UTC; the pattern
    // drops the seconds.
    long w = timeInt * 1000l;

    return sdf.format(new Date(w));
  }

  /**
   * @return 时间戳
   */
  public static int parseTime(String timeStr) {

    // Returns -1 for empty or unparseable text. Otherwise it gives seconds since the epoch in the
    // default time zone, so "1970-01-01 00:01" in UTC gives 60.
    int timeStamp = -1;
    if (!TextUtils.isEmpty(timeStr)) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      try {
        timeStamp = (int) (sdf.parse(timeStr).getTime() / 1000);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    return timeStamp;
  }

  public String getRecordKey() {
    // planTime was formatted to the minute, so the key uses minute-aligned seconds. Item 12 with
    // "1970-01-01 00:01" in UTC gives "12-60", and an empty planTime gives "12--1".
    int planTimeInt = parseTime(planTime);
    return mplanItemId + "-" + planTimeInt;
  }
}

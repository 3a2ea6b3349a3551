/*
 * Medication plan bean: Gson maps the @Expose fields, and the class adds display text,
 * voice-number allocation, plan-time handling and identity rules. A plan keeps its dose times in
 * planTimes; splitByPlanTimes clones it once per time, so each copy carries one currentTimeStr and
 * currentTimeMill. MedPlanGetActionHelper uses equals to match edited plans to stored ones and
 * toComparableString to tell whether their settings changed. Clones are shallow, so copies share
 * medicine, and planTimes until that array is replaced.
 */
package com.evrodor.dingbox.data.bean;

import android.content.Context;
import android.text.TextUtils;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.NotProguard;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Medicine plan
 */

@NotProguard
public class MedPlan implements Serializable, Cloneable {
  @Expose @SerializedName("mplanItemId") private int mplanItemId;

  @Expose @SerializedName("mplanId") private int mplanId;
  private String currentTimeStr;
  @Expose @SerializedName("status") private int status; //1:使用中， 2：最后一天
  @Expose @SerializedName("enableTime") private String enableTime;
  //每次吃多少片
  @Expose @SerializedName("dosePerTime") private String dosePerTime;
  @Expose @SerializedName("doseUnit") private String doseUnit;
  @Expose @SerializedName("firstDouble") private int firstDouble; // 是否首次加倍
  //周期，如一周、10天，默认为1，一天
  @Expose @SerializedName("loopTime") private int loopTime;
  //每天几次，默认为3
  @Expose @SerializedName("frequency") private int frequency;
  //一个周期内吃药次数
  @Expose @SerializedName("totalCount") private int totalCount;
  //空腹和饭后
  @Expose @SerializedName("fastingType") private int fastingType;
  //是否睡前
  @Expose @SerializedName("isBedtime") private int isBedtime;
  @Expose @SerializedName("mdctStartTime") private String mdctStartTime;
  @Expose @SerializedName("mdctEndTime") private String mdctEndTime;
  @Expose @SerializedName("mdctDays") private int mdctDays;
  @Expose @SerializedName("medicine") private Medicine medicine;

  // 服药时间
  @Expose @SerializedName("planTimes") private String[] planTimes;
  /**
   * Defaults to "0", which isDefaultAudio treats as the box's own prompt. Numbers from
   * allocateVoiceId lie in 15~25, the same range BoxAudio.findAudio accepts.
   */
  @Expose @SerializedName("voiceId") private String voiceId = "0";

  @Expose @SerializedName("oldMplanItemId") private int oldMplanItemId;
  /**
   * Holds one of the ACTION_* values, or 4 when MedPlanGetActionHelper finds that only the dose
   * times changed.
   */
  @Expose @SerializedName("action") private int action;

  /**
   * Fallback medicine id: setMedicineId sets it, and getMedicineId refreshes it whenever medicine
   * is present, so the id is kept when medicine is null.
   */
  private int medicineID;
  private List<String> allPlanPoints;
  // 当前计划时间的时间戳
  public long currentTimeMill;

  public boolean isDeleteAction() {
    return getAction() == ACTION_DELETE;
  }

  public String getCurrentTimeStr() {
    return currentTimeStr;
  }

  public void setCurrentTimeStr(String currentTimeStr) {
    this.currentTimeStr = currentTimeStr;
  }

  public int getAction() {
    return action;
  }

  public void setAction(int action) {
    this.action = action;
  }

  public int getMplanItemId() {
    return mplanItemId;
  }

  public void setMplanItemId(int mplanItemId) {
    this.mplanItemId = mplanItemId;
  }

  public String getMedicineName() {
    if (medicine != null) {
      return medicine.getMedicineName();
    }
    return "";
  }

  /**
   * Returns medicine's id when present and caches it in medicineID. Otherwise it returns the
   * cached or set value, which is 0 if never set.
   */
  public int getMedicineId() {
    if (medicine != null) {
      medicineID = medicine.getMedicineId();
      return medicine.getMedicineId();
    } else {
      return medicineID;
    }
  }

  public int getMplanId() {
    return mplanId;
  }

  public void setMplanId(int mplanId) {
    this.mplanId = mplanId;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getEnableTime() {
    return enableTime;
  }

  public void setEnableTime(String enableTime) {
    this.enableTime = enableTime;
  }

  public String getDosePerTime() {
    return dosePerTime;
  }

  public void setDosePerTime(String dosePerTime) {
    this.dosePerTime = dosePerTime;
  }

  public String getDoseUnit() {
    return doseUnit;
  }

  public void setDoseUnit(String doseUnit) {
    this.doseUnit = doseUnit;
  }

  public int getFirstDouble() {
    return firstDouble;
  }

  public void setFirstDouble(int firstDouble) {
    this.firstDouble = firstDouble;
  }

  public int getLoopTime() {
    return loopTime;
  }

  public void setLoopTime(int loopTime) {
    this.loopTime = loopTime;
  }

  @SuppressWarnings("unused")
  public int getFrequency() {
    return frequency;
  }

  public void setFrequency(int frequency) {
    this.frequency = frequency;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }

  public int getFastingType() {
    return fastingType;
  }

  public void setFastingType(int fastingType) {
    this.fastingType = fastingType;
  }

  public int getIsBedtime() {
    return isBedtime;
  }

  public void setIsBedtime(int isBedtime) {
    this.isBedtime = isBedtime;
  }

  @SuppressWarnings("unused")
  public String getMdctStartTime() {
    return mdctStartTime;
  }

  public void setMdctStartTime(String mdctStartTime) {
    this.mdctStartTime = mdctStartTime;
  }

  @SuppressWarnings("unused")
  public String getMdctEndTime() {
    return mdctEndTime;
  }

  public void setMdctEndTime(String mdctEndTime) {
    this.mdctEndTime = mdctEndTime;
  }

  public int getMdctDays() {
    return mdctDays;
  }

  public void setMdctDays(int mdctDays) {
    this.mdctDays = mdctDays;
  }

  public Medicine getMedicine() {
    return medicine;
  }

  public void setMedicine(Medicine medicine) {
    this.medicine = medicine;
  }

  public void setMedicineId(int medId) {
    medicineID = medId;
  }

  public String[] getPlanTimes() {
    return planTimes;
  }

  /** 获取原始顺序的时间,并且以逗号分隔 */
  public String joinPlanTimes() {
    // Keeps the array order: {"12:00","08:00"} gives "12:00,08:00", and an empty array gives "".
    // The trailing comma is trimmed after the loop.
    String _planTimes = "";
    for (String pt : planTimes) {
      _planTimes += pt + ",";
    }
    if (!TextUtils.isEmpty(_planTimes) && _planTimes.endsWith(",")) {
      _planTimes = _planTimes.substring(0, _planTimes.length() - 1);
    }
    return _planTimes;
  }

  /** 获取已经排好序的并已用逗号分隔的服药时间 */
  public String joinSortedPlanTimes() {
    // Copies into a new list, so sorting leaves planTimes in its original order. Sorting is by
    // string: {"12:00","08:00"} gives "08:00,12:00", which matches clock order only for
    // zero-padded HH:mm.
    List<String> times = new ArrayList<>(Arrays.asList(planTimes));
    Collections.sort(times);
    String sortedPlanTimes = "";
    for (String time : times) {
      sortedPlanTimes += time + ",";
    }
    if (!TextUtils.isEmpty(sortedPlanTimes) && sortedPlanTimes.endsWith(",")) {
      sortedPlanTimes = sortedPlanTimes.substring(0, sortedPlanTimes.length() - 1);
    }
    return sortedPlanTimes;
  }

  public void setPlanTimesFromCsv(String planTimes) {
    // Inverse of joinPlanTimes: "08:00,12:00" becomes {"08:00","12:00"}.
    this.planTimes = planTimes.split(",");
  }

  public void setPlanTimes(String[] planTimes) {
    this.planTimes = planTimes;
  }

  @SuppressWarnings("unused")
  public void setOldMplanItemId(int oldMplanItemId) {
    this.oldMplanItemId = oldMplanItemId;
  }

  public String getVoiceId() {
    return voiceId;
  }

  /** 语音编号为默认值"0"时使用盒子自带的提示音，无需发送录音 */
  public boolean isDefaultAudio() {
    return "0".equals(voiceId);
  }

  public void setVoiceId(String voiceId) {
    this.voiceId = voiceId;
  }

  @Override
  public String toString() {
    return "MedPlan{" +
        "mplanItemId=" + mplanItemId +
        ", mplanId=" + mplanId +
        ", status=" + status +
        ", enableTime='" + enableTime + '\'' +
        ", dosePerTime='" + dosePerTime + '\'' +
        ", doseUnit='" + doseUnit + '\'' +
        ", firstDouble=" + firstDouble +
        ", loopTime=" + loopTime +
        ", frequency=" + frequency +
        ", totalCount=" + totalCount +
        ", fastingType=" + fastingType +
        ", isBedtime=" + isBedtime +
        ", mdctStartTime='" + mdctStartTime + '\'' +
        ", mdctEndTime='" + mdctEndTime + '\'' +
        ", mdctDays=" + mdctDays +
        ", planTimes=" + Arrays.toString(planTimes) +
        ", oldMplanItemId=" + oldMplanItemId +
        ", voiceId='" + voiceId + '\'' +
        ", action=" + action +
        ", medicine=" + medicine +
        '}';
  }

  public String toComparableString() {
    // Leaves out ids, status, names, enable and mdct start/end times, and planTimes, so plans that
    // differ only in those give the same string. Calling getMedicineId here also refreshes the
    // cached medicineID.
    return "MedPlan" + "{" +
        ", voiceId='" + voiceId + '\'' +
        ", dosePerTime='" + dosePerTime + '\'' +
        ", doseUnit='" + doseUnit + '\'' +
        ", firstDouble=" + firstDouble +
        ", loopTime=" + loopTime +
        ", frequency=" + frequency +
        ", fastingType=" + fastingType +
        ", isBedtime=" + isBedtime +
        ", mdctDays=" + mdctDays +
        ", mdctId=" + getMedicineId() +
        '}';
  }

  public boolean isFirstDouble() {
    return firstDouble == APP_DOUBLE_FIRST;
  }

  /**
   * 创建初始的默认值
   */
  public static MedPlan createDefault() {
    // Defaults: status in use, 1 片 per dose, loopTime 1 with frequency 3, mdctDays 3, not doubled,
    // no fasting type and not at bedtime.
    MedPlan mp = new MedPlan();
    mp.setFirstDouble(MedPlan.FIRSTDOUBLE_NO);
    mp.setStatus(MedPlan.STATUS_USING);
    mp.setDosePerTime("1");
    mp.setLoopTime(1);
    mp.setFrequency(3);
    mp.setFirstDouble(MedPlan.FIRSTDOUBLE_NO);
    mp.setDoseUnit("片");
    mp.setMdctDays(3);
    mp.setFastingType(MedPlan.FASTING_NO);
    mp.setIsBedtime(MedPlan.BEDTIME_NO);
    return mp;
  }

  /** 在15~25中分配一个未被使用的语音编号，没有可用编号时返回-1 */
  public int allocateVoiceId(ArrayList<MedPlan> exist) {
    // Returns 15 at once when no plans exist. Otherwise it collects the numbers in use and returns
    // the lowest free one in 15..25; HashSet.add is true only when i was absent. Example: ids
    // "0","15","16" give 17. When all eleven numbers are taken, the result is -1.
    int allocateVoiceId = -1;
    if (exist == null || exist.isEmpty()) {
      return 15;
    }
    Set<Integer> vIds = new HashSet<>();
    for (int i = 0; i < exist.size(); i++) {
      String vid = exist.get(i).getVoiceId();
      if (!TextUtils.isEmpty(vid)) {
        vIds.add(Integer.valueOf(vid));
      }
    }
    for (int i = 15; i <= 25; i++) {
      if (vIds.add(i)) { //i为新加入的
        allocateVoiceId = i;
        break;
      }
    }
    return allocateVoiceId;
  }

  /**
   * 用于在药品列表中显示空腹描述
   */
  public String getFastingDescription(Context context) {

    // Empty stomach together with bedtime gives both strings joined by two spaces. FASTING_NO
    // without bedtime gives "".
    String des = "";
    if (fastingType == FASTING_EMPTYSTOMACH) {
      des = context.getString(R.string.ding_empty_stomach);
    } else if (fastingType == FASTING_AFTERDINNER) {
      des = context.getString(R.string.ding_afterdinner);
    }

    if (isBedtime == BEDTIME_YES) {
      if (TextUtils.isEmpty(des)) {
        des = context.getString(R.string.ding_bedtime);
      } else {
        des = des + "  " + context.getString(R.string.ding_bedtime);
      }
    }
    return des;
  }

  /** 获取剂量，如：2片(加倍) */
  public String getDoseText(boolean isFirstDouble) {
    // Strips a trailing ".0" and stores the result back into dosePerTime. So "2.0" with unit "片"
    // yields "2片", or "2片 (加倍)" when isFirstDouble is true.
    if (dosePerTime.endsWith(".0")) {
      dosePerTime = dosePerTime.substring(0, dosePerTime.length() - 2);
    }
    String s = dosePerTime + doseUnit;
    if (isFirstDouble) {
      s += " (加倍)";
    }
    return s;
  }

  /** 获取频次信息，如：一日3次 */
  public String getFrequencyText() {
    String c;
    // loopTime 1 to 3 become Chinese numerals and other values stay as digits. loopTime 1 with
    // frequency 3 gives "一日3次"; loopTime 7 gives "7日3次".
    switch (loopTime) {
      case 1:
        c = "一";
        break;
      case 2:
        c = "两";
        break;
      case 3:
        c = "三";
        break;
      default:
        c = loopTime + "";
        break;
    }
    return String.format("%1$s日%2$s次", c, frequency);
  }

  @Override public boolean equals(Object o) {
    // If exactly one side has mplanItemId 0, the plans are not equal. When both ids are nonzero,
    // they are compared directly. When both are zero, medicine ids are compared if both are
    // nonzero; otherwise this falls back to identity. Example: two plans with id 0 for medicine 5
    // are equal even if their times differ.
    if (o != null && o instanceof MedPlan) {
      if ((mplanItemId != 0 || ((MedPlan) o).mplanItemId != 0) &&
          (mplanItemId == 0 || ((MedPlan) o).mplanItemId == 0)) {
        return false;
      }
      if (((MedPlan) o).mplanItemId != 0 && mplanItemId != 0) {
        return ((MedPlan) o).mplanItemId == mplanItemId;
      } else if (((MedPlan) o).getMedicineId() != 0 && this.getMedicineId() != 0) {
        return this.getMedicineId() == ((MedPlan) o).getMedicineId();
      } else {
        return super.equals(o);
      }
    }
    return false;
  }


  /**
   * 保存当前服药时间的时间戳
   */
  public void setCurrentTimeMill(long currentTimeMill) {
    this.currentTimeMill = currentTimeMill;
  }

  public long getCurrentTimeMill() {
    return currentTimeMill;
  }

  /**
   * 获取按照服药时间数组进行拆分后的计划，用于处理同一个计划不同服药时间情况
   */
  public ArrayList<MedPlan> splitByPlanTimes() {
    ArrayList<MedPlan> resultPlans = new ArrayList<>();
    // Each time is parsed as HH:mm on 1 January 1970 in the default time zone, so currentTimeMill
    // orders times within a day but carries no date. A time that fails to parse is logged and
    // skipped.
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    for (int i = 0; i < planTimes.length; i++) {
      try {
        // Shallow clone: each copy shares medicine with this plan and still holds the full
        // planTimes array.
        MedPlan plan = (MedPlan) this.clone();
        plan.setCurrentTimeStr(planTimes[i]);
        plan.setCurrentTimeMill(sdf.parse(planTimes[i]).getTime());
        resultPlans.add(plan);
      } catch (CloneNotSupportedException e) {
        e.printStackTrace();
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    return resultPlans;
  }

  /**
   *  给同一个MedPlan对象添加planTime使用
   */
  public void addPlanTime(String time) {
    // Appends time at the end, growing the array by one. A null or empty array is replaced by a
    // one-element array.
    if (this.planTimes == null || this.planTimes.length == 0) {
      this.planTimes = new String[1];
      this.planTimes[0] = time;
    } else {
      //开始插入
      this.planTimes = Arrays.copyOf(this.planTimes, this.planTimes.length + 1);
      this.planTimes[this.planTimes.length - 1] = time;
    }
  }

  /**
   * Shallow copy made through clone(); it returns null only if clone throws.
   */
  public MedPlan copy() {
    MedPlan newPlan = null;
    try {
      newPlan = (MedPlan) this.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return newPlan;
  }

  public boolean isPrescTypeTwo() {
    // This method and isSourceTypeTwo return false when medicine is null and otherwise delegate to
    // Medicine.
    if (medicine != null) {
      return medicine.isPrescTypeTwo();
    } else {
      return false;
    }
  }

  public boolean isSourceTypeTwo() {
    if (medicine != null) {
      return medicine.isSourceTypeTwo();
    } else {
      return false;
    }
  }

  /**
   * Values for action, set by MedPlanGetActionHelper; isDeleteAction tests for ACTION_DELETE.
   */
  public static final int ACTION_CHANGELESS = 0; // 没有任何改变
  public static final int ACTION_CHANGED = 1; // 改变
  public static final int ACTION_NEW = 2;//新建的，数据库里面不存在
  public static final int ACTION_DELETE = 3; //原有的，删除了

  /** 使用中的计划标记为1 */
  public static final int STATUS_USING = 1;
  /**
   * MedPlanGetActionHelper sets STATUS_EARLIER on plans it finds deleted and STATUS_USING on every
   * edited plan.
   */
  public static final int STATUS_EARLIER = 3;
  public static final int STATUS_LAST = 2;

  /**
   * isFirstDouble compares firstDouble with this; it has the same value as FIRSTDOUBLE_YES.
   */
  public static final int APP_DOUBLE_FIRST = 1;

  /** 是否首次加倍 */
  public static final int FIRSTDOUBLE_NO = 0;
  public static final int FIRSTDOUBLE_YES = 1;

  //fasting_type
  public static final int FASTING_NO = 0;
  public static final int FASTING_EMPTYSTOMACH = 1;
  public static final int FASTING_AFTERDINNER = 2;

  public static final int BEDTIME_NO = 0;
  public static final int BEDTIME_YES = 1;
}

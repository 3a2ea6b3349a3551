/*
 * Compares the active plans stored for the first box with an edited list, gives each plan an
 * action and sums up the whole edit as actionType. The constructor loads the stored plans and
 * starts the edited list as copies of them. setEditedPlans replaces that list, and
 * buildUpdatedPlans must run before the is* queries, which throw otherwise. Matching goes through
 * MedPlan.equals, so plans pair up by mplanItemId, or by medicine id when both ids are zero.
 */
package com.evrodor.dingbox.data.bean;

import android.content.Context;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.PlanDataHelper;

import java.util.ArrayList;

/**
 *  帮助确定编辑后MedPlan列表的具体操作（Action属性）
 */
public class MedPlanGetActionHelper {
  private ArrayList<MedPlan> dbPlans;
  private ArrayList<MedPlan> resultPlans;
  /** 实际上是单页面编辑后生成的计划列表 */
  private ArrayList<MedPlan> editedPlans;

  /** 表示编辑后MedPlan列表与数据库中数据的关系 */
  public int actionType = -1;

  public MedPlanGetActionHelper(Context context) {
    String boxInfo = BoxDBController.getInstance(context).queryFirstBox().getHwid();
    dbPlans = ((ArrayList<MedPlan>) PlanDataHelper.getActivePlans(context, boxInfo));
    editedPlans = new ArrayList<>();
    for (MedPlan mp : dbPlans) {
      editedPlans.add(mp.copy());
    }
  }

  public void setEditedPlans(ArrayList<MedPlan> newPlans) {
    editedPlans = newPlans;
  }

  /** 设置新增，删除，修改等操作 */
  public ArrayList<MedPlan> buildUpdatedPlans() {
    resultPlans = new ArrayList<>();
    //找出已经删除的计划，已删除的计划都已存在于数据库中
    ArrayList<MedPlan> deletePlans = findDeletedPlans();

    // A plan with a nonzero id that is found among the stored plans becomes CHANGELESS when
    // toComparableString matches, or 4 if its sorted times differ; it becomes CHANGED otherwise.
    // All other plans are NEW.
    for (MedPlan plan : editedPlans) {
      //有原始id并且存在于数据库中
      if (plan.getMplanItemId() != 0 && dbPlans.indexOf(plan) != -1) {
        if (dbPlans.get(dbPlans.indexOf(plan)).toComparableString()
            .equals(plan.toComparableString())) {
          //没有任何改变
          plan.setAction(MedPlan.ACTION_CHANGELESS);
          MedPlan compareWithPlan = dbPlans.get(dbPlans.indexOf(plan));
          //如果只有服药时间发生了变化
          MedPlan oldPlan = compareWithPlan;
          //更新的时间
          String newEnableTime = plan.joinSortedPlanTimes();
          //数据库中的时间
          String oldEnableTime = oldPlan.joinSortedPlanTimes();
          if (!newEnableTime.equals(oldEnableTime)) { //服药时间发生了变化
            plan.setAction(4);
          }
        } else {
          //原来存在于数据库中，现在变了
          plan.setAction(MedPlan.ACTION_CHANGED);
        }
      } else {
        plan.setAction(MedPlan.ACTION_NEW);
      }

      //标记为使用中
      plan.setStatus(MedPlan.STATUS_USING);
      plan.setOldMplanItemId(plan.getMplanItemId());
    }

    //作为操作依据
    if (dbPlans.size() == 0) {//数据库中没有计划
      actionType = 2;
    } else if (dbPlans.size() == deletePlans.size()) {
      // 全部删除了
      actionType = 1;
    } else if (deletePlans.size() == 0) {
      //未删除任何计划，所有计划都没有变化时为4，否则为3
      actionType = 4;
      for (MedPlan plan : editedPlans) {
        if (plan.getAction() != MedPlan.ACTION_CHANGELESS) {
          actionType = 3;
          break;
        }
      }
    } else {
      //删除了部分计划
      actionType = 3;
    }

    //删除的和新建的一块
    resultPlans.addAll(editedPlans);
    // Edited plans come first, then deleted ones; the deleted entries are the stored objects,
    // changed in place.
    resultPlans.addAll(deletePlans);
    return resultPlans;
  }

  /**
   * 找出删除掉的计划，最后的返回值包括所有已删除的计划
   */
  private ArrayList<MedPlan> findDeletedPlans() {
    ArrayList<MedPlan> deletePlans = new ArrayList<>();
    for (MedPlan dbPlan : dbPlans) {
      if (!editedPlans.contains(dbPlan)) {
        //原有id，但是含有新的计划中不含，判定为删除
        dbPlan.setAction(MedPlan.ACTION_DELETE);
        dbPlan.setStatus(MedPlan.STATUS_EARLIER);
        dbPlan.setOldMplanItemId(dbPlan.getMplanItemId());
        deletePlans.add(dbPlan);
      }
    }
    return deletePlans;
  }

  private int getCurrentActionType() {
    if (actionType == -1) {
      throw new RuntimeException("should call getUpdateMedPlanWithAction before getCurrentHandleType");
    }
    return actionType;
  }

  public boolean isNewOrChanged() {
    // True for actionType 2 or 1; isChanged is true only for 1, isDeleted only for 3 and
    // isTimesChanged only for 4.
    return getCurrentActionType() == 2 ||
        getCurrentActionType() == 1;
  }

  public boolean isChanged() {
    return (getCurrentActionType() == 1);
  }

  public boolean isDeleted() {
    return getCurrentActionType() == 3;
  }

  public boolean isTimesChanged() {
    return (getCurrentActionType() == 4);
  }

}

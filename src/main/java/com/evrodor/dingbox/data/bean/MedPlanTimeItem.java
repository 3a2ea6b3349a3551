/*
 * Groups the plans due at one time slot with its label, start and end times and dose count.
 * deepCopy returns a copy whose plan list and MedPlan objects are new, though each MedPlan copy
 * still shares its Medicine.
 */
package com.evrodor.dingbox.data.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 服药时间item
 */
public class MedPlanTimeItem implements Serializable, Cloneable {

  private long startMillis;
  private long endMillis;
  private String label;
  private int doseCount;
  private ArrayList<MedPlan> plans;

  public void setStartMillis(long startMillis) {
    this.startMillis = startMillis;
  }

  @SuppressWarnings("unused")
  public long getEndMillis() {
    return endMillis;
  }

  public void setEndMillis(long endMillis) {
    this.endMillis = endMillis;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setDoseCount(int doseCount) {
    this.doseCount = doseCount;
  }

  public ArrayList<MedPlan> getPlans() {
    return plans;
  }

  public void setPlans(ArrayList<MedPlan> plans) {
    this.plans = plans;
  }

  public MedPlanTimeItem deepCopy() {
    MedPlanTimeItem item = null;
    try {
      // clone() copies fields shallowly, so the plans list is then replaced with MedPlan.copy()
      // results; item stays null only if cloning fails.
      item = (MedPlanTimeItem) clone();
      ArrayList<MedPlan> plans = new ArrayList<>();
      for (MedPlan plan: this.plans) {
        plans.add(plan.copy());
      }
      item.setPlans(plans);
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return item;
  }
}

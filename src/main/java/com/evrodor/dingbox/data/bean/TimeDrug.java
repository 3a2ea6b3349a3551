/*
 * Groups MedPlan entries under one time string. getPlans returns the same live list that addPlan
 * appends to, so changes made through it affect this object.
 */
package com.evrodor.dingbox.data.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Description : 按时间分类的药品列表
 */
public class TimeDrug {
    String time;//服药时间
    List<MedPlan> plans = new ArrayList<MedPlan>();//该服药时间有多个计划

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<MedPlan> getPlans() {
        return plans;
    }

    public void addPlan(MedPlan plan) {
        plans.add(plan);
    }
}

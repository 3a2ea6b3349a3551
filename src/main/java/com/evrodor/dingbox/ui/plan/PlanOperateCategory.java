/*
 * FIRST and SECOND are two shared, serializable category markers; the private constructor keeps
 * other classes from calling new.
 */
package com.evrodor.dingbox.ui.plan;

import java.io.Serializable;

public class PlanOperateCategory implements Serializable{
    public static final PlanOperateCategory FIRST = new PlanOperateCategory();
    public static final PlanOperateCategory SECOND = new PlanOperateCategory();
    private PlanOperateCategory() {
    }
}

/*
 * Serializable class whose only member is an empty nested PlanEndTime class.
 */
package com.evrodor.dingbox.data.response;

import java.io.Serializable;

public class ResUpdatePlanTime implements Serializable{

    public static class PlanEndTime{
    }
}

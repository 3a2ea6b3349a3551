/*
 * Empty class with no fields or methods, so it carries no data.
 */
package com.evrodor.dingbox.data.bean;

public class PlanDetailDrug {
}

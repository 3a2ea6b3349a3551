/*
 * Groups medication plans into time slots for adjusting intake times, checks proposed slots
 * against spacing rules, and turns slots back into plans. The constructor expands each non-deleted
 * plan into one entry per planned time and sorts them by millisecond time. It then groups runs
 * with the same time label into MedPlanTimeItem entries. The items can be replaced through
 * setTimeItems before computeAdjustedPlans rewrites each plan's time list from the slot labels.
 * validateTimeItems reports failure as an AdjustTimeResult with a null item list and a reminder
 * message, and success as an empty message with the rebuilt items.
 */
package com.evrodor.dingbox.ui.plan;

import android.text.TextUtils;

import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedPlanTimeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlanAdjustTimeHelper {
    private ArrayList<MedPlan> plans;
    private ArrayList<MedPlanTimeItem> timeItems;
    private ArrayList<MedPlan> resultPlans;

    public PlanAdjustTimeHelper(ArrayList<MedPlan> plans) {
        this.plans = plans;
        buildTimeItems();
    }

    public ArrayList<MedPlanTimeItem> getTimeItems() {
        return timeItems;
    }

    public void setTimeItems(ArrayList<MedPlanTimeItem> timeItems) {
        this.timeItems = timeItems;
    }

    /**
     * Plans flagged by isDeleteAction are skipped. The comparator returns -1, 1 or 0 instead of
     * subtracting, so large millisecond gaps cannot overflow an int.
     */
    private void buildTimeItems() {
        ArrayList<MedPlan> allPlans = new ArrayList<>();
        for (MedPlan plan : plans) {
            if (!plan.isDeleteAction()) {
                allPlans.addAll(plan.splitByPlanTimes());
            }
        }
        Collections.sort(allPlans, new Comparator() {
            @Override public int compare(Object lhs, Object rhs) {
                return compareByTime((MedPlan) lhs, (MedPlan) rhs);
            }

            public int compareByTime(MedPlan lhs, MedPlan rhs) {
                return lhs.getCurrentTimeMill() < rhs.getCurrentTimeMill() ? -1
                        : (lhs.getCurrentTimeMill() > rhs.getCurrentTimeMill() ? 1 : 0);
            }
        });
        timeItems = new ArrayList<>();
        int index = 0;
        // Grouping relies on the sort, because entries with equal labels are merged only when they
        // are adjacent. For sorted entries 08:00, 08:00, 12:00 this yields two items, the first
        // holding two plans.
        while (index < allPlans.size()) {
            MedPlanTimeItem timeItem = new MedPlanTimeItem();
            MedPlan plan = allPlans.get(index);
            timeItem.setStartMillis(plan.getMplanId());
            timeItem.setEndMillis(plan.getCurrentTimeMill());
            // Each item's label and end time come from the first plan of its run.
            timeItem.setLabel(plan.getCurrentTimeStr());
            timeItem.setDoseCount(plan.getStatus());
            ArrayList<MedPlan> planList = new ArrayList<>();
            while (index < allPlans.size() && TextUtils.equals(plan.getCurrentTimeStr(), allPlans.get(index).getCurrentTimeStr())) {
                planList.add(allPlans.get(index));
                index++;
            }
            timeItem.setPlans(planList);
            timeItems.add(timeItem);
        }
    }

    /**
     * Walks the slots in list order. A plan's time list is cleared the first time it is seen, then
     * gains one label per slot that contains it: a plan found in the 08:00 and 20:00 slots ends
     * with exactly those two times. contains and indexOf use MedPlan.equals, so equal plans are
     * merged into the first one kept. The method returns null when there are no items.
     */
    public ArrayList<MedPlan> computeAdjustedPlans() {
        resultPlans = null;
        for (MedPlanTimeItem item : timeItems) {
            if (resultPlans == null) {
                resultPlans = new ArrayList<>();
                resultPlans.addAll(item.getPlans());
                for (MedPlan updatePlan : resultPlans) {
                    updatePlan.setPlanTimes((String[]) null);
                    updatePlan.addPlanTime(item.getLabel());
                }
            } else {
                for (MedPlan plan : item.getPlans()) {
                    if (resultPlans.contains(plan)) {
                        resultPlans.get(resultPlans.indexOf(plan)).addPlanTime(item.getLabel());
                    } else {
                        plan.setPlanTimes((String[]) null);
                        plan.addPlanTime(item.getLabel());
                        resultPlans.add(plan);
                    }
                }
            }
        }
        return resultPlans;
    }

    /**
     * Regroups every plan in the given items by its own current time, ignoring the grouping it was
     * handed. It applies the spacing checks while grouping and returns either the first conflict
     * found or the rebuilt items.
     */
    public static AdjustTimeResult validateTimeItems(ArrayList<MedPlanTimeItem> items) {
        ArrayList<MedPlan> allPlans = new ArrayList<>();
        for (MedPlanTimeItem item : items) {
            allPlans.addAll(item.getPlans());
        }
        Collections.sort(allPlans, new Comparator() {
            @Override public int compare(Object lhs, Object rhs) {
                return compareByTime((MedPlan) lhs, (MedPlan) rhs);
            }

            public int compareByTime(MedPlan lhs, MedPlan rhs) {
                return lhs.getCurrentTimeMill() < rhs.getCurrentTimeMill() ? -1
                        : (lhs.getCurrentTimeMill() > rhs.getCurrentTimeMill() ? 1 : 0);
            }
        });
        ArrayList<MedPlanTimeItem> timeItems = new ArrayList<>();
        //convert to timeItems
        int index = 0;
        while (index < allPlans.size()) {
            MedPlanTimeItem timeItem = new MedPlanTimeItem();
            MedPlan plan = allPlans.get(index);
            timeItem.setStartMillis(plan.getMplanId());
            timeItem.setEndMillis(plan.getCurrentTimeMill());
            timeItem.setLabel(plan.getCurrentTimeStr());
            timeItem.setDoseCount(plan.getStatus());
            ArrayList<MedPlan> planList = new ArrayList<>();
            while (index < allPlans.size() && TextUtils.equals(plan.getCurrentTimeStr(), allPlans.get(index).getCurrentTimeStr())) {
                // The same plan twice in one time slot counts as a same-drug conflict.
                if (planList.contains(allPlans.get(index))) {
                    return sameDrugConflictResult();
                }
                planList.add(allPlans.get(index));
                //validate according to last item
                if (timeItems.size() != 0) {
                    MedPlanTimeItem preTimeItem = timeItems.get(timeItems.size() - 1);
                    if (preTimeItem.getPlans().contains(allPlans.get(index))) {
                        // The same plan in the previous slot needs two hours between slots. With
                        // the previous slot at 08:00 and this one at 09:30, 08:00 is later than
                        // 07:30, so validation fails. At 10:00 it passes, because 08:00 is not
                        // later than 08:00.
                        if (preTimeItem.getEndMillis() > (timeItem.getEndMillis() - 2 * 60 * 60 * 1000l)) {
                            //同一药不能小于2小时
                            return sameDrugConflictResult();
                        }
                    } else {
                        // Different plans in adjacent slots need at least one hour between them;
                        // exactly one hour passes.
                        if (preTimeItem.getEndMillis() > (timeItem.getEndMillis() - 1 * 60 * 60 * 1000l)) {
                            //服药间隔不能小于1小时
                            return intervalConflictResult();
                        }
                    }
                }
                index++;

            }
            timeItem.setPlans(planList);
            timeItems.add(timeItem);
        }
        //validate last datetime
        if (timeItems.size() >= 2) {
            MedPlanTimeItem firstItem = timeItems.get(0);
            MedPlanTimeItem lastItem = timeItems.get(timeItems.size() - 1);
            for (MedPlan plan : lastItem.getPlans()) {
                if (firstItem.getPlans().contains(plan)) {
                    if ((firstItem.getEndMillis() + 24 * 60 * 60 * 1000l) < (lastItem.getEndMillis() + 2 * 60 * 60 * 1000l)) {
                        return sameDrugConflictResult();
                    }
                } else {
                    if ((firstItem.getEndMillis() + 24 * 60 * 60 * 1000l) < (lastItem.getEndMillis() + 1 * 60 * 60 * 1000l)) {
                        return intervalConflictResult();
                    }
                }
            }
        }
        return buildResult(timeItems);
    }

    /**
     * Failure result for same-drug spacing: the message is the user-facing reminder that the same
     * drug needs two hours between doses, and the item list is null.
     */
    public static AdjustTimeResult sameDrugConflictResult() {
        AdjustTimeResult ret = new AdjustTimeResult();
        ret.setMessage("医生提醒：相同的药服药时间需间隔2小时");
        ret.setTimeItems(null);
        return ret;
    }

    /**
     * Failure result for general spacing, carrying the one-hour reminder and a null item list.
     */
    public static AdjustTimeResult intervalConflictResult() {
        AdjustTimeResult ret = new AdjustTimeResult();
        ret.setMessage("医生提醒：服药时间需间隔1小时");
        ret.setTimeItems(null);
        return ret;
    }

    /**
     * Success result: empty message plus the regrouped items.
     */
    public static AdjustTimeResult buildResult(ArrayList<MedPlanTimeItem> timeItems) {
        AdjustTimeResult ret = new AdjustTimeResult();
        ret.setMessage("");
        ret.setTimeItems(timeItems);
        return ret;
    }

    /**
     * Holder returned by validateTimeItems; its fields are public and also exposed through getters
     * and setters.
     */
    public static class AdjustTimeResult {
        public String message;
        public ArrayList<MedPlanTimeItem> timeItems;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public ArrayList<MedPlanTimeItem> getTimeItems() {
            return timeItems;
        }

        public void setTimeItems(ArrayList<MedPlanTimeItem> timeItems) {
            this.timeItems = timeItems;
        }
    }
}

/*
 * Static entry points that pair plan storage in PlanDBController with medicine storage in
 * MedicineDBController. On save, each plan's medicine is split out into its own store. On read,
 * plans are loaded first and then given a Medicine looked up by each plan's medicineId, one lookup
 * per plan. Deletes and status changes go straight to PlanDBController.
 */
package com.evrodor.dingbox.data.db;

import android.content.Context;

import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.Medicine;

import java.util.ArrayList;
import java.util.List;

public class PlanDataHelper {

    /**
     * Plans are inserted before medicines, and plans with a null medicine are still passed to the
     * plan store. Returns true whenever no exception reaches this catch, whatever the controller's
     * savePlans returned, so a null id array still gives true.
     */
    public static boolean savePlans(Context context, List<MedPlan> plans, String hwid) {
        try {
            List<Medicine> medicines = new ArrayList<>();
            for (MedPlan plan : plans) {
                Medicine medicine = plan.getMedicine();
                if (medicine != null) {
                    medicines.add(medicine);
                }
            }
            PlanDBController.getInstance(context).savePlans(plans, hwid);
            MedicineDBController.getInstance(context).insertOrUpdateMedicines(medicines);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * queryActivePlans never returns null, so the loop needs no null check; each plan receives
     * whatever findById gives for its medicineId.
     */
    public static List<MedPlan> getActivePlans(Context context, String hwid) {
        List<MedPlan> plans = PlanDBController.getInstance(context).queryActivePlans(hwid);
        for (MedPlan plan : plans) {
            Medicine medicine = MedicineDBController.getInstance(context).findById(plan
                    .getMedicineId());
            plan.setMedicine(medicine);
        }
        return plans;
    }

    public static List<MedPlan> getPlansByStatus(Context context, String hwid, int status) {
        List<MedPlan> plans = PlanDBController.getInstance(context).queryPlansByStatus(hwid,
                status);
        for (MedPlan plan : plans) {
            Medicine medicine = MedicineDBController.getInstance(context).findById(plan
                    .getMedicineId());
            plan.setMedicine(medicine);
        }
        return plans;
    }

    /**
     * The null check covers both cases where queryPlan gives no plan: no matching row, or an error
     * it caught.
     */
    public static MedPlan getPlan(Context context, int mplanItemId, String hwid, int status) {
        MedPlan plan = PlanDBController.getInstance(context).queryPlan(mplanItemId, hwid, status);
        if (plan != null) {
            Medicine medicine = MedicineDBController.getInstance(context).findById(plan
                    .getMedicineId());
            plan.setMedicine(medicine);
        }
        return plan;
    }

    public static List<MedPlan> getAllPlans(Context context, String hwid) {
        List<MedPlan> plans = PlanDBController.getInstance(context).queryAllPlans(hwid);
        for (MedPlan plan : plans) {
            Medicine medicine = MedicineDBController.getInstance(context).findById(plan
                    .getMedicineId());
            plan.setMedicine(medicine);
        }
        return plans;
    }

    /**
     * Removes the plans of every hwid, not just one device's.
     */
    public static int clearPlans(Context context) {
        return PlanDBController.getInstance(context).deleteAllPlans();
    }

    public static int markPlansTaken(Context context, String hwid) {
        return PlanDBController.getInstance(context).markPlansTaken(hwid);
    }

    public static int deletePlansByHwid(Context context, String hwid) {
        return PlanDBController.getInstance(context).deletePlansByHwid(hwid);
    }

}

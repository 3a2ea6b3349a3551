/*
 * Stores medication plans in the SQLite table tab_plan and reads them back as MedPlan objects,
 * with each device's rows kept apart by the hwid column. A single instance is built around the
 * application context and gets its database from DingBoxDB. Every method takes the shared
 * DingBoxDB.lock, opens the database, does its work, and closes the cursor and database in
 * finally. Rows move through a status value: queryActivePlans reads status 1, and markPlansTaken
 * changes status 1 to 2. Errors go to onError, which does nothing here, so callers see only null,
 * -1 or an empty list.
 */
package com.evrodor.dingbox.data.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.db.base.BaseDBController;

import java.util.ArrayList;
import java.util.List;

public class PlanDBController extends BaseDBController {

    /**
     * Several methods below write the literal "tab_plan" instead of calling this, so renaming the
     * table means changing those literals, this method and getCreateTableSql together.
     */
    @Override
    protected String getTableName() {
        return "tab_plan";
    }

    /**
     * clientId is the INTEGER PRIMARY KEY, so it is the SQLite row id that insert returns.
     * mplanItemId is unique, so a second row with the same mplanItemId is refused. None of the
     * queries here read clientId, disableTime or instruction back.
     */
    public static final String getCreateTableSql() {
        return "create table tab_plan("
                + "mplanItemId integer unique,"
                + "clientId integer primary key autoincrement,"
                + "medicineId text,"
                + "mplanId integer,"
                + "enableTime integer,"
                + "dosePerTime text,"
                + "doseUnit text,"
                + "firstDouble integer,"
                + "loopTime integer,"
                + "frequency integer,"
                + "totalCount integer,"
                + "fastingType integer,"
                + "isBedTime integer,"
                + "mdctStartTime integer,"
                + "mdctEndTime integer,"
                + "mdctDays integer,"
                + "planTimes text,"
                + "voiceId text,"
                + "status integer,"
                + "disableTime integer,"
                + "instruction text,"
                + "hwid text" + ")";
    }

    /**
     * Obtained once in the constructor; each method asks it for an open database and hands it back
     * through closeDatabase in finally.
     */
    private DingBoxDB dingBoxDB;
    private static PlanDBController instance;

    /**
     * Creates the single instance on the first call; later calls ignore the context they pass. The
     * instance is always built from the application context, never from an Activity or Service
     * handed in.
     */
    public static PlanDBController getInstance(Context c) {
        if (instance == null) {
            if (c instanceof Application) {
                instance = new PlanDBController(c);
            } else {
                instance = new PlanDBController(c.getApplicationContext());
            }
        }
        return instance;
    }

    private PlanDBController(Context context) {
        dingBoxDB = DingBoxDB.getInstance(context);
    }

    /**
     * Inserts all plans in one transaction, tags each with hwId, and returns the new row ids in
     * list order; for example, three plans give a three-element array. If any step throws,
     * including a plan whose getMedicine() is null, setTransactionSuccessful is skipped and null
     * is returned instead of the ids.
     */
    @Nullable
    protected long[] savePlans(List<MedPlan> plans, String hwId) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            try {
                db = dingBoxDB.getDatabase();
                db.beginTransaction();
                // One slot per plan, in list order; an empty list gives an empty array and a
                // transaction with no inserts.
                long[] ids = new long[plans.size()];
                int size = plans.size();
                for (int i = 0; i < size; i++) {
                    MedPlan plan = plans.get(i);
                    ContentValues values = new ContentValues();
                    values.put("mplanItemId", plan.getMplanItemId());
                    values.put("mplanId", plan.getMplanId());
                    values.put("medicineId", plan.getMedicine().getMedicineId());
                    values.put("enableTime", plan.getEnableTime());
                    values.put("dosePerTime", plan.getDosePerTime());
                    // the unit "次" is stored as "片"
                    String unit = plan.getDoseUnit();
                    // The mapping runs one way only: the queries return the stored "片" as it is
                    // and never restore the original unit.
                    if ("次".equals(unit)) {
                        unit = "片";
                    }
                    values.put("doseUnit", unit);
                    values.put("firstDouble", plan.getFirstDouble());
                    values.put("loopTime", plan.getLoopTime());
                    values.put("frequency", plan.getFrequency());
                    values.put("totalCount", plan.getTotalCount());
                    values.put("fastingType", plan.getFastingType());
                    values.put("isBedTime", plan.getIsBedtime());
                    values.put("mdctStartTime", plan.getMdctStartTime());
                    values.put("mdctEndTime", plan.getMdctEndTime());
                    values.put("mdctDays", plan.getMdctDays());
                    // Stored as the single text value joinPlanTimes produces; queryActivePlans
                    // later expects comma-separated entries that each contain a space.
                    values.put("planTimes", plan.joinPlanTimes());
                    values.put("voiceId", plan.getVoiceId());
                    values.put("status", plan.getStatus());
                    // Both are written as empty text on every insert, and nothing in this class
                    // updates them.
                    values.put("disableTime", "");
                    values.put("instruction", "");
                    values.put("hwid", hwId);
                    // insert returns the new clientId, or -1 without throwing when the row is
                    // refused, for example for a duplicate mplanItemId. The loop then goes on,
                    // that slot holds -1, and the transaction is still marked successful.
                    ids[i] = db.insert("tab_plan", null, values);
                }
                // Reached only when every insert returned without throwing.
                db.setTransactionSuccessful();
                return ids;
            } catch (Exception e) {
                onError(e);
            } finally {
                closeDatabase(db);
            }
            return null;
        }
    }

    /**
     * Returns each plan of hwId that has the given status, one MedPlan per row. The list is never
     * null: no match or a null cursor gives an empty list, and an error leaves only the plans read
     * before it.
     */
    protected List<MedPlan> queryPlansByStatus(String hwId, int status) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            List<MedPlan> results = new ArrayList<>();
            try {
                db = dingBoxDB.getDatabase();
                cursor = db.query(getTableName(), null, "hwid = ? and " +
                                "status = ? ",
                        new String[]{hwId, String.valueOf(status)}, null, null, null);
                // The do-while reads the current row before it moves on, so it is entered only
                // after moveToFirst has placed the cursor on a row.
                if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        MedPlan plan = new MedPlan();
                        plan.setMplanItemId(cursor.getInt(cursor
                                .getColumnIndex("mplanItemId")));
                        plan.setMplanId(cursor.getInt(cursor.getColumnIndex("mplanId")));
                        // medicineId is a text column filled from getMedicineId(). getInt asks
                        // SQLite to convert that text, which gives 0 for text that does not begin
                        // with a number.
                        plan.setMedicineId(cursor.getInt(cursor
                                .getColumnIndex("medicineId")));
                        // enableTime, mdctStartTime and mdctEndTime are integer columns read with
                        // getString, so the setters receive the stored value as text.
                        plan.setEnableTime(cursor.getString(cursor
                                .getColumnIndex("enableTime")));
                        plan.setDosePerTime(cursor.getString(cursor
                                .getColumnIndex("dosePerTime")));
                        plan.setDoseUnit(cursor.getString(cursor.getColumnIndex
                                ("doseUnit")));
                        plan.setFirstDouble(cursor.getInt(cursor
                                .getColumnIndex("firstDouble")));
                        plan.setLoopTime(cursor.getInt(cursor.getColumnIndex("loopTime")));
                        plan.setFrequency(cursor.getInt(cursor.getColumnIndex("frequency")));
                        plan.setTotalCount(cursor.getInt(cursor
                                .getColumnIndex("totalCount")));
                        plan.setFastingType(cursor.getInt(cursor
                                .getColumnIndex("fastingType")));
                        plan.setIsBedtime(cursor.getInt(cursor
                                .getColumnIndex("isBedTime")));
                        plan.setMdctStartTime(cursor.getString(cursor
                                .getColumnIndex("mdctStartTime")));
                        plan.setMdctEndTime(cursor.getString(cursor
                                .getColumnIndex("mdctEndTime")));
                        plan.setMdctDays(cursor.getInt(cursor.getColumnIndex("mdctDays")));
                        String startTimeStr = cursor.getString(cursor
                                .getColumnIndex("planTimes"));
                        // The raw planTimes text is passed to setPlanTimesFromCsv;
                        // queryActivePlans instead splits it in place.
                        plan.setPlanTimesFromCsv(startTimeStr);
                        plan.setStatus(cursor.getInt(cursor
                                .getColumnIndex("status")));
                        plan.setVoiceId(cursor.getString(cursor
                                .getColumnIndex("voiceId")));
                        results.add(plan);
                    } while (cursor.moveToNext());
                }
            } catch (Throwable throwable) {
                onError(throwable);
            } finally {
                closeCursor(cursor);
                closeDatabase(db);
            }
            return results;
        }
    }

    /**
     * Same mapping as queryPlansByStatus with status fixed at 1, the value markPlansTaken later
     * changes to 2. The difference is that planTimes is parsed here rather than by
     * setPlanTimesFromCsv.
     */
    protected List<MedPlan> queryActivePlans(String hwId) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            List<MedPlan> results = new ArrayList<>();
            try {
                db = dingBoxDB.getDatabase();
                cursor = db.query(getTableName(), null, "hwid = ? and " +
                                "status = ? ",
                        new String[]{hwId, String.valueOf(1)},
                        null, null, null);
                if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        MedPlan plan = new MedPlan();
                        plan.setMplanItemId(cursor.getInt(cursor
                                .getColumnIndex("mplanItemId")));
                        plan.setMplanId(cursor.getInt(cursor.getColumnIndex("mplanId")));
                        plan.setMedicineId(cursor.getInt(cursor
                                .getColumnIndex("medicineId")));
                        plan.setEnableTime(cursor.getString(cursor
                                .getColumnIndex("enableTime")));
                        plan.setDosePerTime(cursor.getString(cursor
                                .getColumnIndex("dosePerTime")));
                        plan.setDoseUnit(cursor.getString(cursor.getColumnIndex
                                ("doseUnit")));
                        plan.setFirstDouble(cursor.getInt(cursor
                                .getColumnIndex("firstDouble")));
                        plan.setLoopTime(cursor.getInt(cursor.getColumnIndex("loopTime")));
                        plan.setFrequency(cursor.getInt(cursor.getColumnIndex("frequency")));
                        plan.setTotalCount(cursor.getInt(cursor
                                .getColumnIndex("totalCount")));
                        plan.setFastingType(cursor.getInt(cursor
                                .getColumnIndex("fastingType")));
                        plan.setIsBedtime(cursor.getInt(cursor
                                .getColumnIndex("isBedTime")));
                        plan.setMdctStartTime(cursor.getString(cursor
                                .getColumnIndex("mdctStartTime")));
                        plan.setMdctEndTime(cursor.getString(cursor
                                .getColumnIndex("mdctEndTime")));
                        plan.setMdctDays(cursor.getInt(cursor.getColumnIndex("mdctDays")));
                        String startTimeStr = cursor.getString(cursor
                                .getColumnIndex("planTimes"));
                        // keep only the part after the first space of each entry
                        String[] startTimeArray = startTimeStr.split(",");
                        // Each comma-separated entry is split on single spaces and element 1 is
                        // kept, so "d1 08:00,d1 12:00" becomes ["08:00", "12:00"]. An entry with
                        // no space, or a null planTimes, throws; the catch then ends the loop, and
                        // the list keeps only the plans added before this row.
                        for (int i = 0; i < startTimeArray.length; i++) {
                            String time = startTimeArray[i];
                            time = time.split(" ")[1];
                            startTimeArray[i] = time;
                        }
                        // split never returns null. The length is 0 only when the text is made of
                        // commas alone, such as ",,", and then the plan times are left unset.
                        if (startTimeArray != null && startTimeArray.length != 0) {
                            plan.setPlanTimes(startTimeArray);
                        }
                        plan.setStatus(cursor.getInt(cursor
                                .getColumnIndex("status")));
                        plan.setVoiceId(cursor.getString(cursor
                                .getColumnIndex("voiceId")));
                        results.add(plan);
                    } while (cursor.moveToNext());
                }
            } catch (Throwable throwable) {
                onError(throwable);
            } finally {
                closeCursor(cursor);
                closeDatabase(db);
            }
            return results;
        }
    }

    /**
     * Returns the plan with this mplanItemId, status and hwid, or null when no row matches or an
     * error is caught. mplanItemId is unique in the table, so at most one row can match.
     */
    protected MedPlan queryPlan(int mplanItemId, String hwid, int status) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            MedPlan result = null;
            try {
                db = dingBoxDB.getDatabase();
                cursor = db.query(getTableName(), null, "mplanItemId"
                                + " = ? and " + "status" + " = ? and " + "hwid" + " = ? ",
                        new String[]{String.valueOf(mplanItemId), String.valueOf(status),
                                String.valueOf(hwid)}, null, null, null);
                if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = new MedPlan();
                    result.setMplanItemId(cursor.getInt(cursor
                            .getColumnIndex("mplanItemId")));
                    result.setMplanId(cursor.getInt(cursor.getColumnIndex("mplanId")));
                    result.setMedicineId(cursor.getInt(cursor
                            .getColumnIndex("medicineId")));
                    result.setEnableTime(cursor.getString(cursor
                            .getColumnIndex("enableTime")));
                    result.setDosePerTime(cursor.getString(cursor
                            .getColumnIndex("dosePerTime")));
                    result.setDoseUnit(cursor.getString(cursor.getColumnIndex("doseUnit")));
                    result.setFirstDouble(cursor.getInt(cursor
                            .getColumnIndex("firstDouble")));
                    result.setLoopTime(cursor.getInt(cursor.getColumnIndex("loopTime")));
                    result.setFrequency(cursor.getInt(cursor.getColumnIndex("frequency")));
                    result.setTotalCount(cursor.getInt(cursor.getColumnIndex("totalCount")));
                    result.setFastingType(cursor.getInt(cursor
                            .getColumnIndex("fastingType")));
                    result.setIsBedtime(cursor.getInt(cursor
                            .getColumnIndex("isBedTime")));
                    result.setMdctStartTime(cursor.getString(cursor
                            .getColumnIndex("mdctStartTime")));
                    result.setMdctEndTime(cursor.getString(cursor
                            .getColumnIndex("mdctEndTime")));
                    result.setMdctDays(cursor.getInt(cursor.getColumnIndex("mdctDays")));
                    String startTimeStr = cursor.getString(cursor
                            .getColumnIndex("planTimes"));
                    result.setPlanTimesFromCsv(startTimeStr);
                    result.setStatus(cursor.getInt(cursor
                            .getColumnIndex("status")));
                    result.setVoiceId(cursor.getString(cursor
                            .getColumnIndex("voiceId")));
                }
            } catch (Throwable throwable) {
                onError(throwable);
            } finally {
                closeCursor(cursor);
                closeDatabase(db);
            }
            return result;
        }
    }

    /**
     * Changes every status-1 plan of hwId to status 2 and returns how many rows changed: 0 when
     * none had status 1, or -1 when an error was caught. Putting hwid into values rewrites it with
     * the same value the where clause matched.
     */
    protected int markPlansTaken(String hwId) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            try {
                db = dingBoxDB.getDatabase();
                ContentValues values = new ContentValues();
                values.put("hwid", hwId);
                values.put("status", 2);
                return db.update("tab_plan", values,
                        "hwid = ? and status = ? ",
                        new String[]{hwId, String.valueOf(1)});
            } catch (Exception e) {
                onError(e);
            } finally {
                closeDatabase(db);
            }
            return -1;
        }
    }

    /**
     * Deletes every plan of hwid whatever its status and returns the result of the delete, or -1
     * when an error was caught.
     */
    protected int deletePlansByHwid(String hwid) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            try {
                db = dingBoxDB.getDatabase();
                return db.delete(getTableName(), "hwid = ? ", new String[]{hwid});
            } catch (Exception e) {
                onError(e);
            } finally {
                closeDatabase(db);
            }
            return -1;
        }
    }

    /**
     * The null where clause removes the rows of every hwid. The delete runs in a transaction that
     * is marked successful only after the delete returns; -1 means an exception was caught.
     */
    protected int deleteAllPlans() {
        SQLiteDatabase db = null;
        synchronized (DingBoxDB.lock) {
            try {
                db = dingBoxDB.getDatabase();
                db.beginTransaction();
                int count = db.delete(getTableName(), null, null);
                db.setTransactionSuccessful();
                return count;
            } catch (Exception e) {
                onError(e);
            } finally {
                closeDatabase(db);
            }
        }
        return -1;
    }

    /**
     * Returns all plans of hwid regardless of status, with the same column mapping and
     * setPlanTimesFromCsv call as queryPlansByStatus; the list is empty when there are no rows or
     * an error is caught.
     */
    protected List<MedPlan> queryAllPlans(String hwid) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            String sql = "select * from tab_plan where hwid=?";
            List<MedPlan> planList = new ArrayList<>();
            try {
                db = dingBoxDB.getDatabase();
                cursor = db.rawQuery(sql, new String[]{hwid});
                if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        MedPlan plan = new MedPlan();
                        plan.setMplanItemId(cursor.getInt(cursor
                                .getColumnIndex("mplanItemId")));
                        plan.setMplanId(cursor.getInt(cursor.getColumnIndex("mplanId")));
                        plan.setMedicineId(cursor.getInt(cursor
                                .getColumnIndex("medicineId")));
                        plan.setEnableTime(cursor.getString(cursor
                                .getColumnIndex("enableTime")));
                        plan.setDosePerTime(cursor.getString(cursor
                                .getColumnIndex("dosePerTime")));
                        plan.setDoseUnit(cursor.getString(cursor.getColumnIndex
                                ("doseUnit")));
                        plan.setFirstDouble(cursor.getInt(cursor
                                .getColumnIndex("firstDouble")));
                        plan.setLoopTime(cursor.getInt(cursor.getColumnIndex("loopTime")));
                        plan.setFrequency(cursor.getInt(cursor.getColumnIndex("frequency")));
                        plan.setTotalCount(cursor.getInt(cursor
                                .getColumnIndex("totalCount")));
                        plan.setFastingType(cursor.getInt(cursor
                                .getColumnIndex("fastingType")));
                        plan.setIsBedtime(cursor.getInt(cursor
                                .getColumnIndex("isBedTime")));
                        plan.setMdctStartTime(cursor.getString(cursor
                                .getColumnIndex("mdctStartTime")));
                        plan.setMdctEndTime(cursor.getString(cursor
                                .getColumnIndex("mdctEndTime")));
                        plan.setMdctDays(cursor.getInt(cursor.getColumnIndex("mdctDays")));
                        String startTimeStr = cursor.getString(cursor
                                .getColumnIndex("planTimes"));
                        plan.setPlanTimesFromCsv(startTimeStr);
                        plan.setStatus(cursor.getInt(cursor
                                .getColumnIndex("status")));
                        plan.setVoiceId(cursor.getString(cursor
                                .getColumnIndex("voiceId")));
                        planList.add(plan);
                    } while (cursor.moveToNext());
                }
            } catch (Throwable throwable) {
                onError(throwable);
            } finally {
                closeCursor(cursor);
                closeDatabase(db);
            }
            return planList;
        }
    }

    /**
     * Every catch block in this class ends here, and the body is empty, so failures show only as
     * the null, -1 or empty results of the calling methods.
     */
    public void onError(Throwable e) {
    }

}

package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrodor.dingbox.ui.home.HomeNoPlanFragment;
import com.evrodor.dingbox.ui.home.HomeSettingDialog;
import com.evrodor.dingbox.ui.home.HomeViewPlanFragment;
import com.evrodor.dingbox.common.baseWidget.WheelView.WheelView;
import com.evrodor.dingbox.ui.plan.AddOrEditDrugListFragment;
import com.evrodor.dingbox.ui.plan.AdjustTogetherTimeDialog;
import com.evrodor.dingbox.ui.plan.CustomDrugDayFragment;
import com.evrodor.dingbox.ui.plan.CustomDrugNumFragment;
import com.evrodor.dingbox.ui.plan.PickDrugDaysDialog;
import com.evrodor.dingbox.ui.plan.PickDrugFrequencyDialog;
import com.evrodor.dingbox.ui.plan.PickDrugNumDialog;
import com.evrodor.dingbox.ui.plan.DingPlanFailedFragment;
import com.evrodor.dingbox.ui.plan.DrugAdjustTimeFragment;
import com.evrodor.dingbox.ui.plan.DrugAddFragment;
import com.evrodor.dingbox.ui.search.SearchActivity;
import com.evrodor.dingbox.ui.search.SearchResultFragment;
import com.evrodor.dingbox.data.bean.Medicine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DingPlanTest {
    private DingScreens s;

    @Before
    public void setUp() throws Exception {
        s = new DingScreens();
    }

    @After
    public void tearDown() {
        s.close();
    }

    /**
     * A plan made on the screens: a new medicine by name at the recommended times, which the list shows; its time page
     * moves the 08:00 dose to 09:00 on the hour wheel, back on the list, then sent: the box has today's 09:00, 12:00 and 18:00.
     */
    @Test
    public void makeAndSendPlan() throws Exception {
        final FragmentActivity plan = s.addMedicine(s.bindByBarcode());
        View list = DingScreens.shown(plan, AddOrEditDrugListFragment.class).getView();
        assertEquals("08:00-12:00-18:00", ((TextView) DingScreens.row((RecyclerView) list.findViewById(R.id.drug_list), 0)
                .findViewById(R.id.med_time)).getText().toString());
        DingScreens.click(list, R.id.adjust_time);
        View adjust = shownView(plan, DrugAdjustTimeFragment.class);
        moveFirstDoseAnHour(plan, adjust);
        DingScreens.click(adjust, R.id.tv_next);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(plan, DrugAdjustTimeFragment.class) == null;
            }
        });
        list = shownView(plan, AddOrEditDrugListFragment.class);
        assertEquals("09:00-12:00-18:00", ((TextView) DingScreens.row((RecyclerView) list.findViewById(R.id.drug_list), 0)
                .findViewById(R.id.med_time)).getText().toString());
        s.sendPlan(plan);
        assertEquals(Arrays.asList(today(9), today(12), today(18), 0), s.box.getPlanTimes());
    }

    /** The plan shown on the home screen opens its detail (the week's days and today's doses); its menu stops the plan on the box and the server. */
    @Test
    public void planDetailThenStopPlan() throws Exception {
        final FragmentActivity detail = openPlanDetail();
        // the calendar shows the plan's week
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                android.view.ViewGroup calendar = (android.view.ViewGroup) detail.findViewById(R.id.ding_plan_detail_date_flipper);
                return calendar.getChildCount() == 1 && ((android.widget.GridView) calendar.getChildAt(0)).getAdapter().getCount() == 7;
            }
        });
        DingScreens.click(detail.getWindow().getDecorView(), R.id.tv_next);
        DingScreens.click(DingScreens.shown(detail, HomeSettingDialog.class).getView(), R.id.ding_activity_home_setting_dialog_stopplans);
        DingScreens.confirm(detail);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return s.box.getPlanItemIds().isEmpty() && s.server.planCount(DingScreens.HWID) == 0;
            }
        });
    }

    /** The plan sets the next reminder alarm; going off an hour before its time it raises nothing, at its time with the home screen running the reminder dialog names the medicine. */
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @Test
    public void reminderAlarmOpensDialog() throws Exception {
        s.makePlan(s.bindByBarcode());
        android.app.AlarmManager alarms = (android.app.AlarmManager) s.app.getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(com.evrodor.dingbox.utils.DingCareUtils.parseTime(
                com.evrodor.dingbox.common.LocalConfig.getStringPref("remind_time")), alarm.getTriggerAtMs());
        reminderGoesOff(System.currentTimeMillis() + 3600000L);
        DingScreens.idle();
        for (android.content.Intent i; (i = shadowOf(s.app).getNextStartedActivity()) != null; ) {
            assertFalse(com.evrodor.dingbox.ui.dialog.DialogActivity.class.getName().equals(i.getComponent().getClassName()));
        }
        reminderGoesOff(System.currentTimeMillis());
        android.app.Activity dialog = s.next(com.evrodor.dingbox.ui.dialog.DialogActivity.class);
        net.zalneria.app.Screens.savePng(dialog, "ding-reminder");
        assertTrue(((android.widget.TextView) dialog.findViewById(R.id.ding_alertdialog_layout_msg)).getText().toString().contains("维生素C片"));
    }

    /** Reminders switched off in the settings: the plan's reminder alarm is cancelled. */
    @Test
    public void remindSwitchOffCancelsAlarm() throws Exception {
        final FragmentActivity home = s.bindByBarcode();
        s.makePlan(home);
        android.app.AlarmManager alarms = (android.app.AlarmManager) s.app.getSystemService(android.content.Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);
        s.returnTo(home);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(home, HomeViewPlanFragment.class) != null;
            }
        });
        DingScreens.click(DingScreens.shown(home, HomeViewPlanFragment.class).getView(), R.id.tv_next_container);
        DingScreens.click(DingScreens.shown(home, HomeSettingDialog.class).getView(), R.id.ding_activity_home_setting_dialog_setting);
        s.leave(home);
        final FragmentActivity setting = (FragmentActivity) s.next(com.evrodor.dingbox.ui.setting.SettingActivity.class);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(setting, com.evrodor.dingbox.ui.setting.SettingFragment.class) != null;
            }
        });
        DingScreens.click(setting.getWindow().getDecorView(), R.id.frag_setting_btn_remind);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(setting, com.evrodor.dingbox.ui.setting.RemindSwitcherFragment.class) != null;
            }
        });
        DingScreens.click(DingScreens.shown(setting, com.evrodor.dingbox.ui.setting.RemindSwitcherFragment.class).getView(), R.id.frag_remind_iv);
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
    }

    /** The reminder alarm set for that time (as the plan sets its next one) goes off. */
    private void reminderGoesOff(long at) throws Exception {
        com.evrodor.dingbox.utils.DingCareUtils.scheduleRemind(s.app, at);
        android.app.AlarmManager alarms = (android.app.AlarmManager) s.app.getSystemService(android.content.Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
    }

    /** The reminder alarm going off after the user left the SDK's home screen: a notification names the medicine. */
    @Test
    public void reminderAlarmWithoutHomeNotifies() throws Exception {
        final FragmentActivity home = s.bindByBarcode();
        s.makePlan(home);
        s.leave(home);
        s.quit(home);
        reminderGoesOff(System.currentTimeMillis());
        DingScreens.idle();
        android.app.NotificationManager notes = (android.app.NotificationManager) s.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notes).getAllNotifications().size());
        assertTrue(shadowOf(notes).getAllNotifications().get(0).extras.toString().contains("维生素C片"));
    }

    /** A new medicine's three times a day moved on the frequency wheel to four, for 10 days typed on the custom days page: the server has its 40 doses. */
    @Test
    public void planWithPickedFrequencyAndCustomDays() throws Exception {
        final FragmentActivity plan = s.nameMedicine(s.bindByBarcode());
        View add = DingScreens.shown(plan, DrugAddFragment.class).getView();
        DingScreens.click(add, R.id.med_rate);
        View rate = shownView(plan, PickDrugFrequencyDialog.class);
        DingScreens.drag((WheelView) rate.findViewById(R.id.wheel_view), 1);
        DingScreens.click(rate, R.id.btnSubmit);
        DingScreens.click(add, R.id.med_dates);
        DingScreens.click(shownView(plan, PickDrugDaysDialog.class), R.id.med_days_custom_layout);
        View days = shownView(plan, CustomDrugDayFragment.class);
        EditText count = (EditText) days.findViewById(R.id.custom_data);
        count.setText("10");
        shadowOf(plan).setCurrentFocus(count);
        DingScreens.click(days, R.id.tv_next);
        shownView(plan, DrugAddFragment.class);
        s.addToList(plan);
        s.sendPlan(plan);
        assertEquals(40, s.server.records(DingScreens.HWID).size());
    }

    /** A medicine of 15 makers searched from the "add a medicine" page: its one (last) page of results, scrolled to the end, lists each maker once, and no failure shows. */
    @Test
    public void searchResultsScrolledToEnd() throws Exception {
        for (int i = 1; i <= 15; i++) {
            s.server.addMedicine("维生素C片", "药厂" + i);
        }
        final FragmentActivity home = s.bindByBarcode();
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(home, HomeNoPlanFragment.class) != null && BoxManager.getInstance(s.app).getService().isConnected();
            }
        });
        DingScreens.click(DingScreens.shown(home, HomeNoPlanFragment.class).getView(), R.id.ding_activity_home_addButton);
        FragmentActivity plan = (FragmentActivity) s.next(com.evrodor.dingbox.ui.plan.DrugPlanActivity.class);
        DingScreens.click(shownView(plan, DrugAddFragment.class), R.id.med_name);
        final FragmentActivity search;
        // The name is typed while the first history page is still on its way: the results replace the history, whose late reply then shows no failure
        synchronized (s.server) {
            search = (FragmentActivity) s.open(shadowOf(plan).getNextStartedActivityForResult().intent);
            ((EditText) search.findViewById(R.id.ding_activity_search_layout_edittext)).setText("维生素C片");
            DingScreens.waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return DingScreens.shown(search, SearchResultFragment.class) != null;
                }
            });
        }
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) search.findViewById(R.id.ding_fragment_searchresult_layout_recyclerview);
                return list != null && list.getAdapter().getItemCount() == 15;
            }
        });
        DingScreens.draw(search);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.ding_fragment_searchresult_layout_recyclerview);
        list.scrollBy(0, 2000);
        // time for a further page to come, had one been asked for
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            DingScreens.idle();
        }
        assertEquals(15, list.getAdapter().getItemCount());
        assertFalse(DingScreens.toast(), DingScreens.toast().contains("获取失败"));
    }

    /** The medicine typed in by name for the plan is in the search history when the plan is changed; its entry tapped closes the search with that medicine as the result. */
    @Test
    public void searchHistoryEntryPicked() throws Exception {
        final FragmentActivity detail = openPlanDetail();
        DingScreens.click(detail.getWindow().getDecorView(), R.id.tv_next);
        DingScreens.click(DingScreens.shown(detail, HomeSettingDialog.class).getView(), R.id.ding_activity_home_setting_dialog_changeplan);
        s.leave(detail);
        FragmentActivity plan = (FragmentActivity) s.next(com.evrodor.dingbox.ui.plan.DrugPlanActivity.class);
        DingScreens.click(shownView(plan, AddOrEditDrugListFragment.class), R.id.add_med);
        DingScreens.click(shownView(plan, DrugAddFragment.class), R.id.med_name);
        final Activity search = s.open(shadowOf(plan).getNextStartedActivityForResult().intent);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return net.zalneria.app.Screens.shown(search.getWindow().getDecorView(), R.id.ding_fragment_searchhistory_item_layout_container) != null;
            }
        });
        DingScreens.click(search.getWindow().getDecorView(), R.id.ding_fragment_searchhistory_item_layout_container);
        assertTrue(search.isFinishing());
        assertEquals("维生素C片", ((Medicine) shadowOf(search).getResultIntent().getSerializableExtra("info_key")).getMedicineName());
    }

    /** A dose of 6 typed on the custom dose keyboard, then the dose wheel opened again and confirmed: the dose stays 6. */
    @Test
    public void customDoseSixPickedAgain() throws Exception {
        final FragmentActivity plan = s.nameMedicine(s.bindByBarcode());
        DingScreens.click(DingScreens.shown(plan, DrugAddFragment.class).getView(), R.id.med_num);
        DingScreens.click(shownView(plan, PickDrugNumDialog.class), R.id.med_num_custom_layout);
        KeyboardView keys = (KeyboardView) shownView(plan, CustomDrugNumFragment.class).findViewById(R.id.keyboard_view);
        tapKey(keys, '6');
        tapKey(keys, Keyboard.KEYCODE_CANCEL);
        View add = shownView(plan, DrugAddFragment.class);
        assertEquals("6", ((TextView) add.findViewById(R.id.med_num)).getText().toString());
        DingScreens.click(add, R.id.med_num);
        DingScreens.click(shownView(plan, PickDrugNumDialog.class), R.id.btnSubmit);
        assertEquals("6", ((TextView) add.findViewById(R.id.med_num)).getText().toString());
    }

    /** A finger taps the key of this code on a keyboard shown on the screen. */
    private static void tapKey(KeyboardView keys, int code) {
        for (Keyboard.Key key : keys.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                float x = keys.getPaddingLeft() + key.x + key.width / 2f;
                float y = keys.getPaddingTop() + key.y + key.height / 2f;
                long t = android.os.SystemClock.uptimeMillis();
                keys.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                keys.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        DingScreens.idle();
    }

    /** The view of the shown fragment (or dialog) of this class, once it is built. */
    /** On the adjust-time page, the first dose (08:00) moved to 09:00 on its time dialog's hour wheel. */
    private static void moveFirstDoseAnHour(FragmentActivity screen, View adjust) throws Exception {
        View row = DingScreens.row((RecyclerView) adjust.findViewById(R.id.med_plan_item_list), 0);
        assertEquals("08:00", ((TextView) row.findViewById(R.id.time_text)).getText().toString());
        row.findViewById(R.id.adjust_time_together).performClick();
        View dialog = shownView(screen, AdjustTogetherTimeDialog.class);
        DingScreens.drag((WheelView) dialog.findViewById(R.id.wheel_view_hour), 1);
        DingScreens.click(dialog, R.id.btnSubmit);
    }

    private static View shownView(final FragmentActivity screen, final Class<?> type) throws Exception {
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = DingScreens.shown(screen, type);
                return f != null && f.getView() != null;
            }
        });
        return DingScreens.shown(screen, type).getView();
    }

    /**
     * Today's 18:00 and 12:00 doses taken on the box, the plan detail's menu moves the 08:00 dose to 09:00 on the hour
     * wheel; once confirmed, the box's plan has today's 09:00, 12:00 and 18:00, the server's doses are at 09:00 and it
     * keeps the two taken ones as the moved plan's.
     */
    @Test
    public void adjustDoseTime() throws Exception {
        final FragmentActivity detail = openPlanDetail();
        assertEquals(1, s.box.takeDoses(today(23)));
        assertEquals(1, s.box.takeDoses(today(23)));
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return s.takenOnServer() == 2;
            }
        });
        DingScreens.click(detail.getWindow().getDecorView(), R.id.tv_next);
        DingScreens.click(DingScreens.shown(detail, HomeSettingDialog.class).getView(), R.id.ding_activity_home_setting_dialog_modify_time);
        final View adjust = shownView(detail, DrugAdjustTimeFragment.class);
        moveFirstDoseAnHour(detail, adjust);
        assertEquals("09:00", ((TextView) DingScreens.row((RecyclerView) adjust.findViewById(R.id.med_plan_item_list), 0)
                .findViewById(R.id.time_text)).getText().toString());
        DingScreens.click(adjust, R.id.tv_next);
        DingScreens.confirm(detail);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return s.box.getPlanTimes().equals(Arrays.asList(today(9), today(12), today(18), 0))
                        && DingScreens.shown(detail, DrugAdjustTimeFragment.class) == null;
            }
        });
        boolean at9 = false;
        int takenOfPlan = 0;
        for (JsonObject dose : s.server.records(DingScreens.HWID)) {
            at9 |= dose.get("planTime").getAsString().endsWith(" 09:00");
            if (dose.get("medicationStatus").getAsInt() != 0 && dose.get("mplanItemId").getAsInt() == s.box.getPlanItemIds().get(0)) {
                takenOfPlan++;
            }
        }
        assertTrue(at9);
        assertEquals(2, takenOfPlan);
    }

    /**
     * A dose taken on the box just as the user goes back from the plan detail: the box's push reaches the detail, whose
     * reload of the day's doses, due 500 ms later, finds the screen closed and does nothing.
     */
    @Test
    public void doseTakenAsPlanDetailLeft() throws Exception {
        final FragmentActivity detail = openPlanDetail();
        // a first dose taken and synced, so the day's list has a taken dose to show
        assertEquals(1, s.box.takeDoses(today(23)));
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return s.takenOnServer() == 1;
            }
        });
        final int pushes = pushes();
        assertEquals(1, s.box.takeDoses(today(23)));
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return pushes() > pushes;
            }
        });
        DingScreens.idle();
        DingScreens.click(detail.getWindow().getDecorView(), R.id.iv_back);
        assertTrue(detail.isFinishing());
        s.leave(detail);
        s.quit(detail);
        for (int i = 0; i < 30; i++) {
            DingScreens.idle();
        }
    }

    /** How many "records ready" pushes (type 7) the box service has broadcast. */
    private int pushes() {
        int n = 0;
        for (android.content.Intent i : shadowOf(s.app).getBroadcastIntents()) {
            if ("dingboxmsg_push".equals(i.getAction()) && i.getIntExtra("type", 0) == 7) {
                n++;
            }
        }
        return n;
    }

    /** Today at this hour, in epoch seconds (as the box keeps its times). */
    private static int today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    /** The box is out of reach when the plan is sent: the failed page shows; with the box back, its retry sends the plan. */
    @Test
    public void failedPlanRetried() throws Exception {
        final FragmentActivity plan = s.addMedicine(s.bindByBarcode());
        // the home's own sync after the bind (battery, records, then the firmware check) is over
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (s.server) {
                    return s.server.calls.contains("sdk/version-check");
                }
            }
        });
        s.box.powerOff();
        DingScreens.click(DingScreens.shown(plan, AddOrEditDrugListFragment.class).getView(), R.id.pres_ok);
        View failed = shownView(plan, DingPlanFailedFragment.class);
        assertTrue(s.box.getPlanItemIds().isEmpty());
        s.box.powerOn();
        DingScreens.click(failed, R.id.ding_retry);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return s.server.planCount(DingScreens.HWID) == 1 && !s.box.getPlanItemIds().isEmpty() && plan.isFinishing();
            }
        });
    }

    /** A plan made and sent, then the home screen's plan opens its detail, showing today's doses. */
    private FragmentActivity openPlanDetail() throws Exception {
        final FragmentActivity home = s.bindByBarcode();
        s.makePlan(home);
        final FragmentActivity detail = s.openPlanDetail(home);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // today's doses of the plan, by medicine
                android.widget.ListAdapter doses = ((android.widget.ListView) detail.findViewById(R.id.ding_plan_detail_lv_drug)).getAdapter();
                return doses != null && doses.getCount() > 0
                        && "维生素C片".equals(((com.evrodor.dingbox.ui.plan.PlanDetailDrugFragment.Medication) doses.getItem(0)).drugName);
            }
        });
        return detail;
    }
}

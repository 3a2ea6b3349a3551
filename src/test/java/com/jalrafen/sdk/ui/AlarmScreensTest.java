/*
 * Exercises the alarm screens as a user would: adding an alarm from the list's "+", editing it
 * from its panel, and deleting it. It also covers refusing a second alarm at a time already taken,
 * setting a custom repeat, and opening the alarm mode guide. Each test registers its own account,
 * opens the main list, and takes the screen each click opens with next. Changes reach SdkServer
 * asynchronously, so tests poll the server's user record with waitFor before checking it. Two
 * tests run with native graphics so screens can be saved as images.
 */
package com.jalrafen.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.ui.feature.alarm.AlarmAddActivity;
import com.jalrafen.sdk.ui.feature.alarm.custom.AlarmCustomActivity;
import com.jalrafen.sdk.ui.feature.alarm.sdk.SDKAlarmActivity;
import com.jalrafen.sdk.ui.widget.AlarmMainItemView;
import com.jalrafen.sdk.ui.widget.pickerview.lib.WheelView;
import com.jalrafen.stub.SdkServer;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest extends SdkScreens {

    /** Adds an alarm through the add screen from the list's "+" */
    private static Activity addAlarm(Activity list, String pill) throws Exception {
        // The list's right title button is the "+" that starts the add screen.
        click(list, R.id.title_tv_right);
        Activity add = next(list);
        assertEquals(AlarmAddActivity.class, add.getClass());
        // The front of the name row is tapped before the text is set, in the order a user goes
        // through it.
        add.findViewById(R.id.set_pills_item_name_fore).performClick();
        ((AutoCompleteTextView) add.findViewById(R.id.set_pills_item_name)).setText(pill);
        click(add, R.id.title_tv_right);
        // Saving finishes the add screen; returning it lets callers see it closed.
        assertTrue(add.isFinishing());
        return add;
    }

    /**
     * Native graphics lets savePng render the list screen further down.
     */
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @Test
    public void alarmAddedEditedAndDeletedOnTheServer() throws Exception {
        register("alarm-user-1");
        final Activity list = openMain();
        assertEquals(SDKAlarmActivity.class, list.getClass());
        addAlarm(list, "Aspirin");
        final SdkServer.User user = server.user("alarm-user-1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return user.boxes.size() == 1 && user.boxes.get(0).getAlarmListCount() == 1;
            }
        });
        assertEquals("Aspirin", user.boxes.get(0).getAlarmList(0).getAlarmDesc(0).getDesc());
        // the list shows it; opened again, no header of alarms waiting for a box (the phone is none)
        assertTrue(texts(list).toString(), texts(list).contains("Aspirin"));
        // A second main screen builds its list from the stored alarm, which the poll waits to see.
        final Activity again = openMain();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(again).contains("Aspirin");
            }
        });
        // Runs the main looper 300 ms ahead so pending layout settles before the screenshot.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        net.zalneria.app.Screens.savePng(again, "sdk-alarm-list-phone");
        // The whole text list is the failure message, so a failure shows what the screen held.
        assertFalse(texts(again).toString(), texts(again).toString().contains(list.getString(R.string.waiting_synced)));

        // edit: the alarm's panel opens it
        ListView listView = (ListView) list.findViewById(R.id.pull_refresh_list);
        // Takes the first laid-out AlarmMainItemView among the list's children; the type check
        // passes over header views.
        AlarmMainItemView item = null;
        for (int i = 0; i < listView.getChildCount() && item == null; i++) {
            if (listView.getChildAt(i) instanceof AlarmMainItemView) {
                item = (AlarmMainItemView) listView.getChildAt(i);
            }
        }
        // If no item is laid out, the adapter builds the one at the first position after the
        // headers, e.g. position 1 with one header.
        if (item == null) {
            item = (AlarmMainItemView) listView.getAdapter().getView(listView.getHeaderViewsCount(), null, listView);
        }
        item.findViewById(R.id.alarm_pills_main_panel).performClick();
        Activity edit = next(list);
        assertEquals(AlarmAddActivity.class, edit.getClass());
        AutoCompleteTextView name = (AutoCompleteTextView) edit.findViewById(R.id.set_pills_item_name);
        assertEquals("Aspirin", name.getText().toString());
        // The alarm is renamed and saved, and the server must still hold exactly one alarm, now
        // with the new name.
        name.setText("Ibuprofen");
        click(edit, R.id.title_tv_right);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return user.boxes.get(0).getAlarmListCount() == 1
                        && "Ibuprofen".equals(user.boxes.get(0).getAlarmList(0).getAlarmDesc(0).getDesc());
            }
        });

        // delete
        BoxAlarm alarm = BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList().get(0);
        // Opens the add screen directly with the alarm's id in "alarm_id", where the delete button
        // is expected to be visible.
        android.content.Intent intent = new android.content.Intent(list, AlarmAddActivity.class);
        intent.putExtra("alarm_id", alarm.getAlarm().getAlarmId());
        Activity delete = open(intent);
        assertEquals(View.VISIBLE, delete.findViewById(R.id.delete_alarm_btn).getVisibility());
        click(delete, R.id.delete_alarm_btn);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return user.boxes.get(0).getAlarmListCount() == 0;
            }
        });
        // Once the server has dropped the alarm, the local list is expected to be empty too.
        assertEquals(0, BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList().size());
    }

    @Test
    public void longPressOnAnAlarmOpensItsEditScreenOnce() throws Exception {
        register("alarm-user-5");
        final Activity list = openMain();
        addAlarm(list, "Aspirin");
        final SdkServer.User user = server.user("alarm-user-5");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return user.boxes.size() == 1 && user.boxes.get(0).getAlarmListCount() == 1;
            }
        });
        assertTrue(texts(list).contains("Aspirin"));
        ListView listView = (ListView) list.findViewById(R.id.pull_refresh_list);
        AlarmMainItemView item = null;
        for (int i = 0; i < listView.getChildCount() && item == null; i++) {
            if (listView.getChildAt(i) instanceof AlarmMainItemView) {
                item = (AlarmMainItemView) listView.getChildAt(i);
            }
        }
        // the user holds the alarm's panel down, then lets go (once the window is laid out)
        View panel = item.findViewById(R.id.alarm_pills_main_panel);
        // 100 ms of idle time lets the window finish layout so the panel can take touches.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        long down = android.os.SystemClock.uptimeMillis();
        // Presses at (5,5) inside the panel; the looper then runs 200 ms past the long-press
        // timeout, so the long press fires before the release.
        panel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(
                java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 200));
        panel.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first started activity must be the edit screen and the next one null: exactly one
        // screen started, with no second start on release.
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(AlarmAddActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void alarmAtTheTimeOfAnotherIsRefused() throws Exception {
        register("alarm-user-2");
        Activity list = openMain();
        addAlarm(list, "Vitamin C");
        // the second alarm's wheels set to the first one's time
        click(list, R.id.title_tv_right);
        Activity add = next(list);
        BoxAlarm first = BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList().get(0);
        Calendar c = Calendar.getInstance();
        // The base alarm time is in seconds, so it is multiplied by 1000 for the Calendar.
        c.setTimeInMillis(first.getAlarm().getBaseAlarmTimeByToday() * 1000L);
        WheelView hour = (WheelView) add.findViewById(R.id.hour);
        WheelView zone = (WheelView) add.findViewById(R.id.zone);
        // A visible AM/PM wheel means 12-hour wheels; Calendar.HOUR runs 0 to 11 with 0 meaning
        // 12, and hour items run 1 to 12 from index 0, so 3 PM gives index 2 with zone 1.
        if (zone.getVisibility() == View.VISIBLE) {
            int h = c.get(Calendar.HOUR);
            hour.setCurrentItem((h == 0 ? 12 : h) - 1);
            zone.setCurrentItem(c.get(Calendar.AM_PM) == Calendar.PM ? 1 : 0);
        } else {
            // Otherwise the hour wheel holds one item per hour starting at 0, so HOUR_OF_DAY is
            // the index.
            hour.setCurrentItem(c.get(Calendar.HOUR_OF_DAY));
        }
        // the user turns the minute wheel to the minute of the first alarm
        WheelView minute = (WheelView) add.findViewById(R.id.minute);
        // The test counts 2 × TEXT_SIZE pixels per minute item, and an upward drag moves forward:
        // from item 0 to minute 30 with TEXT_SIZE 20, dy is -1200.
        int step = 2 * minute.TEXT_SIZE;
        float dy = -(c.get(Calendar.MINUTE) - minute.getCurrentItem()) * step;
        // Down, move and up share x and rising event times, so the wheel reads them as one drag
        // ending at dy.
        minute.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        minute.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, dy, 0));
        minute.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, dy, 0));
        assertEquals(c.get(Calendar.MINUTE), minute.getCurrentItem());
        // At the first alarm's time, the add screen shows the conflict warning with its tip and
        // disables saving.
        assertEquals(View.VISIBLE, add.findViewById(R.id.time_conflict_warnning).getVisibility());
        assertTrue(texts(add).contains(add.getString(R.string.time_conflict_tip)));
        assertFalse(add.findViewById(R.id.title_tv_right).isEnabled());
    }

    @Test
    public void customRepeatSetFromTheCustomScreen() throws Exception {
        register("alarm-user-3");
        Activity list = openMain();
        click(list, R.id.title_tv_right);
        Activity add = next(list);
        // "custom" turns the repeat switch, which opens the per-day screen
        click(add, R.id.set_alarm_everyday_costom);
        Activity custom = next(add);
        assertEquals(AlarmCustomActivity.class, custom.getClass());
        // The per-day screen is expected to show more than seven texts; the text list is the
        // failure message.
        assertTrue(texts(custom).toString(), texts(custom).size() > 7);
        click(custom, R.id.title_tv_right);
        assertTrue(custom.isFinishing());
        // its result back to the add screen
        shadowOf(add).receiveResult(new Intent(add, AlarmCustomActivity.class), Activity.RESULT_OK, null);
        click(add, R.id.title_tv_right);
        final SdkServer.User user = server.user("alarm-user-3");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return user.boxes.size() == 1 && user.boxes.get(0).getAlarmListCount() == 1;
            }
        });
        // After the custom repeat, the saved alarm is expected not to repeat every day.
        assertFalse(BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList().get(0).getAlarm().isRepeatEveryday());
    }

    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @Test
    public void alarmModeGuideShownFromTheAddScreenOnlyWhenAsked() throws Exception {
        register("alarm-user-4");
        Activity list = openMain();
        click(list, R.id.title_tv_right);
        Activity add = next(list);
        View root = add.getWindow().getDecorView();
        // shown gives null while the guide pager is not on screen, and the add screen opens
        // without it.
        assertEquals(null, shown(root, R.id.xljgg_layout_alarm_guide__pager));
        // Native graphics, set on this test, lets the add screen be saved as an image.
        net.zalneria.app.Screens.savePng(add, "sdk-alarm-add");
        // the help (说明) beside the repeat switch
        click(add, R.id.set_alarm_indictor_img);
        assertTrue(shown(root, R.id.xljgg_layout_alarm_guide__pager) != null);
        // The open guide shows the close text; its close button then hides the pager again.
        assertTrue(texts(add).contains(add.getString(R.string.close)));
        click(add, R.id.xljgg_layout_alarm_guide__close);
        assertEquals(null, shown(root, R.id.xljgg_layout_alarm_guide__pager));
    }
}

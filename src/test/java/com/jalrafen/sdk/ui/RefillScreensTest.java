/*
 * Tests refill reminders in both directions between the screens, the SDK's server and the alarm
 * service. In the first test, an intent carrying the refill action opens MainActivity, which
 * starts the reminder list. A reminder is then added by name, and the test waits for the server to
 * hold it before reopening the list. In the second test, reminders are put on the server directly,
 * and registering again makes the SDK download them. The test passes once the alarm service holds
 * one alarm at each reminder's time in milliseconds.
 */
package com.jalrafen.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.feature.device.more.AddRefillReminderActivity;
import com.jalrafen.sdk.ui.feature.device.more.RefillReminderActivity;
import com.jalrafen.sdk.ui.feature.main.MainActivity;
import com.jalrafen.stub.SdkServer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RefillScreensTest extends SdkScreens {

    @Test
    public void refillReminderAddedAndSavedToServer() throws Exception {
        register("refill-user-1");
        // the refill notification opens the SDK's main screen, which opens the reminders
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The main screen reacts to this action by starting the reminder list, which next(main)
        // then reads from the started intent.
        notification.setAction("com.jalrafen.project.service.RefillReminder.Noti");
        Activity main = open(notification);
        Activity reminders = next(main);
        assertEquals(RefillReminderActivity.class, reminders.getClass());
        click(reminders, R.id.add_reminder);
        Activity add = next(reminders);
        assertEquals(AddRefillReminderActivity.class, add.getClass());
        ((EditText) add.findViewById(R.id.set_pills_item_name)).setText("Insulin pens");
        // The save reaches the server asynchronously, hence the poll below.
        click(add, R.id.title_tv_right);
        final SdkServer.User user = server.user("refill-user-1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return user.refills.size() == 1;
            }
        });
        assertEquals("Insulin pens", user.refills.get(0).getPillDesc().getDesc());
        // the list shows it when the user comes back
        Activity again = open(new Intent(RuntimeEnvironment.getApplication(), RefillReminderActivity.class));
        assertTrue(texts(again).toString(), texts(again).contains("Insulin pens"));
    }

    @Test
    public void refillRemindersFromTheServerBothRing() throws Exception {
        register("refill-user-2");
        // two reminders the user saved on another phone
        final int tomorrow = (int) (System.currentTimeMillis() / 1000) + 86400;
        SdkServer.User user = server.user("refill-user-2");
        // The adds happen while holding the server object's lock, so any code that locks the same
        // object sees both reminders or neither.
        synchronized (server) {
            user.refills.add(MemoBox.RefillReminder.newBuilder().setReminderTime(tomorrow)
                    .setPillDesc(MemoBox.AlarmDesc.newBuilder().setDesc("Insulin pens")).build());
            // The second reminder is an hour later, so the two trigger times stay distinct in the
            // set below.
            user.refills.add(MemoBox.RefillReminder.newBuilder().setReminderTime(tomorrow + 3600)
                    .setPillDesc(MemoBox.AlarmDesc.newBuilder().setDesc("Test strips")).build());
        }
        // the host app starts again and the SDK downloads them: each is set to ring at its time
        register("refill-user-2");
        final AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Set<Long> times = new HashSet<Long>();
                for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                    times.add(alarm.getTriggerAtMs());
                }
                // The seconds are widened to long before scaling: tomorrow = 1,700,086,400 gives
                // 1,700,086,400,000 ms, which does not fit in an int.
                return times.contains(tomorrow * 1000L) && times.contains((tomorrow + 3600) * 1000L);
            }
        });
    }
}

package net.zalneria.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.zalneria.app.R;
import net.zalneria.app.Screens;

/** Issue 5: reminders, the medicine alarm, taking medicine, medical records, check-up reports. */
@RunWith(RobolectricTestRunner.class)
public class MedicineScreensTest extends ScreenTest {

	private static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** The row of the list at data index i, laid out. */
	private static View row(ListView lv, int i) {
		int pos = i + lv.getHeaderViewsCount();
		return lv.getAdapter().getView(pos, null, lv);
	}

	@Test
	public void newReminderWithNotesIsListedAndDeleted() throws Exception {
		Main main = login();
		entry(main, R.string.main_reminds);
		final RemindEventListView list = next(main);
		final ListView lv = (ListView) list.findViewById(R.id.frame_remindevent_listview);
		Screens.waitFor(() -> lv.getAdapter() != null);

		click(list, R.id.add_alarm_text);
		final RemindNew add = next(list);
		click(add, R.id.notes_lay);
		NotesEdit notes = next(add);
		type(notes, R.id.notes_edit_txt, "after breakfast");
		click(notes, R.id.notes_edit_save);
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent,
				shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
		assertEquals("after breakfast", ((TextView) add.findViewById(R.id.notes_txt)).getText().toString());
		click(add, R.id.save_txt);
		Screens.waitFor(() -> add.isFinishing());

		List<JSONObject> saved = server.remind.reminds.get("10001");
		assertEquals(1, saved.size());
		assertEquals("after breakfast", saved.get(0).getString("notes"));
		// the list hears remind_fresh and reloads from the server
		Screens.waitFor(() -> rows(lv) == 1);

		lv.performItemClick(row(lv, 0), 1, 0);
		final RemindView view = next(list);
		Screens.waitFor(() -> "after breakfast".equals(((TextView) view.findViewById(R.id.notes_txt)).getText().toString()));
		click(view, R.id.delete_txt);
		Screens.waitFor(() -> saved.isEmpty());
		Screens.waitFor(() -> rows(lv) == 0);
	}

	@Test
	public void endDateBeforeStartIsRefusedOnTheScreen() throws Exception {
		Main main = login();
		entry(main, R.string.main_reminds);
		RemindEventListView list = next(main);
		click(list, R.id.add_alarm_text);
		RemindNew add = next(list);
		click(add, R.id.end_lay);
		android.app.DatePickerDialog d = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		java.util.Calendar yesterday = java.util.Calendar.getInstance();
		yesterday.add(java.util.Calendar.DATE, -1);
		d.updateDate(yesterday.get(java.util.Calendar.YEAR), yesterday.get(java.util.Calendar.MONTH),
				yesterday.get(java.util.Calendar.DATE));
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		click(add, R.id.save_txt);
		assertToast("结束日期必须大于开始日期");
		assertFalse(add.isFinishing());
		assertTrue(server.remind.reminds.getOrDefault("10001", new java.util.ArrayList<>()).isEmpty());
	}

	@Test
	public void alarmServiceRingsTheMedicineNotification() throws Exception {
		Main main = login();
		Intent svc;
		do {
			svc = shadowOf(main).getNextStartedService();
		} while (svc != null && !net.zalneria.app.service.AlarmService.class.getName().equals(svc.getComponent().getClassName()));
		assertTrue("AlarmService started", svc != null);
		net.zalneria.app.service.AlarmService service = org.robolectric.Robolectric
				.buildService(net.zalneria.app.service.AlarmService.class, svc).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isForegroundStopped() == false);
		android.app.AlarmManager am = (android.app.AlarmManager) main.getSystemService(android.content.Context.ALARM_SERVICE);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(300000L, alarm.getIntervalMs());

		alarm.operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		android.app.Notification n = shadowOf(nm).getNotification(R.layout.frame_records_lst);
		assertEquals("请遵医嘱按时吃药哦！", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("NOTICE", false));
	}

	@Test
	public void doseCalendarShowsStreakAndMarksAStopDay() throws Exception {
		// a dose taken yesterday, as the pill box reports it
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DATE, -1);
		String yesterday = new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		server.remind.doses.put("10001", new java.util.ArrayList<>(java.util.Arrays.asList(new JSONObject()
				.put("medId", 1).put("medDate", yesterday).put("medTime", "08:00").put("credits", 1.0))));

		Main main = login();
		entry(main, R.string.main_take_statistics);
		final MedicalStatisticsView stats = next(main);
		final TextView streak = (TextView) stats.findViewById(R.id.continue_txt);
		Screens.waitFor(() -> streak.getText().toString().contains("1"));
		Screens.waitFor(() -> net.zalneria.app.common.MedCalendarHelper.getState(yesterday) != null);
		assertEquals("1", net.zalneria.app.common.MedCalendarHelper.getState(yesterday));

		android.widget.ToggleButton begin = (android.widget.ToggleButton) stats.findViewById(R.id.begin_toggle);
		begin.setPressed(true);
		begin.performClick();
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		Screens.waitFor(() -> "2".equals(server.remind.stops.getOrDefault("10001", new java.util.HashMap<>()).get(today)));
		// remind_fresh reloads the month with the stop day
		Screens.waitFor(() -> net.zalneria.app.common.MedCalendarHelper.getBeginStopFlag(today) == 1);
	}

	@Test
	public void medicalRecordShowsVisitAndPrescription() throws Exception {
		Main main = login();
		entry(main, R.string.main_medical_records);
		final MedicalListView list = next(main);
		final ListView lv = (ListView) list.findViewById(R.id.frame_records_listview);
		Screens.waitFor(() -> rows(lv) == 1);
		lv.performItemClick(row(lv, 0), 1, 0);
		final MedicalDetail detail = next(list);
		final TextView medicine = (TextView) detail.findViewById(R.id.medicine_txt);
		Screens.waitFor(() -> medicine.getText().toString().contains("Rifampicin"));
		assertEquals("Pulmonary TB, initial treatment", ((TextView) detail.findViewById(R.id.diagnosis_txt)).getText().toString());
	}
}

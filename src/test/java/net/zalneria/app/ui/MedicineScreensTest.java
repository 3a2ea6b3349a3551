/*
 * Exercises the reminder, dose calendar, medicine alarm, medical record, ranking and check-up
 * report screens under Robolectric, against the stub server that ScreenTest holds in server. Each
 * test logs in, opens a screen from the main entries, and drives it with clicks, typed text and
 * dialog picks. It then checks the views and the stub's server.remind collections (reminds, doses,
 * stops, praises, examinations), all keyed by uid. List checks go through rows and row, which skip
 * header and footer views. Asynchronous loads are awaited with Screens.waitFor.
 * MedCalendarHelper's static months are cleared before each case, so no test sees calendar data
 * from another.
 */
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

/** Reminders, the medicine alarm, taking medicine, medical records, check-up reports. */
@RunWith(RobolectricTestRunner.class)
public class MedicineScreensTest extends ScreenTest {

	/** The dose calendar keeps its months in a static map: each case starts with none, as a new process does. */
	@org.junit.Before
	public void forgetCalendarMonths() {
		// Without this, months cached by an earlier test in the same JVM would answer getState and
		// getBeginStopFlag here.
		net.zalneria.app.common.MedCalendarHelper.clearStatisticsData();
	}

	private static int rows(ListView lv) {
		// Counts only the data rows; for example, an adapter count of 22 with one header and one
		// footer gives 20.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** The row of the list at data index i, laid out. */
	private static View row(ListView lv, int i) {
		// Data index i sits i plus the header count into the adapter; getView with no convertView
		// builds a fresh row each time.
		int pos = i + lv.getHeaderViewsCount();
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** Logs in and opens the reminder list once it has loaded. */
	private RemindEventListView reminders() throws Exception {
		Main main = login();
		entry(main, R.string.main_reminds);
		final RemindEventListView list = next(main);
		final ListView lv = (ListView) list.findViewById(R.id.frame_remindevent_listview);
		// Waits for the adapter to be set, since rows() and row() would throw on a null adapter.
		Screens.waitFor(() -> lv.getAdapter() != null);
		return list;
	}

	@Test
	public void newReminderWithNotesIsListedAndDeleted() throws Exception {
		final RemindEventListView list = reminders();
		final ListView lv = (ListView) list.findViewById(R.id.frame_remindevent_listview);

		click(list, R.id.add_alarm_text);
		final RemindNew add = next(list);
		click(add, R.id.notes_lay);
		NotesEdit notes = next(add);
		type(notes, R.id.notes_edit_txt, "after breakfast");
		click(notes, R.id.notes_edit_save);
		// NotesEdit's result code and intent are handed to RemindNew by hand for the request it
		// started, because Robolectric does not pass results between activities by itself.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent,
				shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
		assertEquals("after breakfast", ((TextView) add.findViewById(R.id.notes_txt)).getText().toString());
		click(add, R.id.save_txt);
		Screens.waitFor(() -> add.isFinishing());

		// The stub keeps reminders per uid; 10001 is the logged-in user.
		List<JSONObject> saved = server.remind.reminds.get("10001");
		assertEquals(1, saved.size());
		assertEquals("after breakfast", saved.get(0).getString("notes"));
		// the list hears remind_fresh and reloads from the server
		Screens.waitFor(() -> rows(lv) == 1);

		// Adapter position 1 is passed while the row is built for data index 0, which matches a
		// list with one header view.
		lv.performItemClick(row(lv, 0), 1, 0);
		final RemindView view = next(list);
		Screens.waitFor(() -> "after breakfast".equals(((TextView) view.findViewById(R.id.notes_txt)).getText().toString()));
		// a medicine reminder shows its medicine rows, not those of a check-up or visit
		assertTrue(view.findViewById(R.id.frequency_lay).isShown());
		// The check-day row belongs to other reminder types, so it must stay hidden for this one.
		assertFalse(view.findViewById(R.id.check_day_lay).isShown());
		click(view, R.id.delete_txt);
		// Deleting must first empty the stub's list; after the refresh the screen's list has no
		// rows either.
		Screens.waitFor(() -> saved.isEmpty());
		Screens.waitFor(() -> rows(lv) == 0);
	}

	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	@Test
	public void visitReminderIsListedAtItsTimeAndRepeatsDaily() throws Exception {
		final RemindEventListView list = reminders();
		final ListView lv = (ListView) list.findViewById(R.id.frame_remindevent_listview);
		click(list, R.id.add_alarm_text);
		final RemindNew add = next(list);
		click(add, R.id.type_lay);
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 复诊
		click(add, R.id.repeat_lay);
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 1天
		// The visit day is three days after today, computed when the test runs so it never falls
		// in the past.
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DATE, 3);
		click(add, R.id.check_day_lay);
		android.app.DatePickerDialog d = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Calendar months are zero-based like DatePicker's, so the fields pass straight through.
		d.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DATE));
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		click(add, R.id.time_lay);
		android.app.TimePickerDialog t = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// A 9:15 visit time, which the list shows as 09:15.
		t.updateTime(9, 15);
		t.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		click(add, R.id.save_txt);
		Screens.waitFor(() -> add.isFinishing());

		String date = new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		Screens.waitFor(() -> rows(lv) == 1);
		// The row shows the visit as its yyyy-MM-dd day plus 09:15.
		assertEquals(date + " 09:15", ((TextView) row(lv, 0).findViewById(R.id.content_desc)).getText().toString());
		// Repeat item 0 is saved as intervalDay 1.
		assertEquals(1, server.remind.reminds.get("10001").get(0).getInt("intervalDay"));
		Screens.savePng(list, "reminder-list");
		lv.performItemClick(row(lv, 0), 1, 0);
		final RemindView view = next(list);
		Screens.waitFor(() -> "1天".equals(((TextView) view.findViewById(R.id.repeat_txt)).getText().toString()));
		Screens.savePng(view, "visit-reminder");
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
		// The end date is set to yesterday while the start date keeps its default.
		yesterday.add(java.util.Calendar.DATE, -1);
		d.updateDate(yesterday.get(java.util.Calendar.YEAR), yesterday.get(java.util.Calendar.MONTH),
				yesterday.get(java.util.Calendar.DATE));
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		click(add, R.id.save_txt);
		// The bad end date is refused on the screen: the toast appears and the screen stays open.
		assertToast("结束日期必须大于开始日期");
		assertFalse(add.isFinishing());
		// getOrDefault covers a uid with no list yet, so the check holds whether the stub made an
		// empty list or none at all.
		assertTrue(server.remind.reminds.getOrDefault("10001", new java.util.ArrayList<>()).isEmpty());
	}

	@Test
	public void alarmServiceRingsTheMedicineNotification() throws Exception {
		Main main = login();
		Intent svc;
		do {
			// Started services are taken from the shadow one at a time until AlarmService's intent
			// turns up; other services started at login are skipped, and null ends the search.
			svc = shadowOf(main).getNextStartedService();
		} while (svc != null && !net.zalneria.app.service.AlarmService.class.getName().equals(svc.getComponent().getClassName()));
		assertTrue("AlarmService started", svc != null);
		// The service is built from the captured intent and given a start command, as the system
		// would do.
		net.zalneria.app.service.AlarmService service = org.robolectric.Robolectric
				.buildService(net.zalneria.app.service.AlarmService.class, svc).create().startCommand(0, 1).get();
		// The service is checked not to have left the foreground state.
		assertTrue(shadowOf(service).isForegroundStopped() == false);
		android.app.AlarmManager am = (android.app.AlarmManager) main.getSystemService(android.content.Context.ALARM_SERVICE);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// The repeating alarm is set every 300000 ms, which is five minutes.
		assertEquals(300000L, alarm.getIntervalMs());

		// Sending the alarm's PendingIntent fires it as AlarmManager would; idling then runs the
		// work it posts.
		alarm.operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The notification is looked up under R.layout.frame_records_lst, the id it is posted
		// with.
		android.app.Notification n = shadowOf(nm).getNotification(R.layout.frame_records_lst);
		assertEquals("请遵医嘱按时吃药哦！", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		// Tapping the notification opens Main with the NOTICE extra set to true.
		assertTrue(open.getBooleanExtra("NOTICE", false));
	}

	@Test
	public void doseCalendarShowsStreakAndMarksAStopDay() throws Exception {
		// a dose taken yesterday, as the pill box reports it
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DATE, -1);
		// The dose is dated yesterday, computed when the test runs, so the streak counts one day.
		String yesterday = new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		server.remind.doses.put("10001", new java.util.ArrayList<>(java.util.Arrays.asList(new JSONObject()
				.put("medId", 1).put("medDate", yesterday).put("medTime", "08:00").put("credits", 1.0))));

		Main main = login();
		entry(main, R.string.main_take_statistics);
		final MedicalStatisticsView stats = next(main);
		final TextView streak = (TextView) stats.findViewById(R.id.continue_txt);
		// The streak text is filled from a server reply, so the test waits for it to contain 1.
		Screens.waitFor(() -> streak.getText().toString().contains("1"));
		Screens.waitFor(() -> net.zalneria.app.common.MedCalendarHelper.getState(yesterday) != null);
		// MedCalendarHelper holds each loaded day's state by yyyy-MM-dd, and yesterday's state
		// must be "1".
		assertEquals("1", net.zalneria.app.common.MedCalendarHelper.getState(yesterday));

		android.widget.ToggleButton begin = (android.widget.ToggleButton) stats.findViewById(R.id.begin_toggle);
		// The toggle is marked pressed before the click, as a real tap would leave it.
		begin.setPressed(true);
		begin.performClick();
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		// The stub records stop days per uid and date; today's entry must read "2" after the
		// toggle.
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
		// The stub serves one medical record for this user, so the list settles at one row.
		Screens.waitFor(() -> rows(lv) == 1);
		lv.performItemClick(row(lv, 0), 1, 0);
		final MedicalDetail detail = next(list);
		final TextView medicine = (TextView) detail.findViewById(R.id.medicine_txt);
		// The detail is loaded after opening; waiting on the medicine text ensures it has arrived
		// before the diagnosis is compared.
		Screens.waitFor(() -> medicine.getText().toString().contains("利福平"));
		assertEquals("肺结核，初治", ((TextView) detail.findViewById(R.id.diagnosis_txt)).getText().toString());
	}

	@Test
	public void modifiedReminderIsSavedAndShownAgain() throws Exception {
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		// A once-daily reminder with id 77 and a single 08:00 time is put straight into the stub,
		// starting today and ending far ahead, so it is current when listed.
		server.remind.reminds.put("10001", new java.util.ArrayList<>(java.util.Arrays.asList(new JSONObject()
				.put("eventId", 77).put("eventType", 1).put("isPush", 1).put("startDate", today)
				.put("endDate", "2099-01-01").put("frequency", "qd").put("alertTimes", new org.json.JSONArray().put("08:00"))
				.put("alertWeeks", new org.json.JSONArray()).put("notes", "with water"))));
		final RemindEventListView list = reminders();
		final ListView lv = (ListView) list.findViewById(R.id.frame_remindevent_listview);
		Screens.waitFor(() -> rows(lv) == 1);
		lv.performItemClick(row(lv, 0), 1, 0);
		final RemindView view = next(list);
		// The detail screen shows the qd frequency under its once-a-day label.
		Screens.waitFor(() -> "每天一次".equals(((TextView) view.findViewById(R.id.frequency_txt)).getText().toString()));

		click(view, R.id.modify_txt);
		final RemindModify modify = next(view);
		click(modify, R.id.frequency_lay);
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 每天两次
		// Picking twice a day fills the second time, 12:00, by itself.
		assertEquals("12:00", ((TextView) modify.findViewById(R.id.second_txt)).getText().toString());
		click(modify, R.id.save_txt);
		Screens.waitFor(() -> modify.isFinishing());
		assertToast("修改成功");
		JSONObject saved = server.remind.reminds.get("10001").get(0);
		// The saved reminder becomes bid with times 07:00 and 12:00, so the first time also
		// changes from its 08:00.
		assertEquals("bid", saved.getString("frequency"));
		assertEquals("[\"07:00\",\"12:00\"]", saved.getJSONArray("alertTimes").toString());

		// opened again, the reminder shows what was saved
		lv.performItemClick(row(lv, 0), 1, 0);
		// Clicking the row again opens a new detail screen that loads the saved reminder afresh.
		final RemindView again = next(list);
		Screens.waitFor(() -> "每天两次".equals(((TextView) again.findViewById(R.id.frequency_txt)).getText().toString()));
		assertEquals("12:00", ((TextView) again.findViewById(R.id.second_txt)).getText().toString());
	}

	@Test
	public void takeMedicineRecordsAreListedOverTwoPages() throws Exception {
		// 23 doses for the 23rd down to the 1st of one month, newest first, each with 2 credits.
		List<JSONObject> doses = new java.util.ArrayList<>();
		for (int day = 23; day >= 1; day--)
			doses.add(new JSONObject().put("medId", day).put("medDate", String.format("2026-11-%02d", day))
					.put("medTime", "08:05").put("credits", 2.0));
		server.remind.doses.put("10001", doses);
		Main main = login();
		entry(main, R.string.main_take_records);
		final TakeMedRecordsListView records = next(main);
		final ListView lv = (ListView) records.findViewById(R.id.frame_records_listview);
		// The first page holds 20 rows, which leaves 3 for the second page.
		Screens.waitFor(() -> rows(lv) == 20);
		View first = row(lv, 0);
		// The first row is the newest dose, with its date and time joined by a space.
		assertEquals("2026-11-23 08:05", ((TextView) first.findViewById(R.id.take_time)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.take_content)).getText().toString().contains("2"));

		// scrolled to its end, the list loads the older records
		lv.setSelection(lv.getAdapter().getCount() - 1);
		// Idling lets the selection reach the list's end before the swipe is sent.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The swipe at the list's end asks for the next page.
		swipeUp(lv);
		Screens.waitFor(() -> rows(lv) == 23);
		// Row 22, the last of 23, is the oldest dose.
		assertEquals("2026-11-01 08:05", ((TextView) row(lv, 22).findViewById(R.id.take_time)).getText().toString());
	}

	/** A finger drawn up the list and lifted. */
	private static void swipeUp(View v) {
		// Starts three quarters of the way down the view, moves up 20 px every 50 ms for ten
		// steps, and lifts 200 px above where it began, 1000 ms after going down.
		long t = android.os.SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() * 3 / 4f;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 50, android.view.MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, x, y - 200, 0));
	}

	/** Another user, Li Lei, who took one dose yesterday; returns his uid. */
	private String liLeiWithADoseYesterday() throws Exception {
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DATE, -1);
		String yesterday = new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		// The second user is added through the stub, which returns the new uid used to key that
		// user's doses.
		String other = server.addUser("13800000002", "pw", new JSONObject().put("nickName", "Li Lei")).getString("uid");
		server.remind.doses.put(other, new java.util.ArrayList<>(java.util.Arrays.asList(new JSONObject()
				.put("medId", 5).put("medDate", yesterday).put("medTime", "08:00").put("credits", 1.0))));
		// With one dose yesterday for that user, the ranking has someone ahead of the logged-in
		// user.
		return other;
	}

	@Test
	public void rankingShowsMyPlaceAndPraiseReachesTheOther() throws Exception {
		String other = liLeiWithADoseYesterday();

		Main main = login();
		entry(main, R.string.main_take_statistics);
		final MedicalStatisticsView stats = next(main);
		click(stats, R.id.order_title);
		final ListView lv = (ListView) stats.findViewById(R.id.frame_orders_listview);
		// The ranking lists the two users.
		Screens.waitFor(() -> rows(lv) == 2);
		// the ranking takes the calendar's place
		assertTrue(lv.isShown());
		assertFalse(stats.findViewById(R.id.calendar_main).isShown());
		// my place above the list: second, behind Li Lei's one day
		assertEquals("Wang Fang", ((TextView) stats.findViewById(R.id.my_nickname_txt)).getText().toString());
		// The logged-in user is second, behind the user with one day.
		assertEquals("2", ((TextView) stats.findViewById(R.id.my_number_txt)).getText().toString());
		View top = row(lv, 0);
		assertEquals("Li Lei", ((TextView) top.findViewById(R.id.nickname_txt)).getText().toString());
		final TextView praise = (TextView) top.findViewById(R.id.praise_txt);
		assertEquals("0", praise.getText().toString());

		praise.performClick();
		// a second tap before the reply sends nothing: the button waits disabled
		assertFalse(praise.isEnabled());
		Screens.waitFor(() -> "1".equals(praise.getText().toString()));
		// The stub records one praise for the other user, from uid 10001.
		assertEquals(java.util.Collections.singletonList("10001"), server.remind.praises.get(other));
	}

	@Test
	public void praiseAnsweredAfterTheListWasDrawnUpLeavesTheReusedRowItsOwnCount() throws Exception {
		String other = liLeiWithADoseYesterday();
		// a ranking longer than the screen
		for (int i = 10; i < 30; i++)
			server.addUser("139000000" + i, "pw", new JSONObject().put("nickName", "Patient " + i));

		Main main = login();
		entry(main, R.string.main_take_statistics);
		final MedicalStatisticsView stats = next(main);
		click(stats, R.id.order_title);
		final ListView lv = (ListView) stats.findViewById(R.id.frame_orders_listview);
		// The two seeded users plus the twenty added ones make 22 rows, more than the screen
		// holds, so rows are reused when the list scrolls.
		Screens.waitFor(() -> rows(lv) == 22);
		View top = null;
		// Searches the laid-out children, not the adapter, to get the actual view whose praise
		// button will be clicked.
		for (int i = 0; i < lv.getChildCount() && top == null; i++) {
			TextView name = (TextView) lv.getChildAt(i).findViewById(R.id.nickname_txt);
			if (name != null && "Li Lei".equals(name.getText().toString()))
				top = lv.getChildAt(i);
		}
		final TextView praise = (TextView) top.findViewById(R.id.praise_txt);
		// The praise is sent, and before its reply the swipe below reuses the row for a lower
		// place.
		praise.performClick();
		// before the reply the list is drawn up, and Li Lei's row is reused for a lower place
		swipeUp(lv);
		View row = null;
		for (int i = 0; i < lv.getChildCount() && row == null; i++) {
			// The row is found again by the identity of its praise TextView, because after reuse
			// it can sit at another child index.
			if (lv.getChildAt(i).findViewById(R.id.praise_txt) == praise)
				row = lv.getChildAt(i);
		}
		final String shownName = ((TextView) row.findViewById(R.id.nickname_txt)).getText().toString();
		// The reused row now shows one of the added users.
		assertTrue(shownName, shownName.startsWith("Patient "));
		// The button being enabled again marks the reply as handled; the praise still reached the
		// stub for the second user.
		Screens.waitFor(() -> praise.isEnabled());
		assertEquals(java.util.Collections.singletonList("10001"), server.remind.praises.get(other));
		// the reply leaves that row to its own order: nobody praised it
		assertEquals(shownName, ((TextView) row.findViewById(R.id.nickname_txt)).getText().toString());
		// The reply must not write its count into the reused row, which keeps its own nickname and
		// a count of 0.
		assertEquals("0", praise.getText().toString());
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void checkUpReportPhotoIsUploadedAndPublished() throws Exception {
		Main main = login();
		entry(main, R.string.main_examination);
		// A controller is kept instead of the bare activity, so the photo helpers can drive the
		// screen's lifecycle around the camera.
		org.robolectric.android.controller.ActivityController<PublishExaminationActivity> ctl = started(main);
		final PublishExaminationActivity pub = ctl.get();
		final android.widget.GridView grid = (android.widget.GridView) pub.findViewById(R.id.selected_pic_gridview);
		assertEquals(1, grid.getAdapter().getCount()); // only the add cell
		tapAddCell(grid);
		takePhoto(ctl);
		// The taken photo adds a cell next to the add cell.
		Screens.waitFor(() -> grid.getAdapter().getCount() == 2);

		type(pub, R.id.exam_content_txt, "chest X-ray, December");
		click(pub, R.id.commit_txt);
		waitToast(pub.getString(R.string.commit_success));
		// The stub keeps check-up reports per uid, and this is the first one saved.
		JSONObject report = server.remind.examinations.get("10001").get(0);
		assertEquals("chest X-ray, December", report.getString("content"));
		String url = report.getJSONArray("images").getString(0);
		// The report's first image value must be a key in the stub's file store, showing that the
		// photo was uploaded.
		assertTrue(server.account.files.containsKey(url));
		assertEquals(1, grid.getAdapter().getCount()); // the screen starts over
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void checkUpPhotoIsKeptWhenTheScreenIsRecreatedWhileTheCameraIsOpen() throws Exception {
		Main main = login();
		entry(main, R.string.main_examination);
		org.robolectric.android.controller.ActivityController<PublishExaminationActivity> ctl = started(main);
		tapAddCell((android.widget.GridView) ctl.get().findViewById(R.id.selected_pic_gridview));
		Intent camera = openCamera(ctl.get());
		// A JPEG is written to the EXTRA_OUTPUT path before the screen is dropped, as a camera
		// would do.
		writeJpeg(new java.io.File(((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()));
		// the system drops the screen while the camera is in front and makes it anew for the result
		android.os.Bundle state = new android.os.Bundle();
		// The state is saved while the screen stops and then fed to create, restoreInstanceState
		// and postCreate of a new controller, in the order the system uses when recreating an
		// activity.
		ctl.pause().stop().saveInstanceState(state).destroy();
		org.robolectric.android.controller.ActivityController<PublishExaminationActivity> again = org.robolectric.Robolectric
				.buildActivity(PublishExaminationActivity.class, ctl.get().getIntent())
				.create(state).start().restoreInstanceState(state).postCreate(state);
		// The result reaches the new instance, which never started the camera, before it resumes;
		// the photo's path has to come from the restored state.
		shadowOf(again.get()).receiveResult(camera, android.app.Activity.RESULT_OK, null);
		again.resume().visible();
		final android.widget.GridView grid = (android.widget.GridView) again.get().findViewById(R.id.selected_pic_gridview);
		// The recreated screen still gains the photo cell.
		Screens.waitFor(() -> grid.getAdapter().getCount() == 2);
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void checkUpPhotoFromACameraThatGivesBackOnlyAThumbnail() throws Exception {
		Main main = login();
		entry(main, R.string.main_examination);
		org.robolectric.android.controller.ActivityController<PublishExaminationActivity> ctl = started(main);
		final PublishExaminationActivity pub = ctl.get();
		final android.widget.GridView grid = (android.widget.GridView) pub.findViewById(R.id.selected_pic_gridview);
		tapAddCell(grid);
		Intent camera = openCamera(pub);
		// The screen is stopped before the result, as it is while the camera is in front.
		ctl.pause().stop();
		// this camera writes no file and hands the picture back in the result
		android.graphics.Bitmap thumb = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
		// A 64 by 48 bitmap of a single colour comes back in the data extra, standing for the
		// picture.
		thumb.eraseColor(0xff336699);
		shadowOf(pub).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent().putExtra("data", thumb));
		// The screen is restarted and resumed after the result, in the order the system delivers
		// it.
		ctl.restart().resume();
		Screens.waitFor(() -> grid.getAdapter().getCount() == 2);
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void checkUpPicturesFromTheGalleryArePublished() throws Exception {
		Main main = login();
		entry(main, R.string.main_submit_pic);
		org.robolectric.android.controller.ActivityController<PublishSubmitPicActivity> ctl = started(main);
		final PublishSubmitPicActivity pub = ctl.get();
		final android.widget.GridView grid = (android.widget.GridView) pub.findViewById(R.id.selected_pic_gridview);
		tapAddCell(grid);
		// The gallery path is driven with the file name report1.jpg.
		pickPhoto(ctl, "report1.jpg");
		Screens.waitFor(() -> grid.getAdapter().getCount() == 2);

		click(pub, R.id.commit_txt);
		waitToast(pub.getString(R.string.commit_success));
		JSONObject report = server.remind.examinations.get("10001").get(0);
		// Reports from this screen are saved with type "1", and their picture must be in the
		// stub's file store.
		assertEquals("1", report.getString("type"));
		assertTrue(server.account.files.containsKey(report.getJSONArray("images").getString(0)));
	}
}

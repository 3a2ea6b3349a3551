/*
 * Edits an existing reminder that is read from the shared RemindEvent.globalRemind. onCreate binds
 * the views and fills them through refreshViewByData, which shows the medication panel for event
 * type 1 or the shared check/follow-up panel for types 2 and 3. Tapping a row opens a list, date
 * or time dialog. One date listener and one time listener serve every picker, and they use the
 * dateTxtFlag and timeTxtFlag fields, set just before each dialog is shown, to know which field to
 * fill. Saving checks the visible fields and copies them back into the same RemindEvent. It then
 * calls appContext.modifyRemindEvent on a worker thread and reports the result through a Handler
 * on the main thread. Notes are edited in NotesEdit and come back through onActivityResult.
 */
package net.zalneria.app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.RemindEvent;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.LocalDateUtil;
import net.zalneria.app.common.MedCalendarHelper;
import net.zalneria.app.common.MethodsCompat;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.LoadingDialogNoBg;

/**
 * 修改提醒
 */
public class RemindModify extends BaseActivity {

	private ImageButton backBtn;
	private TextView saveTxt;
	private RelativeLayout new_remind_lay;
	private TextView titleTxt;
	/**
	 * The reminder being edited. It is the same reference as RemindEvent.globalRemind, so the
	 * pickers and the save path write straight into that shared instance.
	 */
	private RemindEvent re;
	private ProgressBar prgressBar1;
	private AppContext appContext;

	// 提醒类型
	// 通用
	private RelativeLayout type_lay;
	/**
	 * Its tag holds the event type as an Integer (1, 2 or 3), set together with the label in
	 * refreshViewByData.
	 */
	private TextView type_txt;

	// 服药提醒
	private RelativeLayout med_lay;
	private RelativeLayout begin_lay;
	private TextView begin_txt;
	private RelativeLayout end_lay;
	private TextView end_txt;
	private RelativeLayout frequency_lay;
	/**
	 * Its tag holds the raw frequency code string, and the label holds its display name.
	 */
	private TextView frequency_txt;
	private RelativeLayout first_lay;
	private TextView first_hint;
	/**
	 * Shows a weekday label for the weekly frequencies, with the week code in its tag, and a HH:mm
	 * time for the daily ones.
	 */
	private TextView first_txt;
	private RelativeLayout second_lay;
	private TextView second_hint;
	private TextView second_txt;
	private RelativeLayout third_lay;
	private TextView third_hint;
	private TextView third_txt;
	private RelativeLayout notes_lay;
	private TextView notes_txt;

	// 复诊/检查
	private RelativeLayout check_lay;
	private RelativeLayout check_day_lay;
	private TextView check_day_hint;
	private TextView check_day_txt;
	private RelativeLayout begin_remind_lay;
	private TextView begin_remind_hint;
	/**
	 * Its tag is the Integer number of days the reminder starts before the check date; save
	 * subtracts it from that date to get the start date.
	 */
	private TextView begin_remind_txt;
	private RelativeLayout repeat_lay;
	private TextView repeat_hint;
	/**
	 * Its tag is the Integer repeat interval in days, which save copies into re.
	 */
	private TextView repeat_txt;
	private RelativeLayout time_lay;
	private TextView time_hint;
	private TextView time_txt;
	private RelativeLayout notes_lay2;
	private TextView notes_txt2;

	// 加载
	private LoadingDialogNoBg loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remind_new);
		appContext = (AppContext) getApplication();

		// 通用头部
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));
		saveTxt = (TextView) findViewById(R.id.save_txt);
		saveTxt.setOnClickListener(clistner);
		titleTxt = (TextView) findViewById(R.id.title_txt);
		titleTxt.setText("修改提醒");

		new_remind_lay = (RelativeLayout) findViewById(R.id.new_remind_lay);
		// Hidden until refreshViewByData recognises event type 1, 2 or 3 and makes it visible; for
		// any other type the form stays invisible.
		new_remind_lay.setVisibility(View.INVISIBLE);

		// 提醒类型通用
		type_txt = (TextView) findViewById(R.id.type_txt);
		type_lay = (RelativeLayout) findViewById(R.id.type_lay);
		// The type row is drawn plain, with a white background and no arrow, unlike the editable
		// rows below.
		type_lay.setBackgroundColor(Color.parseColor("#ffffff"));
		findViewById(R.id.type_arrow).setVisibility(View.INVISIBLE);

		// 提醒类型服药
		med_lay = (RelativeLayout) findViewById(R.id.med_lay);
		begin_lay = (RelativeLayout) findViewById(R.id.begin_lay);
		begin_txt = (TextView) findViewById(R.id.begin_txt);
		end_lay = (RelativeLayout) findViewById(R.id.end_lay);
		end_txt = (TextView) findViewById(R.id.end_txt);
		frequency_lay = (RelativeLayout) findViewById(R.id.frequency_lay);
		frequency_txt = (TextView) findViewById(R.id.frequency_txt);
		first_lay = (RelativeLayout) findViewById(R.id.first_lay);
		first_hint = (TextView) findViewById(R.id.first_hint);
		first_txt = (TextView) findViewById(R.id.first_txt);
		second_lay = (RelativeLayout) findViewById(R.id.second_lay);
		second_hint = (TextView) findViewById(R.id.second_hint);
		second_txt = (TextView) findViewById(R.id.second_txt);
		third_lay = (RelativeLayout) findViewById(R.id.third_lay);
		third_hint = (TextView) findViewById(R.id.third_hint);
		third_txt = (TextView) findViewById(R.id.third_txt);
		notes_lay = (RelativeLayout) findViewById(R.id.notes_lay);
		notes_txt = (TextView) findViewById(R.id.notes_txt);

		// 提醒类型复诊/检查
		check_lay = (RelativeLayout) findViewById(R.id.check_lay);
		check_day_lay = (RelativeLayout) findViewById(R.id.check_day_lay);
		check_day_hint = (TextView) findViewById(R.id.check_day_hint);
		check_day_txt = (TextView) findViewById(R.id.check_day_txt);
		begin_remind_lay = (RelativeLayout) findViewById(R.id.begin_remind_lay);
		begin_remind_hint = (TextView) findViewById(R.id.begin_remind_hint);
		begin_remind_txt = (TextView) findViewById(R.id.begin_remind_txt);
		// Integer 0 is a starting tag so the (Integer) casts in the save path always have a value,
		// even before refreshViewByData sets a real one.
		begin_remind_txt.setTag(Integer.valueOf(0));
		repeat_lay = (RelativeLayout) findViewById(R.id.repeat_lay);
		repeat_hint = (TextView) findViewById(R.id.repeat_hint);
		repeat_txt = (TextView) findViewById(R.id.repeat_txt);
		repeat_txt.setTag(Integer.valueOf(0));
		time_lay = (RelativeLayout) findViewById(R.id.time_lay);
		time_hint = (TextView) findViewById(R.id.time_hint);
		time_txt = (TextView) findViewById(R.id.time_txt);
		notes_lay2 = (RelativeLayout) findViewById(R.id.notes_lay2);
		notes_txt2 = (TextView) findViewById(R.id.notes_txt2);

		// All twelve rows share one listener, which branches on the clicked view id.
		begin_lay.setOnClickListener(listener);
		end_lay.setOnClickListener(listener);
		frequency_lay.setOnClickListener(listener);
		first_lay.setOnClickListener(listener);
		second_lay.setOnClickListener(listener);
		third_lay.setOnClickListener(listener);
		notes_lay.setOnClickListener(listener);
		check_day_lay.setOnClickListener(listener);
		begin_remind_lay.setOnClickListener(listener);
		repeat_lay.setOnClickListener(listener);
		time_lay.setOnClickListener(listener);
		notes_lay2.setOnClickListener(listener);

		// Created once and hidden at once. Save shows it, the result Handler hides it, and
		// onDestroy dismisses it so its window does not outlive the activity.
		loading = new LoadingDialogNoBg(this);
		loading.hide();

		// The caller must set the shared static before starting this screen, because
		// refreshViewByData reads from it straight away.
		re = RemindEvent.globalRemind;

		refreshViewByData(re);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		loading.dismiss();
	}

	/**
	 * Copies the reminder into the views for its event type and picks the panel to show. For
	 * medication, the frequency code decides how the three rows are used: qw has a weekday then a
	 * time; biw has two weekdays then a time; qd and qod have one time; bid has two times; tid has
	 * three times. Missing stored values fall back to fixed defaults. Types 2 and 3 differ only in
	 * their labels and type tag.
	 */
	private void refreshViewByData(RemindEvent re) {
		if (re.getEventType() == 1) {
			type_txt.setText("服药");
			type_txt.setTag(Integer.valueOf(1));
			begin_txt.setText(re.getStartDate());
			end_txt.setText(re.getEndDate());
			String f = re.getFrequency();
			// A null frequency becomes "" so the equals checks below cannot throw; "" matches no
			// branch and leaves the rows as they were.
			if (f == null)
				f = "";
			frequency_txt.setText(RemindEvent.getFrequencyName(f));
			frequency_txt.setTag(f);
			if (f.equals("qw")) {
				first_hint.setText("服药周次");
				List<String> weeks = re.getAlertWeeks();
				if (weeks.size() > 0) {
					first_txt.setText(RemindEvent.getWeekName(weeks.get(0)));
					// The tag keeps the week code that save writes into alertWeeks, and the label
					// is only for display; both are set together so they stay in step.
					first_txt.setTag(weeks.get(0));
				} else {
					first_txt.setText("周一");
					first_txt.setTag("2");
				}
				second_hint.setText("服药时间");
				List<String> times = re.getAlertTimes();
				if (times.size() > 0) {
					second_txt.setText(times.get(0));
				} else {
					second_txt.setText("07:00");
				}
				second_lay.setVisibility(View.VISIBLE);
				third_lay.setVisibility(View.GONE);
				// The divider lines gray_cutline5 and gray_cutline6 are shown or hidden along with
				// the second and third rows.
				findViewById(R.id.gray_cutline5).setVisibility(View.VISIBLE);
				findViewById(R.id.gray_cutline6).setVisibility(View.GONE);
			} else if (f.equals("biw")) {
				first_hint.setText("第一次服药周次");
				second_hint.setText("第二次服药周次");
				List<String> weeks = re.getAlertWeeks();
				// biw needs both weekdays. With fewer than two stored, both rows take the
				// defaults, and a single stored weekday is not used.
				if (weeks.size() > 1) {
					first_txt.setText(RemindEvent.getWeekName(weeks.get(0)));
					first_txt.setTag(weeks.get(0));
					second_txt.setText(RemindEvent.getWeekName(weeks.get(1)));
					second_txt.setTag(weeks.get(1));
				} else {
					first_txt.setText("周一");
					first_txt.setTag("2");
					second_txt.setText("周四");
					second_txt.setTag("5");
				}
				third_hint.setText("服药时间");
				List<String> times = re.getAlertTimes();
				if (times.size() > 0) {
					third_txt.setText(times.get(0));
				} else {
					third_txt.setText("07:00");
				}
				second_lay.setVisibility(View.VISIBLE);
				third_lay.setVisibility(View.VISIBLE);
				findViewById(R.id.gray_cutline5).setVisibility(View.VISIBLE);
				findViewById(R.id.gray_cutline6).setVisibility(View.VISIBLE);
			} else if (f.equals("qd")) {
				first_hint.setText("服药时间");
				List<String> times = re.getAlertTimes();
				if (times.size() > 0) {
					first_txt.setText(times.get(0));
				} else {
					first_txt.setText("07:00");
				}
				second_lay.setVisibility(View.GONE);
				third_lay.setVisibility(View.GONE);
				findViewById(R.id.gray_cutline5).setVisibility(View.GONE);
				findViewById(R.id.gray_cutline6).setVisibility(View.GONE);
			} else if (f.equals("bid")) {
				first_hint.setText("第一次服药时间");
				second_hint.setText("第二次服药时间");
				List<String> times = re.getAlertTimes();
				// bid needs two times. With only one stored, both rows show the defaults 07:00 and
				// 12:00.
				if (times.size() > 1) {
					first_txt.setText(times.get(0));
					second_txt.setText(times.get(1));
				} else {
					first_txt.setText("07:00");
					second_txt.setText("12:00");
				}
				second_lay.setVisibility(View.VISIBLE);
				findViewById(R.id.gray_cutline5).setVisibility(View.VISIBLE);
				third_lay.setVisibility(View.GONE);
				findViewById(R.id.gray_cutline6).setVisibility(View.GONE);
			} else if (f.equals("tid")) {
				first_hint.setText("第一次服药时间");
				second_hint.setText("第二次服药时间");
				third_hint.setText("第三次服药时间");
				List<String> times = re.getAlertTimes();
				// tid needs three times. With fewer than three stored, all three rows show the
				// defaults 07:00, 12:00 and 19:00.
				if (times.size() > 2) {
					first_txt.setText(times.get(0));
					second_txt.setText(times.get(1));
					third_txt.setText(times.get(2));
				} else {
					first_txt.setText("07:00");
					second_txt.setText("12:00");
					third_txt.setText("19:00");
				}
				second_lay.setVisibility(View.VISIBLE);
				third_lay.setVisibility(View.VISIBLE);
				findViewById(R.id.gray_cutline5).setVisibility(View.VISIBLE);
				findViewById(R.id.gray_cutline6).setVisibility(View.VISIBLE);
			} else if (f.equals("qod")) {
				first_hint.setText("服药时间");
				List<String> times = re.getAlertTimes();
				// With no stored time, first_txt shows the default time.
				if (times.size() > 0) {
					first_txt.setText(times.get(0));
				} else {
					first_txt.setText("07:00");
				}
				second_lay.setVisibility(View.INVISIBLE);
				third_lay.setVisibility(View.INVISIBLE);
				second_lay.setVisibility(View.GONE);
				third_lay.setVisibility(View.GONE);
				findViewById(R.id.gray_cutline5).setVisibility(View.GONE);
				findViewById(R.id.gray_cutline6).setVisibility(View.GONE);
			}
			notes_txt.setText(re.getNotes());
			med_lay.setVisibility(View.VISIBLE);
			check_lay.setVisibility(View.GONE);
			new_remind_lay.setVisibility(View.VISIBLE);
		} else if (re.getEventType() == 2) {
			type_txt.setText("检查");
			type_txt.setTag(Integer.valueOf(2));
			check_day_hint.setText("检查日期");
			check_day_txt.setText(re.getOccurDate());
			begin_remind_hint.setText("开始提醒日期");
			// The lead time is derived from the stored start and occur dates and kept as the
			// Integer tag. On save it is turned back into a start date by subtracting it from the
			// occur date.
			int b = LocalDateUtil.getDateInterval(re.getStartDate(),
					re.getOccurDate());
			begin_remind_txt.setText("提前" + b + "天");
			begin_remind_txt.setTag(b);
			repeat_hint.setText("重复提醒间隔");
			// The label adds the day suffix, while the tag keeps the bare int that save reads
			// back.
			repeat_txt.setText(re.getIntervalDay() + "天");
			repeat_txt.setTag(re.getIntervalDay());
			time_hint.setText("提醒时间");
			List<String> times = re.getAlertTimes();
			// With no stored time, time_txt keeps whatever it already shows; save rejects an empty
			// time.
			if (times.size() > 0) {
				time_txt.setText(times.get(0));
			}
			notes_txt2.setText(re.getNotes());
			med_lay.setVisibility(View.GONE);
			check_lay.setVisibility(View.VISIBLE);
			new_remind_lay.setVisibility(View.VISIBLE);
		} else if (re.getEventType() == 3) {
			type_txt.setText("复诊");
			type_txt.setTag(Integer.valueOf(3));
			check_day_hint.setText("复诊日期");
			check_day_txt.setText(re.getOccurDate());
			begin_remind_hint.setText("开始提醒日期");
			int b = LocalDateUtil.getDateInterval(re.getStartDate(),
					re.getOccurDate());
			begin_remind_txt.setText("提前" + b + "天");
			begin_remind_txt.setTag(b);
			repeat_hint.setText("重复提醒间隔");
			repeat_txt.setText(re.getIntervalDay() + "天");
			repeat_txt.setTag(re.getIntervalDay());
			time_hint.setText("提醒时间");
			List<String> times = re.getAlertTimes();
			if (times.size() > 0) {
				time_txt.setText(times.get(0));
			}
			notes_txt2.setText(re.getNotes());
			med_lay.setVisibility(View.GONE);
			check_lay.setVisibility(View.VISIBLE);
			new_remind_lay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tells mDateSetListener which date to fill: 1 is the start date, 2 the end date, 3 the check
	 * or follow-up date. Each picker sets it just before its dialog is shown.
	 */
	private int dateTxtFlag = 0;
	/**
	 * Tells mTimeSetListener which view to fill: 1 first_txt, 2 second_txt, 3 third_txt, 4
	 * time_txt.
	 */
	private int timeTxtFlag = 0;

	// 监听器
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Calendar c;
			int mYear;
			int mMonth;
			int mDay;
			int hourOfDay;
			int minute;
			switch (v.getId()) {
			case R.id.type_lay: {
				AlertDialog.Builder builder = MethodsCompat
						.getInfoAlertDialogBuilder(RemindModify.this, true);
				builder.setTitle("提醒类型");
				String[] types = { "服药", "检查", "复诊" };
				builder.setItems(types, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list index 0..2 maps to event types 1..3, then the whole form is
						// redrawn for the new type.
						re.setEventType(which + 1);
						refreshViewByData(re);
					}
				});
				builder.show();
				break;
			}
			case R.id.begin_lay: {
				// The start-date picker opens on today rather than on the stored start date.
				c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog dialog;
				// From SDK 11 the constructor that takes a theme is used to get the Holo light
				// style; older devices use the default dialog theme.
				if (Build.VERSION.SDK_INT >= 11) {
					dialog = new DatePickerDialog(RemindModify.this,
							AlertDialog.THEME_HOLO_LIGHT, mDateSetListener,
							mYear, mMonth, mDay);
				} else {
					dialog = new DatePickerDialog(RemindModify.this,
							mDateSetListener, mYear, mMonth, mDay);
				}
				dateTxtFlag = 1;
				dialog.show();
				break;
			}
			case R.id.end_lay: {
				c = Calendar.getInstance();
				// The end-date picker opens 30 days ahead. Calendar.add carries over into the next
				// month or year, so month ends are handled.
				mDay = 30;
				c.add(Calendar.DAY_OF_MONTH, mDay);
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog dialog;
				if (Build.VERSION.SDK_INT >= 11) {
					dialog = new DatePickerDialog(RemindModify.this,
							AlertDialog.THEME_HOLO_LIGHT, mDateSetListener,
							mYear, mMonth, mDay);
				} else {
					dialog = new DatePickerDialog(RemindModify.this,
							mDateSetListener, mYear, mMonth, mDay);
				}
				dateTxtFlag = 2;
				dialog.show();
				break;
			}
			case R.id.frequency_lay:
				AlertDialog.Builder builder = MethodsCompat
						.getInfoAlertDialogBuilder(RemindModify.this, true);
				builder.setTitle("服药频次");
				final String[] frequency = { "每周一次", "每周两次", "每天一次", "每天两次",
						"每天三次", "隔天一次" };
				builder.setItems(frequency,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The chosen label is turned back into a code and the form is
								// redrawn at once. The rows then rearrange for the new frequency,
								// filled from re's stored lists or from the defaults.
								re.setFrequency(RemindEvent
										.getFrequencyCode(frequency[which]));
								refreshViewByData(re);
							}
						});
				builder.show();
				break;
			case R.id.first_lay:
				// The first row picks a weekday for qw and biw and a time for the daily
				// frequencies. The tag comes from getWeekCode on the chosen label, so the order of
				// the array does not matter.
				if ("qw".equals(re.getFrequency())
						|| "biw".equals(re.getFrequency())) {
					AlertDialog.Builder _builder = MethodsCompat
							.getInfoAlertDialogBuilder(RemindModify.this, true);
					_builder.setTitle("服药周次");
					final String[] weeks = { "周日", "周一", "周二", "周三", "周四",
							"周五", "周六" };
					_builder.setItems(weeks,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									first_txt.setText(weeks[which]);
									first_txt.setTag(RemindEvent
											.getWeekCode(weeks[which]));
								}
							});
					_builder.show();
				} else {
					c = Calendar.getInstance();
					hourOfDay = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
					TimePickerDialog tdialog;
					if (Build.VERSION.SDK_INT >= 11) {
						tdialog = new TimePickerDialog(RemindModify.this,
								AlertDialog.THEME_HOLO_LIGHT, mTimeSetListener,
								hourOfDay, minute, true);
					} else {
						tdialog = new TimePickerDialog(RemindModify.this,
								mTimeSetListener, hourOfDay, minute, true);
					}
					timeTxtFlag = 1;
					tdialog.show();
				}
				break;
			case R.id.second_lay:
				// Only biw uses the second row for a weekday; for qw and bid it holds a time.
				if (re.getFrequency().equals("biw")) {
					AlertDialog.Builder _builder = MethodsCompat
							.getInfoAlertDialogBuilder(RemindModify.this, true);
					_builder.setTitle("服药周次");
					final String[] weeks = { "周日", "周一", "周二", "周三", "周四",
							"周五", "周六" };
					_builder.setItems(weeks,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									second_txt.setText(weeks[which]);
									second_txt.setTag(RemindEvent
											.getWeekCode(weeks[which]));
								}
							});
					_builder.show();
				} else {
					c = Calendar.getInstance();
					hourOfDay = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
					TimePickerDialog tdialog;
					if (Build.VERSION.SDK_INT >= 11) {
						tdialog = new TimePickerDialog(RemindModify.this,
								AlertDialog.THEME_HOLO_LIGHT, mTimeSetListener,
								hourOfDay, minute, true);
					} else {
						tdialog = new TimePickerDialog(RemindModify.this,
								mTimeSetListener, hourOfDay, minute, true);
					}
					timeTxtFlag = 2;
					tdialog.show();
				}
				break;
			// The third row always holds a time: the dose time for biw or the third time for tid.
			case R.id.third_lay: {
				c = Calendar.getInstance();
				hourOfDay = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
				TimePickerDialog tdialog;
				if (Build.VERSION.SDK_INT >= 11) {
					tdialog = new TimePickerDialog(RemindModify.this,
							AlertDialog.THEME_HOLO_LIGHT, mTimeSetListener,
							hourOfDay, minute, true);
				} else {
					tdialog = new TimePickerDialog(RemindModify.this,
							mTimeSetListener, hourOfDay, minute, true);
				}
				timeTxtFlag = 3;
				tdialog.show();
				break;
			}
			case R.id.notes_lay:
			case R.id.notes_lay2: {
				Intent intent = new Intent(RemindModify.this, NotesEdit.class);
				// Sends the notes of the panel now shown to NotesEdit; the edited text returns
				// through onActivityResult.
				intent.putExtra("value", (re.getEventType() == 1 ? notes_txt : notes_txt2).getText().toString());
				startActivityForResult(intent, 0);
				break;
			}
			case R.id.check_day_lay:
				c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog _dialog;
				if (Build.VERSION.SDK_INT >= 11) {
					_dialog = new DatePickerDialog(RemindModify.this,
							AlertDialog.THEME_HOLO_LIGHT, mDateSetListener,
							mYear, mMonth, mDay);
				} else {
					_dialog = new DatePickerDialog(RemindModify.this,
							mDateSetListener, mYear, mMonth, mDay);
				}
				dateTxtFlag = 3;
				_dialog.show();
				break;
			case R.id.begin_remind_lay: {
				AlertDialog.Builder _builder = MethodsCompat
						.getInfoAlertDialogBuilder(RemindModify.this, true);
				_builder.setTitle("开始提醒日期");
				// Only a lead of 0 or 1 day is offered, and the list index is stored directly as
				// the day count.
				final String[] begins = { "提前0天", "提前1天" };
				_builder.setItems(begins,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								begin_remind_txt.setText(begins[which]);
								begin_remind_txt.setTag(which);
							}
						});
				_builder.show();
				break;
			}
			case R.id.repeat_lay: {
				AlertDialog.Builder _builder = MethodsCompat
						.getInfoAlertDialogBuilder(RemindModify.this, true);
				_builder.setTitle("重复提醒间隔");
				final String[] intervals = { "1天" };
				_builder.setItems(intervals,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								repeat_txt.setText(intervals[which]);
								// The index is shifted by one, so the single choice gives an
								// interval of 1 day.
								repeat_txt.setTag(which + 1);
							}
						});
				_builder.show();
				break;
			}
			case R.id.time_lay:
				c = Calendar.getInstance();
				hourOfDay = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
				TimePickerDialog _tdialog;
				if (Build.VERSION.SDK_INT >= 11) {
					_tdialog = new TimePickerDialog(RemindModify.this,
							AlertDialog.THEME_HOLO_LIGHT, mTimeSetListener,
							hourOfDay, minute, true);
				} else {
					_tdialog = new TimePickerDialog(RemindModify.this,
							mTimeSetListener, hourOfDay, minute, true);
				}
				timeTxtFlag = 4;
				_tdialog.show();
				break;
			default:
				break;
			}
		}
	};

	// 选择日期
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Builds a yyyy-MM-dd string from the picked date. monthOfYear is 0-based, so month index
		// 2 with day 5 gives -03-05. Unlike time picks, which change only the view until save, a
		// date is written into re at once as well.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String sdate = new StringBuilder().append(year).append("-")
					.append(pad(monthOfYear + 1)).append("-")
					.append(pad(dayOfMonth)).toString();
			if (dateTxtFlag == 1) {
				begin_txt.setText(sdate);
				re.setStartDate(sdate);
			} else if (dateTxtFlag == 2) {
				end_txt.setText(sdate);
				re.setEndDate(sdate);
			} else if (dateTxtFlag == 3) {
				check_day_txt.setText(sdate);
				re.setOccurDate(sdate);
			}
		}
	};

	// 时钟监听
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Zero-pads both parts, so hour 7 and minute 5 give "07:05".
			String stime = pad(hourOfDay) + ":" + pad(minute);
			if (timeTxtFlag == 1) {
				first_txt.setText(stime);
			} else if (timeTxtFlag == 2) {
				second_txt.setText(stime);
			} else if (timeTxtFlag == 3) {
				third_txt.setText(stime);
			} else if (timeTxtFlag == 4) {
				time_txt.setText(stime);
			}
		}
	};

	/**
	 * Left-pads a value below 10 with one zero: 9 gives "09" and 12 stays "12".
	 */
	private static String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	/**
	 * Save handler. It checks the fields of the current event type, copies them into re, and then
	 * sends the update off the main thread.
	 */
	private View.OnClickListener clistner = new View.OnClickListener() {
		public void onClick(View v) {
			if (re.getEventType() == 1) {
				String s = begin_txt.getText().toString();
				if (StringUtils.isEmpty(s)) {
					UIHelper.ToastMessage(RemindModify.this, "开始提醒日期不能为空");
					return;
				}
				String e = end_txt.getText().toString();
				if (StringUtils.isEmpty(e)) {
					UIHelper.ToastMessage(RemindModify.this, "结束日期不能为空");
					return;
				}
				String today = StringUtils.toDateString(new Date());
				// The dates are zero-padded yyyy-MM-dd strings, so plain string order is date
				// order. This holds only while toDateString returns the same form.
				if (s.compareTo(today) < 0) {
					UIHelper.ToastMessage(RemindModify.this, "开始提醒日期必须大于等于当前日期");
					return;
				}
				// The end date must be strictly after the start date; the same day on both is
				// rejected.
				if (s.compareTo(e) >= 0) {
					UIHelper.ToastMessage(RemindModify.this, "结束日期必须大于开始日期");
					return;
				}
				// The dates are written into re before the frequency check, so a save that stops
				// on the next check has already changed them.
				re.setStartDate(s);
				re.setEndDate(e);
				String f = re.getFrequency();
				if (StringUtils.isEmpty(f)) {
					UIHelper.ToastMessage(RemindModify.this, "服药频次不能为空");
					return;
				}
				if (f.equals("qw")) {
					// The lists are cleared and refilled from the view tags and text. For qw, the
					// week code comes from the first row's tag and the time from the second row's
					// text.
					re.getAlertWeeks().clear();
					re.getAlertWeeks().add((String) first_txt.getTag());
					re.getAlertTimes().clear();
					re.getAlertTimes().add(second_txt.getText().toString());
				} else if (f.equals("biw")) {
					re.getAlertWeeks().clear();
					re.getAlertWeeks().add((String) first_txt.getTag());
					re.getAlertWeeks().add((String) second_txt.getTag());
					re.getAlertTimes().clear();
					re.getAlertTimes().add(third_txt.getText().toString());
				} else if (f.equals("qd")) {
					// The daily frequencies rewrite only alertTimes, and alertWeeks is left as it
					// was.
					re.getAlertTimes().clear();
					re.getAlertTimes().add(first_txt.getText().toString());
				} else if (f.equals("bid")) {
					re.getAlertTimes().clear();
					re.getAlertTimes().add(first_txt.getText().toString());
					re.getAlertTimes().add(second_txt.getText().toString());
				} else if (f.equals("tid")) {
					re.getAlertTimes().clear();
					re.getAlertTimes().add(first_txt.getText().toString());
					re.getAlertTimes().add(second_txt.getText().toString());
					re.getAlertTimes().add(third_txt.getText().toString());
				} else if (f.equals("qod")) {
					re.getAlertTimes().clear();
					re.getAlertTimes().add(first_txt.getText().toString());
				}
				re.setNotes(notes_txt.getText().toString());
			} else if (re.getEventType() == 2) {
				String s = check_day_txt.getText().toString();
				if (StringUtils.isEmpty(s)) {
					UIHelper.ToastMessage(RemindModify.this, "检查日期不能为空");
					return;
				}
				// The parsed day must compare later than the current moment, checked with new
				// Date(); an equal or earlier value is rejected.
				Date sdate = StringUtils.toDate(s);
				if (sdate.compareTo(new Date()) <= 0) {
					UIHelper.ToastMessage(RemindModify.this, "检查日期必须大于当前日期");
					return;
				}
				re.setOccurDate(s);
				// The start date is the check date moved back by the lead days; a lead of 1 gives
				// the day before.
				int b = ((Integer) begin_remind_txt.getTag()).intValue();
				re.setStartDate(LocalDateUtil.computeDateByDay(s, -b));
				b = ((Integer) repeat_txt.getTag()).intValue();
				re.setIntervalDay(b);
				// alertTimes is cleared before the empty-time check, so a save that stops there
				// leaves re with no times.
				re.getAlertTimes().clear();
				s = time_txt.getText().toString();
				if (StringUtils.isEmpty(s)) {
					UIHelper.ToastMessage(RemindModify.this, "提醒时间不能为空");
					return;
				}
				re.getAlertTimes().add(s);
				re.setNotes(notes_txt2.getText().toString());
			} else if (re.getEventType() == 3) {
				// Same steps as type 2; only the messages differ.
				String s = check_day_txt.getText().toString();
				if (StringUtils.isEmpty(s)) {
					UIHelper.ToastMessage(RemindModify.this, "复诊日期不能为空");
					return;
				}
				Date sdate = StringUtils.toDate(s);
				if (sdate.compareTo(new Date()) <= 0) {
					UIHelper.ToastMessage(RemindModify.this, "复诊日期必须大于当前日期");
					return;
				}
				re.setOccurDate(s);
				int b = ((Integer) begin_remind_txt.getTag()).intValue();
				re.setStartDate(LocalDateUtil.computeDateByDay(s, -b));
				b = ((Integer) repeat_txt.getTag()).intValue();
				re.setIntervalDay(b);
				re.getAlertTimes().clear();
				s = time_txt.getText().toString();
				if (StringUtils.isEmpty(s)) {
					UIHelper.ToastMessage(RemindModify.this, "提醒时间不能为空");
					return;
				}
				re.getAlertTimes().add(s);
				re.setNotes(notes_txt2.getText().toString());
			}

			// The Handler is created here on the main thread, so handleMessage runs there.
			// msg.what above 0 means success, 0 carries a failed Result, and -1 carries an
			// AppException.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					loading.hide();
					if (msg.what > 0) {
						// A broadcast with this action lets listening screens reload their
						// reminders before this one closes.
						UIHelper.sendBroadCastTakeMedicine(RemindModify.this,
								"net.zalneria.app.action.remind_fresh");
						UIHelper.ToastMessage(RemindModify.this, "修改成功");
						finish();
					} else if (msg.what == 0) {
						Result rs = (Result) msg.obj;
						if (rs.isShouldReLogin()) {
							UIHelper.showShouldLoginDialog(RemindModify.this,
									rs.getErrorMessage());
						} else {
							UIHelper.ToastMessage(RemindModify.this,
									rs.getErrorMessage());
						}
					} else if (msg.what == -1) {
						((AppException) msg.obj).makeToast(RemindModify.this);
					}
				}
			};

			loading.show();

			// The network call runs on a worker thread. msg.what starts at 0, and on success the
			// cached statistics are cleared before success is reported.
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					try {
						Result res = appContext.modifyRemindEvent(re);
						if (res.OK()) {
							MedCalendarHelper.clearStatisticsData();
							msg.what = 1;
						} else {
							msg.what = 0;
							msg.obj = res;
						}
					} catch (AppException e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e;
					}
					handler.sendMessage(msg);
				}
			}.start();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled and the request code is not checked. The note goes to the
		// panel for the current event type, the same choice made when NotesEdit was opened.
		switch (resultCode) {
		case RESULT_OK:
			String str = data.getStringExtra("value");
			if (re.getEventType() == 1) {
				notes_txt.setText(str);
			} else {
				notes_txt2.setText(str);
			}
			break;
		}
	}

}

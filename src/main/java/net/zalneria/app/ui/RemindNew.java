/*
 * An Android screen for creating one reminder, which is a medication (服药), examination (检查) or
 * follow-up visit (复诊) event, picked from a list that sets the event type to 1, 2 or 3. One
 * RemindEvent held in re is the shared state. List dialogs and pickers write choices into re or
 * into the text and tags of the row views, and refreshViewByData redraws the rows from re and
 * switches which section is shown. The date picker and the time picker each share one callback, so
 * a flag set just before a dialog opens tells the callback which row receives the value. Saving
 * validates the fields for the current type, copies them into re, and commits on a worker thread.
 * A Handler then reports back on the main thread and finishes the screen on success.
 */
package net.zalneria.app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

/**新建提醒
 * 
 */
public class RemindNew extends BaseActivity {
	/**
	 * Application object, used only by the save handler's worker thread to commit the event.
	 */
	private AppContext appContext;
	private RelativeLayout new_remind_lay;
	private TextView saveTxt;
	private TextView  type_txt;
	private RelativeLayout  type_lay;
	private ImageButton backBtn;
	private RelativeLayout  med_lay;
	private RelativeLayout  begin_lay;
	private TextView  begin_txt;
	private RelativeLayout  end_lay;
	private TextView  end_txt;
	private RelativeLayout  frequency_lay;
	private TextView  frequency_txt;
	private TextView  first_hint;
	private RelativeLayout  first_lay;
	private TextView  first_txt;
	private TextView  second_hint;
	private RelativeLayout  second_lay;
	private TextView  second_txt;
	private TextView  third_hint;
	private RelativeLayout  third_lay;
	private TextView third_txt;
	private RelativeLayout  notes_lay;
	private TextView notes_txt;
	private TextView notes_txt2;
	private RelativeLayout  check_lay;
	private RelativeLayout  check_day_lay;
	private TextView check_day_hint;
	private TextView  check_day_txt;
	private RelativeLayout  begin_remind_lay;
	private TextView begin_remind_hint;
	private TextView begin_remind_txt;
	private RelativeLayout  repeat_lay;
	private TextView repeat_hint;
	private TextView  repeat_txt;
	private RelativeLayout  time_lay;
	private TextView  time_hint;
	private TextView  time_txt;
	private RelativeLayout notes_lay2;
	private ProgressBar prgressBar1;
	private LoadingDialogNoBg loading;
	/**
	 * The event being built. It starts empty in onCreate, every dialog callback reads or writes
	 * it, and the save handler fills in its remaining fields before committing it.
	 */
	private RemindEvent re;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remind_new);
		
		appContext = (AppContext)getApplication();
		
		backBtn = (ImageButton)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));
		saveTxt = (TextView)findViewById(R.id.save_txt);
		saveTxt.setOnClickListener(clistner);
		
		new_remind_lay = (RelativeLayout) findViewById(R.id.new_remind_lay);
		// The form stays hidden until refreshViewByData matches an event type of 1, 2 or 3, which
		// is the only place it is made visible again.
		new_remind_lay.setVisibility(View.INVISIBLE);
		
		type_txt = (TextView)findViewById(R.id.type_txt);
		type_lay = (RelativeLayout)findViewById(R.id.type_lay);
		med_lay = (RelativeLayout)findViewById(R.id.med_lay);
		begin_lay = (RelativeLayout)findViewById(R.id.begin_lay);
		begin_txt = (TextView)findViewById(R.id.begin_txt);
		end_lay = (RelativeLayout)findViewById(R.id.end_lay);
		end_txt = (TextView)findViewById(R.id.end_txt);
		frequency_lay = (RelativeLayout)findViewById(R.id.frequency_lay);
		frequency_txt = (TextView)findViewById(R.id.frequency_txt);
		first_lay = (RelativeLayout)findViewById(R.id.first_lay);
		first_hint = (TextView)findViewById(R.id.first_hint);
		first_txt = (TextView)findViewById(R.id.first_txt);
		second_lay = (RelativeLayout)findViewById(R.id.second_lay);
		second_hint = (TextView)findViewById(R.id.second_hint);
		second_txt = (TextView)findViewById(R.id.second_txt);
		third_lay = (RelativeLayout)findViewById(R.id.third_lay);
		third_hint = (TextView)findViewById(R.id.third_hint);
		third_txt = (TextView)findViewById(R.id.third_txt);
		notes_lay = (RelativeLayout)findViewById(R.id.notes_lay);
		notes_txt =(TextView)findViewById(R.id.notes_txt);
		check_lay = (RelativeLayout)findViewById(R.id.check_lay);
		check_day_lay = (RelativeLayout)findViewById(R.id.check_day_lay);
		check_day_hint = (TextView)findViewById(R.id.check_day_hint);
		check_day_txt = (TextView)findViewById(R.id.check_day_txt);			
		begin_remind_lay = (RelativeLayout)findViewById(R.id.begin_remind_lay);
		begin_remind_hint = (TextView)findViewById(R.id.begin_remind_hint);
		begin_remind_txt = (TextView)findViewById(R.id.begin_remind_txt);
		// The save handler casts this tag to Integer and unboxes it, so it has to hold an Integer
		// before any save. The value 0 means no days of advance notice.
		begin_remind_txt.setTag(0);
		repeat_lay = (RelativeLayout)findViewById(R.id.repeat_lay);
		repeat_hint = (TextView)findViewById(R.id.repeat_hint);
		repeat_txt = (TextView)findViewById(R.id.repeat_txt);
		// Same contract as the lead-time tag: the save handler unboxes it as the repeat interval
		// in days, and it stays 0 until a choice is made.
		repeat_txt.setTag(0);
		time_lay = (RelativeLayout)findViewById(R.id.time_lay);
		time_hint = (TextView)findViewById(R.id.time_hint);
		time_txt = (TextView)findViewById(R.id.time_txt);
		notes_lay2 = (RelativeLayout)findViewById(R.id.notes_lay2);
		notes_txt2 =(TextView)findViewById(R.id.notes_txt2);
		
		type_lay.setOnClickListener(listener);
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
		
		// One loading dialog is created up front and hidden. The save handler shows it, the result
		// Handler hides it, and onDestroy dismisses it.
		loading = new LoadingDialogNoBg(this);
		loading.hide();
		
		re = new RemindEvent();
		// Draws the initial state from the empty event, so the visible section depends on whatever
		// type a new RemindEvent carries.
		refreshViewByData(re);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog here keeps its window from outliving the activity.
		loading.dismiss();
	}
	
	/**
	 * Tells mDateSetListener which row the picked date belongs to: 1 is begin, 2 is end, 3 is the
	 * check or visit day. It is set just before each date dialog is shown.
	 */
	private int dateTxtFlag = 0;
	/**
	 * Tells mTimeSetListener which row gets the picked time: 1 first, 2 second, 3 third, 4 the
	 * check or visit reminder time.
	 */
	private int timeTxtFlag = 0;
	
	/**
	 * One click listener serves every row and dispatches on the view id. Each branch opens a list,
	 * date or time dialog whose callback updates re or the row views.
	 */
	private View.OnClickListener listener = new View.OnClickListener(){
		public void onClick(View v) {
			switch (v.getId()){
			    case R.id.type_lay:
			    {
			    	AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(RemindNew.this,true);
			    	builder.setTitle("提醒类型");
			    	String[] types = {"服药","检查","复诊"};
			    	builder.setItems(types, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The list index 0..2 becomes type 1..3, so picking 复诊 at index 2 sets
							// type 3. The refresh then swaps the medication section for the check
							// section or back.
							re.setEventType(which + 1);
							refreshViewByData(re);
						}
					});
			    	builder.show();			    	
			    	break;
			    }
			    case R.id.begin_lay:			    	                   
		        {
		            Calendar c = Calendar.getInstance();
		            int mYear = c.get(Calendar.YEAR);
		            int mMonth = c.get(Calendar.MONTH);
		            int mDay = c.get(Calendar.DATE);
		            Dialog dialog = null;
		            // From API 11 onward the dialog is built with the Holo light theme
		            // constructor; older devices use the plain constructor.
		            if (Build.VERSION.SDK_INT >= 11) {
		            	dialog = new DatePickerDialog(RemindNew.this,
		            			AlertDialog.THEME_HOLO_LIGHT, mDateSetListener,
		            			mYear, mMonth, mDay); 
		            	
		            } else {
		    			dialog = new DatePickerDialog(RemindNew.this, mDateSetListener,
		    					mYear, mMonth, mDay);
		    		}
		            
		            // The flag is set before show so that the shared date callback writes into
		            // begin_txt and the start date.
		            dateTxtFlag = 1;
		            dialog.show();
		            break;
		        }
			    case R.id.end_lay:
		        {
		            Calendar c = Calendar.getInstance();
		            // The end-date picker opens 30 days ahead of today, so opening it on the 10th
		            // of a 30-day month starts it on the 10th of the next month.
		            c.add(Calendar.DATE, 30);
		            int mYear = c.get(Calendar.YEAR);
		            int mMonth = c.get(Calendar.MONTH);
		            int mDay = c.get(Calendar.DATE);
		            Dialog dialog = null;
		            if (Build.VERSION.SDK_INT >= 11) {
		            	dialog = new DatePickerDialog(RemindNew.this,
		            			AlertDialog.THEME_HOLO_LIGHT, mDateSetListener,
		            			mYear, mMonth, mDay); 
		            	
		            } else {
		    			dialog = new DatePickerDialog(RemindNew.this, mDateSetListener,
		    					mYear, mMonth, mDay);
		    		}
		            dateTxtFlag = 2;
		            dialog.show();
		            break;
		        }
			    case R.id.frequency_lay:
		        {
			    	AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(RemindNew.this,true);
			    	builder.setTitle("服药频次");
			    	final String[] frequency = {"每周一次","每周两次","每天一次","每天两次","每天三次","隔天一次"};
			    	builder.setItems(frequency, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The displayed label is turned into a frequency code. The refresh
							// then relabels and shows or hides the second and third rows to fit
							// that code.
							re.setFrequency(RemindEvent.getFrequencyCode(frequency[which]));							
							refreshViewByData(re);
						}
					});
			    	builder.show();			    	
			    	break;
		        }
			    case R.id.first_lay:
		        {
		            // The first row's meaning depends on the frequency. For the weekly codes qw
		            // and biw it holds a weekday; for every other code it holds a dose time.
		            if (re.getFrequency().equals("qw") 
		            		|| re.getFrequency().equals("biw")) {
		            	AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(RemindNew.this,true);
				    	builder.setTitle("服药周次");
				    	final String[] weeks = {"周日","周一","周二","周三","周四","周五","周六"};
				    	builder.setItems(weeks, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								first_txt.setText(weeks[which]);
								// The tag keeps the week code, and the save handler reads the tag
								// rather than the displayed name.
								first_txt.setTag(RemindEvent.getWeekCode(weeks[which]));
							}
						});
				    	builder.show();		
		            } else {
			            Calendar c = Calendar.getInstance();
			            int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
			            int minute = c.get(Calendar.MINUTE);
			            Dialog tdialog = null;
			            if (Build.VERSION.SDK_INT >= 11) {
			            	tdialog = new TimePickerDialog(RemindNew.this,
			            			AlertDialog.THEME_HOLO_LIGHT, mTimeSetListener,
			            			hourOfDay, minute, true); 
			            	
			            } else {
			    			tdialog = new TimePickerDialog(RemindNew.this, mTimeSetListener,
			    					hourOfDay, minute, true);
			    		}
			            timeTxtFlag = 1;
			            tdialog.show();
		            }
		            break;
		        }
			    case R.id.second_lay:
		        {
		            // The second row is a weekday only for biw. For qw and the twice- or
		            // three-times-daily codes it is a time, matching the hints set in
		            // refreshViewByData.
		            if (re.getFrequency().equals("biw")) {
		            	AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(RemindNew.this,true);
				    	builder.setTitle("服药周次");
				    	final String[] weeks = {"周日","周一","周二","周三","周四","周五","周六"};
				    	builder.setItems(weeks, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								second_txt.setText(weeks[which]);
								second_txt.setTag(RemindEvent.getWeekCode(weeks[which]));
							}
						});  	
				    	builder.show();	
		            } else {
		            	Calendar c = Calendar.getInstance();
			            int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
			            int minute = c.get(Calendar.MINUTE);
			            Dialog tdialog = null;
			            if (Build.VERSION.SDK_INT >= 11) {
			            	tdialog = new TimePickerDialog(RemindNew.this,
			            			AlertDialog.THEME_HOLO_LIGHT, mTimeSetListener,
			            			hourOfDay, minute, true); 
			            	
			            } else {
			    			tdialog = new TimePickerDialog(RemindNew.this, mTimeSetListener,
			    					hourOfDay, minute, true);
			    		}
			            timeTxtFlag = 2;
			            tdialog.show();
		            }	
		            break;
		        }
			    // The third row is always a time: biw's dose time, or tid's third dose.
			    case R.id.third_lay:
		        {
		            Calendar c = Calendar.getInstance();
		            int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
		            int minute = c.get(Calendar.MINUTE);
		            Dialog tdialog = null;
		            if (Build.VERSION.SDK_INT >= 11) {
		            	tdialog = new TimePickerDialog(RemindNew.this,
		            			AlertDialog.THEME_HOLO_LIGHT, mTimeSetListener,
		            			hourOfDay, minute, true); 
		            	
		            } else {
		    			tdialog = new TimePickerDialog(RemindNew.this, mTimeSetListener,
		    					hourOfDay, minute, true);
		    		}
		            timeTxtFlag = 3;
		            tdialog.show();
		            break;
		        }
			    case R.id.notes_lay:
			    case R.id.notes_lay2:
		        {
		            Intent intent = new Intent(RemindNew.this,NotesEdit.class);
		            // Passes the notes of the visible section, notes_txt for type 1 and notes_txt2
		            // otherwise. onActivityResult makes the same choice when writing the edited
		            // text back.
		            intent.putExtra("value", (re.getEventType() == 1 ? notes_txt : notes_txt2).getText().toString());
		            // onActivityResult ignores this request code 0 and switches only on the result
		            // code.
		            startActivityForResult(intent,0);
		            break;
		        }
			    case R.id.check_day_lay:
		        {
		            Calendar c = Calendar.getInstance();
		            int mYear = c.get(Calendar.YEAR);
		            int mMonth = c.get(Calendar.MONTH);
		            int mDay = c.get(Calendar.DATE);
		            Dialog dialog = null;
		            if (Build.VERSION.SDK_INT >= 11) {
		            	dialog = new DatePickerDialog(RemindNew.this,
		            			AlertDialog.THEME_HOLO_LIGHT, mDateSetListener,
		            			mYear, mMonth, mDay); 
		            	
		            } else {
		    			dialog = new DatePickerDialog(RemindNew.this, mDateSetListener,
		    					mYear, mMonth, mDay);
		    		}
		            dateTxtFlag = 3;
		            dialog.show();
		            break;
		        }
			    case R.id.begin_remind_lay:
		        {
			    	AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(RemindNew.this,true);
			    	builder.setTitle("开始提醒日期");
			    	// The list index equals the number of days of advance notice (0 or 1) and is
			    	// stored as an Integer tag for the save handler.
			    	final String[] begins = {"提前0天","提前1天"};
			    	builder.setItems(begins, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							begin_remind_txt.setText(begins[which]);
							begin_remind_txt.setTag(which);
						}
					});
			    	builder.show();			
		            break;
		        }
			    case R.id.repeat_lay:
		        {		 
			    	AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(RemindNew.this,true);
			    	builder.setTitle("重复提醒间隔");
			    	final String[] intervals = {"1天"};
			    	builder.setItems(intervals, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							repeat_txt.setText(intervals[which]);
							// The tag holds the number of days (the list starts at 1天), which
							// the save handler passes to setIntervalDay.
							repeat_txt.setTag(which + 1);
						}
					});
			    	builder.show();		
		            break;
		        }
			    case R.id.time_lay:
		        {		        	
		            Calendar c = Calendar.getInstance();
		            int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
		            int minute = c.get(Calendar.MINUTE);
		            Dialog tdialog = null;
		            if (Build.VERSION.SDK_INT >= 11) {
		            	tdialog = new TimePickerDialog(RemindNew.this,
		            			AlertDialog.THEME_HOLO_LIGHT, mTimeSetListener,
		            			hourOfDay, minute, true); 
		            	
		            } else {
		    			tdialog = new TimePickerDialog(RemindNew.this, mTimeSetListener,
		    					hourOfDay, minute, true);
		    		}
		            // This case has no break and falls into default, which only breaks, so
		            // behaviour is unchanged.
		            timeTxtFlag = 4;
		            tdialog.show();
		        }
		        default:
		            break;
			}
		}
	};
	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {
	    
	            public void onDateSet(DatePicker view, int year, int monthOfYear,
	                    int dayOfMonth) {
	            	// Builds a zero-padded year-month-day string; monthOfYear is zero-based, so
	            	// index 0 and day 5 become "01" and "05". The fixed width lets the save
	            	// handler order dates by string comparison.
	            	String sdate = year + "-" + pad(monthOfYear + 1) + "-" + pad(dayOfMonth);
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
	
	    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
	            new TimePickerDialog.OnTimeSetListener() {	    
	                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	                	// Builds a zero-padded 24-hour time, so hour 7 and minute 5 become
	                	// "07:05".
	                	String stime = pad(hourOfDay) + ":" + pad(minute);
		            	if (timeTxtFlag == 1) {
		            		// Only the text is updated here. The save handler reads times from the
		            		// row text, while weekdays come from tags set in the week dialogs.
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
     * Left-pads values below 10 with one zero, so 7 gives "07" and 12 gives "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
    
    /**
     * Save handler. It validates the fields for the current type, returning early with a toast on
     * the first failure. Then it fills re and commits it in the background.
     */
    private View.OnClickListener clistner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	

            // 保存数据
			// 服药
			if (re.getEventType() == 1) {
	            // 开始日期
	            String s = begin_txt.getText().toString();
	            if (StringUtils.isEmpty(s)) {
	            	UIHelper.ToastMessage(RemindNew.this, "开始提醒日期不能为空");
	            	return;
	            }	            
	            // 结束日期
	            String e = end_txt.getText().toString();
	            if (StringUtils.isEmpty(e)) {
	            	UIHelper.ToastMessage(RemindNew.this, "结束日期不能为空");
	            	return;
	            }

	            // 是否符合逻辑日期
	            String today = StringUtils.toDateString(new Date());
	            // String comparison orders dates correctly only when both strings share the same
	            // fixed-width year-month-day layout. A start date earlier than today is rejected;
	            // today itself passes.
	            if (s.compareTo(today) < 0) {
	            	UIHelper.ToastMessage(RemindNew.this, "开始提醒日期必须大于等于当前日期");
	            	return;
	            }
	            // Equal start and end strings are rejected as well, so the end must be strictly
	            // later.
	            if (s.compareTo(e) >= 0) {
	            	UIHelper.ToastMessage(RemindNew.this, "结束日期必须大于开始日期");
	            	return;
	            }
	            re.setStartDate(s);
	            re.setEndDate(e);
	            // 频次
	            String f = re.getFrequency();
	            if (StringUtils.isEmpty(f)) {
	            	UIHelper.ToastMessage(RemindNew.this, "服药频次不能为空");
	            	return;
	            }
	            // Maps rows onto re by frequency. For qw, the first tag is the weekday and the
	            // second text is the time. For biw, the first two tags are weekdays and the third
	            // text is the time. For qd and qod the first text is the time; bid uses two texts
	            // and tid uses three.
	            if (f.equals("qw")) {
	            	// Each list is cleared before adding, so a second save after a failed commit
	            	// does not stack duplicate entries.
	            	re.getAlertWeeks().clear();
	            	re.getAlertWeeks().add((String)first_txt.getTag());           	
	            	
	            	re.getAlertTimes().clear();
	            	re.getAlertTimes().add(second_txt.getText().toString());
	            	
	            } else if (f.equals("biw")) {
	            	re.getAlertWeeks().clear();
	            	re.getAlertWeeks().add((String)first_txt.getTag());
	            	re.getAlertWeeks().add((String)second_txt.getTag());
	            	
	            	re.getAlertTimes().clear();
	            	re.getAlertTimes().add(third_txt.getText().toString());
	            	
	            } else if (f.equals("qd")) {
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
	            
	            // 备注
	            re.setNotes(notes_txt.getText().toString());
	            
	            // 检查
			} else if (re.getEventType() == 2) {
	            // 检查日期
				String s = check_day_txt.getText().toString();
	            if (StringUtils.isEmpty(s)) {
	            	UIHelper.ToastMessage(RemindNew.this, "检查日期不能为空");
	            	return;
	            }
	            Date sdate = StringUtils.toDate(s);
	            // The comparison is with the current instant, so a date that is not after the
	            // moment of saving is rejected.
	            if (sdate.compareTo(new Date()) <= 0) {
	            	UIHelper.ToastMessage(RemindNew.this, "检查日期必须大于当前日期");
	            	return;
	            }
	            re.setOccurDate(s);
	            // 提前提醒的天数
	            int b = (Integer)begin_remind_txt.getTag();
	            // The reminder start is the check date moved back by the lead days; with a lead of
	            // 1, computeDateByDay(s, -1) gives the day before.
	            re.setStartDate(LocalDateUtil.computeDateByDay(s, -b));
	            // 重复间隔的天数
	            b = (Integer)repeat_txt.getTag();
	            // Stores the repeat interval in days from the tag: 0 by default, or 1 after
	            // choosing 1天.
	            re.setIntervalDay(b);
	            // 提醒时间
				re.getAlertTimes().clear();
				s = time_txt.getText().toString();
	            if (StringUtils.isEmpty(s)) {
	            	UIHelper.ToastMessage(RemindNew.this, "提醒时间不能为空");
	            	return;
	            }
				re.getAlertTimes().add(s);
	            // 备注
	            re.setNotes(notes_txt2.getText().toString());
	            
	            // 复诊
			} else if (re.getEventType() == 3) {
	            // 复诊日期
				String s = check_day_txt.getText().toString();
	            // Follows the same steps as the check branch; only the messages refer to a
	            // follow-up visit instead.
	            if (StringUtils.isEmpty(s)) {
	            	UIHelper.ToastMessage(RemindNew.this, "复诊日期不能为空");
	            	return;
	            }
	            Date sdate = StringUtils.toDate(s);
	            if (sdate.compareTo(new Date()) <= 0) {
	            	UIHelper.ToastMessage(RemindNew.this, "复诊日期必须大于当前日期");
	            	return;
	            }
	            re.setOccurDate(s);
	            // 提前提醒的天数
	            int b = (Integer)begin_remind_txt.getTag();
	            re.setStartDate(LocalDateUtil.computeDateByDay(s, -b));
	            // 重复间隔的天数
	            b = (Integer)repeat_txt.getTag();
	            re.setIntervalDay(b);
	            // 提醒时间
				re.getAlertTimes().clear();
				s = time_txt.getText().toString();
	            if (StringUtils.isEmpty(s)) {
	            	UIHelper.ToastMessage(RemindNew.this, "提醒时间不能为空");
	            	return;
	            }
				re.getAlertTimes().add(s);
	            // 备注
	            re.setNotes(notes_txt2.getText().toString());
			}
		
		    // Built on the main thread inside onClick, so handleMessage runs there. A what of 1
		    // means success, 0 means a business failure carrying a Result, and -1 means an
		    // AppException.
		    Handler handler = new Handler() {
		    	public void handleMessage(Message msg) {
		    		loading.hide();
		    		// On success, broadcasts the refresh action for other screens and then closes
		    		// this one; the Result is not otherwise used.
		    		if (msg.what > 0) {
		    			// 发送广播
		    			UIHelper.sendBroadCastTakeMedicine(RemindNew.this,
		    					"net.zalneria.app.action.remind_fresh");		    			
		    			Result obj = (Result)msg.obj;
		    			finish();
		    		}
		    		else if(msg.what == 0){
		    			// 业务错误
		    			Result rs = (Result)msg.obj;
		    			// A Result that asks for a new login opens the login dialog instead of
		    			// showing its error as a toast.
		    			if(rs.isShouldReLogin()){
		    				UIHelper.showShouldLoginDialog(RemindNew.this,rs.getErrorMessage());
		    			}else{
		    				UIHelper.ToastMessage(RemindNew.this, rs.getErrorMessage());
		    			}
		    		}
		    		else if(msg.what == -1){
		    			// 系统错误
		    			((AppException)msg.obj).makeToast(RemindNew.this);
		    		}
		    	}
		    };
		    // The loading dialog is shown before the thread starts, and every message the worker
		    // sends hides it in handleMessage.
		    loading.show();
		    new Thread(){
		    	public void run() {
		    		Message msg = new Message();
					// The message defaults to the business-failure code before the commit is
					// tried.
					msg.what = 0;
		    		try {
			    		Result res;			    		
		    			res = appContext.commitRemindEvent(re);
			    		if(res.OK()){
			    			// 清除统计数据
							MedCalendarHelper.clearStatisticsData();
			    			msg.obj = res;
							msg.what = 1;						
						}
						else{
							msg.what = 0;
							msg.obj = res;
						}
					} catch (AppException e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e;
					}
		    		// The message is sent whether the commit succeeded, returned a failure or
		    		// threw AppException.
		    		handler.sendMessage(msg);
		    	}
		    }.start();		
		}
	};	
	
	
    /**
     * 刷新显示数据
     */
	private void refreshViewByData(RemindEvent re) {
		// Picks the section by event type and writes re's values into its rows. Where a list in re
		// has too few entries, it fills in default weekdays and times. Types other than 1, 2 or 3
		// change nothing.
		if (re.getEventType() == 1) {
			// 服药提醒
			type_txt.setText("服药");
			type_txt.setTag(1);
			
			// 开始日期、结束日期
			begin_txt.setText(re.getStartDate());
			end_txt.setText(re.getEndDate());
			
			// 频次
			String f = re.getFrequency();
			// A null frequency becomes an empty string, which matches no branch below, so the dose
			// rows keep their current contents and visibility.
			if (f == null) {
				f = "";
			}
			frequency_txt.setText(RemindEvent.getFrequencyName(f));
			frequency_txt.setTag(f);
			if (f.equals("qw")) {
				// 每周一次
				first_hint.setText("服药周次");
				List<String> weeks = re.getAlertWeeks();
				// Uses the stored weekday if one exists, otherwise 周一 with tag "2".
				if (weeks.size() > 0) {
					first_txt.setText(RemindEvent.getWeekName(weeks.get(0)));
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
				findViewById(R.id.gray_cutline5).setVisibility(View.VISIBLE);
				findViewById(R.id.gray_cutline6).setVisibility(View.GONE);
			} else if (f.equals("biw")) {
				// 每周两次
				first_hint.setText("第一次服药周次");
				second_hint.setText("第二次服药周次");
				List<String> weeks = re.getAlertWeeks();
				// Both stored weekdays are used only when there are at least two; otherwise both
				// defaults apply, 周一 with tag "2" and 周四 with tag "5".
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
				// 每天一次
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
				// 每天两次
				first_hint.setText("第一次服药时间");
				second_hint.setText("第二次服药时间");	
				List<String> times = re.getAlertTimes();
				// With fewer than two stored times, both rows take the defaults even if one time
				// exists.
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
				// 每天三次
				first_hint.setText("第一次服药时间");
				second_hint.setText("第二次服药时间");	
				third_hint.setText("第三次服药时间");	
				List<String> times = re.getAlertTimes();
				// Stored times are used only when all three exist; otherwise the rows fall back to
				// 07:00, 12:00 and 19:00.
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
				// 隔天一次
				first_hint.setText("服药时间");	
				List<String> times = re.getAlertTimes();
				if (times.size() > 0) {
					first_txt.setText(times.get(0));
				} else {
					first_txt.setText("07:00");
				}				
				// The INVISIBLE calls are overridden by the GONE calls right after, so these rows
				// end up taking no space.
				second_lay.setVisibility(View.INVISIBLE);
				third_lay.setVisibility(View.INVISIBLE);
				second_lay.setVisibility(View.GONE);
				third_lay.setVisibility(View.GONE);
				findViewById(R.id.gray_cutline5).setVisibility(View.GONE);
				findViewById(R.id.gray_cutline6).setVisibility(View.GONE);
			}
			
			// 备注
			notes_txt.setText(re.getNotes());
			
			// 服药提醒
            med_lay.setVisibility(View.VISIBLE);
            check_lay.setVisibility(View.GONE);
            new_remind_lay.setVisibility(View.VISIBLE);
		} else if (re.getEventType() == 2) {
			// 检查提醒
			type_txt.setText("检查");
			type_txt.setTag(2);
			
			check_day_hint.setText("检查日期");
			check_day_txt.setText(re.getOccurDate());
			
			begin_remind_hint.setText("开始提醒日期");
			// The lead days are derived from the interval between the start and occurrence dates.
			// The save handler reverses this with computeDateByDay(occur, -lead).
			int b = LocalDateUtil.getDateInterval(re.getStartDate(), 
					re.getOccurDate());
			begin_remind_txt.setText("提前" + b + "天");
			begin_remind_txt.setTag(b);
			
			repeat_hint.setText("重复提醒间隔");
			// Shows the interval with a 天 suffix, so 1 is shown as "1天". The tag keeps the number
			// for the save handler.
			repeat_txt.setText(re.getIntervalDay() + "天");
			repeat_txt.setTag(re.getIntervalDay());
			
			time_hint.setText("提醒时间");	
			List<String> times = re.getAlertTimes();
			// With no stored time, time_txt keeps whatever it showed before.
			if (times.size() > 0) {
				time_txt.setText(times.get(0));
			}
			
			notes_txt2.setText(re.getNotes());
			
			// 检查提醒
            med_lay.setVisibility(View.GONE);
            check_lay.setVisibility(View.VISIBLE);
            new_remind_lay.setVisibility(View.VISIBLE);
		} else if (re.getEventType() == 3) {
			// 复诊提醒
			type_txt.setText("复诊");
			type_txt.setTag(3);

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
			
			// 复诊提醒
            med_lay.setVisibility(View.GONE);
            check_lay.setVisibility(View.VISIBLE);
            new_remind_lay.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Only RESULT_OK reads the returned notes. Like the launch, it uses the current event type
		// to choose the target view.
		switch (resultCode) {
		case RESULT_OK: {
			String str = data.getStringExtra("value");
			if (re.getEventType() == 1) {
				notes_txt.setText(str);
			} else {
				notes_txt2.setText(str);
			}
			
			break;
		}
		default:
			break;
		}
	}
}

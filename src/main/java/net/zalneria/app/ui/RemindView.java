/*
 * Shows one reminder event, loaded by the id passed in the launching intent, as a detail screen
 * with modify and delete actions. Every onResume starts a background thread that fetches the event
 * through AppContext and posts a coded Message back to a Handler, which stores the event in re and
 * fills the rows with refreshViewByData. The modify action hands re to the next screen through the
 * static RemindEvent.globalRemind, and the delete action runs the same thread-plus-Handler pattern
 * with a delete call. The loading field is shared by both flows, and the last flow started
 * overwrites it.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.RemindEvent;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.LocalDateUtil;
import net.zalneria.app.common.MedCalendarHelper;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.LoadingDialogNoBg;

public class RemindView extends BaseActivity {
	private ImageButton backBtn;
	private TextView titleTxt;
	private TextView modifyTxt;
	private ProgressBar prgressBar1;
	
	/**
	 * The event last loaded; it stays null until the first load succeeds, so modify and delete
	 * depend on it being set.
	 */
	private RemindEvent re;
	private AppContext appContext;
	/**
	 * Read once in onCreate from the "eventId" extra; it is 0 when the extra is absent.
	 */
	private long eventId;
	
	private RelativeLayout type_lay;
	private TextView type_txt;
	private RelativeLayout med_lay;
	private RelativeLayout begin_lay;
	private TextView begin_txt;
	private RelativeLayout end_lay;
	private TextView end_txt;
	private RelativeLayout frequency_lay;
	private TextView frequency_txt;
	private RelativeLayout first_lay;
	private TextView first_hint;
	private TextView first_txt;
	private RelativeLayout second_lay;
	private TextView second_hint;
	private TextView second_txt;
	private RelativeLayout third_lay;
	private TextView third_hint;
	private TextView third_txt;
	private RelativeLayout notes_lay;
	private TextView notes_txt;
	private RelativeLayout new_remind_lay;
	private RelativeLayout delete_lay;
	private TextView deleteTxt;
	
	private RelativeLayout check_lay;
	private RelativeLayout check_day_lay;
	private TextView check_day_hint;
	private TextView check_day_txt;
	
	private RelativeLayout begin_remind_lay;
	private TextView begin_remind_hint;
	private TextView begin_remind_txt;
	
	private RelativeLayout repeat_lay;
	private TextView repeat_hint;
	private TextView repeat_txt;
	
	private RelativeLayout time_lay;
	private TextView time_hint;
	private TextView time_txt;
	
	private RelativeLayout notes_lay2;
	private TextView notes_txt2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.remind_view);
		appContext = (AppContext)this.getApplication();
		// The id is kept in a field rather than loaded here, because onResume reloads the event on
		// every return to this screen.
		eventId = getIntent().getLongExtra("eventId",0);

		backBtn = (ImageButton)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));
		modifyTxt = (TextView)this.findViewById(R.id.modify_txt);
		modifyTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks before the first successful load do nothing; afterwards the event is
				// passed through a static field, not the intent.
				if(re!=null){
					RemindEvent.globalRemind = re;
					UIHelper.showRemindModify(RemindView.this);
				}
			}
		});
		
		delete_lay = (RelativeLayout)this.findViewById(R.id.delete_lay);
		// Delete and the action row stay hidden until refreshViewByData has data to show.
		delete_lay.setVisibility(View.INVISIBLE);
		deleteTxt = (TextView)this.findViewById(R.id.delete_txt);
		deleteTxt.setOnClickListener(dlistner);
		
		new_remind_lay = (RelativeLayout)this.findViewById(R.id.new_remind_lay);
		new_remind_lay.setVisibility(View.INVISIBLE);
		type_txt = (TextView)this.findViewById(R.id.type_txt);
		type_lay = (RelativeLayout)this.findViewById(R.id.type_lay);
		med_lay = (RelativeLayout)this.findViewById(R.id.med_lay);
		begin_lay = (RelativeLayout)this.findViewById(R.id.begin_lay);
		begin_txt = (TextView)this.findViewById(R.id.begin_txt);
		end_lay = (RelativeLayout)this.findViewById(R.id.end_lay);
		end_txt = (TextView)this.findViewById(R.id.end_txt);
		frequency_lay = (RelativeLayout)this.findViewById(R.id.frequency_lay);
		frequency_txt = (TextView)this.findViewById(R.id.frequency_txt);
		first_lay = (RelativeLayout)this.findViewById(R.id.first_lay);
		first_hint = (TextView)this.findViewById(R.id.first_hint);
		first_txt = (TextView)this.findViewById(R.id.first_txt);
		second_lay = (RelativeLayout)this.findViewById(R.id.second_lay);
		second_hint = (TextView)this.findViewById(R.id.second_hint);
		second_txt = (TextView)this.findViewById(R.id.second_txt);
		third_lay = (RelativeLayout)this.findViewById(R.id.third_lay);
		third_hint = (TextView)this.findViewById(R.id.third_hint);
		third_txt = (TextView)this.findViewById(R.id.third_txt);
		notes_lay = (RelativeLayout)this.findViewById(R.id.notes_lay);
		notes_txt = (TextView)this.findViewById(R.id.notes_txt);
		
		check_lay = (RelativeLayout)this.findViewById(R.id.check_lay);
		check_day_lay = (RelativeLayout)this.findViewById(R.id.check_day_lay);
		check_day_hint = (TextView)this.findViewById(R.id.check_day_hint);
		check_day_txt = (TextView)this.findViewById(R.id.check_day_txt);
		
		begin_remind_lay = (RelativeLayout)this.findViewById(R.id.begin_remind_lay);
		begin_remind_hint = (TextView)this.findViewById(R.id.begin_remind_hint);
		begin_remind_txt = (TextView)this.findViewById(R.id.begin_remind_txt);
		// The tag holds the Integer 0 until a check or follow-up event is shown, which replaces it
		// with the Long interval.
		begin_remind_txt.setTag(0);
		
		repeat_lay = (RelativeLayout)this.findViewById(R.id.repeat_lay);
		repeat_hint = (TextView)this.findViewById(R.id.repeat_hint);
		repeat_txt = (TextView)this.findViewById(R.id.repeat_txt);
		
		time_lay = (RelativeLayout)this.findViewById(R.id.time_lay);
		time_hint = (TextView)this.findViewById(R.id.time_hint);
		time_txt = (TextView)this.findViewById(R.id.time_txt);
		
		notes_lay2 = (RelativeLayout)this.findViewById(R.id.notes_lay2);
		notes_txt2 = (TextView)this.findViewById(R.id.notes_txt2);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Reloading here refreshes the screen after returning from the modify screen.
		loadRemindEventDetail(eventId);
	}
	
	/**
	 * Shows exactly one of two row groups: med_lay for event type 1, or check_lay for types 2 and
	 * 3. For any other type, only the delete row changes, and the other views keep their earlier
	 * state. The getAlertWeeks and getAlertTimes lists are used without null checks.
	 */
	private void refreshViewByData(RemindEvent re){
		if(re.getEventType()== 1){

			type_txt.setText("服药");
			type_txt.setTag(1);
			begin_txt.setText(re.getStartDate());
			end_txt.setText(re.getEndDate());
			String f = re.getFrequency(); 
			// A null frequency becomes "", which matches no branch below, so the rows keep
			// whatever text and visibility they already had.
			if(f==null) f="";
			frequency_txt.setText(RemindEvent.getFrequencyName(f));
			// The raw frequency code is kept as a tag next to its display name.
			frequency_txt.setTag(f);
			if(f.equals("qw")){
				first_hint.setText("服药周次");
				List<String> weeks = re.getAlertWeeks();
				// Only the first week entry is shown; an empty list falls back to a fixed weekday
				// label.
				if(weeks.size()>0)
					first_txt.setText(RemindEvent.getWeekName(weeks.get(0)));
				else
					first_txt.setText("周一");
				second_hint.setText("服药时间");
				List<String> times = re.getAlertTimes();
				if(times.size()>0)
					second_txt.setText(times.get(0));
				else
					second_txt.setText("07:00");
				second_lay.setVisibility(View.VISIBLE);
				third_lay.setVisibility(View.GONE);
				findViewById(R.id.gray_cutline5).setVisibility(View.VISIBLE);
				findViewById(R.id.gray_cutline6).setVisibility(View.GONE);
			}
			else if(f.equals("biw")){
				first_hint.setText("第一次服药周次");
				second_hint.setText("第二次服药周次");
				List<String> weeks = re.getAlertWeeks();
				// Both weekdays come from the data only when at least two exist; with one entry,
				// both rows show the defaults.
				if(weeks.size()>1){
					first_txt.setText(RemindEvent.getWeekName(weeks.get(0)));
					second_txt.setText(RemindEvent.getWeekName(weeks.get(1)));
				}
				else{
					first_txt.setText("周一");
					second_txt.setText("周四");
				}
				third_hint.setText("服药时间");
				List<String> times = re.getAlertTimes();
				if(times.size()>0)
					third_txt.setText(times.get(0));
				else
					third_txt.setText("07:00");
				second_lay.setVisibility(View.VISIBLE);
				third_lay.setVisibility(View.VISIBLE);
				findViewById(R.id.gray_cutline5).setVisibility(View.VISIBLE);
				findViewById(R.id.gray_cutline6).setVisibility(View.VISIBLE);
			}
			else if(f.equals("qd")){
				first_hint.setText("服药时间");
				List<String> times = re.getAlertTimes();
				if(times.size()>0)
					first_txt.setText(times.get(0));
				else
					first_txt.setText("07:00");
				second_lay.setVisibility(View.GONE);
				third_lay.setVisibility(View.GONE);
				findViewById(R.id.gray_cutline5).setVisibility(View.GONE);
				findViewById(R.id.gray_cutline6).setVisibility(View.GONE);
			}
			else if(f.equals("bid")){
				first_hint.setText("第一次服药时间");
				second_hint.setText("第二次服药时间");
				List<String> times = re.getAlertTimes();
				// With fewer than two times, both rows show 07:00 and 12:00, even if one time
				// exists.
				if(times.size()>1){
					first_txt.setText(times.get(0));
					second_txt.setText(times.get(1));
				}else{
					first_txt.setText("07:00");
					second_txt.setText("12:00");
				}
				second_lay.setVisibility(View.VISIBLE);
				findViewById(R.id.gray_cutline5).setVisibility(View.VISIBLE);
				third_lay.setVisibility(View.GONE);
				findViewById(R.id.gray_cutline6).setVisibility(View.GONE);
			}
			else if(f.equals("tid")){
				first_hint.setText("第一次服药时间");
				second_hint.setText("第二次服药时间");
				third_hint.setText("第三次服药时间");
				List<String> times = re.getAlertTimes();
				// All three times must be present. For example, with two times this branch shows
				// 07:00, 12:00 and 19:00 instead of the data.
				if(times.size()>2){
					first_txt.setText(times.get(0));
					second_txt.setText(times.get(1));
					third_txt.setText(times.get(2));
				}else{
					first_txt.setText("07:00");
					second_txt.setText("12:00");
					third_txt.setText("19:00");
				}
				second_lay.setVisibility(View.VISIBLE);
				third_lay.setVisibility(View.VISIBLE);
				findViewById(R.id.gray_cutline5).setVisibility(View.VISIBLE);
				findViewById(R.id.gray_cutline6).setVisibility(View.VISIBLE);
			}
			else if(f.equals("qod")){
				first_hint.setText("服药时间");
				List<String> times = re.getAlertTimes();
				// Unlike the other branches, an empty list here sets no default, so first_txt
				// keeps its previous text.
				if(times.size()>0)
					first_txt.setText(times.get(0));
				// The later GONE calls override these INVISIBLE calls, so the rows end up removed
				// from the layout.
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
		}
		else if(re.getEventType()==2){
			type_txt.setText("检查");
			type_txt.setTag(2);
			check_day_hint.setText("检查日期");
			check_day_txt.setText(re.getOccurDate());
			begin_remind_hint.setText("开始提醒日期");
			// Days between the reminder start date and the occurrence date. The value is shown in
			// the label and also stored as the tag.
			long b = LocalDateUtil.getDateInterval(re.getStartDate(),re.getOccurDate());
			begin_remind_txt.setText("提前"+b+"天");
			begin_remind_txt.setTag(b);
			repeat_hint.setText("重复提醒间隔");
			repeat_txt.setText(re.getIntervalDay()+"天");
			// Only the type 2 branch stores the interval as a tag; the type 3 branch below sets
			// the text only.
			repeat_txt.setTag(re.getIntervalDay());
			time_hint.setText("提醒时间");
			List<String> times = re.getAlertTimes();
			// With no alert times, time_txt keeps its previous text.
			if(times.size()>0)
				time_txt.setText(times.get(0));
			notes_txt2.setText(re.getNotes());
			med_lay.setVisibility(View.GONE);
			check_lay.setVisibility(View.VISIBLE);
			new_remind_lay.setVisibility(View.VISIBLE);
		}
		else if(re.getEventType()==3){
			type_txt.setText("复诊");
			type_txt.setTag(3);
			check_day_hint.setText("复诊日期");
			check_day_txt.setText(re.getOccurDate());
			begin_remind_hint.setText("开始提醒日期");
			long b = LocalDateUtil.getDateInterval(re.getStartDate(),re.getOccurDate());
			begin_remind_txt.setText("提前"+b+"天");
			begin_remind_txt.setTag(b);
			repeat_hint.setText("重复提醒间隔");
			repeat_txt.setText(re.getIntervalDay()+"天");
			time_hint.setText("提醒时间");
			List<String> times = re.getAlertTimes();
			if(times.size()>0)
				time_txt.setText(times.get(0));
			notes_txt2.setText(re.getNotes());
			med_lay.setVisibility(View.GONE);
			check_lay.setVisibility(View.VISIBLE);
			new_remind_lay.setVisibility(View.VISIBLE);
		}
		// Runs for every event type, so delete becomes available as soon as any event has loaded.
		delete_lay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Deletes the loaded event on a worker thread. Message code 1 means success, 0 means a Result
	 * failure in obj, and -1 means an AppException in obj. It reads re without a null check and
	 * relies on the delete row being shown only after a load.
	 */
	private View.OnClickListener dlistner = new View.OnClickListener(){
		@Override
		public void onClick(View v) {			
			final LoadingDialogNoBg dialog = new LoadingDialogNoBg(RemindView.this);
			// The Handler is created on the UI thread during the click, so handleMessage runs
			// there and may touch views and finish the activity.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					dialog.dismiss();
					if (msg.what > 0) {
						// Other screens listening for this action can refresh their reminder lists
						// before this one closes.
						UIHelper.sendBroadCastTakeMedicine(RemindView.this, "net.zalneria.app.action.remind_fresh");
						UIHelper.ToastMessage(RemindView.this, "删除成功");
						RemindView.this.finish();
					}
					else if(msg.what==0){
						Result rs = (Result) msg.obj;
						// A failed Result either asks the user to log in again or only shows its
						// error message.
						if(rs.isShouldReLogin())
							UIHelper.showShouldLoginDialog(RemindView.this, rs.getErrorMessage());
						else
							UIHelper.ToastMessage(RemindView.this, rs.getErrorMessage());
					}
					else if (msg.what == -1) {
						((AppException) msg.obj).makeToast(RemindView.this);
					}
				}
			};
			// Each handler dismisses its own dialog, even after a later load has replaced loading.
			loading=dialog;
			loading.show();
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					try {
						// The event id comes from re, which loadRemindEventDetail stamped with the
						// requested id.
						Result res = appContext.deleteRemindEvent(re.getEventId(),2);
						if (res.OK()) {
							// Cached statistics are cleared only after the server reports success.
							MedCalendarHelper.clearStatisticsData();
							msg.what = 1;
						}else{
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
	
	/**
	 * Points to the dialog of whichever load or delete was started last.
	 */
	private LoadingDialogNoBg loading;  
	/**
	 * Fetches the event on a worker thread and reports back with the same 1/0/-1 message codes as
	 * the delete flow. Each call shows its own dialog and dismisses it only in its own handler.
	 */
	private void loadRemindEventDetail(final long eventId) {
		final LoadingDialogNoBg dialog = new LoadingDialogNoBg(RemindView.this);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				dialog.dismiss();
				if (msg.what > 0) {
					re =  (RemindEvent)msg.obj;
					refreshViewByData(re);
				}
				else if(msg.what==0){
					Result rs = (Result) msg.obj;
					if(rs.isShouldReLogin())
						UIHelper.showShouldLoginDialog(RemindView.this, rs.getErrorMessage());
					else
						UIHelper.ToastMessage(RemindView.this, rs.getErrorMessage());
				}
				else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(RemindView.this);
				}
			}
		};
		loading=dialog;
		loading.show();
		new Thread() {
			public void run() {
				Message msg = new Message();
				// Starts at the failure code; each path below overwrites both the code and the
				// obj.
				msg.what = 0;
				try {
					RemindEvent event = appContext.getRemindEventById(eventId);
					// Success is judged by the Result attached to the event, not by the event
					// being non-null.
					if (event.getValidate().OK()) {
						// The requested id is written onto the event so later modify and delete
						// calls use it through re.getEventId().
						event.setEventId(eventId);
						msg.obj = event;
						msg.what = 1;
					}else{
						msg.what = 0;
						msg.obj = event.getValidate();
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// A RuntimeException other than AppException ends the thread before this line
				// runs, so no message is sent and the dialog stays open.
				handler.sendMessage(msg);
			}
		}.start();
	}
}

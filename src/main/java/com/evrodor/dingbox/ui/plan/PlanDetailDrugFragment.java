/*
 * Lists the medication doses recorded for one date for the first stored box, each row joining a
 * record with the plan it belongs to. initData creates the list and adapter, so it must run before
 * setQueryDate or setQueryDateDelayed, which store the date and call loadMedications.
 * loadMedications gathers the box's plans, queries records for the date by the plans' joined ids,
 * gives each record a status text and drug details from its plan, and refreshes the adapter.
 * showEndDate separately fills the end-reminder text.
 */
package com.evrodor.dingbox.ui.plan;

import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.adapter.PlanDetailDrugAdapter;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedRecord;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.PlanDataHelper;
import com.evrodor.dingbox.data.db.RecordDBController;
import com.evrodor.dingbox.data.response.ResBindBox;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.utils.SpecialCalendar;

import java.util.ArrayList;

public class PlanDetailDrugFragment extends BaseFragment {
    private ListView listView;
    private TextView endRemindView;
    private PlanDetailDrugAdapter adapter;
	private RelativeLayout noDataView;
	/**
	 * Shared with the adapter, so loadMedications refills this same list in place instead of
	 * replacing it.
	 */
	ArrayList<Medication> medications;
	
	private String queryDate = ""; 
    
    String endDateText;

	@Override
	public int getLayoutId() {
		return R.layout.ding_plan_detail_drug_fragment;
	}

	@Override
	public void initViews(View convertView) {
		listView = (ListView) convertView.findViewById(R.id.ding_plan_detail_lv_drug);
		endRemindView = (TextView) convertView.findViewById(R.id.ding_plan_detail_tv_end_remind);
		noDataView = (RelativeLayout)convertView.findViewById(R.id.ding_plan_detail_drug_fregment_no_data);
	}
	
	public void setQueryDate(String date) {
		queryDate = date;
		loadMedications();
	}
	
	public void setQueryDateDelayed(String date) {
		queryDate = date;
		// The Handler posts to the calling thread's Looper; each call schedules its own load, and
		// each load reads whatever queryDate is latest.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The screen may have been left during the delay.
				if (isAdded())
					loadMedications();
			}
		}, 500);
	}
	
	//设置结束日期
	public void showEndDate(String endDate) {
		endRemindView.setText(String.format(getString(R.string.ding_plan_detail_plan_end_date), formatEndDate(endDate)));
	}
	
	private String formatEndDate(String endDate) {

		int startYear = SpecialCalendar.getYear(SpecialCalendar.getToday());
		int end_Year = SpecialCalendar.getYear(endDate);
		// A year equal to today's gives the month-day form, any other the full date form; the
		// result is also kept in endDateText.
		if(startYear == end_Year) {
			endDateText = SpecialCalendar.formatMonthDay(endDate);
		} else {
			endDateText = SpecialCalendar.formatChineseDate(endDate);
		}
		return endDateText;
	
	}


	@Override
	public void initData() {
		medications = new ArrayList<Medication>();
		adapter = new PlanDetailDrugAdapter(getActivity(), medications);
		listView.setAdapter(adapter);
	}
	
	/*获取指定日期的药品*/
	private void loadMedications() {
		medications.clear();
		// With no box the list is just emptied, and the empty view is attached below.
		ResBindBox box = BoxDBController.getInstance(getActivity()).queryFirstBox();
		
        if(box != null) {
        	ArrayList<MedPlan> plans = (ArrayList<MedPlan>) PlanDataHelper.getAllPlans(getActivity(), box.getHwid());
        	String idArray = "";
        	// Produces ids joined by commas, e.g. 4, 7 and 9 give "4,7,9"; the single-plan branch
        	// yields the same string as the loop, and no plans leaves it empty.
        	if(plans.size() == 1) {
    			idArray = plans.get(0).getMplanItemId() + "";
    		} else {
    			for(int i=0; i< plans.size(); i++) {
    				if(i == 0) {
    					idArray = plans.get(i).getMplanItemId() + "";
    				} else {
    					idArray += "," + plans.get(i).getMplanItemId();
    				}
    			}
    		}
        	
        	ArrayList<MedRecord> records = (ArrayList<MedRecord>)RecordDBController.getInstance(getActivity()).getRecordsByDate(box.getHwid(), queryDate, idArray);

    		for(int i=0; i<records.size(); i++) {
    			MedRecord record = records.get(i);
    			Medication medication = new Medication();
    			// Everything from character 11 on becomes the display time, so planTime needs at
    			// least 11 characters.
    			medication.time = record.getPlanTime().substring(11, record.getPlanTime().length());
    			medication.timestamp = record.getPlanTime();

    			if (record.getMedicationStatus() == MedRecord.STATUS_ADVANCE || record.getMedicationStatus() == MedRecord.STATUS_NORMAL || record.getMedicationStatus() == MedRecord.STATUS_DELAY) {
					medication.stateText = getString(R.string.ding_plan_detail_state_correct);
				} else if (record.getMedicationStatus() == MedRecord.STATUS_FORGET) {
					medication.stateText = getString(R.string.ding_plan_detail_state_forget);
				} else if (record.getMedicationStatus() == MedRecord.STATUS_ERROR){
					medication.stateText = getString(R.string.ding_plan_detail_state_abnormal);
				} else if (MedRecord.parseTime(SpecialCalendar.getNow()) > (MedRecord.parseTime(record.getPlanTime()) + 1800) && (record.getMedicationStatus() == MedRecord.STATUS_UNKNOW)) {
					medication.stateText = getString(R.string.ding_plan_detail_state_unknown);
				} else {
					medication.stateText = "";
				}
    			
    			medication.planId = records.get(i).getMplanItemId();
    			
    			// With no matching plan the drug fields stay null and status stays 0.
    			for(int j=0; j<plans.size(); j++) {
    				MedPlan plan = plans.get(j);
    				if(medication.planId == plan.getMplanItemId()) {
    					medication.drugName = plan.getMedicineName();
    					medication.dosage = plan.getDosePerTime();
    					medication.unit = plan.getDoseUnit();
    					medication.status = plan.getFirstDouble();
    					medication.summary = plan.getFastingDescription(getActivity());
    					medication.note = plan.getMdctStartTime();
    					break;
    				}
    			}
    			
    			medications.add(medication);
    		}
        }
        
		adapter.notifyDataSetChanged();
		if(medications.size() == 0) {
			// Once attached, ListView shows or hides the empty view by itself as the adapter
			// empties or fills.
			listView.setEmptyView(noDataView);
		}
	}
	
	/**
	 * Row holder filled by loadMedications and handed to PlanDetailDrugAdapter through the shared
	 * list.
	 */
	public static class Medication {
		public String time;
		public String timestamp;
		public String stateText;
		public int planId;
		public String drugName;
		public String dosage;
		public String unit;
		public int status;
		public String summary;
		public String note;
		
		public boolean isActive() {
			// status comes from the plan's getFirstDouble value; only 1 counts.
			return status == 1;
		}
		
		/**
		 * Strips a trailing ".0" from dosage in place, e.g. "2.0" with unit "mg" gives "2mg", or
		 * "2mg (加倍)" when doubleDose is true; dosage must not be null.
		 */
		public String formatDose(boolean doubleDose) {
			if(dosage.endsWith(".0")) {
				dosage = dosage.substring(0, dosage.length()-2);
			}
			String doseText = dosage+unit;
			if(doubleDose) {
				doseText = doseText + " (加倍)";
			}
			return doseText;
		}
	}
}

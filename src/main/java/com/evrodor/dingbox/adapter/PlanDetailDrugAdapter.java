package com.evrodor.dingbox.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.ui.plan.PlanDetailDrugFragment;

import java.util.ArrayList;

/**
 * 计划详情某一天的服药列表：时间、药名、剂量和状态
 */
public class PlanDetailDrugAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<PlanDetailDrugFragment.Medication> medications;

    public PlanDetailDrugAdapter(Context context, ArrayList<PlanDetailDrugFragment.Medication> medications) {
        this.context = context;
        this.medications = medications;
    }

    @Override
    public int getCount() {
        return medications.size();
    }

    @Override
    public Object getItem(int position) {
        return medications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlanDetailDrugFragment.Medication medication = medications.get(position);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(24, 16, 24, 16);
        TextView title = new TextView(context);
        title.setText(medication.time + "  " + medication.drugName);
        TextView detail = new TextView(context);
        detail.setText(medication.formatDose(false) + (medication.stateText != null ? "  " + medication.stateText : ""));
        row.addView(title);
        row.addView(detail);
        if (medication.note != null) {
            TextView note = new TextView(context);
            note.setText(medication.note);
            row.addView(note);
        }
        return row;
    }
}

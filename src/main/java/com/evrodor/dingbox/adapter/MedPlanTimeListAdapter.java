/*
 * Lists medication time slots, one row per MedPlanTimeItem, each holding a child line for every
 * plan taken at that time. A tap on a row's plans opens AdjustTimeDialog, and a tap on its
 * adjust-together area opens AdjustTogetherTimeDialog. In both cases the dialog gets the row's
 * item plus, on request, every other item. When a dialog returns a new list, the adapter adopts
 * it, pushes it to the shared PlanAdjustTimeHelper and rebinds.
 */
package com.evrodor.dingbox.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedPlanTimeItem;
import com.evrodor.dingbox.ui.plan.AdjustTimeDialog;
import com.evrodor.dingbox.ui.plan.AdjustTogetherTimeDialog;
import com.evrodor.dingbox.ui.plan.PlanAdjustTimeHelper;

import java.util.ArrayList;

public class MedPlanTimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private PlanAdjustTimeHelper adjustTimeHelper;
    /**
     * Null until setItems is called, and getItemCount reads its size, so setItems must run before
     * the adapter is attached.
     */
    private ArrayList<MedPlanTimeItem> items;
    private Fragment fragment;
    private LayoutInflater inflater;

    public MedPlanTimeListAdapter(Fragment fragment, PlanAdjustTimeHelper adjustTimeHelper) {
        this.adjustTimeHelper = adjustTimeHelper;
        this.fragment = fragment;
        // The fragment must already have a context when the adapter is built, because the inflater
        // comes from it.
        inflater = LayoutInflater.from(fragment.getContext());
    }

    public void setItems(ArrayList<MedPlanTimeItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.ding_med_plan_time_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        ViewHolder holder = (ViewHolder) viewHolder;
        MedPlanTimeItem item = items.get(i);
        // Holders are recycled, so the child views from an earlier bind are removed before this
        // row's plans are added.
        holder.timeContainer.removeAllViews();

        for(MedPlan plan : item.getPlans()){
            View itemView = inflater.inflate(R.layout.ding_med_plan_one_time, holder.timeContainer, false);
            TextView medName = (TextView) itemView.findViewById(R.id.med_name);
            TextView drugNumStr = (TextView) itemView.findViewById(R.id.drug_num_str);
            // The first plan's line hides its h_line separator, so separators appear only between
            // plans.
            if(item.getPlans().indexOf(plan) == 0){
                View hLine = itemView.findViewById(R.id.h_line);
                hLine.setVisibility(View.GONE);
            }

            TextView drugTypeStr = (TextView) itemView.findViewById(R.id.drug_type_str);
            drugNumStr.setText(plan.getDoseText(false));
            drugTypeStr.setText(plan.getFastingDescription(fragment.getContext()));
            medName.setText(plan.getMedicineName());

            holder.timeContainer.addView(itemView);
        }

        holder.timeText.setText(item.getLabel());

        holder.adjustTogetherContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdjustTogetherDialog(viewHolder);
            }
        });

        holder.timeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdjustTimeDialog dialog = new AdjustTimeDialog();
                dialog.setTimeItem(items.get(viewHolder.getAdapterPosition()));
                dialog.show(fragment.getChildFragmentManager(), AdjustTimeDialog.class.getSimpleName());
                dialog.setOnItemTimeChangeListener(new AdjustTimeDialog.OnItemTimeChange() {
                    @Override
                    public ArrayList<MedPlanTimeItem> getTimeItems() {
                        // Builds a new list of every item except the one at this row's adapter
                        // position. For example, with three items and the second row tapped, the
                        // first and third are returned.
                        ArrayList<MedPlanTimeItem> seconds = new ArrayList<>();
                        seconds.addAll(items);
                        seconds.remove(viewHolder.getAdapterPosition());

                        return seconds;
                    }

                    @Override
                    public void setTimeItems(ArrayList<MedPlanTimeItem> timeItems) {
                        // Takes the dialog's list as the new data, keeping the adapter and
                        // adjustTimeHelper on the same list. A full rebind follows because rows
                        // may have been added, merged or reordered.
                        items = timeItems;
                        adjustTimeHelper.setTimeItems(timeItems);
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Works like the row click handler, but opens the dialog that adjusts the slot together; the
     * passed holder fixes which item is edited.
     */
    private void showAdjustTogetherDialog(final RecyclerView.ViewHolder viewHolder) {
        AdjustTogetherTimeDialog dialog = new AdjustTogetherTimeDialog();
        dialog.setTimeItem(items.get(viewHolder.getAdapterPosition()));
        dialog.show(fragment.getChildFragmentManager(), AdjustTogetherTimeDialog.class.getSimpleName());
        dialog.setOnItemTimeChangeListener(new AdjustTogetherTimeDialog.OnItemTimeChange() {
            @Override
            public ArrayList<MedPlanTimeItem> getTimeItems() {
                ArrayList<MedPlanTimeItem> seconds = new ArrayList<>();
                seconds.addAll(items);
                seconds.remove(viewHolder.getAdapterPosition());

                return seconds;
            }

            @Override
            public void setTimeItems(ArrayList<MedPlanTimeItem> timeItems) {
                items = timeItems;
                adjustTimeHelper.setTimeItems(timeItems);
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the container for the plan lines, the slot label and the tap area that opens the
     * adjust-together dialog.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout timeContainer;
        private TextView timeText;
        private LinearLayout adjustTogetherContainer;

        public ViewHolder(View rootView) {
            super(rootView);
            timeContainer = (LinearLayout) rootView.findViewById(R.id.med_plan_container);
            timeText = (TextView) rootView.findViewById(R.id.time_text);
            adjustTogetherContainer = (LinearLayout) rootView.findViewById(R.id.adjust_time_together);
        }
    }
}

/*
 * Shows a patient's editable medication plans as RecyclerView rows and hands user actions back to
 * the owning AddOrEditDrugListFragment. setPlans loads the list and tells the fragment whether the
 * confirm action or delete mode applies. setEditMode shows or hides each row's remove control.
 * Confirming the remove dialog deletes from the shared list and passes that same list back to the
 * fragment. Clicking a row passes a copied plan to the registered OnItemClickListener.
 */
package com.evrodor.dingbox.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;
import com.evrodor.dingbox.ui.dialog.DingAlertDialog;
import com.evrodor.dingbox.ui.plan.AddOrEditDrugListFragment;
import com.evrodor.dingbox.ui.plan.DrugPlanActivity;
import com.evrodor.dingbox.ui.setting.DisplayWebFragment;

import java.util.ArrayList;
import java.util.List;

public class AddOrEditDrugListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set in onCreateViewHolder from the parent view, so it is available by the time any row is
     * bound; the name click handler casts it to DrugPlanActivity.
     */
    private Context context;
    private ArrayList<MedPlan> plans = new ArrayList<>();
    /**
     * When true, every row shows its remove control; setEditMode is the way to change it so that
     * rows get rebound.
     */
    public boolean editMode = false;
    private OnItemClickListener onItemClickListener;
    private Fragment fragment;

    public boolean getEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        // Rebinds only on a real change, so repeated calls with the same value cost nothing.
        if (this.editMode != editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }
    }

    /**
     * The fragment must be an AddOrEditDrugListFragment, because setPlans and the row click
     * handlers cast it to that type.
     */
    public AddOrEditDrugListAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A null argument is ignored and keeps the current rows.
     */
    public void setPlans(List<MedPlan> plans) {
        if (plans != null) {
            // The caller's list must be an ArrayList and is kept by reference rather than copied,
            // so later removals here change the caller's list too.
            this.plans = (ArrayList<MedPlan>) plans;
            // A non-empty list enables the fragment's confirm action, and an empty list makes the
            // fragment leave delete mode.
            if (!this.plans.isEmpty()) {
                ((AddOrEditDrugListFragment) fragment).enableConfirm();
            } else {
                ((AddOrEditDrugListFragment) fragment).exitDeleteMode();
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new DrugItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ding_drug_list_item_add_edit, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
        DrugItemHolder holder = (DrugItemHolder) viewHolder;

        // Reads by the holder's adapter position rather than by the bind argument i.
        MedPlan plan = plans.get(viewHolder.getAdapterPosition());
        holder.nameText.setText(plan.getMedicineName());
        // The prefix reads "each time", followed by the plan's dose text.
        holder.unitText.setText("每次" + plan.getDoseText(false));
        holder.planRateText.setText(plan.getFrequencyText());

        holder.doubleFirstText.setVisibility(plan.isFirstDouble() ? View.VISIBLE : View.GONE);
        // The OTC icon appears only when isSourceTypeTwo and isPrescTypeTwo are both true. In
        // every other case it is hidden, so a recycled row never keeps it.
        if(plan.isSourceTypeTwo()){
            if(plan.isPrescTypeTwo()){
                holder.otcIcon.setVisibility(View.VISIBLE);
            }else{
                holder.otcIcon.setVisibility(View.GONE);
            }
        }else{
            holder.otcIcon.setVisibility(View.GONE);
        }

        // For source type two the name is blue and clickable, and the medicine id is kept as the
        // view's tag. The click opens a DisplayWebFragment for that id.
        if (plan.isSourceTypeTwo()) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.ding_textcolor_blue_style1));
            holder.nameText.setTag(plan.getMedicineId());
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ((DrugPlanActivity) context).showFragment(
                            DisplayWebFragment.newMedicineInstance(((Integer) v.getTag()).intValue()));
                }
            });
        } else {
            // Holders are recycled, so the click listener is cleared here; otherwise a plain row
            // could keep a listener bound for an earlier source-type-two plan.
            holder.nameText.setTextColor(context.getResources().getColor(R.color.ding_med_title_color));
            holder.nameText.setOnClickListener(null);
        }

        // The comma-joined sorted times are displayed with dashes, so "a,b" is shown as "a-b".
        // Tapping the times asks the fragment to open its time adjustment.
        holder.timeText.setText(plan.joinSortedPlanTimes().replace(",", "-"));
        holder.timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AddOrEditDrugListFragment)fragment).openAdjustTime();
            }
        });

        // The fasting line is shown only when getFastingDescription returns non-empty text, and it
        // is hidden otherwise.
        if(!TextUtils.isEmpty(plan.getFastingDescription(context))){
            holder.emptyStomachText.setVisibility(View.VISIBLE);
            holder.emptyStomachText.setText(plan.getFastingDescription(context));
        }else{
            holder.emptyStomachText.setVisibility(View.GONE);
        }

        ((View) holder.removeIcon.getParent()).setVisibility(!editMode ? View.INVISIBLE : View.VISIBLE);
        // The remove control asks for confirmation first; only onConfirm changes data, and
        // onCancel does nothing.
        holder.removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DingAlertDialog.create(true,
                        context.getString(R.string.ding_remove_drug_tips), new DingAlertDialog.DialogListener() {
                            @Override
                            public void onCancel(BaseDialogFragment dialogFragment) {
                            }

                            @Override
                            public void onConfirm(BaseDialogFragment dialogFragment) {
                                dialogFragment.dismissSafely();
                                // The item is dropped from the list before the removal is
                                // announced, so the adapter's count already matches when
                                // RecyclerView processes the change.
                                plans.remove(viewHolder.getAdapterPosition());
                                notifyItemRemoved(viewHolder.getAdapterPosition());

                                // Removing the last plan ends delete mode. The fragment then
                                // receives the same list object, now shortened.
                                if(plans.isEmpty()){
                                    ((AddOrEditDrugListFragment)fragment).exitDeleteMode();
                                }

                                ((AddOrEditDrugListFragment)fragment).setPlans(plans);
                            }
                        }).show(fragment.getActivity().getSupportFragmentManager());
            }
        });

        // The row click listener is attached only if one was registered before this bind.
        if(onItemClickListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands over the result of copy() rather than the list's own element.
                    MedPlan plan = plans.get(viewHolder.getAdapterPosition()).copy();
                    onItemClickListener.onItemClick(viewHolder.getAdapterPosition(), plan);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    class DrugItemHolder extends RecyclerView.ViewHolder {
        TextView doubleFirstText;
        LinearLayout prescriptionItem;
        TextView nameText;
        TextView unitText;
        TextView planRateText;
        TextView emptyStomachText;
        TextView timeText;
        ImageView removeIcon;
        ImageView otcIcon;

        public DrugItemHolder(View rootView) {
            super(rootView);

            doubleFirstText = (TextView) rootView.findViewById(R.id.med_double_first);
            prescriptionItem = (LinearLayout) rootView.findViewById(R.id.prescription_item);
            nameText = (TextView) rootView.findViewById(R.id.med_name);
            unitText = (TextView) rootView.findViewById(R.id.med_unit);
            planRateText = (TextView) rootView.findViewById(R.id.med_plan_rate);
            emptyStomachText = (TextView) rootView.findViewById(R.id.med_empty_stomach);
            removeIcon = (ImageView) rootView.findViewById(R.id.prescription_remove);
            otcIcon = (ImageView) rootView.findViewById(R.id.med_otc);
            timeText = (TextView) rootView.findViewById(R.id.med_time);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener{
        void onItemClick(int position, MedPlan plan);
    }
}

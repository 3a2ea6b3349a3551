/*
 * Bottom-sheet dialog for setting how often a medication is taken, plus its meal timing and
 * bedtime flag. Each wheel row index selects one entry from four parallel lists: the label, the
 * value written to loopTime, the value written to frequency, and the offset loopTime minus
 * frequency used to find the row for an existing plan. The empty-stomach and after-dinner toggles
 * exclude each other and bedtime toggles on its own. Submit writes all of them onto the plan from
 * the arguments before passing it to the parent DrugAddFragment.
 */
package com.evrodor.dingbox.ui.plan;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.baseWidget.WheelView.ArrayWheelAdapter;
import com.evrodor.dingbox.common.baseWidget.WheelView.WheelView;
import com.evrodor.dingbox.data.bean.MedPlan;

import java.util.ArrayList;
import java.util.Arrays;

public class PickDrugFrequencyDialog extends DialogFragment implements
        View.OnClickListener {

    private TextView btnCancel;

    private TextView btnSubmit;

    private WheelView wheelView;

    private MedPlan medPlan;

    private LinearLayout emptyStomachLayout;
    private LinearLayout afterDinnerLayout;
    private LinearLayout bedtimeLayout;

    private ImageView emptyStomachIcon;
    private ImageView afterDinnerIcon;
    private ImageView bedtimeIcon;

    /**
     * All four lists must stay the same length and in the same order as these labels.
     */
    public ArrayList<String> frequencyLabels = new ArrayList<>(Arrays.asList("一日1次", "一日2次", "一日3次", "一日4次", "两日1次", "三日1次"));
    /**
     * Stored as the plan's loopTime on submit; the two-day and three-day options store 2 and 3.
     */
    public ArrayList<Integer> timesPerDay = new ArrayList<>(Arrays.asList(1, 1, 1, 1, 2, 3));
    /**
     * Stored as the plan's frequency on submit.
     */
    public ArrayList<Integer> doseAmounts = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 1, 1));
    /**
     * Each entry equals timesPerDay minus doseAmounts at the same index, and all six values
     * differ, so the difference alone identifies the row.
     */
    public ArrayList<Integer> timeOffsets = new ArrayList<>(Arrays.asList(0, -1, -2, -3, 1, 2));

    public PickDrugFrequencyDialog() {
        setArguments(new Bundle());
    }

    @Override
    public void onDestroyView() {
        wheelView.setOnItemSelectedListener(null);
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable
            ViewGroup container,
            @Nullable
            Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.ding_dialog_pick_drug_frequency,
                container, false);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Shown at the bottom, full width, on a transparent window background; tapping outside
            // dismisses it.
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnCancel = (TextView) view.findViewById(R.id.btnCancel);
        btnSubmit = (TextView) view.findViewById(R.id.btnSubmit);
        wheelView = (WheelView) view.findViewById(R.id.wheel_view);
        emptyStomachLayout = (LinearLayout) view.findViewById(R.id.med_empty_stomach_layout);
        afterDinnerLayout = (LinearLayout) view.findViewById(R.id.med_after_dinner_layout);
        bedtimeLayout = (LinearLayout) view.findViewById(R.id.med_bedtime_layout);

        emptyStomachIcon = (ImageView) view.findViewById(R.id.med_empty_stomach);
        afterDinnerIcon = (ImageView) view.findViewById(R.id.med_after_dinner);
        bedtimeIcon = (ImageView) view.findViewById(R.id.med_bedtime);

        wheelView.setAdapter(new ArrayWheelAdapter<>(frequencyLabels));

        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        emptyStomachLayout.setOnClickListener(this);
        bedtimeLayout.setOnClickListener(this);
        afterDinnerLayout.setOnClickListener(this);

        refreshSelection();
    }

    /**
     * The plan is kept in the arguments; refreshSelection does nothing until the view exists and
     * runs again from onViewCreated.
     */
    public void setMedPlan(MedPlan medPlan) {
        getArguments().putSerializable("medPlanKey", medPlan);
        refreshSelection();
    }

    private void refreshSelection() {
        View view = getView();
        if (view == null) {
            return;
        }
        medPlan = (MedPlan) getArguments().getSerializable("medPlanKey");
        if (medPlan != null) {
            // Recovers the row from the stored plan: loopTime 1 and frequency 2 give -1, index 1
            // (一日2次); loopTime 2 and frequency 1 give 1, index 4 (两日1次).
            int index = timeOffsets.indexOf(medPlan.getLoopTime() - medPlan.getFrequency());
            wheelView.setCurrentItem(index);

            //0 不限制 1 空腹 2饭后
            if (medPlan.getFastingType() == MedPlan.FASTING_NO) {
                // Only the no-restriction case clears both icons; the other branches set one icon
                // and leave the other as it is.
                emptyStomachIcon.setSelected(false);
                afterDinnerIcon.setSelected(false);
            } else if (medPlan.getFastingType() == MedPlan.FASTING_EMPTYSTOMACH) {
                emptyStomachIcon.setSelected(true);
            } else if (medPlan.getFastingType() == MedPlan.FASTING_AFTERDINNER) {
                afterDinnerIcon.setSelected(true);
            }

            // Bedtime is independent of the fasting choice.
            bedtimeIcon.setSelected(medPlan.getIsBedtime() == MedPlan.BEDTIME_YES ? true : false);
            wheelView.setCyclic(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();
        } else if (v.getId() == R.id.btnSubmit) {
            // Empty stomach is checked first, though the toggles below keep at most one of the two
            // selected; neither selected means FASTING_NO.
            if (emptyStomachIcon.isSelected() || afterDinnerIcon.isSelected()) {
                if (emptyStomachIcon.isSelected()) {
                    medPlan.setFastingType(MedPlan.FASTING_EMPTYSTOMACH);
                } else if (afterDinnerIcon.isSelected()) {
                    medPlan.setFastingType(MedPlan.FASTING_AFTERDINNER);
                }
            } else {
                medPlan.setFastingType(MedPlan.FASTING_NO);
            }
            medPlan.setIsBedtime(bedtimeIcon.isSelected() ? MedPlan.BEDTIME_YES : MedPlan.BEDTIME_NO);
            // Example: row 5 (三日1次) stores loopTime 3 and frequency 1; row 3 (一日4次) stores
            // loopTime 1 and frequency 4.
            medPlan.setLoopTime(timesPerDay.get(wheelView.getCurrentItem()));
            medPlan.setFrequency(doseAmounts.get(wheelView.getCurrentItem()));

            ((DrugAddFragment) getParentFragment()).setMedPlan(medPlan);
            dismiss();
        } else if (v.getId() == R.id.med_empty_stomach_layout) {
            // Turning one fasting option on turns the other off; turning it off leaves the other
            // untouched, so both may end up off.
            emptyStomachIcon.setSelected(emptyStomachIcon.isSelected() ? false : true);
            if (emptyStomachIcon.isSelected()) {
                afterDinnerIcon.setSelected(false);
            }
        } else if (v.getId() == R.id.med_after_dinner_layout) {
            afterDinnerIcon.setSelected(afterDinnerIcon.isSelected() ? false : true);
            if (afterDinnerIcon.isSelected()) {
                emptyStomachIcon.setSelected(false);
            }
        } else if (v.getId() == R.id.med_bedtime_layout) {
            // Bedtime toggles without affecting either fasting option.
            bedtimeIcon.setSelected(bedtimeIcon.isSelected() ? false : true);
        }
    }
}

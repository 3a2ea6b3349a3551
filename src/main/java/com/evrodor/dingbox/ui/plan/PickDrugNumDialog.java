/*
 * A bottom-anchored dialog that lets the user pick a per-dose amount for a MedPlan from a fixed
 * wheel of eleven values and toggle the plan's first-dose-double flag. The plan is kept in the
 * fragment arguments under "medPlanKey", so setMedPlan works before or after the view exists.
 * updateView touches widgets only once getView() is non-null, and onViewCreated calls it again to
 * catch up. On submit the chosen amount is written into the plan and handed to the parent
 * fragment, which must be a DrugAddFragment. The custom-amount row dismisses and asks that same
 * parent to open its own entry.
 */
package com.evrodor.dingbox.ui.plan;

import android.app.Dialog;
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

public class PickDrugNumDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Wheel labels, index-aligned with dosageValues: the wheel shows these strings, but submit
     * reads the float at the same selected index, so both lists must keep the same order and
     * length (eleven entries).
     */
    public ArrayList<String> dosageLabels = new ArrayList<String>(Arrays.asList("0.25", "0.5", "1", "2", "3", "4", "5", "6", "7", "8", "9"));
    /**
     * Numeric counterparts of dosageLabels, used both to find the wheel position for an existing
     * dose and to build the saved dose string.
     */
    public ArrayList<Float> dosageValues = new ArrayList<Float>(Arrays.asList(0.25f, 0.5f, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f));
    private TextView cancelButton;
    private TextView submitButton;
    private WheelView wheelView;
    /**
     * Reloaded from the arguments in updateView; onClick writes the dose and double flag into this
     * object before passing it to the parent.
     */
    private MedPlan medPlan;
    private ImageView medDoubleImage;
    private LinearLayout medDoubleLayout;
    private LinearLayout medNumCustomLayout;

    /**
     * An empty Bundle is attached up front so setMedPlan can store into getArguments() without a
     * null check, and so the plan is kept with the fragment's arguments.
     */
    public PickDrugNumDialog() {
        setArguments(new Bundle());
    }

    @Override
    public void onDestroyView() {
        wheelView.setOnItemSelectedListener(null);
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A window feature must be requested before the content is attached, so the title is
        // removed here rather than in onStart.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return LayoutInflater.from(getContext()).inflate(R.layout.ding_dialog_pick_drug_num, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            // The window is configured in onStart, once the dialog exists: it becomes a full-width
            // sheet pinned to the bottom, and a fully transparent color replaces the default
            // dialog background.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        submitButton = (TextView) view.findViewById(R.id.btnSubmit);
        wheelView = (WheelView) view.findViewById(R.id.wheel_view);
        medDoubleImage = (ImageView) view.findViewById(R.id.med_double);
        medDoubleLayout = (LinearLayout) view.findViewById(R.id.med_double_layout);
        medNumCustomLayout = (LinearLayout) view.findViewById(R.id.med_num_custom_layout);

        // The adapter is set before updateView so that setCurrentItem has items to select.
        wheelView.setAdapter(new ArrayWheelAdapter<String>(dosageLabels));

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        medNumCustomLayout.setOnClickListener(this);
        medDoubleLayout.setOnClickListener(this);
        // Covers the case where setMedPlan ran before the view existed and its own updateView call
        // did nothing.
        updateView();
    }

    public void setMedPlan(MedPlan medPlan) {
        getArguments().putSerializable("medPlanKey", medPlan);
        updateView();
    }

    private void updateView() {
        if (getView() != null) {
            // Read back from the arguments each time, so the latest setMedPlan value wins.
            medPlan = (MedPlan) getArguments().getSerializable("medPlanKey");
            if (medPlan != null) {
                medDoubleImage.setSelected(medPlan.isFirstDouble());
                // A dose string with a slash cannot be parsed by Float.valueOf, so the wheel
                // starts at index 0 instead.
                if (medPlan.getDosePerTime().contains("/")) {
                    wheelView.setCurrentItem(0);
                } else {
                    // Float.valueOf("0.5") boxes to a Float equal to the list entry, so indexOf
                    // returns 1; "2" gives index 3.
                    int currentIndex = dosageValues.indexOf(Float.valueOf(medPlan.getDosePerTime()));
                    wheelView.setCurrentItem(currentIndex);
                }
                wheelView.setCyclic(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();
        } else if (v.getId() == R.id.btnSubmit) {
            // Concatenating a Float prints for example "2.0" or "0.25". Removing ".0" turns "2.0"
            // into "2" and leaves "0.25" and "0.5" as they are.
            medPlan.setDosePerTime((dosageValues.get(wheelView.getCurrentItem()) + "").replace(".0", ""));
            ((DrugAddFragment) getParentFragment()).setMedPlan(medPlan);
            dismiss();
        }
        // Checked separately from the cancel/submit chain. The flag saved on medPlan follows the
        // image's new selected state: 1 when selected, 0 otherwise.
        if (v.getId() == R.id.med_double_layout) {
            medDoubleImage.setSelected(!medDoubleImage.isSelected());
            medPlan.setFirstDouble(medDoubleImage.isSelected() ? 1 : 0);
        }
        // Dismisses first, then asks the parent fragment to open its custom amount entry.
        if (v.getId() == R.id.med_num_custom_layout) {
            dismiss();
            ((DrugAddFragment) getParentFragment()).openCustomNum();
        }
    }
}

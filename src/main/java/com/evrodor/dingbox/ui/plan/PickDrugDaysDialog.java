/*
 * Bottom-sheet dialog for choosing how many days a medication plan runs. The wheel shows
 * dayLabels, and the same index in dayValues gives the day count; the plan to edit arrives through
 * setMedPlan into the arguments. Submit writes the chosen days onto that plan and passes it to the
 * parent DrugAddFragment. The custom row closes the dialog and asks the parent to open custom day
 * entry, so this dialog must be shown as a child of DrugAddFragment.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.baseWidget.WheelView.ArrayWheelAdapter;
import com.evrodor.dingbox.common.baseWidget.WheelView.WheelView;
import com.evrodor.dingbox.data.bean.MedPlan;

import java.util.ArrayList;
import java.util.Arrays;

public class PickDrugDaysDialog extends DialogFragment implements View.OnClickListener {

    private TextView btnCancel;

    private TextView btnSubmit;

    private WheelView wheelView;
    private MedPlan medPlan;
    private LinearLayout customLayout;

    /**
     * Parallel to dayValues: index 7 is shown as 30天 and stores 30.
     */
    public ArrayList<String> dayLabels = new ArrayList<>(Arrays.asList("1天", "2天", "3天", "4天", "5天", "6天", "7天", "30天"));
    public ArrayList<Integer> dayValues = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 30));

    public PickDrugDaysDialog() {
        setArguments(new Bundle());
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
        View root = LayoutInflater.from(getContext()).inflate(R.layout.ding_dialog_pick_drug_days,
                container, false);
        return root;
    }

    @Override
    public void onDestroyView() {
        wheelView.setOnItemSelectedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Placed at the bottom at full width with a transparent window background; tapping
            // outside closes it.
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
        customLayout = (LinearLayout) view.findViewById(R.id.med_days_custom_layout);

        wheelView.setAdapter(new ArrayWheelAdapter<>(dayLabels));

        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        customLayout.setOnClickListener(this);

        refreshSelection();
    }

    /**
     * Can be called before or after the view exists: the plan is kept in the arguments, and
     * refreshSelection, which does nothing without a view, runs again from onViewCreated.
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
        // Re-read from the arguments so the plan edited on submit is the one last passed in.
        medPlan = (MedPlan) getArguments().getSerializable("medPlanKey");
        if (medPlan != null) {
            // Selects the wheel row whose value equals the plan's day count, e.g. 30 gives index
            // 7; a count not in dayValues, such as 10, gives -1.
            wheelView.setCurrentItem(dayValues.indexOf(medPlan.getMdctDays()));
            wheelView.setCyclic(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();
        } else if (v.getId() == R.id.btnSubmit) {
            // The plan object from the arguments is changed in place and then handed to the parent
            // fragment.
            medPlan.setMdctDays(dayValues.get(wheelView.getCurrentItem()));
            ((DrugAddFragment) getParentFragment()).setMedPlan(medPlan);
            dismiss();
        }
        // Checked apart from the chain above; the ids differ, so only one branch acts per click.
        if (v.getId() == R.id.med_days_custom_layout) {
            dismiss();
            ((DrugAddFragment) getParentFragment()).openCustomDays();

        }
    }
}

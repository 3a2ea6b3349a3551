/*
 * A bottom-anchored wheel dialog for choosing a drug unit from a list supplied by the caller,
 * returning the pick to a parent fragment that must be a DrugAddFragment. The unit list and the
 * current unit live in the fragment arguments, so setUnits works whether it is called before or
 * after the view exists. updateView fills the wheel only once the view is present, and
 * onViewCreated calls it again so values stored earlier are applied.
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
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.baseWidget.WheelView.ArrayWheelAdapter;
import com.evrodor.dingbox.common.baseWidget.WheelView.WheelView;

import java.util.ArrayList;

public class PickDrugUnitDialog extends DialogFragment implements View.OnClickListener {
    private TextView cancelButton;
    private TextView submitButton;
    private WheelView wheelView;
    private ArrayList<String> units;
    private String currentUnit;

    public PickDrugUnitDialog() {
        // Gives setUnits a Bundle to write into without a null check.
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
        // The title feature has to be requested before the content view is attached, which is why
        // this happens in onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return LayoutInflater.from(getContext()).inflate(R.layout.ding_dialog_pick_drug_unit, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            // Makes the dialog a full-width sheet at the screen bottom; the fully transparent
            // color removes the default dialog background.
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

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // Applies any units that setUnits stored before the view was created.
        updateView();
    }

    public void setUnits(ArrayList<String> units, String currentUnit) {
        Bundle args = getArguments();
        args.putSerializable("medUnits", units);
        // Stored with putSerializable but read back below with getString, which works because the
        // stored object is a String.
        args.putSerializable("current_unit", currentUnit);
        updateView();
    }

    private void updateView() {
        if (getView() != null) {
            Bundle args = getArguments();
            units = (ArrayList<String>) args.getSerializable("medUnits");
            currentUnit = args.getString("current_unit");
            // A null or empty list leaves the wheel as it is, with no adapter set.
            if (units != null && !units.isEmpty()) {
                wheelView.setAdapter(new ArrayWheelAdapter<String>(units));
                // indexOf matches by String equality, so the wheel opens on the current unit when
                // it appears in the list.
                wheelView.setCurrentItem(units.indexOf(currentUnit));
                wheelView.setCyclic(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();
        } else if (v.getId() == R.id.btnSubmit) {
            ((DrugAddFragment) getParentFragment()).setUnit(units.get(wheelView.getCurrentItem()) + "");
            dismiss();
        }
    }
}

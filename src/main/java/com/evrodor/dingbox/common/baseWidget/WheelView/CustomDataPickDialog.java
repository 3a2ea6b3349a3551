/*
 * Shows a single-wheel dialog for choosing one string from a list and reports the chosen string to
 * a listener. The list and the starting position are kept in the fragment's arguments, so setData
 * may run before or after the view is built. setupWheel, called from onViewCreated or from a later
 * setData, reads the list back and installs it in the wheel. Submit looks up the wheel's current
 * position in that same list.
 */
package com.evrodor.dingbox.common.baseWidget.WheelView;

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
import android.widget.TextView;

import com.evrodor.dingbox.R;

import java.util.ArrayList;

public class CustomDataPickDialog extends DialogFragment implements View.OnClickListener{

  private TextView cancelButton;
  private TextView submitButton;
  private WheelView wheel;

  public CustomDataPickDialog() {
    setArguments(new Bundle());
  }

  /**
   * Detaches the wheel listener before the view, and the wheel with it, is torn down.
   */
  @Override
  public void onDestroyView() {
    wheel.setOnItemSelectedListener(null);

    super.onDestroyView();
  }

  /**
   * When the view already exists, the position is applied only after the new adapter is in place.
   */
  public void setData(ArrayList<String> dataList, int selectIndex) {
    getArguments().putSerializable("dataList", dataList);
    getArguments().putInt("selectIndex", selectIndex);

    if (getView() != null) {
      setupWheel();
      wheel.setCurrentItem(selectIndex);
    }
  }

  private ArrayList<String> data;
  private CustomDataListener listener;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    View view = LayoutInflater.from(getContext()).inflate(R.layout.ding_dialog_custom_data_pick, container, false);

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.setCanceledOnTouchOutside(true);
      dialog.getWindow().setGravity(Gravity.BOTTOM);
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    cancelButton = (TextView) view.findViewById(R.id.btnCancel);
    submitButton = (TextView) view.findViewById(R.id.btnSubmit);
    wheel = (WheelView) view.findViewById(R.id.wheel_view);
    // The starting position comes from the arguments and is set before setupWheel installs the
    // adapter.
    wheel.setCurrentItem(getArguments().getInt("selectIndex"));

    cancelButton.setOnClickListener(this);
    submitButton.setOnClickListener(this);

    setupWheel();
  }

  private void setupWheel() {

    if (getView() != null) {
      // The value must be the ArrayList that setData stored, and this also sets the field that
      // onClick reads.
      data = (ArrayList<String>) getArguments().getSerializable("dataList");

      wheel.setAdapter(new ArrayWheelAdapter<>(data));
      wheel.setCyclic(false);

    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btnCancel) {
      dismiss();
    } else if (v.getId() == R.id.btnSubmit) {
      // If there is no listener or no list, submit only closes the dialog.
      if (listener != null && data != null) {
        int index = wheel.getCurrentItem();
        listener.onDataSelected(data.get(index));
      }

      dismiss();
    }
  }

  public void setListener(CustomDataListener listener) {
    this.listener = listener;
  }

  public interface CustomDataListener {
    void onDataSelected(String data);
  }
}

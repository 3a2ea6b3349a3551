/*
 * Screen for entering a custom dose per time with an in-app number keyboard instead of the system
 * one. Touching the field, or the post after layout, opens that keyboard, and touching elsewhere
 * on the root hides it. Confirming on the keyboard passes the typed value to the DrugAddFragment
 * found by tag through setNumber and goes back. The save button is hidden, so confirm is the only
 * way a value is handed back, and the clear button's container tracks whether the field has text.
 */
package com.evrodor.dingbox.ui.plan;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.baseWidget.keyboard.DrugNumKeyboardView;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.utils.TextChangeListener;

public class CustomDrugNumFragment extends BaseFragment implements View.OnClickListener {

  private ImageView backButton;
  private TextView titleView;
  private TextView nextButton;
  private ImageView clearButton;
  private EditText dataInput;
  /**
   * Root container; any touch on it dismisses the custom keyboard.
   */
  private ViewGroup rootView;

  private DrugNumKeyboardView keyboardView;

  public CustomDrugNumFragment() {
    setArguments(new Bundle());
  }

  @Override public int getLayoutId() {
    return R.layout.ding_fragment_custom_drug_num;
  }

  @Override public void initViews(View view) {
    titleView = (TextView) view.findViewById(R.id.tv_title);
    clearButton = (ImageView) view.findViewById(R.id.del_btn);
    dataInput = (EditText) view.findViewById(R.id.custom_data);
    rootView = (ViewGroup) view.findViewById(R.id.root);
    keyboardView = (DrugNumKeyboardView) view.findViewById(R.id.keyboard_view);
    backButton = (ImageView) view.findViewById(R.id.iv_back);
    nextButton = (TextView) view.findViewById(R.id.tv_next);

    titleView.setText(R.string.ding_drug_num);
    dataInput.setHint(R.string.ding_custom_drug_num_title);

    // 自定义键盘
    dataInput.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        openKeyboard();
        // Returning true consumes the touch, so the field does not handle it itself; the touch
        // only opens the custom keyboard.
        return true;
      }
    });

    rootView.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        keyboardView.hide();
        // Returning false lets the touch carry on to the views under the root after the keyboard
        // is hidden.
        return false;
      }
    });

    dataInput.post(new Runnable() {
      @Override public void run() {
        // 提前打开键盘
        openKeyboard();
      }
    });

    keyboardView.setmKeyboardListener(new DrugNumKeyboardView.KeyboardListener() {
      @Override public void onAmountConfirmed(String value) {
        // The screen closes even when no DrugAddFragment is found, and in that case the value is
        // dropped.
        DrugAddFragment fragment = DrugAddFragment.findFragment(getActivity());
        if (fragment != null) {
          fragment.setNumber(value);
        }
        // 输入点击确定按钮后,自动退出,回到编辑界面
        getActivity().onBackPressed();
      }
    });

    ((View) clearButton.getParent()).setVisibility(View.GONE);
    nextButton.setVisibility(View.GONE);
    dataInput.addTextChangedListener(new TextChangeListener() {
      @Override public void afterTextChanged(Editable s) {
        if (s.length() == 0) {
          ((View) clearButton.getParent()).setVisibility(View.GONE);
        } else {
          ((View) clearButton.getParent()).setVisibility(View.VISIBLE);
        }
      }
    });
  }

  private void openKeyboard() {
    dataInput.requestFocus();
    // The field is focused and switched to TYPE_NULL while the keyboard view is given the EditText
    // it writes into and is shown. The field is then set back to plain text.
    dataInput.setInputType(InputType.TYPE_NULL);
    keyboardView.setEditText(dataInput);
    keyboardView.show();
    dataInput.setInputType(InputType.TYPE_CLASS_TEXT);
  }

  @Override public void initData() {
    backButton.setOnClickListener(this);
    clearButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    if (v.getId() == R.id.iv_back) {
      // Back hides the custom keyboard and leaves without passing any value.
      keyboardView.hide();
      getActivity().onBackPressed();
    } else if (v.getId() == R.id.del_btn) {
      dataInput.setText("");
    }
  }
}

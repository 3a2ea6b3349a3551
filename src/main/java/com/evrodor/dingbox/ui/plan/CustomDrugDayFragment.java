/*
 * Screen for typing a custom number of medication days. As the text changes it is cut down to a
 * whole number of at most three digits, and the clear button's container is shown only while there
 * is text. Save checks that the value is between 1 and 90, passes it to the DrugAddFragment found
 * by tag through setDuration, hides the soft keyboard and goes back. Back only hides the keyboard
 * and goes back.
 */
package com.evrodor.dingbox.ui.plan;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.evrodor.dingbox.utils.TextChangeListener;

public class CustomDrugDayFragment extends BaseFragment implements View.OnClickListener {

  private ImageView backButton;
  private TextView titleView;
  private TextView nextButton;
  private ImageView clearButton;
  private EditText dataInput;

  public CustomDrugDayFragment() {
    setArguments(new Bundle());
  }

  @Override public int getLayoutId() {
    return R.layout.ding_fragment_custom_drug_day;
  }

  @Override public void initViews(View view) {
    titleView = (TextView) view.findViewById(R.id.tv_title);
    clearButton = (ImageView) view.findViewById(R.id.del_btn);
    dataInput = (EditText) view.findViewById(R.id.custom_data);
    backButton = (ImageView) view.findViewById(R.id.iv_back);
    nextButton = (TextView) view.findViewById(R.id.tv_next);

    titleView.setText(R.string.ding_drug_days);
    dataInput.setHint("请填写服务天数");

    // Posting makes the focus request and keyboard calls run only after the field is attached, so
    // the keyboard opens as the screen appears.
    dataInput.post(new Runnable() {
      @Override public void run() {
        // 提前打开输入法
        dataInput.requestFocus();
        InputMethodManager imm =
            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(dataInput, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
      }
    });

    nextButton.setText(R.string.ding_save);
    ((View) clearButton.getParent()).setVisibility(View.GONE);
    dataInput.addTextChangedListener(new TextChangeListener() {
      @Override public void afterTextChanged(Editable s) {
        String content = s.toString();
        // The container follows the text: it is hidden when the text is empty (as after del_btn
        // sets it to ""), and shown otherwise.
        if (s.length() == 0) {
          ((View) clearButton.getParent()).setVisibility(View.GONE);
        } else {
          ((View) clearButton.getParent()).setVisibility(View.VISIBLE);
        }

        // Deleting from s inside afterTextChanged calls this method again, so the cuts chain. For
        // example, "12.5" loses ".5" and ends as "12", while "12345.6" first becomes "12345" and
        // the next pass cuts it to "123".
        int index = content.indexOf(".");
        if (index >= 0) {
          s.delete(index, content.length());
        } else {
          if (s.length() > 3) {
            s.delete(3, content.length());
          }
        }
      }
    });
  }

  @Override public void initData() {
    backButton.setOnClickListener(this);
    clearButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    if (v.getId() == R.id.iv_back) {
      InputMethodManager imm =
          (InputMethodManager) getActivity().getSystemService(
              Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
      getActivity().onBackPressed();
    } else if (v.getId() == R.id.tv_next) {
      // Empty text only shows the tips toast and keeps the screen open.
      if (!TextUtils.isEmpty(dataInput.getText().toString())) {
        DrugAddFragment fragment = DrugAddFragment.findFragment(getActivity());
        if (fragment != null) {
          // If no DrugAddFragment is found, the value is neither parsed nor checked, and the
          // screen still closes.
          int days = Integer.valueOf(dataInput.getText().toString());
          // A value outside 1..90, such as 0 or 120, shows the limit toast and returns before the
          // keyboard is hidden or the screen is closed, so the user can correct it.
          if (days <= 0 || days > 90) {
            DingToast.showResource(R.string.ding_max_drug_days);
            return;
          }
          fragment.setDuration(days);
        }

        InputMethodManager imm =
            (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        getActivity().onBackPressed();
      } else {
        // 自定义天数字段为空时
        DingToast.showResource(R.string.ding_wrong_custom_data_tips);
      }
    } else if (v.getId() == R.id.del_btn) {
      dataInput.setText("");
    }
  }
}

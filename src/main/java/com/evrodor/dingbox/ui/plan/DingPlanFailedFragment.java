/*
 * Offers back and retry after a failed send. Before retry is used, the caller must mark in the
 * arguments which screen it came from. Retry then asks AddOrEditDrugListFragment or
 * DrugAdjustTimeFragment, found by tag, to upload again, and closes this screen.
 */
package com.evrodor.dingbox.ui.plan;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.ui.base.BaseFragment;

/**
 * 发送用药方案到药盒失败后, 显示的界面
 */
public class DingPlanFailedFragment extends BaseFragment implements View.OnClickListener {

  private ImageView backButton;
  private TextView retryButton;

  public DingPlanFailedFragment() {
    setArguments(new Bundle());
  }

  /**
   * 标记是否从用药计划列表过来
   */
  public void markFromMedList() {
    getArguments().putBoolean("fromMedList", true);
  }

  /**
   * 标记是否从调整用药时间过来
   */
  public void markFromAdjustTime() {
    getArguments().putBoolean("fromAdjustTime", true);
  }

  @Override public int getLayoutId() {
    return R.layout.ding_fragment_plan_send_failed;
  }

  @Override public void initViews(View view) {
    backButton = (ImageView) view.findViewById(R.id.iv_back);
    retryButton = (TextView) view.findViewById(R.id.ding_retry);
    backButton.setOnClickListener(this);
    retryButton.setOnClickListener(this);
  }

  @Override public void initData() {

  }

  @Override public void onClick(View v) {
    if (v.getId() == R.id.iv_back) {
      getActivity().onBackPressed();
    } else if (v.getId() == R.id.ding_retry) {
      // The med-list flag is checked first, so it wins if both flags are set. With neither flag
      // set, retry does nothing and the screen stays.
      if (getArguments().getBoolean("fromMedList")) {
        AddOrEditDrugListFragment.findFragment(getActivity()).requestUpload();
        getActivity().onBackPressed();
      } else if (getArguments().getBoolean("fromAdjustTime")) {
        DrugAdjustTimeFragment.findFragment(getActivity()).requestUpload();
        getActivity().onBackPressed();
      }
    }
  }
}

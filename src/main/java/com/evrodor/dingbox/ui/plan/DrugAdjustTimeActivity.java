/*
 * Subclass of BaseBLEActivity that also takes clicks; getLayoutId returns 0, and initView,
 * initData and onClick have empty bodies.
 */
package com.evrodor.dingbox.ui.plan;

import android.view.View;

import com.evrodor.dingbox.ui.base.BaseBLEActivity;

public class DrugAdjustTimeActivity extends BaseBLEActivity implements View.OnClickListener {

  @Override
  public int getLayoutId() {
    return 0;
  }

  @Override
  public void initView() {

  }

  @Override
  public void initData() {

  }

  @Override
  public void onClick(View v) {

  }
}

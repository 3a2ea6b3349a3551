/*
 * Shows a prompt screen for adding a GPRS box and sends taps on it to follow-up screens. initView
 * finds three text views and makes this activity their click listener. onDebounceClick then
 * branches on the tapped view's id: the add button opens serial-number entry, and the SIM-overdue
 * text opens ICCID entry.
 */
package com.jalrafen.sdk.ui.feature.supervise.add;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.base.BaseActivity;

/**
 * 连接GPRS 提示界面
 */
public class AddGPRSPromptActivity extends BaseActivity {

  private TextView btn_add_gprsbox;
  private TextView txt_buy_sim;
  private TextView txt_sim_overdue;

  @Override
  protected void setContentViewCreate() {
    setContentView(R.layout.layout_prompt_gprs);

  }

  @Override
  protected void setToolbarView() {
    mtitleCenter.setText(getString(R.string.add_sim_box));
    setLeftTitle(R.string.back);
  }

  @Override
  protected void initView() {
    btn_add_gprsbox = (TextView) findViewById(R.id.btn_add_gprsbox);
    txt_buy_sim = (TextView) findViewById(R.id.txt_buy_sim);
    txt_sim_overdue = (TextView) findViewById(R.id.txt_sim_overdue);
    // All three views share this activity as their listener, so onDebounceClick can only tell them
    // apart by view id.
    txt_sim_overdue.setOnClickListener(this);
    btn_add_gprsbox.setOnClickListener(this);
    txt_buy_sim.setOnClickListener(this);
  }

  @Override
  protected void initData() {


  }

  @Override
  public void onDebounceClick(View v) {
    // An id that matches neither branch starts no screen and has no other effect.
    int id = v.getId();
    if (id == R.id.btn_add_gprsbox) {
      Intent intent = new Intent(this, InputSerialNumActivity.class);
      startActivity(intent);
    } else if (id == R.id.txt_sim_overdue) {
      Intent intent = new Intent(this, InputICCIDActivity.class);
      startActivity(intent);
    }
  }
}

/*
 * Lets the user choose between supervising a GPRS box and supervising another account, logging an
 * analytics event before opening either screen. The account screen is started for a result. When
 * it reports RESULT_OK, this chooser closes too, so the user lands on the screen before it.
 */
package com.jalrafen.sdk.ui.feature.supervise.add;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.ui.base.BaseActivity;

public class AddSuperviseMemoBoxActivity extends BaseActivity{
	private RelativeLayout rl_addtrust_friend,rl_addtrust_gprs;
	@Override
	protected void setContentViewCreate() {
		setContentView(R.layout.layout_add_trust);
	}

	@Override
	protected void setToolbarView() {
		mtitleCenter.setText(getString(R.string.add_sim_box));
		setLeftTitle(R.string.tab_more);
	}

	@Override
	protected void initView() {
		rl_addtrust_friend  = (RelativeLayout) findViewById(R.id.rl_addtrust_friend);
		rl_addtrust_gprs      = (RelativeLayout) findViewById(R.id.rl_addtrust_gprs);
		rl_addtrust_gprs.setOnClickListener(this);
		rl_addtrust_friend.setOnClickListener(this);
	}

	@Override
	protected void initData() {

	}

	@Override
	public void onDebounceClick(View v) {
		int id = v.getId();
		if (id == R.id.rl_addtrust_gprs) {
			// The analytics event is sent before the next screen starts, so a tap is counted even
			// if the user backs out right away.
			AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_CLSUPDEVICE);
			Intent intent = new Intent(this, AddGPRSPromptActivity.class);
			startActivity(intent);
		} else if (id == R.id.rl_addtrust_friend) {
			// 添加好友
			AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_CLSUPACCOUNT);
			Intent intents=new Intent(AddSuperviseMemoBoxActivity.this,AddSuperviseUserActivity.class);
			// Started with ADD_SUPERVISE_REQUEST so that onActivityResult can recognise the reply
			// from the add-account screen.
			startActivityForResult(intents, ADD_SUPERVISE_REQUEST);
		}
	}

	/**
	 * Request code that pairs startActivityForResult with the check in onActivityResult.
	 */
	private final int ADD_SUPERVISE_REQUEST = 1001;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ADD_SUPERVISE_REQUEST) {
			// Only success closes this screen; a cancelled result, such as the user pressing back
			// (RESULT_CANCELED), leaves the chooser open for another try.
			if (resultCode == RESULT_OK) {
			    finish();
			}
		}
	}

}

/*
 * Stand-in for the RongCloud call kit's call screen (io.rong.callkit.SingleCallActivity), which the
 * kit opens with the action RongVoIP.SINGLEAUDIO or RongVoIP.SINGLEVIDEO and the extra "targetId"
 * (RongCallKit.startSingleCall). The media servers cannot be reached, so the screen only shows whom
 * the call is with.
 */
package io.rong.callkit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

public class SingleCallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String targetId = getIntent().getStringExtra("targetId");
		UserInfo user = RongIM.getInstance().getUserInfo(targetId);
		TextView text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		text.setText(("RongVoIP.SINGLEVIDEO".equals(getIntent().getAction()) ? "视频通话：" : "语音通话：")
				+ (user != null ? user.getName() : targetId));
		setContentView(text);
	}
}

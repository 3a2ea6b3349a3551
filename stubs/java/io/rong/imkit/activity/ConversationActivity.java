/*
 * Stand-in for the RongCloud IM kit's conversation screen (io.rong.imkit.activity.ConversationActivity),
 * which the kit opens for rong://<package>/conversation/private?targetId=...&title=... (RongIM.startPrivateChat).
 * The chat server cannot be reached, so the screen only shows whom the chat is with.
 */
package io.rong.imkit.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

public class ConversationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		String title = uri.getQueryParameter("title");
		if (title == null || title.length() == 0) {
			UserInfo user = RongIM.getInstance().getUserInfo(uri.getQueryParameter("targetId"));
			title = user != null ? user.getName() : uri.getQueryParameter("targetId");
		}
		TextView text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		text.setText("与" + title + "聊天");
		setContentView(text);
	}
}

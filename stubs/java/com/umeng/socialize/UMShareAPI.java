/*
 * Stand-in for the Umeng share SDK's sign-in API (com.umeng.socialize.UMShareAPI). The WeChat
 * app is not here, so signing in (doOauthVerify, or getPlatformInfo before any sign-in, as the SDK
 * signs in first there) asks for the WeChat account in a dialog; its answer (unionid,
 * screen_name) is kept and returned by getPlatformInfo.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one shared instance whose per-platform account map is filled only from the dialog's OK
 * button, and hands callers copies of it, so a listener that edits its map never changes what
 * later getPlatformInfo calls return.
 */
public class UMShareAPI {

	public static final int ACTION_AUTHORIZE = 0;
	public static final int ACTION_GET_PROFILE = 2;

	private static UMShareAPI sInstance;
	private final Map<SHARE_MEDIA, Map<String, String>> accounts = new HashMap<SHARE_MEDIA, Map<String, String>>();

	public static synchronized UMShareAPI get(Context context) {
		if (sInstance == null)
			sInstance = new UMShareAPI();
		return sInstance;
	}

	/**
	 * The body is empty in this stub, so results passed here are ignored, whereas the real SDK
	 * uses this call to deliver a platform app's sign-in result to the listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
		listener.onStart(platform);
		signIn(activity, platform, listener, ACTION_AUTHORIZE);
	}

	private void signIn(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener, final int action) {
		LinearLayout lay = new LinearLayout(activity);
		lay.setOrientation(LinearLayout.VERTICAL);
		final EditText account = new EditText(activity);
		account.setHint("account");
		final EditText name = new EditText(activity);
		name.setHint("name");
		lay.addView(account);
		lay.addView(name);
		new AlertDialog.Builder(activity).setTitle(platform.name()).setView(lay)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String id = account.getText().toString().trim();
						if (id.length() == 0) {
							listener.onError(platform, action, new IllegalArgumentException("no account"));
							return;
						}
						Map<String, String> data = new HashMap<String, String>();
						data.put("unionid", id);
						data.put("screen_name", name.getText().toString().trim());
						accounts.put(platform, data);
						listener.onComplete(platform, action, new HashMap<String, String>(data));
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel(platform, action);
					}
				}).show();
	}

	public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		listener.onStart(platform);
		Map<String, String> data = accounts.get(platform);
		if (data == null)
			signIn(activity, platform, listener, ACTION_GET_PROFILE);
		else
			listener.onComplete(platform, ACTION_GET_PROFILE, new HashMap<String, String>(data));
	}
}

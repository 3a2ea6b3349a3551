/*
 * Stand-in for the Umeng share SDK's share board (com.umeng.socialize.ShareAction). The platform
 * SDKs are not here, so open() hands the page (title, description, link) to the system share
 * chooser; the listener hears onStart, and onError when nothing can share.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

	private final Activity activity;
	private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
	private UMWeb web;
	private UMShareListener listener;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
		displayList = list;
		return this;
	}

	public ShareAction withMedia(UMWeb web) {
		this.web = web;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		this.listener = listener;
		return this;
	}

	public void open() {
		SHARE_MEDIA platform = displayList.length > 0 ? displayList[0] : null;
		if (listener != null)
			listener.onStart(platform);
		StringBuilder text = new StringBuilder();
		if (web.getTitle() != null)
			text.append(web.getTitle()).append('\n');
		if (web.getDescription() != null)
			text.append(web.getDescription()).append('\n');
		text.append(web.toUrl());
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		try {
			activity.startActivity(Intent.createChooser(send, web.getTitle()));
		} catch (ActivityNotFoundException e) {
			if (listener != null)
				listener.onError(platform, e);
		}
	}
}

/*
 * Stand-in for the RongCloud user info model (io.rong.imlib.model.UserInfo). Only the members the
 * app calls.
 */
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {

	private String userId;
	private String name;

	public UserInfo(String userId, String name, Uri portraitUri) {
		this.userId = userId;
		this.name = name;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}
}

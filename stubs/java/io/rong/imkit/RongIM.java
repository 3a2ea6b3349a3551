/*
 * Stand-in for the RongCloud IM kit (io.rong.imkit.RongIM). The chat server cannot be reached,
 * so this keeps the connection state, the user-info cache and the provider locally, and opens a
 * private chat with the same conversation intent the kit uses (rong://<package>/conversation/private).
 * Only the members the app calls.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

public class RongIM {

	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	private static final RongIM sInstance = new RongIM();
	private static UserInfoProvider sProvider;
	private static String sToken;
	private static String sUserId;
	private final Map<String, UserInfo> userInfoCache = new HashMap<String, UserInfo>();

	public static RongIM getInstance() {
		return sInstance;
	}

	public static void init(Context context) {
		RongContext.init(context);
	}

	/**
	 * A token is accepted when it is not empty; the user id is the part before the first ':'
	 * (the app server stand-in issues tokens as uid:secret).
	 */
	public static RongIMClient connect(String token, RongIMClient.ConnectCallback callback) {
		if (token == null || token.length() == 0) {
			sToken = null;
			callback.onTokenIncorrect();
		} else {
			sToken = token;
			int i = token.indexOf(':');
			sUserId = i > 0 ? token.substring(0, i) : token;
			callback.onSuccess(sUserId);
		}
		return RongIMClient.getInstance();
	}

	public static boolean isConnected() {
		return sToken != null;
	}

	public static String getCurrentUserId() {
		return sUserId;
	}

	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		sProvider = provider;
	}

	public void refreshUserInfoCache(UserInfo userInfo) {
		synchronized (userInfoCache) {
			userInfoCache.put(userInfo.getUserId(), userInfo);
		}
	}

	/** Cached user info, else the provider's answer. */
	public UserInfo getUserInfo(String userId) {
		synchronized (userInfoCache) {
			UserInfo u = userInfoCache.get(userId);
			if (u != null)
				return u;
		}
		return sProvider == null ? null : sProvider.getUserInfo(userId);
	}

	public void startPrivateChat(Context context, String targetUserId, String title) {
		Uri uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
				.appendPath("conversation").appendPath("private")
				.appendQueryParameter("targetId", targetUserId)
				.appendQueryParameter("title", title).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}

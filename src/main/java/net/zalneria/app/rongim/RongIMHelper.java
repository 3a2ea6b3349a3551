/*
 * Connects the RongIM client with a token, but only in the app's main process, where the process
 * name equals the package name. A rejected token starts a background fetch of a new token from the
 * app server and then calls connect again with it. Each rejected token therefore triggers another
 * fetch, and this repeats until the server returns an empty token. On success it registers further
 * listeners through RongCloudEvent and loads the logged-in user into RongIM's user info cache via
 * refreshUserInfoCache.
 */
package net.zalneria.app.rongim;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.bean.RongCloudToken;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.StringUtils;

public class RongIMHelper {
	public static void connect(final Context ctx, String token) {
		String packageName = ctx.getApplicationInfo().packageName;
		// Returns without connecting in any process whose name differs from the package name.
		if (!packageName.equals(AppContext.getCurProcessName(ctx.getApplicationContext()))) {
			return;
		}

		/**
		 * 建立与服务器的连接
		 */
		RongIM.connect(token, new RongIMClient.ConnectCallback() {
			/**
			 * Token 错误
			 */
			@Override
			public void onTokenIncorrect() {
				Log.d("RongIMHelper", "--onTokenIncorrect");
				// 重新从服务器获取融云token
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						// Starts empty, so an AppException leaves "" as the result and
						// onPostExecute does not reconnect.
						String token = "";
						try {
							RongCloudToken rct = ((AppContext) ctx.getApplicationContext()).getRongCloudToken();
							token = rct.getRongCloudToken();
						} catch (AppException e) {
							e.printStackTrace();
						}
						return token;
					}

					@Override
					protected void onPostExecute(String token) {
						// Runs on the main thread after the fetch; reconnecting only with a
						// non-empty token is what ends the retry chain.
						if (!StringUtils.isEmpty(token))
							RongIMHelper.connect(ctx, token);
					}

				}.execute();
			}

			/**
			 * 连接融云成功
			 * 
			 * @param userid
			 *            当前用户 id
			 */
			@Override
			public void onSuccess(String userid) {
				Log.d("LoginActivity", "--onSuccess" + userid);

				// The event singleton may be null, so listeners are set only when it exists.
				if (RongCloudEvent.getInstance() != null) {
					RongCloudEvent.getInstance().setOtherListener();
				}

				// 刷新用户信息，更新本地数据库
				User user = ((AppContext) ctx.getApplicationContext()).getLoginInfo();
				// Skips the cache refresh when there is no login info or the uid is empty, since
				// UserInfo is keyed by uid.
				if (user != null && !StringUtils.isEmpty(user.getUid()))
					refreshUserInfoCache(user);
			}

			/**
			 * 连接融云失败
			 * 
			 * @param errorCode
			 *            错误码
			 */
			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
				Log.d("LoginActivity", "--onError" + errorCode);
			}
		});
	}

	/**
	 * Builds a UserInfo from the login user; an empty avatar gives a null portrait instead of a
	 * Uri parsed from "".
	 */
	public static void refreshUserInfoCache(final User u) {
		/**
		 * 用登录用户的信息刷新融云的用户信息缓存。
		 */
		RongIM.getInstance().refreshUserInfoCache(
				new UserInfo(u.getUid(), u.getRealName(), StringUtils.isEmpty(u.getAvatar()) ? null : Uri.parse(u
						.getAvatar())));
	}

	public static void refreshUserInfoCache(String uid, String name, String portraitUrl) {
		Uri portrait = null;
		try {
			// If parsing throws, portrait stays null and the cache is still refreshed with uid and
			// name.
			portrait = Uri.parse(portraitUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RongIM.getInstance().refreshUserInfoCache(new UserInfo(uid, name, portrait));
	}
}

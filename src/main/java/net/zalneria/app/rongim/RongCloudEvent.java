/*
 * Singleton that answers RongIM user-info lookups once setOtherListener registers it. Each
 * getUserInfo call runs one query for the name and avatar on the local user_info table through
 * DbHelper. It closes its cursor before returning.
 */
package net.zalneria.app.rongim;

import android.database.Cursor;
import android.net.Uri;

import net.zalneria.app.common.DbHelper;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

/**
 * 融云事件监听：连接成功后设置用户信息提供者（名称和头像取自本地联系人表）
 */
public class RongCloudEvent implements RongIM.UserInfoProvider {

	private static RongCloudEvent mRongCloudInstance;

	/**
	 * Lazily creates the single instance; synchronized so two threads calling at once cannot each
	 * build their own.
	 */
	public static synchronized RongCloudEvent getInstance() {
		if (mRongCloudInstance == null)
			mRongCloudInstance = new RongCloudEvent();
		return mRongCloudInstance;
	}

	/**
	 * 连接成功后设置的监听
	 */
	public void setOtherListener() {
		// The second argument true asks RongIM to cache the user info this provider returns.
		RongIM.setUserInfoProvider(this, true);
	}

	@Override
	public UserInfo getUserInfo(String userId) {
		Cursor cur = DbHelper.getInstance(RongContext.getInstance()).getReadableDatabase().rawQuery(
				"SELECT name, avatar FROM user_info WHERE uid = ?", new String[] { userId });
		try {
			// An unknown uid yields null; a null or zero-length avatar column gives a UserInfo
			// with no portrait URI instead of parsing it.
			if (cur.moveToFirst()) {
				String avatar = cur.getString(1);
				return new UserInfo(userId, cur.getString(0),
						avatar == null || avatar.length() == 0 ? null : Uri.parse(avatar));
			}
			return null;
		} finally {
			// Runs on both the found and not-found paths, so the cursor is always released.
			cur.close();
		}
	}
}

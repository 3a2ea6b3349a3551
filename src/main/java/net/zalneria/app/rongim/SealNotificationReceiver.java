/*
 * Handles RongIM push notifications, taking over only those whose object name is "TB:FeedNtf".
 * Such a message is saved through DbHelper as a FeedNtfMessage, and its own notification is posted
 * that opens Main. It then returns true so the SDK shows no default notification. Every other
 * message returns false and gets the SDK's default notification. Clicks are never intercepted.
 */
package net.zalneria.app.rongim;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import io.rong.imkit.RongContext;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import net.zalneria.app.R;
import net.zalneria.app.common.DbHelper;
import net.zalneria.app.ui.Main;

/**
 * 融云推送相关：
 * 
 * 处理收到通知和点击通知的动作。
 *
 */
public class SealNotificationReceiver extends PushMessageReceiver {

	/**
	 * 当收到通知时触发
	 * 
	 * @param mContext
	 *            接收到通知的上下文
	 * @param pushMsg
	 *            收到的通知
	 * @return 是否拦截该消息。true表示拦截此消息，既不通过融云SDK弹出默认的通知。false 表示不拦截此消息，既通过融云SDK自动弹出默认通知。
	 */
	@Override
	public boolean onNotificationMessageArrived(Context mContext, PushNotificationMessage pushMsg) {
		boolean handled = false;
		// Exact string match; any other object name leaves handled false.
		if(pushMsg.getObjectName().equals("TB:FeedNtf")) {
			//接到动态通知消息，保存到本地数据库，并自行弹出通知
			FeedNtfMessage feedNtfMsg = new FeedNtfMessage(pushMsg.getObjectName(),
					"x", "0", "", "", pushMsg.getPushContent());
			// Only the object name and push content come from the push; the other constructor
			// arguments are fixed values.
			DbHelper.getInstance(mContext).saveFeedNtf(feedNtfMsg);
			
			handled = true;

			Intent intent = new Intent(mContext, Main.class);
			// Main receives a boolean extra under the same key as the object name.
			intent.putExtra("TB:FeedNtf", true);
			// CLEAR_TOP with SINGLE_TOP reuses a Main already on top of the stack; NEW_TASK is
			// required because the start comes from a receiver, not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);

			// Request code 0 with FLAG_UPDATE_CURRENT means every feed notification shares one
			// PendingIntent whose extras are overwritten.
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// 先构建一个Builder
			Notification.Builder builder = new Notification.Builder(RongContext.getInstance());
			builder.setLargeIcon(getAppIcon())
					// 设置大图标
					.setSmallIcon(R.drawable.icon) // 设置小图标
					.setTicker("有新动态") // 设置状态栏上的文字
					.setContentTitle("TB助手") // 设置通知内容标题的文字
					.setContentText(pushMsg.getPushContent()) // 设置通知内容的文字
					.setContentIntent(pendingIntent) // 设置意图
					.setAutoCancel(true) // 自己消失
					.setDefaults(Notification.DEFAULT_ALL);// 使用系统默认的声音、振动和灯光
			// 用builder的build方法得到Notification对象
			Notification notification = builder.build();
			// 用NotificationManager的notify方法显示通知
			NotificationManager nm = (NotificationManager) RongContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 0 makes each new feed notification replace the previous one instead of
			// stacking.
			nm.notify(0, notification);
		}

		return handled;
	}

	/**
	 * 当通知被用户点击时触发
	 * 
	 * @param context
	 *            用户点击通知所在的上下文
	 * @param message
	 *            用户点击的通知
	 * @return true 表示拦截此消息， false 表示不拦截此消息
	 */
	@Override
	public boolean onNotificationMessageClicked(Context context, PushNotificationMessage message) {
		// Returning false leaves click handling to the SDK.
		return false;
	}

	/**
	 * Requires the app icon to load as a BitmapDrawable; otherwise the cast throws
	 * ClassCastException.
	 */
	private Bitmap getAppIcon() {
		BitmapDrawable bmpDraw = (BitmapDrawable) RongContext.getInstance().getApplicationInfo()
				.loadIcon(RongContext.getInstance().getPackageManager());
		return bmpDraw.getBitmap();
	}

}

/*
 * Stand-in for the RongCloud push receiver (io.rong.push.notification.PushMessageReceiver).
 * A push arrives as the broadcast io.rong.push.intent.MESSAGE_ARRIVED (MESSAGE_CLICKED when the
 * user tapped its notification) with extras "objectName" and "pushContent"; it is handed to the
 * subclass as the SDK does.
 */
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.rong.imkit.RongContext;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RongContext.init(context);
		PushNotificationMessage msg = new PushNotificationMessage(intent.getStringExtra("objectName"),
				intent.getStringExtra("pushContent"));
		if ("io.rong.push.intent.MESSAGE_CLICKED".equals(intent.getAction()))
			onNotificationMessageClicked(context, msg);
		else
			onNotificationMessageArrived(context, msg);
	}

	public abstract boolean onNotificationMessageArrived(Context context, PushNotificationMessage message);

	public abstract boolean onNotificationMessageClicked(Context context, PushNotificationMessage message);
}

/*
 * Handles the daily reminder alarm broadcast by posting a medicine-time notification that opens
 * Main when tapped. It does nothing unless the stored user.isRememberMe property parses as true
 * and the intent action equals the clock alert action. The notification is built with full
 * defaults, then setAlarmParams rewrites its sound, vibration and light settings to follow the
 * current ringer mode before it is posted.
 */
package net.zalneria.app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import net.zalneria.app.AppContext;
import net.zalneria.app.R;
import net.zalneria.app.common.LocalDateUtil;

/**
 *declare:
 *每天一次的闹钟提醒
 */
public class CLockBroadCastReceiver extends BroadcastReceiver{
	// 定义Notification ID
	  private final static int MEDICINE_NOTIFICATION_ID =	R.layout.frame_records_lst;
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ClockBroad", LocalDateUtil.getCurrTimeStr());
		// Boolean.parseBoolean returns false for null or any text other than true, ignoring case,
		// so a missing property also suppresses the reminder.
		boolean isRem= Boolean.parseBoolean(((AppContext) context.getApplicationContext()).getProperty("user.isRememberMe"));
		if (!isRem) {
			return;
		}
		String ACTION_NAME = intent.getAction();
		// 吃药闹钟的action
      if ("net.zalneria.app.action.clock_alert".equals(ACTION_NAME)) {
    	  notification(context,MEDICINE_NOTIFICATION_ID,"该吃药啦", "请遵医嘱按时吃药哦！");

      }
	}

	/** 发送吃药提醒通知 */
	@SuppressWarnings("deprecation")
	private void notification(Context context, int notifyId,String tickerText,String notictContent) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String contentTitle = "TB助手";
		String contentText = notictContent;
		Intent intent = new Intent(context, Main.class); // 点击该通知后要跳转的Activity
		intent.putExtra("NOTICE", true);
		// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP removes
		// activities above an existing Main, and the NOTICE extra marks the launch as coming from
		// this reminder.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every alert reuse one PendingIntent and
		// refresh its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context,0, intent,PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setContentIntent(contentIntent);
		builder.setTicker(tickerText);
		builder.setWhen(System.currentTimeMillis());
		builder.setPriority(Notification.PRIORITY_DEFAULT); // 设置该通知优先级
		builder.setAutoCancel(true);// 点击后默认自动清除
		builder.setOngoing(false);
		builder.setDefaults(Notification.DEFAULT_ALL); // 声音、闪光、震动一齐设置上
		builder.setSmallIcon(R.drawable.icon);
		Notification notification = builder.build();
		
		// Must run after build() and before notify(), since it edits public fields of the built
		// Notification.
		setAlarmParams(context, notification);
		// A fixed id means a new alert replaces any earlier one still showing instead of stacking
		// beside it.
		notificationManager.notify(notifyId, notification);
	}

	private void setAlarmParams(Context context, Notification notification) {
		AudioManager volMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		Log.i("BroadCast", "RingerMode: " + volMgr.getRingerMode());
		switch (volMgr.getRingerMode()) {
			// Silent mode clears the explicit sound and vibration pattern and adds the light
			// default.
			case AudioManager.RINGER_MODE_SILENT:// 静音模式 0
				notification.sound = null;
				notification.vibrate = null;
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:// 震动模式 1
				notification.sound = null;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				break;
			 case AudioManager.RINGER_MODE_NORMAL:// 正常模式 2
					// Normal mode discards the DEFAULT_ALL set by the builder and supplies its own
					// values: wait 100 ms, vibrate 250 ms, pause 100 ms, vibrate 500 ms, plus a
					// red light blinking 500 ms on and 500 ms off.
					notification.defaults = 0;
					long[] vibratez = { 100, 250, 100, 500 };// 停止 开启 停止 开启
					notification.vibrate = vibratez;
					   // 设置notification的各个参数
			        notification.ledARGB = Color.RED; // 控制亮灯颜色
			        notification.ledOnMS = 500; // 亮灯的时间, 在这个时间内，灯是亮的
			        notification.ledOffMS = 500; // 灭灯的时间, 在这个时间内，灯是灭的
			        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			        
			        // 给notification添加声音文件
			        if(((AppContext)context.getApplicationContext()).isAppSound()){
			        	notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.medicine_alert);
			        }
			        
			        
			    break;

		}
		// Auto-cancel is set on the raw flags after the switch, so it holds in every ringer mode,
		// including any not listed.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Log.i("BroadCast", "defaults:" + notification.defaults + " flag:"	+ notification.flags);
	}

}

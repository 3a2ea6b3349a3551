package net.zalneria.app.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import net.zalneria.app.R;
import net.zalneria.app.ui.Main;

/**
 * 前台服务，每5分钟发送一次提醒广播。
 *
 */
public class AlarmService extends Service{
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the intent can be null; here it is only logged.
        Log.i("Service", "Service start id "
                + startId + ": " + intent);
        
        setServiceForeground();
        
        //每5分钟发送一次提醒广播
        setReminder(true);

        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY; // run until explicitly stopped.
    }

	@Override
	public void onDestroy() {
		//服务被销毁时重新启动
		Log.i("Service", "Service restart");
		// Restarts the service whenever it is destroyed, so stopService alone does not keep it
		// stopped.
		Intent intent = new Intent(this, AlarmService.class);
		startService(intent);
	}
    
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        AlarmService getService() {
            return AlarmService.this;
        }
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Set the alarm to start at the beginning of the current hour and repeat every 5 minutes.
     * @param enabled true to schedule the alarm, false to cancel it
     */
    private void setReminder(boolean enabled) {
        AlarmManager am =(AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("net.zalneria.app.action.clock_alert");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in packages that
        // are in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (enabled) {
            Time time = new Time();
            time.setToNow();
            // Zeroes seconds and minutes, so the first trigger is the start of the current hour,
            // e.g. 14:37 becomes 14:00. That time is already past, so the first alarm fires right
            // away.
            time.set(0, 0, time.hour, time.monthDay, time.month, time.year);

            // Schedule the alarm!
            am.cancel(pendingIntent);
            // 300000 ms is 5 minutes. RTC_WAKEUP wakes the device for each alarm.
            am.setRepeating(AlarmManager.RTC_WAKEUP, time.toMillis(true), 300000L, pendingIntent);
        } else {
            // Cancel the alarm.
            am.cancel(pendingIntent);            
        }
    }
    
    /**
     * 以前台的形式启动service，让其不易被系统杀掉。
     */
    private void setServiceForeground() {
    	Intent notificationIntent = new Intent(this, Main.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new Notification.Builder(getApplicationContext())
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.app_slogan))
				.setContentIntent(pendingIntent)
				.setTicker(getText(R.string.app_slogan))
				.setWhen(System.currentTimeMillis())
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setAutoCancel(true)
				.setOngoing(false)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.icon)
                .build();
        // startForeground needs a non-zero id; the layout resource id serves as one.
        startForeground(R.layout.main, notification);   
    }
    
}

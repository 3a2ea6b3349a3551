/*
 * startMessageService sets a repeating RTC_WAKEUP alarm that starts this service every ten
 * minutes, and stopMessageService cancels that same alarm. Each start asks
 * TcpSender.mMessageSender to schedule a hello message. Both helpers act only when
 * SDKSetting.IS_MEMO_APP is true.
 */
package com.jalrafen.sdk.support.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.jalrafen.sdk.core.app.AccountManager;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.net.tcp.TcpSender;

/**
 * 用于定时轮询服务器上的消息
 */
public class MessageService extends Service {
    /**
     * Used as the intent action in both start and stop, so their PendingIntents match.
     */
    public static final String MESSAGE_ACTION = MessageService.class.getName();
    private static final String LOG_TAG = MessageService.class.getSimpleName();
    public AccountManager mAccountManager = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        LogUtils.d(LOG_TAG, String.format("onStartCommand: %d", startId));
        TcpSender.mMessageSender.scheduleHelloMsg();
        // Not sticky, so the system does not restart the service after its process is killed; the
        // next alarm starts it again.
        return START_NOT_STICKY;
    }

    public static void startMessageService(Context context) {
        if (SDKSetting.IS_MEMO_APP && context != null) {
            Intent intent = new Intent(context, MessageService.class);
            intent.setAction(MESSAGE_ACTION);
            LogUtils.d(LOG_TAG, "startMessageService");
            // Start and stop both use the same request code (the hash of the simple class name),
            // the same component and the same action. That lets stopMessageService rebuild an
            // equal PendingIntent, which is what alarm.cancel needs.
            PendingIntent pi = PendingIntent.getService(context,
                    MessageService.class.getSimpleName().hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // First trigger ten minutes from now.
            long startTime = System.currentTimeMillis() + 1000 * 60 * 10;
            AlarmManager alarm = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // The interval is 1000 * 60 * 10 = 600000 ms. Calling this again with the matching
            // PendingIntent replaces the earlier alarm rather than adding a second one.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, startTime,
                    1000 * 60 * 10, pi);
        }
    }

    public static void stopMessageService(Context context) {
        if (SDKSetting.IS_MEMO_APP) {
            LogUtils.i(LOG_TAG, "stopMessageService");
            Intent intent = new Intent(context, MessageService.class);
            intent.setAction(MESSAGE_ACTION);
            PendingIntent pi = PendingIntent.getService(context,
                    MessageService.class.getSimpleName().hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pi);
        }
    }

}

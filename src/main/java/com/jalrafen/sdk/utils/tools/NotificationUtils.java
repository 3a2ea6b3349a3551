/*
 * Posts system notifications through NotificationCompat and cancels them as a group. The three
 * public show methods differ only in the sound they attach: none, a calling tone, or an alarm tone
 * from the app's raw resources. All of them go through doShowNotification, which decides whether
 * to post, builds the notification and posts it under the caller's groupId. Each posted id is
 * added to a shared queue, which also holds ids 0 to 5 from class load, and doHideNotification
 * walks that queue to cancel every id in it.
 */
package com.jalrafen.sdk.utils.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getSimpleName();
    public static int SELF_NOTIFICATION = 0;
    public static int ADD_FRIEND_NOTIFICATION = 1;
    public static int FRIEND_MISS_NOTIFICATION = 2;

    /**
     * Ids that doHideNotification cancels. It is a concurrent queue, so posting on one thread
     * while cancelling on another does not throw. Ids are added on every post and never removed,
     * so a reused id appears more than once and is simply cancelled again.
     */
    private static ConcurrentLinkedQueue<Integer> mGroupIdList = new ConcurrentLinkedQueue<>();

    static {
        // Seeds ids 0 through 5, six entries, so a hide call cancels them even if nothing was
        // posted in this process.
        for(int idx = 0; idx <= 5; ++idx) {
            mGroupIdList.add(idx);
        }
    }

    public static void doShowAlertNotification(int groupId, Intent intent, int requestCode, String title, String content) {
        doShowNotification(groupId, intent, requestCode, title, content, null);
    }

    public static void doShowCallingNotification(int groupId, Intent intent, int requestCode, String title, String content) {
        // Builds an android.resource URI from the package name and the raw resource id, so the
        // tone must be packaged in this app's raw resources.
        Uri sound = Uri.parse("android.resource://" + BaseApplication.getContext().getPackageName() + "/" + R.raw.xlj_audio_calling );
        doShowNotification(groupId, intent, requestCode, title, content, sound);
    }

    public static void doShowAlarmNotification(int groupId, Intent intent, int requestCode, String title, String content) {
        Uri sound = Uri.parse("android.resource://" + BaseApplication.getContext().getPackageName() + "/" + R.raw.xlj_audio__alarm_alert );
        doShowNotification(groupId, intent, requestCode, title, content, sound);
    }

    private static void doShowNotification(int groupId, Intent intent, int requestCode, String title, String content, Uri sound) {

        // Posts only when there is no intent, the intent has no action, the action is the alarm
        // service action named here, or an account is logged in. Any other action while logged out
        // is only logged and dropped. Short-circuiting means getAction is never called on a null
        // intent.
        if (intent==null|| StringUtils.isEmpty(intent.getAction())||intent.getAction().equals("com.jalrafen.project.service.AlarmServiceExtra.Noti")|| BaseApplication.mQQCore.mAccountManager.isHasLogin()){

            LogUtils.i(TAG, "doShowNotification: title:" + title + ",content:" + content);
            // With FLAG_UPDATE_CURRENT, a later call with the same requestCode and an equal intent
            // updates the extras of the existing PendingIntent instead of creating a new one. A
            // null intent leaves the notification with no tap action.
            PendingIntent notificationPendingIntent = intent == null ? null : PendingIntent.getActivity(BaseApplication.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews mRemoteViews = new RemoteViews(BaseApplication.getContext().getPackageName(),
                    R.layout.notification_iayout);
            mRemoteViews.setTextViewText(R.id.noti_title, content);
            mRemoteViews.setTextViewText(R.id.noti_time, TimeUtils.getTime((int) (System.currentTimeMillis() / 1000)));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApplication.getContext());
            builder = builder.setWhen(System.currentTimeMillis())
                    .setTicker(content)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setVibrate(new long[]{0, 300, 500, 700})
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(true)
                    .setContentIntent(notificationPendingIntent)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.notification_smallicon)
                    .setAutoCancel(true);
            // Without a sound URI, the defaults add only lights, so alert notifications make no
            // sound and only vibrate.
            if (sound != null) {
                builder.setSound(sound);
            }
            // The icon chosen here overrides the one set in the chain. From Lollipop on, the icon
            // is also paired with an accent colour from resources.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.notification_icon);
            } else {
                builder.setSmallIcon(R.drawable.notification_smallicon);
                builder.setColor(BaseApplication.getContext().getResources().getColor(R.color.notify_bg));
            }
            Notification notify = builder.build();
            // This assignment replaces every flag the builder computed, so the posted notification
            // carries only show-lights and auto-cancel.
            notify.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            NotificationManager mNotificationManager = (NotificationManager) BaseApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id that is already showing replaces that notification instead of
            // adding a second one.
            mNotificationManager.notify(groupId, notify);
            mGroupIdList.add(groupId);
        }else{
            LogUtils.i(TAG, "doShowNotification: title:alreay unregister");
        }
    }

    public static void doHideNotification() {
        NotificationManager mNotificationManager = (NotificationManager) BaseApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mGroupIdList != null) {
            for (Integer gourpId : mGroupIdList) {
                mNotificationManager.cancel(gourpId);
            }
        }
    }

}

/*
 * Runs as a foreground service whose notification opens MainActivity. Foreground mode is entered
 * once in onCreate and left in onDestroy. Every start command also spawns a background thread that
 * logs the shared counter i once a second. Binding returns no binder.
 */
package com.jalrafen.sdk.utils.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.ui.feature.main.MainActivity;

public class TestService extends Service {

    /**
     * Notification id shared by startForeground and stopForeground.
     */
    private static int NOTIFY_FAKEPLAYER_ID = 5577757;

    private int i;

    @Override
    public void onCreate() {
        LogUtils.e("TestService", "ggz+onCreate");
        super.onCreate();
        // Calls the private no-argument overload below, which builds the notification and enters
        // foreground mode before any start command runs.
        startForeground();
    }

    @Override
    public void onDestroy() {
        LogUtils.e("TestService", "ggz+onDestroy");
        // true also removes the notification posted under NOTIFY_FAKEPLAYER_ID.
        stopForeground(true);
        LogUtils.e("TestService", "ggz+stopForeground(true);");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.e("TestService", "ggz+onBind");
        // A null binder means bind requests get no interface to call.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.e("TestService", "ggz+onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.e("TestService", "ggz+onStartCommand");

        // Each start command adds another thread that loops with no exit condition. All of these
        // threads increment the same unsynchronized field i. An interrupt only prints a stack
        // trace, and the loop then continues.
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (true) {
                    LogUtils.e("TestService", "ggz+onStartCommand(Intent intent, int flags, int startId) {i:" + i++);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();


        // Uses the base class's default restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }


    private void startForeground() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on the task instead of
        // stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

        Notification myNotify = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)         // the status icon
                .setTicker("Ticker")  // the status text
                .setContentTitle(getString(R.string.app_name))  // the label of the entry
                .setContentIntent(pi)
                .build();

        // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all action.
        myNotify.flags |= Notification.FLAG_NO_CLEAR; //Do not clear the notification
        startForeground(NOTIFY_FAKEPLAYER_ID, myNotify);
        LogUtils.e("TestService", "ggz+startForeground");
    }
}

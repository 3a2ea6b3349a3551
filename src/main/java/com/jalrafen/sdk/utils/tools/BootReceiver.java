/*
 * Sets the static isBoot flag when the system's boot-completed broadcast arrives; other broadcasts
 * leave it unchanged.
 */
package com.jalrafen.sdk.utils.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机广播：标记本次进程由开机启动
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Held only in memory: it starts false in every new process, and nothing here sets it back to
     * false.
     */
    public static boolean isBoot = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            isBoot = true;
        }
    }
}

/*
 * Gathers app and process facts: foreground state comes from the shared AppLifecycleManager
 * instance, a process name is found by scanning the running processes for a pid, and a BuildConfig
 * constant is read by reflection.
 */
package com.jalrafen.sdk.utils.tools;

import android.app.ActivityManager;
import android.content.Context;

import com.jalrafen.sdk.core.app.AppLifecycleManager;

import java.lang.reflect.Field;
import java.util.List;

public class AppInfoUtils {

    /**
     * 应用是否有界面在前台
     */
    public static boolean isAppRunningForeground(Context context) {
        return AppLifecycleManager.getInstance().isRunningForeground();
    }

    public static String getProcessName(Context context, int pid) {
        // Returns null when the activity service is missing, when the process list is null, or
        // when no running process has the given pid.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 读取 packageName.BuildConfig 的静态字段，没有时返回 null
     */
    public static Object getBuildConfigValue(String packageName, String fieldName) {
        try {
            // Any failure is caught and gives null: a missing class, a missing or non-public
            // field, or an instance field read with a null target. That is the same result as a
            // static field whose value is null.
            Class<?> clazz = Class.forName(packageName + ".BuildConfig");
            Field field = clazz.getField(fieldName);
            return field.get(null);
        } catch (Exception e) {
            return null;
        }
    }
}

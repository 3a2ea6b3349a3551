/*
 * Keeps a debug-only singleton that stores, in private shared preferences, whether the logcat
 * viewer is enabled, and shows or closes the viewer to match. init creates the instance only when
 * SDKSetting.IS_DEBUG_VERSION is true, so in other builds getInstance returns null.
 */
package com.jalrafen.sdk.memobox.debug;

import android.content.Context;
import android.content.SharedPreferences;

import com.fatangare.logcatviewer.utils.LogcatViewer;
import com.jalrafen.sdk.core.constants.SDKSetting;

public class MemoDebugManager {
    private static MemoDebugManager INSTANCE;
    private Context context;
    public static final String MEMO_DEBUG_PREFERENCES = "MEMO_DEBUG_PREFERENCES";
    public static final String PRE_LOGCAT_ENABLE = "PRE_LOGCAT_ENABLE";
    private SharedPreferences debugPreferences;

    private MemoDebugManager(Context context) {
        debugPreferences = context.getSharedPreferences(MEMO_DEBUG_PREFERENCES, Context.MODE_PRIVATE);
        this.context = context.getApplicationContext();
        if (isLogcatEnable()) {
            LogcatViewer.showLogcatLoggerView(context);
        }
    }

    public static MemoDebugManager getInstance() {
        return INSTANCE;
    }

    /**
     * In a debug build, a second call throws IllegalAccessError rather than replacing the existing
     * instance.
     */
    public static void init(Context context) {
        if (SDKSetting.IS_DEBUG_VERSION) {
            if (INSTANCE != null) throw new IllegalAccessError("init Twice?");
            INSTANCE = new MemoDebugManager(context);
        }
    }

    public boolean isLogcatEnable() {
        return debugPreferences.getBoolean(PRE_LOGCAT_ENABLE, false);
    }

    public void setLogcatEnable(boolean enable) {
        // The flag is saved asynchronously with apply before the viewer is toggled, and the
        // constructor reads it back so the viewer reopens on the next init.
        debugPreferences.edit().putBoolean(PRE_LOGCAT_ENABLE, enable).apply();
        if (enable) {
            LogcatViewer.showLogcatLoggerView(context);
        } else {
            LogcatViewer.closeLogcatLoggerView(context);
        }
    }
}

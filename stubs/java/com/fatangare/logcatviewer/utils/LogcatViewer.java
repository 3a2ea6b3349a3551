// Stand-in for the on-screen logcat viewer library com.fatangare.logcatviewer (not on Maven Central):
// only the two calls MemoDebugManager makes. It keeps whether the viewer is shown.
package com.fatangare.logcatviewer.utils;

import android.content.Context;

public class LogcatViewer {

    private static boolean shown;

    public static void showLogcatLoggerView(Context context) {
        shown = true;
    }

    public static void closeLogcatLoggerView(Context context) {
        shown = false;
    }

    public static boolean isShown() {
        return shown;
    }
}

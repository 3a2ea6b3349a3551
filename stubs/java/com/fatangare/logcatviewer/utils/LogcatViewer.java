// Stand-in for the on-screen logcat viewer library com.fatangare.logcatviewer (not on Maven Central):
// only the two calls MemoDebugManager makes. There is no on-screen viewer here, so they do nothing.
package com.fatangare.logcatviewer.utils;

import android.content.Context;

public class LogcatViewer {

    public static void showLogcatLoggerView(Context context) {
    }

    public static void closeLogcatLoggerView(Context context) {
    }
}

/*
 * Relaunches the host app's launch activity with FLAG_ACTIVITY_CLEAR_TOP, then finishes the
 * calling activity even when the package has no launch intent.
 */
package com.evrodor.dingbox.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Leaves the Ding box screens for the host app.
 */
public class IntentUtils {

    public static void startUserCenter(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
        activity.finish();
    }
}

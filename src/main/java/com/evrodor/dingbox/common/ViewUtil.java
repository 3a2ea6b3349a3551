package com.evrodor.dingbox.common;

import android.content.Context;

/**
 * Unit conversion for views.
 */
public class ViewUtil {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}

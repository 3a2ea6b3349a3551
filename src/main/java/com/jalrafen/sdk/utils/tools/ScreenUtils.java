/*
 * Converts dp and sp to pixels with the context's display metrics, reads the status bar height
 * from the framework resources, and hides the soft keyboard for a view.
 */
package com.jalrafen.sdk.utils.tools;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ScreenUtils {

    public static DisplayMetrics screenDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dip2px(Context context, float dip) {
        // Adds 0.5 before truncating, so the result is rounded: 10dp at density 2.75 gives 27.5 +
        // 0.5 = 28 px.
        return (int) (dip * screenDisplayMetrics(context).density + 0.5f);
    }

    public static int getDipValue(Context context, float dip) {
        // Truncates instead of rounding, so 10dp at density 2.75 gives 27 px, one less than
        // dip2px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, screenDisplayMetrics(context));
    }

    public static int getSpValue(Context context, float sp) {
        // sp uses the scaled density, so the user's font size setting changes the result.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, screenDisplayMetrics(context));
    }

    public static int getStatusHeight(Context context) {
        // Looks up the framework's status_bar_height dimension by name and returns 0 when it
        // cannot be found.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void hideSoftInputFromWindlw(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing without an input method service or a view; the view must be attached to a
        // window to have a token.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

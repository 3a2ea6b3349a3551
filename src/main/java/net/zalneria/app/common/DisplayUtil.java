/*
 * Converts dp and sp values to pixels using the display density and scaled density, rounding to
 * nearest; for example, 10dp at density 2.75 gives 28px.
 */
package net.zalneria.app.common;

import android.content.Context;

/**
 * dp、sp 与 px 的换算
 */
public class DisplayUtil {

	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}
}

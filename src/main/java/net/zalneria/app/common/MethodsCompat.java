/*
 * Thin wrappers over dialog builders and view calls; the two-argument builder picks the Holo light
 * or dark theme by flag, and the rest pass straight through.
 */
package net.zalneria.app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * 不同系统版本的兼容方法
 */
public class MethodsCompat {

	public static AlertDialog.Builder getInfoAlertDialogBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}

	/**
	 * @param light 是否使用浅色主题
	 */
	public static AlertDialog.Builder getInfoAlertDialogBuilder(Context context, boolean light) {
		return new AlertDialog.Builder(context, light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK);
	}

	public static void setCompatCropToPadding(ImageView iv) {
		iv.setCropToPadding(true);
	}

	public static void setCompatLayoutListener(View view, View.OnLayoutChangeListener listener) {
		// Listeners accumulate, so each call adds another one rather than replacing the last.
		view.addOnLayoutChangeListener(listener);
	}
}

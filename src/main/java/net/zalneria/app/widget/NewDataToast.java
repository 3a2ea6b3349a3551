/*
 * Builds a short toast placed near the top of the screen and, when asked, plays a beep at once
 * through one shared ToneGenerator.
 */
package net.zalneria.app.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 新数据提示：顶部显示的Toast，可带提示音
 */
public class NewDataToast {

	private static ToneGenerator sTone;

	public static Toast makeText(Context context, CharSequence text, boolean isSound) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 80);
		if (isSound) {
			if (sTone == null) {
				// Created on first use and reused by every later call.
				sTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
			}
			sTone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
		}
		return toast;
	}
}

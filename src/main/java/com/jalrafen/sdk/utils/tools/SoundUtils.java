/*
 * Holds one process-wide SoundPoolTools for the next-alert sound; init creates it and play uses
 * it.
 */
package com.jalrafen.sdk.utils.tools;

import android.content.Context;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;

public class SoundUtils {

    private static final String TAG = SoundUtils.class.getSimpleName();

    private static SoundPoolTools mSoundPoolTools;

    /**
     * Must run before play. Calling it again replaces the tool with a new pool.
     */
    public static void init(Context context) {
        initSoundPoolTools(context);
    }

    private static void initSoundPoolTools(Context context) {
        LogUtils.i(TAG, "initSoundPoolTools ");
        mSoundPoolTools = new SoundPoolTools(context, R.raw.xlj_audio__next_alert);
    }

    public static void play(int id) {
        // Throws NullPointerException if init has not run. Repeated calls are throttled as in
        // SoundPoolTools.
        mSoundPoolTools.play();
    }
}

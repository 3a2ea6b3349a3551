package com.evrodor.dingbox.utils;

import android.content.Context;

import java.io.File;

/**
 * Where the recorded reminder voices are kept.
 */
public class StorageUtils {

    public static File getAudioDir(Context context) {
        File dir = new File(context.getFilesDir(), "audio");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}

/*
 * Wraps one MediaPlayer built from either a raw resource id or a file path. Playback can be
 * started and set to loop, and it ends with a stop that also releases the player.
 */
package com.jalrafen.sdk.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.jalrafen.sdk.core.app.BaseApplication;

import java.io.File;

public class PlayUtils {
    private MediaPlayer mMediaPlayer;
    private Context mContext;


    /**
     * MediaPlayer.create prepares the player synchronously, and it returns null if the source
     * cannot be opened, so later calls would then fail.
     */
    private void init(Context context, Uri uri) {
        mContext = context;
        mMediaPlayer = MediaPlayer.create(mContext, uri);
    }

    public PlayUtils(Context context, int resId) {
        Uri uri = Uri.parse("android.resource://" + BaseApplication.getContext().getPackageName() + "/" + resId);
        init(context, uri);
    }

    public PlayUtils(Context context, String filePath) {
        File mPlayFile = new File(filePath);
        // The absolute path is passed as a scheme-less URI.
        Uri uri = Uri.parse(mPlayFile.getAbsolutePath());
        init(context, uri);
    }

    public void setIsLoop(boolean isLoop) {
        if (isLoop) {
            mMediaPlayer.setLooping(true);
            // The completion listener restarts the same player; passing false clears both the
            // looping flag and this listener.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mMediaPlayer.start();
                }
            });
        } else {
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setOnCompletionListener(null);
        }
    }

    public void play() {
        mMediaPlayer.start();
    }

    /**
     * After stop the player is released, and this instance can not be started again.
     */
    public void stop() {
        mMediaPlayer.stop();
        mMediaPlayer.release();
    }
}

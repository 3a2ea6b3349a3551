/*
 * Wraps a SoundPool that loads one raw sound at construction and plays it. One play method is
 * throttled for repeated triggers; the other overload takes full parameters and is not throttled.
 */
package com.jalrafen.sdk.utils.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPoolTools {

    private SoundPool mSoundPool;
    private int mSoundID;

    /**
     * @param soundId  R.raw.
     */
    public SoundPoolTools(Context context, int soundId)
    {
        // At most two streams play at once, on the system audio stream.
        mSoundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM,5);
        
        // Loading is asynchronous, so a play issued before loading finishes may produce no sound.
        mSoundID = mSoundPool.load(context, soundId, 1);
    }

    private int lastPlayTime;
    public void play()
    {
        // Compares whole seconds: a last play at second 100 blocks calls at 100 and 101 and allows
        // one at 102. lastPlayTime starts at 0, so the first call plays.
        if(((int)(System.currentTimeMillis() / 1000) - lastPlayTime) <= 1){
            return;
        }
        mSoundPool.play(mSoundID, 0.5f, 0.5f, 0, 0, 1);
        lastPlayTime = (int) (System.currentTimeMillis() / 1000);
    }

    public void play(float leftVolume, float rightVolume, int priority, int loop, float rate){
        // Bypasses the throttle and does not update lastPlayTime.
        mSoundPool.play(mSoundID, leftVolume, rightVolume, priority, loop, rate);
    }
}

/*
 * Makes a view pulse by fading between full and 0.2 opacity every 600 ms, reversing and repeating
 * until the animation is cleared or replaced; a null view is ignored.
 */
package com.jalrafen.sdk.utils.common.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationCommon {

    /**
     * 闪烁提示：透明度往复变化
     */
    public static void showWinky(Context context, View view) {
        if (view == null) {
            return;
        }
        AlphaAnimation animation = new AlphaAnimation(1f, 0.2f);
        animation.setDuration(600);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }
}

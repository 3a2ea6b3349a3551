/*
 * Scales ViewPager pages by their distance from the centre. A centred page is drawn at 1.2, and
 * the scale falls linearly to 0.8 one page away.
 */
package net.zalneria.app.widget;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 动态变更page大小的transformer
 */
public class ScalePageTransformer implements ViewPager.PageTransformer{

    public static final float MIN_SCALE = 0.8f;
    public static final float MAX_SCALE = 1.2f;

    @Override
    public void transformPage(View view, float position) {
        // The clamp keeps every page more than one page away at MIN_SCALE.
        if (position < -1){
            position = -1;
        } else if (position > 1) {
            position = 1;
        }
        float scale = MIN_SCALE;
        float factor = MAX_SCALE - MIN_SCALE;
        // For example, a position of -0.5 gives 0.8 + 0.5 × 0.4 = 1.0, and a position of 0.25
        // gives 0.8 + 0.75 × 0.4 = 1.1.
        if (position < 0) {
            scale += (1 + position) * factor;
        } else {
            scale += (1 - position) * factor;
        }

        view.setScaleX(scale);
        view.setScaleY(scale);

        // On API levels below 19, the parent is asked to lay out again after each scale change.
        if (Build.VERSION.SDK_INT < 19) {
            view.getParent().requestLayout();
        }
    }
}

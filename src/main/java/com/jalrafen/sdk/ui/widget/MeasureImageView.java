/*
 * Measures an ImageView under the same constraint on both axes.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 保持正方形的 ImageView（高度等于宽度）
 */
public class MeasureImageView extends ImageView {

    public MeasureImageView(Context context) {
        super(context);
    }

    public MeasureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height spec too, so an exact width gives the height that
        // same exact size.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

/*
 * Thin subclass of the circle image view library class that only passes on the three standard view
 * constructors, so layouts can refer to it under this package's name while all drawing stays in
 * the library.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆形头像（de.hdodenhof:circleimageview）
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

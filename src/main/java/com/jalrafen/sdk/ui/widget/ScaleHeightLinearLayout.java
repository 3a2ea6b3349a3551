/*
 * LinearLayout whose layout-params height and width are exposed as int getter and setter pairs,
 * the property form ObjectAnimator uses. Each setter writes the params and requests a new layout.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ScaleHeightLinearLayout extends LinearLayout{
    public ScaleHeightLinearLayout(Context context) {
        super(context);
    }

    public ScaleHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleHeightLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Needs layout params to be present already, from a parent or set explicitly. Constants such
     * as MATCH_PARENT are accepted as well as pixel sizes.
     */
    public void setLayoutHeight (int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        requestLayout();
    }

    /**
     * Returns the requested height from the params, not the measured one, so it can be a negative
     * constant such as WRAP_CONTENT.
     */
    public int getLayoutHeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        return params.height;
    }

    public void setLayoutWidth (int width) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        requestLayout();
    }

    public int getLayoutWidth() {
        ViewGroup.LayoutParams params = getLayoutParams();
        return params.width;
    }
}

/*
 * A LinearLayout subclass that adds no behaviour of its own; its two constructors cover creation
 * from code and from layout XML.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class InnerLayout extends LinearLayout {

    public InnerLayout(Context context) {
        super(context);
    }

    public InnerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

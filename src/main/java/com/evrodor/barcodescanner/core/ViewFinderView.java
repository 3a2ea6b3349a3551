package com.evrodor.barcodescanner.core;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The scanner's framing view, handed on to me.dm7.barcodescanner's.
 */
public class ViewFinderView extends me.dm7.barcodescanner.core.ViewFinderView implements IViewFinder {

    public ViewFinderView(Context context) {
        super(context);
    }

    public ViewFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

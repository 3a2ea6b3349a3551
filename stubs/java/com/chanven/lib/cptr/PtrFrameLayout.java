// Stand-in for the pull-to-refresh library com.chanven.lib:cptr (JCenter only, not on Maven Central): the members the Ding box search screens call.
package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Frame holding a content view. There is no pull-down gesture here, so the handler is never asked to refresh. */
public class PtrFrameLayout extends FrameLayout {

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPtrHandler(PtrHandler handler) {
    }
}

// Stand-in for the pull-to-refresh library com.chanven.lib:cptr (JCenter only, not on Maven Central): the members the Ding box search screens call.
package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Frame holding a content view; a refresh starts when the handler allows it. */
public class PtrFrameLayout extends FrameLayout {

    protected PtrHandler ptrHandler;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPtrHandler(PtrHandler handler) {
        this.ptrHandler = handler;
    }

    /** Pull-down: asks the handler, then starts its refresh. */
    public void autoRefresh() {
        if (ptrHandler != null && ptrHandler.checkCanDoRefresh(this, getChildCount() > 0 ? getChildAt(0) : null, null)) {
            ptrHandler.onRefreshBegin(this);
        }
    }
}

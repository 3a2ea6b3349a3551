/*
 * Reports each touch-down that reaches this layout to an optional Handler before the children see
 * it, without changing how touches are routed. A caller registers the handler with
 * setChildViewHandler, and on ACTION_DOWN the layout sends it message what 1.
 */
package net.zalneria.app.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CallBackRelativeLayout extends RelativeLayout {

	/**
	 * Null until setChildViewHandler is called, and while it is null touch-downs are not reported.
	 */
	private Handler childViewHandler;
	public CallBackRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CallBackRelativeLayout(Context context){
		super(context);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
	        case MotionEvent.ACTION_DOWN:
	            if(childViewHandler != null){
	            	// obtainMessage sets the message's target to childViewHandler, so sendMessage
	            	// delivers it on that handler's thread.
	            	Message msg = childViewHandler.obtainMessage();
	    	        msg.what = 1;
	    	        // The handler receives what 1 with a copy of the event as obj.
	    	        msg.obj = MotionEvent.obtain(ev);
	    	        childViewHandler.sendMessage(msg);
	            }
	            break;
		}
		// Interception is left to RelativeLayout, so the notification does not change which view
		// receives the gesture.
		return super.onInterceptTouchEvent(ev);
	}
	public void setChildViewHandler(Handler childHandler) {
        this.childViewHandler = childHandler;
    }
}

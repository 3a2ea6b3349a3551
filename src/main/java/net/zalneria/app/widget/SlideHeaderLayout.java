/*
 * Stops the view two levels up from intercepting a gesture that starts in this layout while
 * slideCount is above zero. The layout lifts that request when the gesture ends with up or cancel.
 * disallowParent records that a request was made, so it is released once and only after it was
 * set.
 */
package net.zalneria.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public class SlideHeaderLayout extends RelativeLayout {
	
    /**
     * Set through setSlideCount. Zero or a negative count leaves the grandparent's interception
     * untouched.
     */
    private int slideCount = 0;
    private boolean disallowParent = false;
	
    public SlideHeaderLayout(Context context) { 
    	super(context); 
    }  
    
    public SlideHeaderLayout(Context context, AttributeSet attrs) { 
    	super(context, attrs); 
    }
    
    public void setSlideCount(int count) {
    	slideCount = count;
    }
    
    @Override  
    public boolean dispatchTouchEvent(MotionEvent ev) { 
    	int action = ev.getAction();  
        // The raw action is compared, so the down and up events of additional fingers match no
        // case.
        switch (action) {  
            case MotionEvent.ACTION_DOWN:  
            	if(slideCount > 0) {  
            		// getParent() must not be null here, so the layout has to be attached to a
            		// parent when a touch arrives.
            		ViewParent grandparent = getParent().getParent();
            		if(grandparent != null) {
            			grandparent.requestDisallowInterceptTouchEvent(true);
            			disallowParent = true;
            		}
            	}
                break;  
            case MotionEvent.ACTION_UP:  
            case MotionEvent.ACTION_CANCEL:  
            	if(disallowParent) {
            		ViewParent grandparent = getParent().getParent();
            		if(grandparent != null) {
            			grandparent.requestDisallowInterceptTouchEvent(false);
            			disallowParent = false;
            		}
            	}
            	break;
        }
        // Children still receive every event through the normal dispatch.
        return super.dispatchTouchEvent(ev); 
    }  
}

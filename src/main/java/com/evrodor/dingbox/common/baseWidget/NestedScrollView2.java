/*
 * Scroll view that decides, for each touch event before normal dispatch, whether its parent may
 * intercept the gesture. It claims the gesture on press and releases it on lift or cancel. In
 * between, it hands the gesture to the parent only for a clearly vertical drag that pulls down
 * while the content is already at its top.
 */
package com.evrodor.dingbox.common.baseWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class NestedScrollView2 extends ScrollView{

    private int lastY;
    private int downX,downY;
    private int touchSlop;

    public NestedScrollView2(Context context) {
        super(context);
        initTouchSlop();
    }

    public NestedScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    public NestedScrollView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouchSlop();
    }



    private void initTouchSlop(){
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int y = (int) ev.getY();
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // lastY still holds the previous event's y, because it is updated only after the
                // switch; a deltaY above 0 means this step moved down.
                int deltaY = y - lastY;
                // Moves within the slop, or more horizontal than vertical, leave the earlier
                // request unchanged. With slop 16 and a press at y 100, a move to y 130 with 5 px
                // sideways drift lets the parent intercept if scroll is 0 and this step went down.
                if (Math.abs(ev.getY()-downY)>touchSlop
                        && Math.abs(ev.getY()-downY)>Math.abs(ev.getX()-downX)
                        ) {
                    if (getScrollY() == 0 && deltaY > 0) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    } else {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        lastY = y;
        return super.dispatchTouchEvent(ev);
    }


}

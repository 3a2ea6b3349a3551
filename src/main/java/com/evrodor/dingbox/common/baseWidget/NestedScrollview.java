/*
 * Scroll view whose single child container is measured again, after the normal pass, to exactly
 * the scroll view's height instead of its content height. Inflation calls findViews, which takes
 * the container and the first two children inside it. onMeasure then relies on that container
 * already being set.
 */
package com.evrodor.dingbox.common.baseWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class NestedScrollview extends ScrollView {

    private ViewGroup container;
    private View header;
    private ScrollView scrollView;

    public NestedScrollview(Context context) {
        super(context);
        enableClipChildren();
    }

    public NestedScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
        enableClipChildren();
    }

    public NestedScrollview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        enableClipChildren();
    }

    public void enableClipChildren() {
        this.setClipChildren(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width spec comes from the container's own layout width and this view's horizontal
        // padding; an offered height of 1200 makes the container exactly 1200 tall.
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // scrollview 的 child 的高度总是 unspecific
        final int specHeight = MeasureSpec.EXACTLY;
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, specHeight);
        container.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    public void findViews(){
        container = (ViewGroup) getChildAt(0);
        header = container.getChildAt(0);
        // The container's second child must be a ScrollView, or this cast throws.
        scrollView = (ScrollView) container.getChildAt(1);
        if (container == null || header == null){
            throw new RuntimeException("both container and header should  exists");
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }
}

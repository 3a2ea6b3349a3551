package com.evrodor.dingbox.common.baseWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Takes the width of its only child, capped to the width it is offered minus padding, and the
 * child's height, each with the padding added back.
 */
public class MinWithLinearLayout extends LinearLayout{

    private View firstChild;

    public MinWithLinearLayout(Context context) {
        super(context);
    }

    public MinWithLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MinWithLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only inflated instances get this check. One built in code keeps firstChild null, and
        // onMeasure then keeps LinearLayout's result.
        if (getChildCount() != 1) {
            throw new RuntimeException("only one child allowed");
        }
        firstChild = getChildAt(0);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);

        if (firstChild == null) {
            return;
        }

        measureChild(firstChild, widthMeasureSpec, heightMeasureSpec);
        int w = firstChild.getMeasuredWidth();
        int h = firstChild.getMeasuredHeight();

        // Spec 300, padding 10 and 10, and a child 320 wide give 280 plus padding, so 300. The
        // spec size is not used as a cap when the mode is unspecified.
        int pad = getPaddingLeft() + getPaddingRight();
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            w = Math.min(MeasureSpec.getSize(widthMeasureSpec) - pad, w);
        }
        setMeasuredDimension(w + pad,h + getPaddingTop() + getPaddingBottom());
    }
}

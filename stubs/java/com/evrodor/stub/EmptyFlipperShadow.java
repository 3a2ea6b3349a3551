/*
 * Host fix, not part of the app: Robolectric's ViewAnimator shadow takes showNext modulo the child
 * count and so divides by zero on an empty animator, where Android's ViewAnimator wraps round to the
 * first child and shows nothing; and its setDisplayedChild hides every child for an index past the
 * last one, where Android wraps round to the first. The Ding box SDK's plan detail calendar
 * (PlanDetailDateFragment.refreshCalendar) flips its empty ViewFlipper before it adds the week's
 * grid, and ViewAnimator.addView then shows the next child, which is the grid again.
 * src/test/resources/robolectric.properties turns it on for every run.
 */
package com.evrodor.stub;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewAnimator;

@Implements(ViewAnimator.class)
public class EmptyFlipperShadow extends ShadowViewAnimator {

    @RealObject
    private ViewAnimator animator;

    @Implementation
    @Override
    protected void showNext() {
        if (animator.getChildCount() == 0) {
            setDisplayedChild(0);
        } else {
            super.showNext();
        }
    }

    @Implementation
    @Override
    protected void setDisplayedChild(int whichChild) {
        if (whichChild >= animator.getChildCount()) {
            whichChild = 0;
        } else if (whichChild < 0) {
            whichChild = animator.getChildCount() - 1;
        }
        super.setDisplayedChild(whichChild);
    }
}

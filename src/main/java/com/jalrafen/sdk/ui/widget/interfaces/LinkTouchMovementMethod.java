/*
 * On touch down, marks the TouchableSpan under the finger as pressed and selects its text; on up
 * or cancel, clears both. Every event then goes to LinkMovementMethod for its normal link
 * handling.
 */
package com.jalrafen.sdk.ui.widget.interfaces;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 点击 TouchableSpan 时更新其按下状态
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {
    /**
     * The span pressed by the current gesture, kept from down until up or cancel so that the same
     * span is released.
     */
    private TouchableSpan mPressedSpan;

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPressedSpan = getPressedSpan(textView, spannable, event);
            if (mPressedSpan != null) {
                mPressedSpan.setPressed(true);
                Selection.setSelection(spannable, spannable.getSpanStart(mPressedSpan), spannable.getSpanEnd(mPressedSpan));
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mPressedSpan != null) {
                mPressedSpan.setPressed(false);
                mPressedSpan = null;
            }
            // The selection is removed even when no span was pressed.
            Selection.removeSelection(spannable);
        }
        // Delegating every event keeps LinkMovementMethod's click dispatch working on up.
        return super.onTouchEvent(textView, spannable, event);
    }

    private TouchableSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
        // Converts the touch to layout coordinates: x 120 with 16 px of left padding and no scroll
        // gives 104.
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        // Before the first layout pass there is no Layout to query, so no span counts as pressed.
        if (textView.getLayout() == null) {
            return null;
        }
        int line = textView.getLayout().getLineForVertical(y);
        int offset = textView.getLayout().getOffsetForHorizontal(line, x);
        // A zero-length range returns the spans covering that character offset; the first one
        // found is used.
        TouchableSpan[] spans = spannable.getSpans(offset, offset, TouchableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}

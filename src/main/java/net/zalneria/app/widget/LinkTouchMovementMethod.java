/*
 * Tracks touches on NoLineClickSpan text. Pressing marks the span under the finger as pressed and
 * selects it, moving off it cancels the press, and lifting on it fires onClick. The text view is
 * redrawn after every event so the span's pressed colours update.
 */
package net.zalneria.app.widget;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 让 NoLineClickSpan 在按下时显示按下状态，抬起时触发点击
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {

	/**
	 * Holds the span pressed since ACTION_DOWN, or null once the gesture has left it or ended.
	 */
	private NoLineClickSpan mPressedSpan;

	@Override
	public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			mPressedSpan = getPressedSpan(textView, spannable, event);
			if (mPressedSpan != null) {
				mPressedSpan.setPressed(true);
				Selection.setSelection(spannable, spannable.getSpanStart(mPressedSpan),
						spannable.getSpanEnd(mPressedSpan));
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			NoLineClickSpan touchedSpan = getPressedSpan(textView, spannable, event);
			if (mPressedSpan != null && touchedSpan != mPressedSpan) {
				mPressedSpan.setPressed(false);
				mPressedSpan = null;
				Selection.removeSelection(spannable);
			}
		} else {
			if (mPressedSpan != null) {
				mPressedSpan.setPressed(false);
				if (action == MotionEvent.ACTION_UP)
					mPressedSpan.onClick(textView);
			}
			mPressedSpan = null;
			Selection.removeSelection(spannable);
		}
		textView.invalidate();
		// Returning true consumes every event, including ones outside any span.
		return true;
	}

	private NoLineClickSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
		// Converts the touch into layout coordinates by removing the padding and adding the scroll
		// offset.
		int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
		int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
		Layout layout = textView.getLayout();
		if (layout == null)
			return null;
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		// A zero-length range returns the spans covering that offset; only the first one is used.
		NoLineClickSpan[] link = spannable.getSpans(off, off, NoLineClickSpan.class);
		return link.length > 0 ? link[0] : null;
	}
}

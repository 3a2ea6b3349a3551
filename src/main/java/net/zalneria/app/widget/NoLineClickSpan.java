/*
 * A clickable text span with no underline. It draws in pressed colours while its isPressed flag is
 * set and passes its stored object to a listener on click.
 */
package net.zalneria.app.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 无下划线的可点击文字，按下时换色、加背景（配合 LinkTouchMovementMethod）
 */
public class NoLineClickSpan extends ClickableSpan {

	public interface SpanTextClickListener {
		void onSpanTextClick(View view, Object obj);
	}

	private Object obj;
	private int normalTextColor;
	private int pressedTextColor;
	private int pressedBackgroundColor;
	/**
	 * Set by a movement method such as LinkTouchMovementMethod, and read only when the text is
	 * redrawn.
	 */
	private boolean isPressed;
	private SpanTextClickListener listener;

	public NoLineClickSpan(Object obj, int normalTextColor, int pressedTextColor, int pressedBackgroundColor) {
		this.obj = obj;
		this.normalTextColor = normalTextColor;
		this.pressedTextColor = pressedTextColor;
		this.pressedBackgroundColor = pressedBackgroundColor;
	}

	public void setOnSpanTextClickListener(SpanTextClickListener listener) {
		this.listener = listener;
	}

	public void setPressed(boolean isSelected) {
		isPressed = isSelected;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(isPressed ? pressedTextColor : normalTextColor);
		// A background colour of 0 leaves the span unhighlighted when it is not pressed.
		ds.bgColor = isPressed ? pressedBackgroundColor : 0;
		ds.setUnderlineText(false);
	}

	@Override
	public void onClick(View widget) {
		// Without a listener, a click does nothing.
		if (listener != null)
			listener.onSpanTextClick(widget, obj);
	}
}

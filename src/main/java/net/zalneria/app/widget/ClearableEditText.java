/*
 * An EditText that shows a clear icon as its right compound drawable while it holds text, and
 * empties itself when a tap ends on that icon.
 */
package net.zalneria.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import net.zalneria.app.R;

/**
 * 右侧带清除按钮的输入框：有内容时显示，点击清空
 */
public class ClearableEditText extends EditText implements TextWatcher {

	private Drawable clearDrawable;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearDrawable = getResources().getDrawable(R.drawable.btn_close);
		// setCompoundDrawables draws with the drawable's own bounds, so the bounds must be set
		// here or the icon would not show.
		clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		setClearIconVisible(false);
		addTextChangedListener(this);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] ds = getCompoundDrawables();
		// Index 2 is the right drawable; the other three are kept as they are.
		setCompoundDrawables(ds[0], ds[1], visible ? clearDrawable : null, ds[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// The hit area runs from where the right drawable zone starts to the inner edge of the
			// right padding.
			if (event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth() - getPaddingRight()) {
				setText("");
			}
		}
		return super.onTouchEvent(event);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// This also runs after setText(""), so clearing the text hides the icon.
		setClearIconVisible(s.length() > 0);
	}

	public void afterTextChanged(Editable s) {
	}
}

/*
 * A ClickableSpan whose drawing follows a pressed flag set from outside. Text always takes the
 * link colour with no underline; the background takes the press colour while pressed and the
 * normal colour otherwise. Subclasses supply onClick.
 */
package com.jalrafen.sdk.ui.widget.interfaces;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * 可点击文字：按下时显示 pressColor 背景，文字为 linkColor
 */
public abstract class TouchableSpan extends ClickableSpan {
    private final int mLinkColor;
    private final int mPressColor;
    private final int mNormalColor;
    private boolean mPressed;

    public TouchableSpan(int linkColor, int pressColor, int normalColor) {
        mLinkColor = linkColor;
        mPressColor = pressColor;
        mNormalColor = normalColor;
    }

    public void setPressed(boolean pressed) {
        mPressed = pressed;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mLinkColor);
        ds.bgColor = mPressed ? mPressColor : mNormalColor;
        ds.setUnderlineText(false);
    }
}

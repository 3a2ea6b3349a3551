/*
 * Draws a round default avatar with a uid-chosen background and an optional centred white text
 * over it. The setters return this for chaining and do not redraw, so draw() is called afterwards
 * to repaint.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jalrafen.sdk.core.constants.Constants;
import com.jalrafen.sdk.utils.tools.StringUtils;

public class DefaultCircleHeadView extends CircleImageView {
    private String name;
    private Paint mTextPaint;

    public DefaultCircleHeadView(Context context) {
        super(context);
        initPain();
    }

    public DefaultCircleHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPain();
    }

    private void initPain() {
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
    }

    /**
     * Picks the background drawable for this uid through Constants.
     */
    public DefaultCircleHeadView setUid(long uid) {
        this.setBackgroundDrawable(getResources().getDrawable(
                Constants.getDefaultAvatarDrawable(uid)));
        return this;
    }

    public DefaultCircleHeadView setName(String name) {
        // The name is stored after StringUtils.getStringSX transforms it, and that result is what
        // gets drawn.
        this.name = StringUtils.getStringSX(name);
        return this;
    }

    public void draw() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!StringUtils.isEmpty(name)) {
            // Text size is 40% of the view width, so a 100 px wide view draws at 40 px.
            mTextPaint.setTextSize((float) ((getWidth()) * 0.4));
            int baseX = (int) (canvas.getWidth() / 2 - mTextPaint.measureText(name) / 2);
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the glyphs sit centred vertically.
            int baseY = (int) (canvas.getHeight() / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2);
            canvas.drawText(name, baseX, baseY, mTextPaint);// 绘制上去字，开始未知x,y采用那只笔绘制
        }
    }
}

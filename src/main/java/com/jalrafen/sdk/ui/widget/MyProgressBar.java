/*
 * Draws a horizontal progress bar whose geometry all comes from the view's height: a gray rounded
 * track across the full width, a blue part up to the current position, and a ring (blue disc under
 * a white disc) that moves with progress and shows the percentage in its center. setMax must be
 * called before setProgress, because setProgress divides by the stored maximum to get a whole
 * percentage and then schedules a redraw. onDraw recomputes the radii on every pass, so size
 * changes need no extra call.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jalrafen.sdk.R;

/**
 * Description:    自定义进度条
 */
public class MyProgressBar extends View {

    private int progress = 0; // 当前进度值
    private float radiusOut, radiusIn;// 大圆和小圆的半径
    private float radiusDiff;// 大圆和小圆半径的差值
    private float progressHeight; // 进度条的高度
    private int currentProgress; // 当前进度百分比

    private int maxProgress;// 最大进度

    private Paint bluePaint;// 蓝色画笔
    private Paint whitePaint;// 白色画笔
    private Paint grayPaint;// 灰色画笔
    private Paint textPaint;// 文字画笔

    private Paint bluePaintFill;// 蓝色填充画笔

    public MyProgressBar(Context context) {
        super(context);
        initPain();
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPain();
    }

    public MyProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPain();
    }


    /**
     * Example: height 100 gives radiusOut 50, radiusIn 35, radiusDiff 15 and progressHeight 15, so
     * the ring is as tall as the view; radiusOut uses integer division, so height 101 also gives
     * 50.
     */
    private void initData() {
        int measuredHeight = getMeasuredHeight();
        //大圆
        radiusOut = measuredHeight / 2;
        //小圆
        radiusIn = (float) (measuredHeight * 0.35);
        //两圆半径差
        radiusDiff = radiusOut - radiusIn;
        //进度高 为view高的15%
        progressHeight = (float) (measuredHeight * 0.15);

    }

    /**
     * Stroke widths and the 30 px text size are raw pixels, not scaled by density; the default
     * style fills, so the blue paint fills shapes too.
     */
    private void initPain() {
        bluePaint = new Paint();
        bluePaint.setColor(getResources().getColor(R.color.title_bar_text_color));
        bluePaint.setStrokeWidth(5);
        bluePaint.setAntiAlias(true);

        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStrokeWidth(5);
        whitePaint.setAntiAlias(true);

        grayPaint = new Paint();
        grayPaint.setColor(getResources().getColor(R.color.basic_gray_bright));
        grayPaint.setStrokeWidth(5);
        grayPaint.setAntiAlias(true);

        bluePaintFill = new Paint();
        bluePaintFill.setStyle(Paint.Style.FILL);
        bluePaintFill.setColor(getResources().getColor(R.color.title_bar_text_color));
        bluePaintFill.setStrokeWidth(1);
        bluePaintFill.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.title_bar_text_color));
        textPaint.setTextSize(30);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        //换算为百分比
        currentProgress = (int) ((float)progress/maxProgress * 100 );

        invalidate();
    }

    public void setMax(int max) {
        this.maxProgress = max;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = measure(widthMeasureSpec, true);
        int heightSize = measure(heightMeasureSpec, false);
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Returns the spec size under EXACTLY; otherwise the suggested minimum plus padding, and under
     * AT_MOST the width grows to the full offered size while the height is capped by it.
     */
    private int measure(int measureSpec, boolean isWidth) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int padding = isWidth ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = isWidth ? getSuggestedMinimumWidth() : getSuggestedMinimumHeight();
            result += padding;
            if (mode == MeasureSpec.AT_MOST) {
                if (isWidth) {
                    result = Math.max(result, size);
                } else {
                    result = Math.min(result, size);
                }
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        initData();

        //当前进度控件的长度
         int controlWidth = (int) (getMeasuredWidth() - radiusOut * 2);

         // Computed in int before the float assignment, e.g. width 500 and height 100 give
         // controlWidth 400, and 50% gives 200.
         float currentWidth = currentProgress*controlWidth/100;

         // Once the fill is wider than radiusDiff, curved pieces are drawn from the ring toward
         // the bar's top and bottom edges; they start at the outer circle's height at horizontal
         // offset radiusIn, about 14.3 from the top for height 100.
         if (currentWidth > radiusDiff) {
            Path path = new Path();
            path.moveTo(radiusDiff + currentWidth, radiusOut - getY(radiusOut - radiusDiff));
            path.quadTo(currentWidth, radiusOut - progressHeight / 2, currentWidth - radiusDiff, radiusOut - progressHeight / 2);
            path.quadTo(currentWidth + radiusDiff, radiusOut - progressHeight / 2, currentWidth + radiusDiff, radiusOut - progressHeight / 2);
            canvas.drawPath(path, bluePaint);
            path.reset();
            path.moveTo(currentWidth + radiusDiff, radiusOut + getY(radiusOut - radiusDiff));
            path.quadTo(currentWidth, radiusOut + progressHeight / 2, currentWidth - radiusDiff, radiusOut + progressHeight / 2);
            path.quadTo(currentWidth + radiusDiff, radiusOut + progressHeight / 2, currentWidth + radiusDiff, radiusOut + progressHeight / 2);
            canvas.drawPath(path, bluePaint);
        }

        RectF rectFGray = new RectF(0, radiusOut - progressHeight / 2, getMeasuredWidth(), radiusOut + progressHeight / 2);
        canvas.drawRoundRect(rectFGray, progressHeight,progressHeight,grayPaint);

        // Ends radiusDiff past currentWidth, under the ring, so no gray shows between fill and
        // ring: 215 in the example, while the ring spans 200 to 300.
        RectF rectFBlue = new RectF(0, radiusOut - progressHeight / 2, radiusDiff + currentWidth, radiusOut + progressHeight / 2);
        canvas.drawRoundRect(rectFBlue, progressHeight,progressHeight,bluePaint);

        // Drawn after the bars so it covers them; the white disc leaves a blue ring radiusDiff
        // wide.
        canvas.drawCircle(radiusOut + currentWidth, radiusOut, radiusOut, bluePaint);
        canvas.drawCircle(radiusOut + currentWidth, radiusOut, radiusIn, whitePaint);


        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float metricsTop = fontMetrics.top;
        float metricsBottom = fontMetrics.bottom;
        // Puts the middle of the font's top-to-bottom box on the vertical center; top is negative,
        // so subtracting half of it moves the baseline down.
        int baseLineY = (int) (radiusOut - metricsTop / 2 - metricsBottom / 2);
        canvas.drawText(currentProgress + "%", radiusOut + currentWidth, baseLineY, textPaint);

    }

    private float getY(float x) {
        return (float) Math.sqrt(Math.pow(radiusOut, 2) - Math.pow(x, 2));
    }
}

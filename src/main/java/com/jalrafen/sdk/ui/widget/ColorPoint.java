package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

/**
 * Filled dot drawn at the centre of the view. The radius comes from the point_width attribute, or
 * 4dp by default.
 */
public class ColorPoint extends View {

	Paint paint;

	int radius;

	int color_2;

	int circlePoint;

	public ColorPoint(Context context, AttributeSet attrs) {
		super(context, attrs);
		createPaint();
		TypedArray taa = context.obtainStyledAttributes(attrs, R.styleable.CircleColorPoint);
		// getDimension returns a float pixel value, so the cast truncates it to whole pixels.
		radius = (int) taa.getDimension(R.styleable.CircleColorPoint_point_width, ScreenUtils.getDipValue(context, 4));
		
		color_2=taa.getColor(R.styleable.CircleColorPoint_point_color, context.getResources().getColor(R.color.red_point));
		paint.setColor(color_2);
		taa.recycle();
	}

	public ColorPoint(Context context) {
		super(context);
		radius = ScreenUtils.getDipValue(context, 4);
		createPaint();
	}
	
	public ColorPoint(Context context, int radius) {
		super(context);
		this.radius = radius;
		createPaint();
	}
	
	private void createPaint() {
		paint = new Paint();
		// The default fill colour is set here. Use setColor to change it
		// afterwards.
		paint.setColor(Color.parseColor("#ed4650"));
		paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The centre uses half the width and half the height, so the dot is centred in any
		// view size.
		circlePoint=getWidth()/2;
		canvas.drawCircle(circlePoint, getHeight()/2, radius, paint);
		
	}
	
	public void setColor (int color) {
		paint.setColor(color);
		invalidate();
	}
}

/*
 * On/off slide switch drawn from a frame and a thumb that has normal and pressed images. Its size
 * is the frame's intrinsic width, and the thumb's height plus the top padding twice, whatever the
 * parent allows. Dragging moves the thumb's left x, frontRect_left, between min_left and max_left.
 * On release, a ValueAnimator carries the thumb to one end and then sets isOpen and calls open or
 * close on the listener. setState and setStateDiff jump without animating, and isOpen is kept
 * across instance-state save and restore.
 */
package com.jalrafen.sdk.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.utils.tools.BitmapUtils;

public class SlideSelector extends View {
    private SlideListener listener;
    Context mContext;
    private Paint paint;
    private int eventStartX;
    private int eventLastX;
    private boolean isOpen;

    private Drawable frameDrawable;
    private Drawable sliderNormalDrawable;
    private Drawable sliderPressedDrawable;

    /**
     * Gap in pixels kept between the frame edges and the thumb's travel limits on both sides.
     */
    private static final int RIM_SIZE = 6;

    private static final int TOP_PADDING_SIZE = 4;

    /**
     * 开光框
     */
    private int max_left;

    /**
     * 开光框
     */
    private int min_left;

    /**
     * 开光框左边坐边
     */
    private int frontRect_left;

    /**
     * Thumb x at the start of the current drag. Finger offsets are added to this value.
     */
    private int frontRect_left_begin = RIM_SIZE;

    private int diffX = 0;
    /**
     * When false, touches fall through to the default View handling and the thumb stays put.
     */
    private boolean slideable = true;
    /**
     * Read once in the constructor, so later padding changes do not move the drawing.
     */
    int paddingTop;

    public SlideSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        listener = null;
        paint = new Paint();
        paint.setAntiAlias(true);
        // Starts open, so the first measure places the thumb at max_left.
        isOpen = true;
        frameDrawable = getResources().getDrawable(R.drawable.slider_frame);
        sliderNormalDrawable = getResources().getDrawable(R.drawable.slider_thumb_normal);
        sliderPressedDrawable = getResources().getDrawable(R.drawable.slider_thumb_selected);

        paddingTop = this.getPaddingTop();
    }

    public SlideSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideSelector(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // After super, the incoming specs are overridden by the drawables' intrinsic sizes.
        int mWidth = frameDrawable.getIntrinsicWidth();
        int mHeight = sliderNormalDrawable.getIntrinsicHeight();

        setMeasuredDimension(mWidth, paddingTop * 2 + mHeight);
        // Every measure pass resets the thumb and the drag origin to the end that matches isOpen.
        initDrawingVal();
    }

    private void initDrawingVal() {
        int mWidth = getMeasuredWidth();
        int mHeight = getMeasuredHeight();
        int sliderWidth = sliderNormalDrawable.getIntrinsicWidth();
        // Example: a width of 100 with a 40 px thumb gives max_left 100 - 40 - 6 = 54 and min_left
        // 6.
        max_left = mWidth - sliderWidth - RIM_SIZE;
        min_left = RIM_SIZE;

        frontRect_left =isOpen?max_left:RIM_SIZE;
        frontRect_left_begin = frontRect_left;
    }

    /**
     * Returns the spec size for EXACTLY, the smaller of default and spec size for AT_MOST, and the
     * default otherwise. Example: default 80 under AT_MOST 60 gives 60.
     */
    public int measureDimension(int defaultSize, int measureSpec) {

        int result = defaultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bitmaps are taken from the drawables on every draw, and the pressed state picks the
        // thumb image.
        Bitmap frameBitmap = BitmapUtils.getBitmapFromDrawable(frameDrawable);
        Bitmap sliderBitmap;
        if(isPressed()) {
            sliderBitmap = BitmapUtils.getBitmapFromDrawable(sliderPressedDrawable);
        }else {
            sliderBitmap = BitmapUtils.getBitmapFromDrawable(sliderNormalDrawable);
        }
        if (frameBitmap != null &&! frameBitmap.isRecycled()) {
            // The frame is centered vertically after subtracting a ninth of the thumb height, then
            // shifted down by paddingTop. The thumb is drawn at 2.5 times paddingTop.
            canvas.drawBitmap(frameBitmap, 0, (this.getMeasuredHeight() - frameBitmap.getHeight() - sliderBitmap.getHeight()/9)/2 + paddingTop, paint);
        }
        if (sliderBitmap != null && ! sliderBitmap.isRecycled()) {
            canvas.drawBitmap(sliderBitmap, frontRect_left, (int) (paddingTop * 2.5), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!slideable) {
            return super.onTouchEvent(event);
        }

        int action = MotionEventCompat.getActionMasked(event);
        switch (action) {

            case MotionEvent.ACTION_DOWN: {
                // Raw screen x is used, so the drag offset does not depend on where the view sits
                // on screen.
                eventStartX = (int) event.getRawX();
                setPressed(true);
            }
            break;
            case MotionEvent.ACTION_MOVE:
                eventLastX = (int) event.getRawX();
                diffX = eventLastX - eventStartX;
                // Example: begin 6, finger moved +30, thumb at 36. A move of +100 with max_left 54
                // is clamped to 54.
                int tempX = diffX + frontRect_left_begin;
                if (tempX > max_left)
                    tempX = max_left;
                if (tempX < min_left)
                    tempX = min_left;
                if (tempX < min_left || tempX > max_left) {
                    return true;
                }

                frontRect_left = tempX;
                invalidateView();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                setPressed(false);
                // Total horizontal travel since ACTION_DOWN, used to tell a tap from a drag.
                int wholedx = (int) (event.getRawX() - eventStartX);
                frontRect_left_begin = frontRect_left;
                // A thumb past half of max_left snaps open. With max_left 54 the cut is 27, so a
                // thumb at 30 goes right.
                boolean toRight = frontRect_left_begin > max_left / 2;
                // A tap (almost no movement) toggles the current state
                if (Math.abs(wholedx) < 3) {
                    // Example: an open thumb at 54 that is tapped gives 54 <= 27, which is false,
                    // so it slides left and closes.
                    toRight = frontRect_left_begin <= max_left / 2;
                }
                moveToDest(toRight);
            }
            break;
            default:
                Log.d("motion", "" + action);
                break;
        }
        return true;
    }

    private void invalidateView() {
        // invalidate is called only on the main thread; other threads go through postInvalidate.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }

    }

    public void setSlideListener(SlideListener l) {
        listener = l;
    }

    public void moveToDest(final boolean toRight) {

        // A 200 ms eased animation from the thumb's current x to the chosen end, redrawing on
        // every frame.
        ValueAnimator toDestAnim = ValueAnimator.ofInt(frontRect_left, toRight ? max_left : min_left);

        toDestAnim.setDuration(200);
        toDestAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        toDestAnim.start();
        toDestAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                frontRect_left = (Integer) animation.getAnimatedValue();
                invalidateView();
            }
        });

        toDestAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is told only when the animation ends. The drag origin then moves to
                // the reached end, so the next drag starts there.
                if (toRight) {
                    isOpen = true;
                    if (listener != null) {
                        listener.open();
                    }
                    frontRect_left_begin = max_left;
                } else {
                    isOpen = false;
                    if (listener != null) {
                        listener.close();
                    }
                    frontRect_left_begin = min_left;
                }
            }
        });
    }

    /**
     * Applies the state at once without animation and always notifies the listener, even when
     * nothing changed. Thumb placement uses the measured width, so before the first measure
     * max_left comes from a width of 0.
     */
    public void setState(boolean isOpen) {
        this.isOpen = isOpen;
        initDrawingVal();
        invalidateView();
        if (listener != null) {
            if (isOpen) {
                listener.open();
            } else {
                listener.close();
            }
        }
    }

    /**
     * Same as setState, but does nothing when the state already matches, so no repeated callback
     * reaches the listener.
     */
    public void setStateDiff(boolean isOpen) {
        if (this.isOpen != isOpen) {
            this.isOpen = isOpen;

            initDrawingVal();
            invalidateView();
            if (listener != null) {
                if (isOpen) {
                    listener.open();
                } else {
                    listener.close();
                }
            }
        }
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setSlideable(boolean slideable) {
        this.slideable = slideable;
    }

    /**
     * Only isOpen is restored here. The thumb moves to match it when initDrawingVal next runs
     * during measure.
     */
    @Override protected void onRestoreInstanceState(Parcelable state) {
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            isOpen = bundle.getBoolean("isOpen");
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override protected Parcelable onSaveInstanceState() {
        // Wraps the superclass state and isOpen under the two keys that onRestoreInstanceState
        // reads back.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putBoolean("isOpen", isOpen);
        return bundle;
    }

    public interface SlideListener {
        void open();

        void close();
    }
}

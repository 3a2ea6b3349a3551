/*
 * A vertical LinearLayout wrapping one inflated item layout whose round image, text and delete
 * label are exposed as public fields; it starts invisible. shakeContentLayout wobbles the whole
 * item by chaining two short rotations through their end listeners: left, then right, then either
 * stop or left again. With isOnce true one left-right swing plays; otherwise swinging repeats
 * until stopShake clears isShaking.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;

import java.util.Random;

public class PillHistoryItem extends LinearLayout {

    public CircleImageView image;
    public TextView text;
    public TextView delete;

    public PillHistoryItem(Context context) {
        super(context);
        initView(context);
    }



    public PillHistoryItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 初始化视图
     * @param context
     */
    private void initView(Context context) {
        View window = LayoutInflater.from(context).inflate(R.layout.adapter_popup_pill_select,null);
        image = (CircleImageView) window.findViewById(R.id.adapter_popup_pill_select__image);
        text = (TextView) window.findViewById(R.id.adapter_popup_pill_select__text);
        delete = (TextView) window.findViewById(R.id.adapter_popup_pill_select__delete);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        // Weight 1 lets sibling items share a LinearLayout parent's space evenly.
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        addView(window);
        // The shake animations run on this container, so the whole item rotates.
        mPillMainContainer = this;
        setVisibility(INVISIBLE);
    }


    /**
     * Set by a looping shakeContentLayout call and cleared by stopShake; the right-leg listener
     * reads it to decide whether to loop.
     */
    boolean isShaking;

    public void shakeContentLayout(final boolean isOnce) {
        if (!isOnce)
            isShaking = true;
        // RotateAnimation takes degrees, so this value swings the item by about ±1.88 degrees.
        final float rota = (float) (108.0f / 180 * Math.PI);

        // Each leg lasts 50 ms, so one left-right swing takes 100 ms plus the start offset.
        int duration = 50;
        final RotateAnimation buttonAnimationAbsluteLeft = new RotateAnimation(-rota, rota, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        final RotateAnimation buttonAnimationAbsluteRight = new RotateAnimation(rota, -rota, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        buttonAnimationAbsluteLeft.setDuration(duration);
        buttonAnimationAbsluteRight.setDuration(duration);
        buttonAnimationAbsluteLeft.setInterpolator(new LinearInterpolator());
        buttonAnimationAbsluteRight.setInterpolator(new LinearInterpolator());
        // A random delay of 0 to 99 ms; the same animation object is restarted on every loop, so
        // the delay precedes each left leg.
        buttonAnimationAbsluteLeft.setStartOffset(new Random( System.currentTimeMillis()).nextInt(100));
        buttonAnimationAbsluteLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                mPillMainContainer.startAnimation(buttonAnimationAbsluteRight);
            }
        });
        buttonAnimationAbsluteRight.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A single swing ends here; a loop ends at the next swing boundary after isShaking
                // is cleared.
                if (isOnce || !isShaking) {
                    stopShake();
                } else {
                    mPillMainContainer.startAnimation(buttonAnimationAbsluteLeft);
                }
            }
        });
        mPillMainContainer.startAnimation(buttonAnimationAbsluteLeft);
    }

    ViewGroup mPillMainContainer;

    /**
     * Clearing the flag alone would stop only after the current swing; clearAnimation also removes
     * the running leg.
     */
    public void stopShake() {
        isShaking = false;
        mPillMainContainer.clearAnimation();
    }

}

/*
 * A tile showing a device icon, a label and a delete label, which the owner fills in through the
 * public fields. It can wobble by rotating itself back and forth. shakeContentLayout builds two 50
 * ms rotations whose end listeners start each other in turn. The loop stops after one round trip
 * when isOnce is set, or otherwise once stopShake clears the isShaking flag that the second
 * listener checks. mPillMainContainer is only this view, so every animation runs on the whole
 * tile.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;

import java.util.Random;

public class PopupDeviceItem extends LinearLayout {
    /**
     * These views come from the inflated layout and are public so the owner can set the icon, text
     * and delete visibility directly.
     */
    public ImageView image;
    public TextView  text;
    public TextView  delete;

    /**
     * Set only for continuous shaking and read by rightShake's end listener to decide whether to
     * loop again.
     */
    private boolean isShaking;
    ViewGroup mPillMainContainer;

    public PopupDeviceItem(Context context) {
        super(context);
        initView(context);
    }

    public PopupDeviceItem(Context context, AttributeSet p_attrs) {
        super(context, p_attrs);
        initView(context);
    }

    private void initView(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_popup_device_select, null);
        image = (ImageView) v.findViewById(R.id.adapter_popup_pill_select__image);
        text = (TextView) v.findViewById(R.id.adapter_popup_pill_select__text);
        delete = (TextView) v.findViewById(R.id.adapter_popup_pill_select__delete);

        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER);
        // Weight 1 lets tiles placed side by side in a horizontal LinearLayout share leftover
        // width equally.
        this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        this.addView(v);
        mPillMainContainer = this;
        // Tiles start hidden, so the owner must make each filled tile VISIBLE; unfilled ones keep
        // their space but show nothing.
        this.setVisibility(View.INVISIBLE);
    }

    /**
     * Shake effect: the item is rotated back and forth in 50 millisecond steps,
     * the first step starting after a random offset of up to 100 milliseconds.
     * Unless isOnce is set, it keeps shaking until stopShake() is called.
     */
    public void shakeContentLayout(boolean isOnce) {
        if (!isOnce) {
            isShaking = true;
        }
        // RotateAnimation takes degrees, so 0.6π gives about 1.885, a swing from roughly -1.9 to
        // +1.9 degrees.
        float rotate = (float) (0.6 * Math.PI);

        final RotateAnimation leftShake = new RotateAnimation(-rotate, rotate, RotateAnimation.RESTART, 0.5f, RotateAnimation.RESTART, 0.5f);
        final RotateAnimation rightShake = new RotateAnimation(rotate, -rotate, RotateAnimation.RESTART, 0.5f, RotateAnimation.RESTART, 0.5f);

        long duration = 50;
        leftShake.setDuration(duration);
        rightShake.setDuration(duration);
        leftShake.setInterpolator(new LinearInterpolator());
        rightShake.setInterpolator(new LinearInterpolator());
        // nextInt(100) gives 0 to 99 ms, drawn per tile so tiles in a row move out of step. The
        // offset stays set on leftShake, which is restarted on every cycle.
        leftShake.setStartOffset(new Random().nextInt(100));

        leftShake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hands over to the opposite swing, so one cycle is left then right.
                mPillMainContainer.startAnimation(rightShake);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rightShake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After each right swing the loop ends if this was a single shake or stopShake has
                // cleared the flag; otherwise it restarts the left swing.
                if (isOnce || !isShaking) {
                    PopupDeviceItem.this.stopShake();
                } else {
                    mPillMainContainer.startAnimation(leftShake);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mPillMainContainer.startAnimation(leftShake);


    }

    public void stopShake() {
        // Clearing the flag first means a right swing that finishes later will not start another
        // cycle.
        isShaking = false;
        mPillMainContainer.clearAnimation();
    }
}

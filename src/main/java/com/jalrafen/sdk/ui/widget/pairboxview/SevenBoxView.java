/*
 * Seven-day box pairing widget: a frame animation on the box image runs together with a looping
 * fade-and-slide on the arrow. Construction inflates the layout and takes the box's background as
 * the frame animation. showPairAnimation starts both animations. hidePairAnimation stops the
 * frames, hides the arrow and clears its animation.
 */
package com.jalrafen.sdk.ui.widget.pairboxview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrafen.sdk.R;

public class SevenBoxView extends LinearLayout implements IPairBox {
    private Context context;
    private ImageView mArrow;
    private AnimationSet mAnimationSet;
    private ImageView box;
    /**
     * The box image's background, cast in initView; null when the box has no background, which the
     * show and hide null checks allow for.
     */
    private AnimationDrawable boxAnimation;

    public SevenBoxView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public SevenBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.pair_sevenbox, null);
        mArrow = (ImageView) view.findViewById(R.id.arrow);
        box = (ImageView) view.findViewById(R.id.box);
        // The box background must be an AnimationDrawable or absent; any other drawable makes this
        // cast throw ClassCastException during construction.
        boxAnimation = (AnimationDrawable) box.getBackground();
        this.addView(view);
    }

    @Override
    public void showPairAnimation() {
        // The frame animation starts before the arrow animation and is skipped when the box has no
        // background.
        if (boxAnimation != null)
            boxAnimation.start();
        mArrow.setVisibility(View.VISIBLE);
        // Cycles here last 1000 ms, twice as long as in the other box views, fading from full to
        // 20 percent opacity.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.INFINITE);

        // Vertical only: the arrow keeps its X position and moves down by its own height each
        // cycle, e.g. a 24 px tall arrow drops 24 px.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f
                );
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.INFINITE);

        // Shared-interpolator set rebuilt on each call, replacing the previous set held in
        // mAnimationSet.
        mAnimationSet = new AnimationSet(true);
        mAnimationSet.addAnimation(alphaAnimation);
        mAnimationSet.addAnimation(translateAnimation);
        mAnimationSet.setRepeatCount(Animation.INFINITE);
        mAnimationSet.setRepeatMode(Animation.INFINITE);
        mArrow.startAnimation(mAnimationSet);
        // When the set ends, only the arrow is hidden; the box frame animation is left as it is.
        mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mArrow.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void hidePairAnimation() {
        // Stops the box frames, then hides the arrow and clears its animation, undoing both parts
        // of showPairAnimation.
        if (boxAnimation != null)
            boxAnimation.stop();
        mArrow.setVisibility(View.GONE);
        mArrow.clearAnimation();
    }
}

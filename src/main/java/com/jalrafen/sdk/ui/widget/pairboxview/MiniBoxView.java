/*
 * Small-box pairing widget that inflates its layout and animates the arrow inside it. The
 * constructors find the arrow once. showPairAnimation makes the arrow visible and runs a looping
 * fade-and-slide on it. hidePairAnimation hides the arrow and clears that animation. PairBoxView
 * adds this view and calls showPairAnimation for mini devices.
 */
package com.jalrafen.sdk.ui.widget.pairboxview;

import android.content.Context;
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

public class MiniBoxView extends LinearLayout implements IPairBox {
    /**
     * Kept from the constructor so initView can inflate the layout with it.
     */
    private Context context;
    private ImageView mArrow;
    private AnimationSet mAnimationSet;

    public MiniBoxView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public MiniBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * Both constructors call this, so mArrow is set before either animation method runs; the
     * layout must hold an ImageView with id arrow, or mArrow stays null and the show and hide
     * calls throw.
     */
    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.pair_minbox, null);
        mArrow = (ImageView) view.findViewById(R.id.arrow);
        this.addView(view);
    }

    @Override
    public void showPairAnimation() {
        mArrow.setVisibility(View.VISIBLE);
        // Each 500 ms cycle fades the arrow from full opacity to 20 percent while the translate
        // below moves it.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.INFINITE);

        // Offsets are fractions of the arrow's own size: it slides right by its full width and
        // down by half its height, e.g. a 40x20 px arrow ends each cycle 40 px right and 10 px
        // down.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        translateAnimation.setDuration(500);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.INFINITE);

        // true makes both children share the set's interpolator; a new set is built on every call
        // and replaces the previous one in mAnimationSet.
        mAnimationSet = new AnimationSet(true);
        mAnimationSet.addAnimation(alphaAnimation);
        mAnimationSet.addAnimation(translateAnimation);
        mAnimationSet.setRepeatCount(Animation.INFINITE);
        mAnimationSet.setRepeatMode(Animation.INFINITE);
        mArrow.startAnimation(mAnimationSet);
        // When the set ends the arrow is hidden again, the same state hidePairAnimation leaves.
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
        // Hides the arrow first, then drops its running animation; a later showPairAnimation
        // builds a fresh set.
        mArrow.setVisibility(View.GONE);
        mArrow.clearAnimation();
    }
}

/*
 * Enlarges the layout by 8% while it has focus, acting as its own focus listener. On gaining focus
 * it sets scale 1.08 at once and then runs a 100ms animation from 1/1.08 to 1. Because the
 * animation multiplies the property scale, the visible size grows smoothly from 1 (1.08 × 1/1.08)
 * to 1.08. On losing focus the scale resets to 1 and an animation from 1.08 to 1 makes the view
 * shrink smoothly.
 */
package com.obrilor.castapp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

public class FocusEnlargedRelativeLayout extends RelativeLayout implements View.OnFocusChangeListener {
    public FocusEnlargedRelativeLayout(Context context, AttributeSet attrs) {
        super(context,attrs);

        setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Moves the view to the front so its enlarged area draws over its siblings.
            bringToFront();

            this.setScaleX(1.08f);
            this.setScaleY(1.08f);

            startScaleAnimation(1/1.08f, 1, 1/1.08f, 1);
        } else {
            this.setScaleX(1);
            this.setScaleY(1);

            startScaleAnimation(1.08f, 1, 1.08f, 1);
        }
    }

    private void startScaleAnimation(float fromXScale, float toXScale, float fromYScale, float toYScale) {
        AnimationSet mAnimationSet = new AnimationSet(true);
        // A pivot of 0.5 relative to self scales around the view's centre.
        ScaleAnimation scaleAnimation = new ScaleAnimation(fromXScale, toXScale, fromYScale, toYScale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        mAnimationSet.addAnimation(scaleAnimation);
        startAnimation(mAnimationSet);
    }
}

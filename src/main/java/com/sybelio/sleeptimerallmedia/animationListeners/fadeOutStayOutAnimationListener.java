/*
 * Fades a button out for good: it stays invisible after the animation ends, and its click handler
 * is removed as soon as the animation starts, so it can't be tapped while fading.
 */
package com.sybelio.sleeptimerallmedia.animationListeners;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

public class fadeOutStayOutAnimationListener implements Animation.AnimationListener {

    private final Button btn;

    public fadeOutStayOutAnimationListener(Button btn) {
        this.btn = btn;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        btn.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        btn.setOnClickListener(null);
    }

}

package com.sybelio.sleeptimerallmedia.animationListeners;

import android.view.animation.Animation;
import android.widget.TextView;

import com.sybelio.sleeptimerallmedia.Main;

/**
 * After timer has been extended, this changes the TextView
 * to represent the new time calculated by the program
 *
 */


public class ExtendTimeClockAnimationListener implements Animation.AnimationListener {

    private final Main main;
    private final TextView timerView;
    private final String newText;

    public ExtendTimeClockAnimationListener(Main main, TextView timerView, String newText) {
        this.main = main;
        this.timerView = timerView;
        this.newText = newText;
    }

    /**
     * The text changes only after the fade-out ends, so the switch is never seen; fadeinTimer then
     * brings the new value back.
     */
    public void onAnimationEnd(Animation anim) {
        timerView.setText(newText);
        timerView.startAnimation(main.fadeinTimer);
    }

    public void onAnimationRepeat(Animation anim) {}

    public void onAnimationStart(Animation anim) {}

}

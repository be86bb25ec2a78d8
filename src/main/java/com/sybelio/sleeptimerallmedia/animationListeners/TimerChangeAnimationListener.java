/*
 * When the clock's fade-out ends, shows the new minute count and fades it back in for the
 * minute-based modes. In any other mode it makes the clock invisible.
 */
package com.sybelio.sleeptimerallmedia.animationListeners;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.sybelio.sleeptimerallmedia.Main;
import com.sybelio.sleeptimerallmedia.R;

public class TimerChangeAnimationListener implements Animation.AnimationListener {

    private final Main contxt;
    private final TextView timerView;
    private final Long newTime;

    public TimerChangeAnimationListener(Main contxt, TextView timerView, Long newTime) {
        this.contxt = contxt;
        this.timerView = timerView;
        this.newTime = newTime;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(contxt.timerMode == R.string.set_by_minutes || contxt.timerMode == R.string.set_by_circular_slider) {
            // The Long is printed as a bare number, so 15L shows as "15" with no unit or
            // formatting.
            timerView.setText(String.valueOf(newTime));
            timerView.startAnimation(contxt.fadeinTimer);
        }else{
            timerView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}

}

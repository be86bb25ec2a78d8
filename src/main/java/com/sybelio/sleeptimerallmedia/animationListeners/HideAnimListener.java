/*
 * Swaps a button in two phases, each chained through this listener type. The first phase hides the
 * button, switches its label, records the new running state from startingFrom and fades the button
 * back in with a second-phase listener. The second phase re-registers Main's event listeners and
 * shows the button.
 */
package com.sybelio.sleeptimerallmedia.animationListeners;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

import com.sybelio.sleeptimerallmedia.Main;

public class HideAnimListener implements Animation.AnimationListener {

    private final Main contxt;
    private final Button btn;
    private final boolean secondTime;
    private final String startingFrom;

    public HideAnimListener(Main contxt, Button btn, boolean secondTime, String startingFrom){
        this.contxt = contxt;
        this.btn = btn;
        this.secondTime = secondTime;
        this.startingFrom = startingFrom;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(secondTime) {
            contxt.setEventListeners();
            btn.setVisibility(View.VISIBLE);
        }else{
            btn.setVisibility(View.INVISIBLE);
            // The label comes from the old flag value, before it is overwritten below. For
            // example, if the flag is true the label becomes "Start", and a startingFrom of "STOP"
            // then sets the flag to false.
            btn.setText(contxt.shitIsOnTime ? "Start" : "Stop");
            contxt.fadeInBtn.setAnimationListener(new HideAnimListener(contxt, btn, true, "doesnotmatter"));
            contxt.shitIsOnTime = startingFrom.equals("START");
            btn.startAnimation(contxt.fadeInBtn);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}
}

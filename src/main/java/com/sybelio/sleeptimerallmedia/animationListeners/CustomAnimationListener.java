/*
 * Drives the two-step cross-fade between the timer selection controls and the running-timer views.
 * When a fade-out ends, the "out" listener hides its views and picks the next set from Main by
 * state and timerMode. It hands that set to contxt.inListener with the recursive flag on and
 * starts the fade-in on each view. When that fade-in ends, a listener with direction "in" and the
 * flag on makes the views visible. The settings button is unclickable while each animation runs.
 * setState, and setViewArray for any listener whose branch uses views, must be called before the
 * animation ends, because onAnimationEnd dereferences them.
 */
package com.sybelio.sleeptimerallmedia.animationListeners;

import android.view.View;
import android.view.animation.Animation;

import com.sybelio.sleeptimerallmedia.Main;
import com.sybelio.sleeptimerallmedia.R;

import java.util.ArrayList;

/**
 * This is supposed to be reusable to latch onto animations
 * and not just repeating the same code. This deals with
 * starting, stopping, how things are to be displayed/removed.
 *
 */
public class CustomAnimationListener implements Animation.AnimationListener{

    private final String direction;
    private final Main contxt;

    private String state;
    private ArrayList<View> views;
    /**
     * Turned on for the listener that receives the second-step views. An "out" listener with it on
     * skips its end branch, and an "in" listener with it off never reveals its views.
     */
    private boolean recursiveFknDone = false;

    public CustomAnimationListener(String direction, Main contxt){
        this.direction = direction;
        this.contxt = contxt;
    }

    public void setViewArray(ArrayList<View> aList){
        views = aList;
    }

    public void setRecursive(boolean onOff){
        recursiveFknDone = onOff;
    }

    public void setState(String state){
        this.state = state;
    }

    @Override
    public void onAnimationEnd(Animation anim) {
        //starting up the timer
        if(state.equals("starting")) {
            if (direction.equals("out")) {
                if (!recursiveFknDone) {
                    for (View v : views) {
                        v.setVisibility(View.INVISIBLE);
                    }
                    ArrayList<View> temp = new ArrayList<>();

                    temp.add(contxt.get_progressbar().get(0));

                    //the extend button is always shown while running
                    temp.add(contxt.extendBtn);

                    // The clock text joins the fade-in only in set_by_time mode; in the other
                    // modes it is not faded in here.
                    if (contxt.timerMode == R.string.set_by_time)
                        temp.add(contxt.timerView);

                    // The same shared inListener is reused for every transition, so this
                    // overwrites the view list and flag left over from the previous one.
                    contxt.inListener.setViewArray(temp);
                    contxt.inListener.setRecursive(true);

                    for (View v : temp) {
                        v.startAnimation(contxt.fadein);
                    }
                }
            } else if (direction.equals("in")) {
                if (recursiveFknDone) {
                    for (View v : views)
                        v.setVisibility(View.VISIBLE);
                }
            }

        //stopping the timer and opening up timer select
        }else if(state.equals("stopping")){
            if (direction.equals("out")) {
                if (!recursiveFknDone) {
                    for (View v : views) {
                        v.setVisibility(View.INVISIBLE);
                    }
                    ArrayList<View> temp = new ArrayList<>();

                    //add invisibles according to timer view and recursively fade onscreen
                    if(contxt.timerMode == R.string.set_by_minutes){
                        // Each timer mode brings back its own input controls. A timerMode that
                        // matches none of the three leaves temp empty, so nothing fades in.
                        temp.add(contxt.minuteEditorLeft);
                        temp.add(contxt.minuteEditorRight);
                        temp.add(contxt.minutesView);
                    } else if(contxt.timerMode == R.string.set_by_time){
                        temp.add(contxt.timePicker);
                    } else if(contxt.timerMode == R.string.set_by_circular_slider){
                        temp.add(contxt.seekArc);
                        temp.add(contxt.minutesView);
                    }

                    contxt.inListener.setViewArray(temp);
                    contxt.inListener.setRecursive(true);

                    for(View v : temp){
                        v.startAnimation(contxt.fadein);
                    }
                }
            } else if (direction.equals("in")) {
                if (recursiveFknDone) {
                    for (View v : views)
                        v.setVisibility(View.VISIBLE);
                }
            }
        }
        // Restored at the end of every animation, whatever the state, which undoes the null set in
        // onAnimationStart.
        contxt.settingsBtn.setOnClickListener(contxt.settingsListener);
    }

    @Override
    public void onAnimationStart(Animation arg0) {
        // Clears the settings button's click handler, so taps do nothing until onAnimationEnd puts
        // contxt.settingsListener back.
        contxt.settingsBtn.setOnClickListener(null);
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }
}

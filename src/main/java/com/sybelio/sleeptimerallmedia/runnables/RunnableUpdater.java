/*
 * Refreshes the timer display and circular progress bar from values captured at construction. In
 * the minutes and slider modes, a changed or forced minute count starts the shared fade-out
 * animation with a listener carrying the new minutes. In clock-time mode, the service's formatted
 * hour and minute are handled the same way. The progress bar is animated to percent after either
 * branch.
 */
package com.sybelio.sleeptimerallmedia.runnables;

import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.sybelio.sleeptimerallmedia.Main;
import com.sybelio.sleeptimerallmedia.R;
import com.sybelio.sleeptimerallmedia.animationListeners.ExtendTimeClockAnimationListener;
import com.sybelio.sleeptimerallmedia.animationListeners.TimerChangeAnimationListener;
import com.sybelio.sleeptimerallmedia.services.SleeperService;
import com.sybelio.sleeptimerallmedia.statics.TimeTools;

public class RunnableUpdater implements Runnable {
    private final CircularProgressBar progressBar;
    private final float percent;
    private final Long newRemainingMins;
    private final TextView timer;
    private final Main main;
    private final boolean forceTimeViewUpdate;
    private final SleeperService service;

    public RunnableUpdater(CircularProgressBar progressBar, float percent, Long newRemainingMins, TextView timer, Main main, boolean forceTimeViewUpdate, SleeperService service) {
        this.progressBar = progressBar;
        this.percent = percent;
        this.newRemainingMins = newRemainingMins;
        this.timer = timer;
        this.main = main;
        this.forceTimeViewUpdate = forceTimeViewUpdate;
        this.service = service;
    }

    @Override
    public void run() {
        if (main.timerMode == R.string.set_by_minutes || main.timerMode == R.string.set_by_circular_slider) {
            // Compares as text, so a displayed "12" matches newRemainingMins 12.
            if (!String.valueOf(timer.getText()).equals(String.valueOf(newRemainingMins)) || forceTimeViewUpdate) {
                // Only animate when no fade is in progress, unless the update is forced
                if (!(main.fadeoutTimer.hasStarted() && !main.fadeinTimer.hasEnded()) || forceTimeViewUpdate) {
                    // Integer.valueOf would throw on empty text, so the jump check below runs only
                    // when a number is shown.
                    if (!String.valueOf(timer.getText()).isEmpty()) {
                        // The unbraced nested if is this if's body. For example, with 10 shown and
                        // 5 extension minutes, a new value of 17 exceeds 16, so a forced update
                        // first sets the text to 15.
                        if (newRemainingMins > Integer.valueOf(String.valueOf(timer.getText())) + (service.getExtensionMinutes() + 1))
                            if (forceTimeViewUpdate) {
                                // Auto-update timer with added extension time
                                Integer nMins = Integer.valueOf(String.valueOf(timer.getText()));
                                timer.setText(String.valueOf(nMins + service.getExtensionMinutes()));
                            }
                    }

                    // The listener is kept on main and attached to the shared fadeoutTimer before
                    // the animation starts.
                    main.timerOutListener = new TimerChangeAnimationListener(main, timer, newRemainingMins);
                    main.fadeoutTimer.setAnimationListener(main.timerOutListener);
                    timer.startAnimation(main.fadeoutTimer);
                }
            }
        }

        /*
         * Timer only mode. Update timer text with new time and fadeout/fadein animation
         */
        else if (main.timerMode == R.string.set_by_time) {
            // Skipped when the displayed clock already equals the service's formatted time, unless
            // the update is forced.
            if (forceTimeViewUpdate || !TimeTools.getTimeFormatted(service.sleeperHour, service.sleeperMinute).equals(timer.getText())) {
                String nTimer = TimeTools.getTimeFormatted(service.sleeperHour, service.sleeperMinute);
                ExtendTimeClockAnimationListener timerOutListener2 = new ExtendTimeClockAnimationListener(main, timer, nTimer);
                main.fadeoutTimer.setAnimationListener(timerOutListener2);
                timer.startAnimation(main.fadeoutTimer);
            }
        }

        // Runs in every mode, including when no text animation was started.
        progressBar.setProgressWithAnimation(percent);
    }
}

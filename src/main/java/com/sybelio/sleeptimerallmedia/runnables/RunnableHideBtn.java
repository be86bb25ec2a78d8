/*
 * When run, calls toggleStartStopBtn on the stored Main, so the toggle can be scheduled as a task.
 */
package com.sybelio.sleeptimerallmedia.runnables;

import com.sybelio.sleeptimerallmedia.Main;

public class RunnableHideBtn implements Runnable {
    private final Main main;

    public RunnableHideBtn(Main main) {
        this.main = main;
    }

    public void run() {
        main.toggleStartStopBtn();
    }
}

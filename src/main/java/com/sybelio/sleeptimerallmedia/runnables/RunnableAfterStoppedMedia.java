/*
 * When run, calls musicStopped on the stored Main, so that call can be scheduled as a task.
 */
package com.sybelio.sleeptimerallmedia.runnables;

import com.sybelio.sleeptimerallmedia.Main;

public class RunnableAfterStoppedMedia implements Runnable {
    private final Main main;

    public RunnableAfterStoppedMedia(Main main) {
        this.main = main;
    }

    public void run() {
        main.musicStopped();
    }
}

/*
 * Counts down a sleep timer for SleeperService, keeping the shared countdown state (elapsed,
 * percent, remainingMinutes) in the service's fields. The constructor turns the main screen's
 * totalTime into milliseconds based on the timer mode. Each run counts as 2000 ms: it refreshes
 * the notification when the rounded-up minute count changes and posts a RunnableUpdater to the UI
 * thread. Once percent is no longer positive, it posts a zeroed display and calls stopAllMedia.
 * extendTimer lengthens the total by the stored extension minutes and recomputes the same state.
 */
package com.sybelio.sleeptimerallmedia.timer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sybelio.sleeptimerallmedia.R;
import com.sybelio.sleeptimerallmedia.runnables.RunnableUpdater;
import com.sybelio.sleeptimerallmedia.services.SleeperService;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MyTimerTask extends TimerTask {

    private final SleeperService service;
    /**
     * Total timer length in milliseconds; extendTimer increases it.
     */
    private Long timeMilliseconds;

    public MyTimerTask(SleeperService sleeperService) {
        service = sleeperService;

        if (this.service.main.timerMode.equals(R.string.set_by_minutes) || this.service.main.timerMode.equals(R.string.set_by_circular_slider)) {
            // For example, a totalTime of 30 minutes gives 1,800,000 ms.
            timeMilliseconds = service.main.totalTime * 60L * 1000L; // 60 seconds * 1000 milliseconds
        } else if (this.service.main.timerMode.equals(R.string.set_by_time)) {
            timeMilliseconds = service.main.totalTime; // Already in milliseconds
        }
    }


    /**
     * Add extension time to timer
     *
     * @param isFromUIThread true to update the UI even if the service is not bound
     */
    public void extendTimer(boolean isFromUIThread) {
        // Update timer with new timeMilliseconds
        int extensionTime = service.main.sharedPref.getInt(service.getString(R.string.extension_time), 5); // Default: 5 minutes
        // With the default of 5 minutes this adds 300,000 ms.
        timeMilliseconds += (extensionTime * 60 * 1000);
        // Percent is recomputed against the new total: 600,000 ms elapsed of 1,800,000 shows 66.7%
        // left, and after a 300,000 ms extension it shows 71.4% of 2,100,000.
        service.percent = 100 - ((float) service.elapsed / timeMilliseconds) * 100;

        if (this.service.main.timerMode == R.string.set_by_minutes || this.service.main.timerMode == R.string.set_by_circular_slider) {
            if (service.isBound || isFromUIThread) {
                // Update UI directly to add the new time
                service.remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(timeMilliseconds - service.elapsed) + 1;
                RunnableUpdater updater = new RunnableUpdater(service.main.progressBar, service.percent, service.remainingMinutes, service.main.timerView, service.main, isFromUIThread, service);
                service.main.runOnUiThread(updater);
            }
        } else if (this.service.main.timerMode == R.string.set_by_time) {
            // In time mode the displayed end clock time moves forward instead of a minute count.
            addExtensionMinutes();
            if (service.isBound || isFromUIThread)  {
                RunnableUpdater updater = new RunnableUpdater(service.main.progressBar, service.percent, service.remainingMinutes, service.main.timerView, service.main, isFromUIThread, service);
                service.main.runOnUiThread(updater);
            }
        }

        // Always update the notification with the new remaining time
        service.remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(timeMilliseconds - service.elapsed) + 1;
        Notification notification = service.createNewNotification(service.remainingMinutes);
        service.currentMngr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing notification id 1 replaces the existing notification rather than adding another.
        if (service.currentMngr != null) service.currentMngr.notify(1, notification);

    }

    private void addExtensionMinutes() {
        // Shifts the end time by the extension, wrapping past midnight; for example 23:58 plus 5
        // gives minute 63, which becomes 03 with the hour rolling from 24 to 0, so 00:03.
        service.sleeperMinute += service.main.sharedPref.getInt(service.getString(R.string.extension_time), 5); // Default: 5 minutes


        // Calculate new endtime
        if (service.sleeperMinute > 59) {
            service.sleeperMinute -= 60;
            service.sleeperHour += 1;
            if (service.sleeperHour > 23) {
                service.sleeperHour = 0;
            }
        }

    }

    @Override
    public void run() {
        // Each execution adds two seconds, so elapsed only tracks real time if the task is
        // scheduled every 2000 ms.
        service.elapsed += 2000;
        service.percent = (100 - (((float) service.elapsed / timeMilliseconds) * 100));
        // Convert to minutes and update notification if changed
        if (TimeUnit.MILLISECONDS.toMinutes(timeMilliseconds - service.elapsed) + 1 != service.remainingMinutes) {
            service.remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(timeMilliseconds - service.elapsed) + 1;
            Notification notification = service.createNewNotification(service.remainingMinutes);
            service.currentMngr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (service.currentMngr != null) service.currentMngr.notify(1, notification);
        }

        // Once percent reaches zero or below, the last update shows zero progress and zero
        // minutes, and then media is stopped.
        if (service.percent > 0) {
            RunnableUpdater updater = new RunnableUpdater(service.main.progressBar, service.percent, service.remainingMinutes, service.main.timerView, service.main, false, service);
            service.main.runOnUiThread(updater);
        } else {
            RunnableUpdater updater = new RunnableUpdater(service.main.progressBar, 0.0F, 0L, service.main.timerView, service.main, false, service);
            service.main.runOnUiThread(updater);
            service.stopAllMedia();
        }

    }
}

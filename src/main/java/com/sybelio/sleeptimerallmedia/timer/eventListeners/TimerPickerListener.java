package com.sybelio.sleeptimerallmedia.timer.eventListeners;

import android.content.SharedPreferences;
import android.widget.TimePicker;

import com.sybelio.sleeptimerallmedia.Main;
import com.sybelio.sleeptimerallmedia.R;

/**
 * Listener for the time picker.
 * Gets called when the time in the picker is changed
 */
public class TimerPickerListener implements TimePicker.OnTimeChangedListener {

    private final Main main;

    public TimerPickerListener(Main main) {
        this.main = main;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
        // Update variables for the current time
        main.timePickerHour = hour;
        main.timePickerMinute = minute;

        // Save the data
        SharedPreferences.Editor editor = main.sharedPref.edit();
        // Keys come from string resources, so any code reading these preferences must look them up
        // through the same resources.
        editor.putInt(main.getString(R.string.hour), hour);
        editor.putInt(main.getString(R.string.minute), minute);
        // apply() writes to disk asynchronously, which keeps this cheap even though it runs on
        // every picker change.
        editor.apply();
    }


}

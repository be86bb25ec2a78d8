/*
 * Static time helpers: one joins hour and minutes as zero-padded fields, so 7 and 5 give "07:05";
 * the other converts milliseconds to whole minutes.
 */
package com.sybelio.sleeptimerallmedia.statics;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeTools {
    public static String getTimeFormatted(int hour, int minutes) {
        // With a null Locale, String.format applies no localization to the digits.
        Locale loc = null;
        return String.format(loc, "%02d", hour)
                + ":"
                + String.format(loc, "%02d", minutes);
    }

    public static Long getMinutesFromMillis(long millis) {
        // Truncates rather than rounds, so 119,999 ms gives 1 minute.
        return TimeUnit.MILLISECONDS.toMinutes(millis);
    }
}

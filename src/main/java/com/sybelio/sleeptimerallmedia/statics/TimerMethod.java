/*
 * Defines the preference key for the timer method, its three values, and three checks. Each check
 * opens the SETTINGS preferences, reads that key with SET_BY_MINUTES as the default, and compares
 * the result with one value. Because of that default, isByMinutes returns true when nothing is
 * stored, while isByTime and isBySlider return false.
 */
package com.sybelio.sleeptimerallmedia.statics;

import android.content.Context;

public class TimerMethod {
    // Shared Pref Settings
    public static final String TIMER_SET_METHOD = "TIMER_SET_METHOD";

    // TimerMethods
    public static final String SET_BY_MINUTES = "SET_BY_MINUTES";
    public static final String SET_BY_TIME = "SET_BY_TIME";
    public static final String SET_BY_SLIDER = "SET_BY_SLIDER";

    public static boolean isByMinutes(Context context){
        return context.getSharedPreferences(Settings.SETTINGS, Context.MODE_PRIVATE).getString(TimerMethod.TIMER_SET_METHOD, TimerMethod.SET_BY_MINUTES).equals(TimerMethod.SET_BY_MINUTES);
    }
    public static boolean isByTime(Context context){
        return context.getSharedPreferences(Settings.SETTINGS, Context.MODE_PRIVATE).getString(TimerMethod.TIMER_SET_METHOD, TimerMethod.SET_BY_MINUTES).equals(TimerMethod.SET_BY_TIME);
    }
    public static boolean isBySlider(Context context){
        return context.getSharedPreferences(Settings.SETTINGS, Context.MODE_PRIVATE).getString(TimerMethod.TIMER_SET_METHOD, TimerMethod.SET_BY_MINUTES).equals(TimerMethod.SET_BY_SLIDER);
    }
}

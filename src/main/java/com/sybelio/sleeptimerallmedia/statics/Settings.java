/*
 * Holds a version code and the name of the shared preferences file read by TimerMethod.
 */
package com.sybelio.sleeptimerallmedia.statics;

public class Settings {
    public static final int CURRENT_VERSION_CODE = 23;
    public static final String SETTINGS = "SETTINGS";

}

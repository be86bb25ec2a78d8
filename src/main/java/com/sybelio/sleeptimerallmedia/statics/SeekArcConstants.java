/*
 * Groups two integer constants used by seek-arc code: a buffer and a round value.
 */
package com.sybelio.sleeptimerallmedia.statics;

public class SeekArcConstants {
    public static final int SEEK_ARC_BUFFER = 5;
    public static final int ROUND_VALUE = 30;
}

/*
 * Shared string constants: two namespaced action identifiers for starting and stopping the
 * foreground state, plus three short keys named REQUEST, CLEARTIMER and EXTEND.
 */
package com.sybelio.sleeptimerallmedia.statics;

public class Actions {
    public static final String STARTFOREGROUND_ACTION = "com.sybelio.sleeptimerallmedia.action.startforeground";
    public static final String STOPFOREGROUND_ACTION = "com.sybelio.sleeptimerallmedia.action.stopforeground";
    public static final String REQUEST = "REQUEST";
    public static final String CLEARTIMER = "CLEARTIMER";
    public static final String EXTEND = "EXTEND";
}

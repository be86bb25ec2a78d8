/*
 * Holds the identifier string of the sleeper service notification channel.
 */
package com.sybelio.sleeptimerallmedia.statics;

public class Notifications {
    public static final String NOTIFICATION_SLEEPER_CHANNEL = "SLEEPER_SERVICE_CHANNEL";

}

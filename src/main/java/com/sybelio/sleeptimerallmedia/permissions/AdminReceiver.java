/*
 * Reacts to the system enabling or disabling this app's device admin. Each callback writes the
 * matching boolean, keyed by the deviceadmin string resource, into the private Settings.SETTINGS
 * preferences and then sends a local broadcast with the matching action, so in-process listeners
 * can react.
 */
package com.sybelio.sleeptimerallmedia.permissions;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.sybelio.sleeptimerallmedia.R;
import com.sybelio.sleeptimerallmedia.statics.Settings;

/**
 * Stores the device admin state in the settings and broadcasts changes locally.
 */

public class AdminReceiver extends DeviceAdminReceiver {

    /**
     * Receivers must register for these exact strings with LocalBroadcastManager to hear the
     * change.
     */
    private static final String ACTION_DISABLED = "device_admin_action_disabled";
    private static final String ACTION_ENABLED = "device_admin_action_enabled";
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;


    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        sharedPref = context.getSharedPreferences(Settings.SETTINGS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putBoolean(context.getString(R.string.deviceadmin), false);
        // apply updates the in-memory preferences before returning, so a listener reading the
        // setting on the broadcast below already sees the new value.
        editor.apply();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.sendBroadcast(new Intent(ACTION_DISABLED));
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        sharedPref = context.getSharedPreferences(Settings.SETTINGS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putBoolean(context.getString(R.string.deviceadmin), true);
        editor.apply();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.sendBroadcast(new Intent(ACTION_ENABLED));
    }

}

/*
 * Builds an alert dialog whose message and title come from string resources. The positive button
 * opens the system's battery-optimization settings list, and the negative button only closes the
 * dialog.
 */
package com.sybelio.sleeptimerallmedia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.sybelio.sleeptimerallmedia.R;

/**
 * Batterypermission dialog for allowing the user confirm doze system has this app whitelisted.
 *
 */
public class BatteryPermissionDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_Material_Dialog_Alert);
        builder.setMessage(R.string.batteryRequestMessage)
                .setTitle(R.string.whitelist)
                .setPositiveButton(R.string.whitelist_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try{
                            // This settings action exists only from API 23 (M), so on older
                            // versions the button just dismisses the dialog.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                            }
                        }catch(ActivityNotFoundException e){
                            Log.d("test", "onClick: wtf");
                        }
                    }
                })
                .setNegativeButton(R.string.try_without, new DialogInterface.OnClickListener() {
                    // AlertDialog dismisses itself after a button click, so nothing else needs to
                    // happen here.
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}

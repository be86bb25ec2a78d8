/*
 * Mirrors BatteryPermissionDialog with its own message, title and yes/no labels. "Yes" opens the
 * same system battery-optimization settings list, where the change itself is left to the user, and
 * "no" only closes the dialog.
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

public class BatteryPermissionDisableDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_Material_Dialog_Alert);
        builder.setMessage(R.string.batteryRequestDisableMessage)
                .setTitle(R.string.rm_whitelist)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try{
                            // Below API 23 the action is unavailable, so "yes" then only dismisses
                            // the dialog.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                            }
                        }catch(ActivityNotFoundException e){
                            Log.d("test", "onClick: wtf");
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    // No action is needed, because the dialog closes on its own after the click.
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}

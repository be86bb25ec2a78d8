package com.sybelio.sleeptimerallmedia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sybelio.sleeptimerallmedia.R;

/**
 * The only difference between updatedialog and this
 * is the text and the button ("go to playstore"/"ok") and the listener.
 *
 */
public class RatingUpdateDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_Material_Dialog_Alert);
        builder.setMessage(R.string.ratingUpdateMessage)
                .setTitle(R.string.new_update)
                .setPositiveButton(R.string.giveRating, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The store app is tried first; if it is missing, the catch below
                            // opens the same page in a browser.
                            Uri uri = Uri.parse("market://details?id=com.sybelio.sleeptimerallmedia");
                            Intent adIntent = new Intent(Intent.ACTION_VIEW, uri);
                            // NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT
                            // with MULTIPLE_TASK opens it as its own task instead of on top of
                            // this app.
                            adIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(adIntent);
                        } catch (ActivityNotFoundException e) {
                            // Google Play app is not installed, open the store link in a browser
                            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=com.sybelio.sleeptimerallmedia");
                            // The fallback opens the web store page through any app that handles
                            // ACTION_VIEW.
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }

                    }
                })
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The negative button only dismisses; no rating choice is stored here.
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}

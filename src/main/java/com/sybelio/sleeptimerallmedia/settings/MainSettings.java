package com.sybelio.sleeptimerallmedia.settings;

import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sybelio.sleeptimerallmedia.R;
import com.sybelio.sleeptimerallmedia.dialogs.BatteryPermissionDialog;
import com.sybelio.sleeptimerallmedia.dialogs.BatteryPermissionDisableDialog;
import com.sybelio.sleeptimerallmedia.services.SleeperService;
import com.sybelio.sleeptimerallmedia.statics.Settings;
import com.sybelio.sleeptimerallmedia.viewGroups.settingsViewGroup;
import com.varunest.sparkbutton.SparkButton;

/**
 * Settings menu linking to actions, timer and extension settings, plus battery optimization and
 * the Pro version. Timer settings are locked while SleeperService runs.
 */
public class MainSettings extends AppCompatActivity {

    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPref;
    private View.OnClickListener timerSettingsListener;

    private settingsViewGroup timerSettings, actionsSettings, extensionSettings, removeAdsSetting, batterySetting;
    private SparkButton actionsBtn, timerSettingsBtn, extensionBtn, adsBtn, batteryBtn;
    private ImageButton goBackBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a reference to or create an instance of a preference called SETTINGS.
        // This is all preferences for the timer.
        sharedPref = getSharedPreferences(Settings.SETTINGS, MODE_PRIVATE);

        //Hide the bar at the top
        ActionBar myActionBar = getSupportActionBar();
        if (null != myActionBar) myActionBar.hide();

        //Set the correct layout
        this.setContentView(R.layout.activity_main_settings);

        //assign the views
        this.assignViews();

        //Assign to correct buttons/views
        this.setEventListeners();

        // Must run after setEventListeners, because it attaches timerSettingsListener, which is
        // still null before that.
        this.setCorrectAccessViews();
       }

    /**
     * To figure out if sleeper service is running so we can disable the timer settings button
     * @param serviceClass the service class to look for
     * @return true if a service of that class is running
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE asks for every running service without a cap. Matching is by fully
            // qualified class name.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each entry marks its button checked when tapped and then opens another screen, so coming
     * back clears those marks. Listeners are rebuilt so the battery entry reflects a change made
     * while away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        actionsBtn.setChecked(false);
        timerSettingsBtn.setChecked(false);
        extensionBtn.setChecked(false);
        adsBtn.setChecked(false);
        batteryBtn.setChecked(false);
        this.setEventListeners();
        // After setEventListeners, which attaches the timer settings listener again.
        setCorrectAccessViews();
    }

    /**
     * Assign the views to the correct variables
     */
    private void assignViews(){
        // Get the views
        actionsBtn = findViewById(R.id.sleepActionsBtn);
        timerSettingsBtn = findViewById(R.id.timerSettingsBtn);
        extensionBtn = findViewById(R.id.extensionSettingsBtn);
        adsBtn = findViewById(R.id.adsSettingsBtn);
        batteryBtn = findViewById(R.id.batterySettingsBtn);

        //button to go back
        goBackBtn = findViewById(R.id.goBackBtn);

        // set btns not selected when on after sleeping
        actionsBtn.setChecked(false);
        timerSettingsBtn.setChecked(false);
        extensionBtn.setChecked(false);
        adsBtn.setChecked(false);
        batteryBtn.setChecked(false);



        //settings
        actionsSettings = findViewById(R.id.actionsSettings);
        timerSettings = findViewById(R.id.timerSettings);
        extensionSettings = findViewById(R.id.extensionSettings);
        removeAdsSetting = findViewById(R.id.adSettings);
        batterySetting = findViewById(R.id.batterySettings);
    }

    /**
     * Show some views differently depending if it is possible to access them or not
     */
    private void setCorrectAccessViews(){
        // Disable timer settings while sleep timer is running.
        if (isMyServiceRunning(SleeperService.class)) {
            // A null listener makes the entry unclickable, and alpha 0.2 shows it as disabled.
            timerSettings.setOnClickListener(null);
            timerSettings.setAlpha(0.2f);
        } else {
            // Restores the listener and full opacity once the service has stopped.
            timerSettings.setOnClickListener(timerSettingsListener);
            timerSettings.setAlpha(1f);
        }

    }

    /**
     * Set listeners on the correct views
     */
    private void setEventListeners(){

        // listener for actions button
        actionsSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsBtn.setChecked(true);
                goToActions();
            }
        });

        // listener for timerSettings button
        timerSettingsListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                timerSettingsBtn.setChecked(true);
                goToTimerSettings();
            }
        };

        // listener for extensionSettings button
        extensionSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extensionBtn.setChecked(true);
                goToExtensionSettings();
            }
        });


        // Listener for battery settings button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without a power manager, treat battery optimizations as already ignored
            boolean isIgnoringBatteryOptimizations = true;
            // isIgnoringBatteryOptimizations only exists from Android M, hence the version check
            // around this block.
            PowerManager myPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
            batterySetting.setVisibility(View.VISIBLE);

            if (myPowerManager != null) {
                isIgnoringBatteryOptimizations = myPowerManager.isIgnoringBatteryOptimizations(getPackageName());
            }

            // If we are not allowed to disable battery optimizations
            if (!isIgnoringBatteryOptimizations) {
                // Not yet exempt, so tapping offers the dialog that asks for the exemption. When
                // exempt, the other dialog offers to remove it.
                batteryBtn.setChecked(false);
                // Listener for battery settings button
                batterySetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogFragment dialogFragment = new BatteryPermissionDialog();
                        dialogFragment.show(getFragmentManager(),"battery");
                    }
                });
            } else {
                batteryBtn.setChecked(true);
                batteryBtn.playAnimation();
                batterySetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogFragment dialogFragment = new BatteryPermissionDisableDialog();
                        dialogFragment.show(getFragmentManager(),"battery");
                    }
                });
            }

        } else {
            // Below Android M there is no battery optimization, so the entry is shown as already
            // granted and only offers the disable dialog.
            batteryBtn.setChecked(true);
            batteryBtn.playAnimation();
            batterySetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment dialogFragment = new BatteryPermissionDisableDialog();
                    dialogFragment.show(getFragmentManager(),"battery");
                }
            });
        }


        // Listener for timer settings
        timerSettings.setOnClickListener(timerSettingsListener);

        // Listener for adfree value
        this.removeAdsSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyAdFree();
            }
        });

        // Listener for backToMenuBtn
        this.goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

    }

    /**
     * Sends the user to the Google Play Store
     * to buy a Pro version.
     */
    private void buyAdFree(){
        // Log the click event.
        Bundle bundle = new Bundle();
        // The click is logged as a SELECT_CONTENT analytics event before leaving for the store.
        bundle.putString("content", "Clicked Pro!");
        bundle.putString(FirebaseAnalytics.Param.VALUE, "1");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // The market scheme needs a store app to handle it. Without one, ActivityNotFoundException
        // is thrown and the same listing opens in a browser.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.sybelio.sleeptimerallmediapro")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.sybelio.sleeptimerallmediapro")));
        }
    }

    /**
     * Just finishes the currently running activity.
     */
    private void goBack() {
        finish();
    }

    /**
     * Go to actions.
     */
    private void goToActions() {
        Intent intent = new Intent(getApplicationContext(), Actions.class);
        startActivity(intent);
    }

    /**
     * Go to timerSettings
     */
    private void goToTimerSettings(){
        Intent intent = new Intent(getApplicationContext(), TimerSettings.class);
        startActivity(intent);
    }

    /**
     * Go to extensionSettings
     */
    private void goToExtensionSettings(){
        Intent intent = new Intent(getApplicationContext(), ExtensionSettings.class);
        startActivity(intent);
    }
}

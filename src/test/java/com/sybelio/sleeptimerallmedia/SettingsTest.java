/*
 * Exercises the settings screens, the device admin receiver and the four dialogs under
 * Robolectric. Each test builds an activity with setup, clicks its views, then checks the SETTINGS
 * preferences or the activities the shadow recorded as started. The idle helper flushes the main
 * looper so that fragments, dialog clicks and local broadcasts take effect before an assertion.
 * nextStarted and getNextStartedActivity consume one recorded start per call. onlyABrowserFor
 * narrows the package manager so that a single registered browser activity is all that resolves a
 * given link.
 */
package com.sybelio.sleeptimerallmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.shawnlin.numberpicker.NumberPicker;
import com.sybelio.sleeptimerallmedia.dialogs.BatteryPermissionDialog;
import com.sybelio.sleeptimerallmedia.dialogs.BatteryPermissionDisableDialog;
import com.sybelio.sleeptimerallmedia.dialogs.RatingUpdateDialog;
import com.sybelio.sleeptimerallmedia.dialogs.UpdateDialog;
import com.sybelio.sleeptimerallmedia.permissions.AdminReceiver;
import com.sybelio.sleeptimerallmedia.services.SleeperService;
import com.sybelio.sleeptimerallmedia.settings.Actions;
import com.sybelio.sleeptimerallmedia.settings.ExtensionSettings;
import com.sybelio.sleeptimerallmedia.settings.MainSettings;
import com.sybelio.sleeptimerallmedia.settings.TimerSettings;
import com.sybelio.sleeptimerallmedia.statics.TimerMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The settings screens, the device-admin receiver and the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as fragment transactions committed by
        // show and deliveries queued by LocalBroadcastManager.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nextStarted(Activity activity) {
        // Consumes one recorded start per call, so successive calls check each click's result in
        // turn.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static DialogFragment dialog(Activity activity) {
        idle();
        // Both battery dialogs use the tag battery, so this finds whichever one the row showed.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("battery");
    }

    @Test
    public void mainSettingsOpensEachScreenAndGoesBack() {
        MainSettings settings = Robolectric.buildActivity(MainSettings.class).setup().get();
        // Each row starts its own screen, and the back button finishes the settings activity.
        settings.findViewById(R.id.actionsSettings).performClick();
        assertEquals(Actions.class.getName(), nextStarted(settings));
        settings.findViewById(R.id.timerSettings).performClick();
        assertEquals(TimerSettings.class.getName(), nextStarted(settings));
        settings.findViewById(R.id.extensionSettings).performClick();
        assertEquals(ExtensionSettings.class.getName(), nextStarted(settings));
        settings.findViewById(R.id.goBackBtn).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void timerMethodIsLockedWhileTheTimerRuns() {
        // Listing SleeperService among the activity manager's running services makes MainSettings
        // treat the timer as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SleeperService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        MainSettings settings = Robolectric.buildActivity(MainSettings.class).setup().get();
        View timerSettings = settings.findViewById(R.id.timerSettings);
        // The timer row is dimmed to alpha 0.2, and its click starts nothing while the service
        // runs.
        assertEquals(0.2f, timerSettings.getAlpha(), 0.001);
        timerSettings.performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void batteryRowOffersWhitelistOrItsRemoval() {
        MainSettings settings = Robolectric.buildActivity(MainSettings.class).setup().get();
        // Without the exemption the row offers the dialog that asks for it.
        settings.findViewById(R.id.batterySettings).performClick();
        assertTrue(dialog(settings) instanceof BatteryPermissionDialog);

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Once the exemption is set, a freshly built MainSettings shows the dialog for removing
        // it.
        settings = Robolectric.buildActivity(MainSettings.class).setup().get();
        settings.findViewById(R.id.batterySettings).performClick();
        assertTrue(dialog(settings) instanceof BatteryPermissionDisableDialog);
    }

    @Test
    public void removeAdsOpensTheProListingInTheStoreElseTheBrowser() {
        MainSettings settings = Robolectric.buildActivity(MainSettings.class).setup().get();
        // With activity checking off, the market link starts as is.
        settings.findViewById(R.id.adSettings).performClick();
        assertEquals("market://details?id=com.sybelio.sleeptimerallmediapro",
                shadowOf(settings).getNextStartedActivity().getData().toString());

        String web = "https://play.google.com/store/apps/details?id=com.sybelio.sleeptimerallmediapro";
        // Once only a browser resolves the web link, the market intent no longer resolves, and the
        // same click starts the web listing instead.
        onlyABrowserFor(web);
        settings.findViewById(R.id.adSettings).performClick();
        assertEquals(web, shadowOf(settings).getNextStartedActivity().getData().toString());
    }

    /** No store app: only a browser handles the given link. */
    private void onlyABrowserFor(String link) {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no registered activity handles; the resolve info added next makes the given link the
        // only one that resolves.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
    }

    @Test
    public void actionsTogglesAskForPermissionsAndAreSaved() {
        Actions actions = Robolectric.buildActivity(Actions.class).setup().get();
        // Music is on by default; a tap turns it off.
        actions.findViewById(R.id.musicSetting).performClick();
        assertFalse(prefs.getBoolean(app.getString(R.string.music), true));

        // The wifi toggle asks for CHANGE_WIFI_STATE, and the test delivers each answer by calling
        // onRequestPermissionsResult directly.
        actions.findViewById(R.id.wifiSetting).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(actions).getLastRequestedPermission();
        assertTrue(asked.requestedPermissions[0].equals(Manifest.permission.CHANGE_WIFI_STATE));
        actions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial leaves wifi off.
        assertFalse(prefs.getBoolean(app.getString(R.string.wifi), false));
        // The permission is granted before the granted result is delivered, so the toggle then
        // stores true.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        actions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean(app.getString(R.string.wifi), false));

        // Bluetooth follows the same path with BLUETOOTH_ADMIN.
        actions.findViewById(R.id.bluetoothSetting).performClick();
        asked = shadowOf(actions).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_ADMIN, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        actions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean(app.getString(R.string.bt), false));

        // Both stay on at the next open, now that the permissions are there; a tap turns one off.
        actions = Robolectric.buildActivity(Actions.class).setup().get();
        // On a fresh Actions screen a bluetooth tap turns it off, and wifi keeps its stored true.
        actions.findViewById(R.id.bluetoothSetting).performClick();
        assertFalse(prefs.getBoolean(app.getString(R.string.bt), true));
        assertTrue(prefs.getBoolean(app.getString(R.string.wifi), false));
    }

    @Test
    public void screenLockAsksForDeviceAdminAndRecordsTheAnswer() {
        Actions actions = Robolectric.buildActivity(Actions.class).setup().get();
        // The lock toggle starts the device admin request for a result.
        actions.findViewById(R.id.lockScreenSetting).performClick();
        Intent request = shadowOf(actions).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());

        // A cancelled request stores false for both the screen action and the deviceadmin flag.
        shadowOf(actions).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean(app.getString(R.string.screen), true));
        assertFalse(prefs.getBoolean(app.getString(R.string.deviceadmin), true));

        actions.findViewById(R.id.lockScreenSetting).performClick();
        request = shadowOf(actions).getNextStartedActivityForResult().intent;
        // An accepted request stores true for both.
        shadowOf(actions).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean(app.getString(R.string.screen), false));
        assertTrue(prefs.getBoolean(app.getString(R.string.deviceadmin), false));

        // With admin rights active, a tap turns locking off without asking again.
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // With AdminReceiver active, the next tap turns locking off and starts no new request.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        actions.findViewById(R.id.lockScreenSetting).performClick();
        assertFalse(prefs.getBoolean(app.getString(R.string.screen), true));
        assertNull(shadowOf(actions).getNextStartedActivityForResult());
    }

    @Test
    public void timerSettingsKeepsExactlyOneMethodAndMainFollows() {
        // Main is set up, then paused, as it would be behind another screen, so the later resume
        // can be checked.
        ActivityController<Main> mainController = Robolectric.buildActivity(Main.class).setup();
        mainController.pause();
        TimerSettings settings = Robolectric.buildActivity(TimerSettings.class).setup().get();
        // Once the timer settings screen is up, the stored method is minutes; tapping the time row
        // replaces it with SET_BY_TIME.
        assertEquals(TimerMethod.SET_BY_MINUTES, prefs.getString(TimerMethod.TIMER_SET_METHOD, null));
        settings.findViewById(R.id.timeSetting).performClick();
        assertEquals(TimerMethod.SET_BY_TIME, prefs.getString(TimerMethod.TIMER_SET_METHOD, null));
        settings.findViewById(R.id.goBackBtn).performClick();
        assertTrue(settings.isFinishing());

        // Resuming Main applies the new method: the clock picker is shown, the minute editor is
        // hidden and timerMode holds the set_by_time string id.
        mainController.resume();
        Main main = mainController.get();
        assertEquals(View.VISIBLE, main.timePicker.getVisibility());
        assertEquals(View.INVISIBLE, main.minuteEditorLeft.getVisibility());
        assertEquals(R.string.set_by_time, (int) main.timerMode);
    }

    @Test
    public void extensionSettingsSavesShakeAndMinutes() {
        prefs.edit().putInt(app.getString(R.string.extension_time), 10).apply();
        ExtensionSettings settings = Robolectric.buildActivity(ExtensionSettings.class).setup().get();
        NumberPicker picker = settings.findViewById(R.id.extensionTimeViewer);
        // The wheel starts at the stored 10.
        assertEquals(10, picker.getValue());
        picker.setValue(12);
        // setValue from code moves the wheel but leaves the stored value at 10.
        assertEquals(10, prefs.getInt(app.getString(R.string.extension_time), 0));

        // Dragging the wheel up by one item, as a user does.
        long now = SystemClock.uptimeMillis();
        // The gesture starts at the picker's centre.
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f;
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, each a thirtieth of the height and 100 ms apart, raise the finger by a
            // third of the height over one second, and the up event lands there, so the wheel ends
            // one item past 12.
            picker.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 100, MotionEvent.ACTION_MOVE, x, y - i * picker.getHeight() / 30f, 0));
        }
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, x, y - picker.getHeight() / 3f, 0));
        // Lets the wheel's scroll settle, after which 13 is found stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, prefs.getInt(app.getString(R.string.extension_time), 0));

        settings.findViewById(R.id.shakeToExtendSetting).performClick();
        // Each tap flips shake to extend, from false to true and back.
        assertTrue(prefs.getBoolean(app.getString(R.string.shake_to_extend), false));
        settings.findViewById(R.id.shakeToExtendSetting).performClick();
        assertFalse(prefs.getBoolean(app.getString(R.string.shake_to_extend), true));
    }

    @Test
    public void adminReceiverRecordsAndBroadcastsItsState() {
        List<String> heard = new ArrayList<>();
        // Records the action of each local broadcast it receives, in arrival order.
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("device_admin_action_enabled");
        filter.addAction("device_admin_action_disabled");
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);

        // onEnabled stores true in deviceadmin, and onDisabled stores false.
        new AdminReceiver().onEnabled(app, new Intent());
        assertTrue(prefs.getBoolean(app.getString(R.string.deviceadmin), false));
        new AdminReceiver().onDisabled(app, new Intent());
        assertFalse(prefs.getBoolean(app.getString(R.string.deviceadmin), true));
        // LocalBroadcastManager delivers through a main-looper handler, so both actions arrive,
        // enabled then disabled, only after this idle.
        idle();
        assertEquals(List.of("device_admin_action_enabled", "device_admin_action_disabled"), heard);
    }

    private AlertDialog show(Activity activity, DialogFragment fragment) {
        // Uses the tag dialog, so these lookups don't mix with the battery tag.
        fragment.show(activity.getFragmentManager(), "dialog");
        idle();
        // The idle lets the transaction run, so the fragment has created its AlertDialog by now.
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void dialogsShowTheirTextsAndTheirButtonsDoWhatTheySay() {
        Activity activity = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog battery = show(activity, new BatteryPermissionDialog());
        assertEquals(app.getString(R.string.batteryRequestMessage), shadowOf(battery).getMessage().toString());
        // The positive button opens the battery optimisation settings screen.
        battery.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        AlertDialog disable = show(activity, new BatteryPermissionDisableDialog());
        assertEquals(app.getString(R.string.batteryRequestDisableMessage), shadowOf(disable).getMessage().toString());
        // The negative button of the disable dialog closes it and starts nothing.
        disable.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(disable.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        AlertDialog rating = show(activity, new RatingUpdateDialog());
        assertEquals(app.getString(R.string.ratingUpdateMessage), shadowOf(rating).getMessage().toString());
        // The rating button goes to the app's web listing, which here only the browser can open.
        onlyABrowserFor("http://play.google.com/store/apps/details?id=com.sybelio.sleeptimerallmedia");
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://play.google.com/store/apps/details?id=com.sybelio.sleeptimerallmedia",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        AlertDialog update = show(activity, new UpdateDialog());
        assertEquals(app.getString(R.string.updateMessage), shadowOf(update).getMessage().toString());
        // The negative button of the update dialog just dismisses it.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(update.isShowing());
    }
}

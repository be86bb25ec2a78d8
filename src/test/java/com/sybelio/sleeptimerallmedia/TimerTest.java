/*
 * Robolectric tests that run Main's timer controls and SleeperService's countdown together on the
 * simulated main looper, with the test playing the host's part: setUp builds the service and
 * registers its binder for bindService, and start() hands each started intent to onStartCommand by
 * hand. A test writes its settings, calls open() and then start(), then moves the service's
 * elapsed field and either advances the looper or sleeps so the service's own Timer thread ticks.
 * Assertions read the foreground notification, Main's views and the shadows of system managers.
 * open() must come before start(), and tearDown destroys the shared service after every test.
 */
package com.sybelio.sleeptimerallmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.sybelio.sleeptimerallmedia.runnables.RunnableUpdater;
import com.sybelio.sleeptimerallmedia.services.SleeperService;
import com.sybelio.sleeptimerallmedia.statics.TimerMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Collections;

/** The timer run from Main's Start button through SleeperService. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * Per-test state: app, prefs and service are set in setUp, main only once open() runs, so
     * helpers that touch main need open() first.
     */
    private Application app;
    private SharedPreferences prefs;
    private SleeperService service;
    private Main main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test writes its settings into this same file before building Main, and Main and
        // the service pick them up from there.
        prefs = app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        prefs.edit().putInt(app.getString(R.string.opened), 1).apply();
        // The host's part: Android creates the service and hands its binder to bindService.
        service = Robolectric.buildService(SleeperService.class).create().get();
        // With this registration, any bindService call for SleeperService connects to this exact
        // instance, which is why tests can assertSame(service, main.sleeperService).
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SleeperService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Destroys the one service every test shares, including a service that has already stopped
        // itself.
        service.onDestroy();
    }

    private void open(String method) {
        prefs.edit().putString(TimerMethod.TIMER_SET_METHOD, method).apply();
        // setup() takes Main through create, start and resume; the following idle lets work posted
        // during those callbacks run.
        main = Robolectric.buildActivity(Main.class).setup().get();
        idle(1);
    }

    /**
     * Advances the simulated clock and runs the main looper tasks that fall due in that span, so
     * it costs no real time and does not wait for other threads.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void start() {
        // The idle lets the bind connection and posted UI work run; peek leaves the intent queued
        // so a test can still fetch it with getNextStartedService, and when nothing was started,
        // as with no sleep action, no command is delivered.
        main.startBtn.performClick();
        idle(4);
        // The host's part: Android hands the started intent to the running service.
        Intent started = shadowOf(app).peekNextStartedService();
        if (started != null) service.onStartCommand(started, 0, 1);
    }

    /** Lets the service's Timer tick once more, on its own thread, and the UI take it up. */
    private void tickAfter(int elapsedMillis) throws InterruptedException {
        // elapsed is the base the service's Timer adds to on each tick; that Timer runs on real
        // time on its own thread, so a real 2.5 s sleep is needed before the looper idle can take
        // up the posted UI update.
        service.elapsed = elapsedMillis;
        Thread.sleep(2500);
        idle(4);
    }

    private String notificationText() {
        // Reads the notification posted under id 1 and falls back to the foreground notification
        // when none was posted there.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        if (n == null) n = shadowOf(service).getLastForegroundNotification();
        return shadowOf(n).getContentText().toString();
    }

    private void assertIdleScreen(String minutes) {
        assertEquals("Start", main.startBtn.getText().toString());
        assertEquals(View.INVISIBLE, main.progressBar.getVisibility());
        assertEquals(View.INVISIBLE, main.extendBtn.getVisibility());
        assertEquals(View.VISIBLE, main.minuteEditorLeft.getVisibility());
        assertEquals(minutes, main.timerView.getText().toString());
    }

    @Test
    public void startWithNoSleepActionShowsUhmAndStartsNothing() {
        // With music off and no other action enabled, there is nothing to do at time up, so Start
        // must only show the dialog.
        prefs.edit().putBoolean(app.getString(R.string.music), false).apply();
        open(TimerMethod.SET_BY_MINUTES);
        main.startBtn.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Uhm...", shadowOf(dialog).getTitle().toString());
        // getNextStartedService consumes the queue, so null here means no start request was made
        // at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startInMinutesModeRunsTheServiceAndShowsTheRunningScreen() {
        open(TimerMethod.SET_BY_MINUTES);
        start();
        // Takes the intent that start() only peeked at.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.sybelio.sleeptimerallmedia.action.startforeground", started.getAction());
        assertSame(service, main.sleeperService);

        Notification n = shadowOf(service).getLastForegroundNotification();
        // 30 minutes is the minutes mode's value when no setting has changed it.
        assertEquals("30 minutes remaining", shadowOf(n).getContentText().toString());
        assertEquals("Extend", n.actions[0].title.toString());
        assertEquals("Clear", n.actions[1].title.toString());

        assertEquals("Stop", main.startBtn.getText().toString());
        assertEquals(View.VISIBLE, main.progressBar.getVisibility());
        assertEquals(View.VISIBLE, main.extendBtn.getVisibility());
        assertEquals(View.INVISIBLE, main.minuteEditorLeft.getVisibility());
        assertEquals(View.INVISIBLE, main.minutesView.getVisibility());
    }

    @Test
    public void startInClockModeCountsDownToThePickedTimeAndShowsIt() {
        open(TimerMethod.SET_BY_TIME);
        // Example: at 10:15:40 the picker gets 11:45, which is 89 min 20 s away, because the
        // picker drops the current seconds.
        java.util.Calendar soon = java.util.Calendar.getInstance();
        soon.add(java.util.Calendar.MINUTE, 90);
        main.timePicker.setHour(soon.get(java.util.Calendar.HOUR_OF_DAY));
        main.timePicker.setMinute(soon.get(java.util.Calendar.MINUTE));
        start();
        // 89 to 90 minutes away, shown as 90 like the picker's own minutes.
        assertTrue(main.totalTime > 89 * 60000L && main.totalTime <= 90 * 60000L);
        assertEquals("90 minutes remaining", notificationText());
        // In clock mode the big text shows the end time as zero-padded HH:mm, not the minutes
        // left.
        assertEquals(String.format("%02d:%02d", soon.get(java.util.Calendar.HOUR_OF_DAY),
                soon.get(java.util.Calendar.MINUTE)), main.timerView.getText().toString());
        assertEquals(View.VISIBLE, main.timerView.getVisibility());
        assertEquals(View.INVISIBLE, main.timePicker.getVisibility());
    }

    @Test
    public void startInSliderModeHidesTheSlider() {
        open(TimerMethod.SET_BY_SLIDER);
        start();
        // The slider mode starts at 1 minute, and the text keeps the plural form as the code
        // builds it.
        assertEquals("1 minutes remaining", notificationText());
        assertEquals(View.INVISIBLE, main.seekArc.getVisibility());
        assertEquals(View.VISIBLE, main.progressBar.getVisibility());
    }

    @Test
    public void countdownMovesRingMinutesAndNotification() throws Exception {
        open(TimerMethod.SET_BY_MINUTES);
        start();
        tickAfter(60000);
        // 62 s of 30 min gone (64 s if the Timer ticked twice): 28 min and some left, shown as 29.
        assertEquals("29 minutes remaining", notificationText());
        assertEquals("29", main.timerView.getText().toString());
        // percent is the remaining share of the 30 minutes, e.g. elapsed 62000 gives 100 - 62000 /
        // 1800000 * 100 ≈ 96.56; reading service.elapsed after the tick keeps this true whether
        // one tick ran or two.
        assertEquals(100 - service.elapsed / 1800000f * 100, service.percent, 0.01);
        assertEquals(service.percent, main.progressBar.getProgress(), 0.01);
    }

    /**
     * Sets the music volume so the fade has something to lower and restore, starts 30 minutes,
     * then puts elapsed 2 s short of the end.
     */
    private void runToTheEnd(int volume) throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        open(TimerMethod.SET_BY_MINUTES);
        start();
        service.elapsed = 30 * 60000 - 2000;
        // Polls for up to 40 × 250 ms, 10 s of real time, until the service stops itself, then
        // idles so Main's return to idle runs.
        for (int i = 0; i < 40 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(250);
        idle(5);
    }

    @Test
    public void timeUpFadesMusicTurnsThingsOffLocksAndReturnsToIdle() throws Exception {
        prefs.edit().putBoolean(app.getString(R.string.wifi), true).putBoolean(app.getString(R.string.bt), true)
                .putBoolean(app.getString(R.string.screen), true).apply();
        // Granted so the service may switch Bluetooth off on API levels that check this
        // permission.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);

        runToTheEnd(2);

        assertTrue(shadowOf(service).isStoppedBySelf());
        // After the fade the music volume is back at the level set before time up.
        assertEquals(2, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(bt.isEnabled());
        assertFalse(wifi.isWifiEnabled());
        // The default DevicePolicyManager shadow accepts lockNow, so the screen action ends with
        // the keyguard locked.
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertIdleScreen("30");
    }

    /** The system's side: locking needs device admin rights, which the app does not have here. */
    @Implements(DevicePolicyManager.class)
    public static class NoAdminDevicePolicyManager extends ShadowDevicePolicyManager {
        /**
         * Only lockNow is replaced; every other DevicePolicyManager call keeps
         * ShadowDevicePolicyManager's behaviour.
         */
        @Implementation
        protected void lockNow() {
            throw new SecurityException("not a device admin");
        }
    }

    @Test
    @Config(shadows = NoAdminDevicePolicyManager.class)
    public void timeUpWithoutFocusOrAdminLeavesMusicSilentAsksForAdminAndTouchesOnlyWhatIsEnabled() throws Exception {
        // Only the screen action is on; the Wi-Fi and Bluetooth settings stay unset, so Wi-Fi must
        // be left on even though it is enabled.
        prefs.edit().putBoolean(app.getString(R.string.screen), true).apply();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The service's audio focus request is refused.
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);

        runToTheEnd(2);

        // With focus refused, the volume the fade lowered to 0 is not raised again.
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(wifi.isWifiEnabled());
        // The SecurityException from lockNow makes Main start the device admin request for a
        // result.
        Intent askAdmin = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, askAdmin.getAction());
        assertIdleScreen("30");
    }

    @Test
    public void closingMainBeforeTheServiceConnectsUnbinds() {
        prefs.edit().putString(TimerMethod.TIMER_SET_METHOD, TimerMethod.SET_BY_MINUTES).apply();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // No idle follows the click, so the service connection is never delivered before the
        // activity is destroyed.
        controller.get().startBtn.performClick();
        controller.destroy();
        // Destroying Main still unbinds the pending connection, and exactly one unbind is
        // recorded.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void stopButtonEndsTheServiceAndReturnsToIdle() {
        open(TimerMethod.SET_BY_MINUTES);
        start();
        // The button now reads Stop, so this second click ends the timer.
        main.startBtn.performClick();
        idle(4);
        assertEquals(SleeperService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertIdleScreen("30");
    }

    @Test
    public void extendButtonAddsTheExtensionMinutes() {
        // Example: 30 + 10 = 40 minutes; with elapsed 1000 the ring is 100 - 1000 / 2400000 * 100
        // ≈ 99.96.
        prefs.edit().putInt(app.getString(R.string.extension_time), 10).apply();
        open(TimerMethod.SET_BY_MINUTES);
        start();
        service.elapsed = 1000;
        main.extendBtn.performClick();
        idle(4);
        assertEquals("40 minutes remaining", notificationText());
        assertEquals("40", main.timerView.getText().toString());
        assertEquals(100 - 1000f / 2400000 * 100, main.progressBar.getProgress(), 0.01);
    }

    @Test
    public void extendInClockModeMovesTheEndTimePastMidnight() {
        open(TimerMethod.SET_BY_TIME);
        // 23:58 plus the 5 extension minutes used when no extension setting is written wraps to
        // 00:03.
        main.timePicker.setHour(23);
        main.timePicker.setMinute(58);
        start();
        main.extendBtn.performClick();
        idle(4);
        assertEquals("00:03", main.timerView.getText().toString());
    }

    private Intent notificationAction(int index) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Index 0 is Extend and 1 is Clear, as the running screen test checks; the saved intent is
        // what the PendingIntent would deliver.
        return shadowOf(n.actions[index].actionIntent).getSavedIntent();
    }

    @Test
    public void notificationExtendActionExtends() {
        open(TimerMethod.SET_BY_MINUTES);
        start();
        service.elapsed = 1000;
        // startId 2 marks this as a second command to the already started service.
        service.onStartCommand(notificationAction(0), 0, 2);
        idle(4);
        assertEquals("35 minutes remaining", notificationText());
        assertEquals("35", main.timerView.getText().toString());
    }

    @Test
    public void notificationClearActionEndsTheTimer() {
        open(TimerMethod.SET_BY_MINUTES);
        start();
        service.onStartCommand(notificationAction(1), 0, 2);
        idle(4);
        assertEquals(SleeperService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertIdleScreen("30");
    }

    @Test
    public void shakeExtendsAndPopsOnlyWhenEnabled() {
        // ShadowMediaPlayer only accepts a data source it has media info for, so this lets the
        // service's pop sound be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        open(TimerMethod.SET_BY_MINUTES);
        start();
        service.elapsed = 1000;
        // The shake setting is still off, so the remaining time must stay at 30.
        service.OnShake();
        idle(4);
        assertEquals("30 minutes remaining", notificationText());

        prefs.edit().putBoolean(app.getString(R.string.shake_to_extend), true).apply();
        // The setting is read at shake time, so writing it is enough without reopening Main; the 5
        // minutes added give 35.
        service.OnShake();
        assertTrue(findPop().isPlaying());
        idle(4);
        assertEquals("35 minutes remaining", notificationText());
        assertEquals("35", main.timerView.getText().toString());
    }

    private MediaPlayer findPop() {
        try {
            // Reads the service's private mp field; a missing field fails the test instead of
            // returning null.
            java.lang.reflect.Field f = SleeperService.class.getDeclaredField("mp");
            f.setAccessible(true);
            return (MediaPlayer) f.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void reopeningMainWhileRunningTakesOverTheCountdown() throws Exception {
        open(TimerMethod.SET_BY_MINUTES);
        start();
        service.elapsed = 1000;
        main.extendBtn.performClick();
        idle(4);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SleeperService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Reporting the service as running makes the new Main connect to it and show the running
        // countdown instead of a fresh idle screen.
        shadowOf(am).setServices(Collections.singletonList(running));
        Main reopened = Robolectric.buildActivity(Main.class).setup().get();
        idle(1);

        assertSame(reopened, service.main);
        assertSame(service, reopened.sleeperService);
        // Here totalTime holds 35, the extended minutes, whereas in clock mode it holds
        // milliseconds.
        assertEquals(35L, reopened.totalTime);
        assertEquals("Stop", reopened.startBtn.getText().toString());
        assertEquals(View.VISIBLE, reopened.progressBar.getVisibility());
        assertEquals(View.INVISIBLE, reopened.minuteEditorLeft.getVisibility());
        // 1000 ms plus 2000 and one or two ticks still leave more than 34 minutes, so the text
        // stays at 35.
        tickAfter(2000);
        assertEquals("35", reopened.timerView.getText().toString());
    }

    @Test
    public void updaterFadesInNewMinutesAndJumpsAheadWhenForced() {
        open(TimerMethod.SET_BY_MINUTES);
        start();
        // Clears any animation left over from start so the following checks only see what each
        // RunnableUpdater starts.
        main.timerView.clearAnimation();
        // Arguments: the ring, its progress, the minutes to show, the text view, Main, the force
        // flag and the service; minutes equal to the shown 30 start no animation.
        new RunnableUpdater(main.progressBar, 50f, 30L, main.timerView, main, false, service).run();
        assertNull(main.timerView.getAnimation());

        // A changed minute value starts Main's fadeoutTimer, and the new text appears once the
        // animation runs during idle.
        new RunnableUpdater(main.progressBar, 50f, 29L, main.timerView, main, false, service).run();
        assertSame(main.fadeoutTimer, main.timerView.getAnimation());
        idle(4);
        assertEquals("29", main.timerView.getText().toString());

        // A forced jump of more than one extension shows one extension added before the fade.
        new RunnableUpdater(main.progressBar, 50f, 40L, main.timerView, main, true, service).run();
        // Example: 29 shown plus the 5 extension minutes gives 34 at once, before the fade reaches
        // 40.
        assertEquals("34", main.timerView.getText().toString());
        idle(4);
        assertEquals("40", main.timerView.getText().toString());
        assertEquals(50f, main.progressBar.getProgress(), 0.01);
    }
}

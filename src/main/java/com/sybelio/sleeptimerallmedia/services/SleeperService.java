/*
 * Runs the sleep countdown as a foreground service that the activity both starts and binds to.
 * After binding, the activity hands itself over through getContextFromMain, which builds the
 * notification actions, the pop sound and the shake detector, then either starts counting or
 * reattaches to a count already running. Counting posts a notification and runs a MyTimerTask
 * every two seconds on the shared Timer. Notification buttons come back through onStartCommand to
 * extend or clear the timer. stopAllMedia fades the music, applies the chosen switch-offs and
 * stops the service. The field main is the shared link to the activity, and timerTask, mp and
 * sharedPrefSettingsManager stay null until getContextFromMain has run.
 */
package com.sybelio.sleeptimerallmedia.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.github.tbouron.shakedetector.library.ShakeDetector;
import com.sybelio.sleeptimerallmedia.Main;
import com.sybelio.sleeptimerallmedia.R;
import com.sybelio.sleeptimerallmedia.permissions.AdminReceiver;
import com.sybelio.sleeptimerallmedia.runnables.RunnableAfterStoppedMedia;
import com.sybelio.sleeptimerallmedia.runnables.RunnableHideBtn;
import com.sybelio.sleeptimerallmedia.settings.SharedPrefSettingsManager;
import com.sybelio.sleeptimerallmedia.statics.Actions;
import com.sybelio.sleeptimerallmedia.statics.Notifications;
import com.sybelio.sleeptimerallmedia.statics.Settings;
import com.sybelio.sleeptimerallmedia.statics.TimeTools;
import com.sybelio.sleeptimerallmedia.timer.MyTimerTask;

import java.util.Timer;

public class SleeperService extends IntentService implements ShakeDetector.OnShakeListener {
    /**
     * Both stopAllMedia and onDestroy cancel this Timer, and a cancelled java.util.Timer cannot
     * schedule again, so one service instance counts down only once.
     */
    private final Timer t = new Timer();
    /**
     * Set by sleeperInProgress so that a later bind reattaches to the running countdown instead of
     * starting a second one.
     */
    private boolean alreadyCounting;
    public Main main;
    private Context mainContext;
    private MyTimerTask timerTask;
    private SharedPreferences sharedPref;
    public int elapsed;
    public float percent;
    private AudioManager am;
    private MediaPlayer mp;
    private final CharSequence name = "Sleep Timer";
    private SharedPrefSettingsManager sharedPrefSettingsManager;
    /**
     * Minutes shown in the notification; on a rebind this value is copied back into
     * main.totalTime.
     */
    public Long remainingMinutes;
    private NotificationCompat.Action stopAction;
    private NotificationCompat.Action extendAction;
    public NotificationManager currentMngr;
    private NotificationCompat.Builder sleeperNotificationBuilder;
    public int sleeperHour;
    public int sleeperMinute;
    /**
     * True from getContextFromMain until setUnBound; it gates every call that reaches into the
     * activity.
     */
    public boolean isBound = false;
    private final IBinder mBinder = new LocalBinder();

    public SleeperService(String name) {
        super(name);
    }

    public SleeperService() {
        super("Sleep Timer");
    }

    /**
     * onStartCommand is overridden without calling super, so IntentService never queues intents
     * and this method is never reached.
     */
    @Override
    protected void onHandleIntent(@Nullable final Intent intent) {
        //IntentService abstract method not used.
    }

    //Fades out the music, switches off the chosen features and stops the service.
    public void stopAllMedia() {
        // The listeners are removed first so that taps during the several-second fade cannot
        // restart or extend the timer.
        main.startBtn.setOnClickListener(null);
        main.extendBtn.setOnClickListener(null);
        t.cancel();
        //Set music volume to 0 steadily if that option is set.
        if (sharedPref.getBoolean(getString(R.string.music), true)) {
            // The original level is kept so it can be restored after playback has been silenced.
            int origVol, curVolume;
            origVol = curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Lowers the volume one step every 350 ms; for example, a volume of 10 takes about 3.5
            // s, and this blocks the calling thread for that time.
            while (curVolume > 0) {
                try {
                    Thread.sleep(350);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                am.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume - 1, 0);
                // The level is read back rather than counted down, so the loop ends on the
                // stream's real level.
                curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            //We request audio focus associated with stream music.
            int requestResponse = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            //If audioFocus requests are successfull, we proceed to set the volume back to original. Without this call, the volume would be permanently at 0 until the user adjusted it.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.d("Err", "Err");
            }
            // If focus is not granted, the music stream stays at 0.
            if ((requestResponse == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, origVol, 0);
            }
        }
        //Turn off bluetooth if that option is set
        if (sharedPref.getBoolean(getString(R.string.bt), false)) {
            // getDefaultAdapter returns null on devices without Bluetooth, hence the check.
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt != null && bt.isEnabled()) {
                bt.disable();
            }
        }
        //And wifi
        if (sharedPref.getBoolean(getString(R.string.wifi), false)) {
            WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
            if (wifi != null) {
                // Any exception from toggling wifi is caught so the screen lock and service stop
                // still run.
                try {
                    if (wifi.isWifiEnabled()) {
                        wifi.setWifiEnabled(false);
                    }
                } catch (Exception ex) {
                }
            }
        }
        //Lock the screen if that option is set.
        if (sharedPref.getBoolean(getString(R.string.screen), false)) {
            lock();
        }
        // Both branches stop the service; when bound, the activity's UI updates are first posted
        // to its UI thread because this method may run off it.
        if (isBound) {
            RunnableHideBtn runnableHideBtn = new RunnableHideBtn(main);
            main.runOnUiThread(runnableHideBtn);
            RunnableAfterStoppedMedia r = new RunnableAfterStoppedMedia(main);
            main.runOnUiThread(r);
            stopForeground(true);
            stopSelf();
        } else {
            stopForeground(true);
            stopSelf();
        }
    }


    /**
     * Preferences are reloaded on every start, and the REQUEST extra picks extend or clear.
     * Anything thrown is logged: for example, the null intent Android passes when it restarts a
     * START_STICKY service, or an extend that arrives before timerTask exists.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            sharedPref = getSharedPreferences(
                    Settings.SETTINGS, Context.MODE_PRIVATE);
            if (intent.hasExtra(Actions.REQUEST)) {
                if (intent.getStringExtra(Actions.REQUEST).equals(Actions.EXTEND))
                    extendTimer(false);
                else if (intent.getStringExtra(Actions.REQUEST).equals(Actions.CLEARTIMER))
                    clearTimer();
            }
        } catch (Exception ex) {
            Log.d("Err", ex.toString());
        }
        return START_STICKY;
    }

    //Locks the screen, or asks the activity to request device admin rights if that is not allowed.
    private void lock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is attempted only while the screen is interactive.
        if (pm != null && pm.isInteractive()) {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null) {
                try {
                    dpm.lockNow();
                } catch (SecurityException ex) {
                    // lockNow throws SecurityException when the app is not a device admin; only a
                    // bound activity can then show the add-admin prompt, with request code 1.
                    if (isBound) {
                        ComponentName componentName = new ComponentName(getApplicationContext(), AdminReceiver.class);
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
                        main.startActivityForResult(intent, 1);
                    }
                }
            }
        }
    }

    private void clearTimer() {
        main.stopTimer();
    }

    public void extendTimer(boolean playSound) {
        timerTask.extendTimer(playSound);
    }

    /**
     * Besides building the notification, this sets am, which the fade in stopAllMedia depends on.
     * extendAction and stopAction must already exist, which holds because sleeperInProgress is
     * reached only from getContextFromMain.
     */
    private NotificationCompat.Builder getNBuilder(Context c) {
        am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        Intent intent = new Intent(c, Main.class);
        // SINGLE_TOP reuses the activity if it is already on top rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Notification channels exist only from Android O, so the channel is created only there,
        // at low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(Notifications.NOTIFICATION_SLEEPER_CHANNEL,
                    name, NotificationManager.IMPORTANCE_LOW);
            currentMngr = (NotificationManager) getSystemService(Context.
                    NOTIFICATION_SERVICE);
            if (currentMngr != null)
                currentMngr.createNotificationChannel(notificationChannel);
        }
        return new NotificationCompat.Builder(c, Notifications.NOTIFICATION_SLEEPER_CHANNEL)
                .setSmallIcon(R.drawable.if_timer_clock_white)
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.if_timer_clock_40202))
                .setContentIntent(PendingIntent.getActivity(main.getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentTitle("Sleep Timer").setSound(null)
                .addAction(extendAction).addAction(stopAction)
                .setChannelId(Notifications.NOTIFICATION_SLEEPER_CHANNEL);
    }

    public Integer getExtensionMinutes() {
        // Falls back to 5 minutes when no extension time is stored.
        return sharedPrefSettingsManager.getSetting(mainContext.getString(R.string.extension_time), 5);
    }

    @Override
    public void OnShake() {
        // A shake extends only when the setting is on; the extension plays its own sound only if
        // an activity is bound, while the pop always plays.
        if (sharedPrefSettingsManager.getSetting(mainContext.getString(R.string.shake_to_extend), false)) {
            extendTimer(isBound);
            mp.start();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * Lets an activity in the same process get this service instance directly and call its public
     * methods.
     */
    public class LocalBinder extends Binder {
        public SleeperService getService() {
            return SleeperService.this;
        }
    }

    public void getContextFromMain(Main m, Context c) {
        isBound = true;
        Intent extendIntent = new Intent(this, SleeperService.class);
        extendIntent.putExtra(Actions.REQUEST, Actions.EXTEND);
        Intent cleartIntent = new Intent(this, SleeperService.class);
        cleartIntent.putExtra(Actions.REQUEST, Actions.CLEARTIMER);
        // Distinct request codes 10 and 20 are needed because PendingIntent matching ignores
        // extras; with one code, FLAG_UPDATE_CURRENT would make both buttons carry the same
        // request.
        PendingIntent pE = PendingIntent.getService(this, 10, extendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pC = PendingIntent.getService(this, 20, cleartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        extendAction = new NotificationCompat.Action.Builder(R.drawable.ic_history_black_24dp, "Extend", pE).build();
        stopAction = new NotificationCompat.Action.Builder(R.drawable.ic_clear_black_24dp, "Clear", pC).build();
        //Set main activity and context
        this.main = m;
        mainContext = c;

        sharedPrefSettingsManager = new SharedPrefSettingsManager(mainContext);

        // On a rebind, the previous player is released before a new one is created.
        if (mp != null) mp.release();
        mp = MediaPlayer.create(this, R.raw.pop);
        // The old detector is torn down before a new one is made, so repeated binds leave one
        // active shake listener.
        ShakeDetector.stop();
        ShakeDetector.destroy();
        ShakeDetector.create(this, this);

        // A new activity after a restart or rotation gets the service reference and the remaining
        // minutes instead of a second countdown.
        if (alreadyCounting) {
            //If the service is already running and connects to a new activity, it means we inform the service to use this activity as a UI-reference.
            main.sleeperService = this;
            main.totalTime = remainingMinutes;
        } else {
            sleeperInProgress();
        }
    }

    private void sleeperInProgress() {
        // Set before anything else so a bind that arrives during setup takes the reattach path.
        alreadyCounting = true;
        main.progressBar
                .setProgressWithAnimation(100.0f);
        // In time mode main.totalTime is treated as milliseconds, and one is added to round the
        // shown minutes up.
        if (main.timerMode == R.string.set_by_time) {
            sleeperHour = main.timePickerHour;
            sleeperMinute = main.timePickerMinute;
            main.timerView.setText(TimeTools.getTimeFormatted(main.timePickerHour, main.timePickerMinute));
            //We do this to present the calculated remaining time identical to the time in the Normal Activity layout(Since the service calculates by seconds while the main activity by minute).
            //This means that when the service starts, and there are 30 minutes left, this will be 29 because there are 29:30 left.
            remainingMinutes = TimeTools.getMinutesFromMillis(main.totalTime) + 1L;
        } else
            remainingMinutes = main.totalTime;
        // Hides the input controls of the active mode and swaps the start and stop buttons before
        // the notification goes up.
        fadeStuffInAndOut();
        main.toggleStartStopBtn();
        // elapsed restarts at 0 for each new countdown.
        elapsed = 0;
        sleeperNotificationBuilder = getNBuilder(mainContext);
        // Notification id 1 makes the service foreground so it keeps running with the activity
        // gone.
        startForeground(1, sleeperNotificationBuilder.setContentText(remainingMinutes + " minutes remaining").build());
        timerTask = new MyTimerTask(this);
        // The first tick comes after 2 s and then every 2 s at a fixed rate.
        t.scheduleAtFixedRate(timerTask, 2000, 2000);

    }

    /**
     * Each mode adds its visible controls to animationElements and hands that list to outListener,
     * then starts the fade-out on each control; the in and out listeners are reset to a
     * non-recursive starting state.
     */
    private void fadeStuffInAndOut() {
        main.animationElements.clear();
        // timerMode holds a string resource id, so modes are told apart by id.
        if (main.timerMode.equals(R.string.set_by_minutes)) {
            main.animationElements.add(
                    main.minuteEditorRight);
            main.animationElements.add(
                    main.minuteEditorLeft);
            main.animationElements.add(
                    main.minutesView);
            main.outListener.setState(
                    "starting");
            main.outListener
                    .setRecursive(false);
            main.inListener.setState("starting");
            main.inListener.setRecursive(false);
            main.outListener
                    .setRecursive(false);
            main.outListener.setViewArray(
                    main.animationElements);
            main.minuteEditorLeft
                    .startAnimation(main.fadeout);
            main.minuteEditorRight
                    .startAnimation(main.fadeout);
            main.minutesView
                    .startAnimation(main.fadeout);

        } else if (main.timerMode.equals(R.string.set_by_time)) {
            main.animationElements.add(
                    main.timePicker);
            main.outListener.setState(
                    "starting");
            main.outListener
                    .setRecursive(false);
            main.inListener.setState("starting");
            main.inListener.setRecursive(false);
            main.outListener
                    .setRecursive(false);
            main.outListener.setViewArray(
                    main.animationElements);
            main.timePicker
                    .startAnimation(main.fadeout);

        } else if (main.timerMode.equals(R.string.set_by_circular_slider)) {
            main.animationElements.add(
                    main.seekArc);
            main.animationElements.add(
                    main.minutesView);
            main.outListener.setState(
                    "starting");
            main.outListener
                    .setRecursive(false);
            main.inListener.setState("starting");
            main.inListener.setRecursive(false);
            main.outListener
                    .setRecursive(false);
            main.outListener.setViewArray(
                    main.animationElements);
            main.seekArc.startAnimation(
                    main.fadeout);
            main.minutesView
                    .startAnimation(main.fadeout);

        }

    }

    /**
     * Reuses the stored builder so the channel, icons and actions stay the same and only the text
     * changes; it needs sleeperInProgress to have run first.
     */
    public Notification createNewNotification(long minutes) {
        return sleeperNotificationBuilder.setContentText(minutes + " minutes remaining").build();
    }

    /**
     * After this, stopAllMedia and lock skip all calls into the activity.
     */
    public void setUnBound() {
        isBound = false;
    }

    /**
     * Releases the shake detector, the Timer and the player even if stopAllMedia never ran.
     */
    @Override
    public void onDestroy() {
        ShakeDetector.stop();
        ShakeDetector.destroy();
        t.cancel();
        if (mp != null) mp.release();
        super.onDestroy();
    }
}

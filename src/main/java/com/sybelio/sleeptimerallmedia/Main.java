/*
 * Drives the sleep timer's main screen. It reads the saved minute count, the picker time and the
 * chosen input method, shows the matching controls, and starts, extends or stops SleeperService as
 * a service that is both started and bound. onCreate first checks whether the service is already
 * running; if so, it shows the running layout and rebinds. The ServiceConnection then stores the
 * service and hands it this activity. Minute edits go through increaseTime and decreaseTime, which
 * clamp and persist the value, while stop paths fade views through shared Animation objects whose
 * listeners are reconfigured before each run.
 */
package com.sybelio.sleeptimerallmedia;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.sybelio.sleeptimerallmedia.animationListeners.CustomAnimationListener;
import com.sybelio.sleeptimerallmedia.animationListeners.HideAnimListener;
import com.sybelio.sleeptimerallmedia.animationListeners.TimerChangeAnimationListener;
import com.sybelio.sleeptimerallmedia.animationListeners.fadeOutStayOutAnimationListener;
import com.sybelio.sleeptimerallmedia.dialogs.BatteryPermissionDialog;
import com.sybelio.sleeptimerallmedia.dialogs.RatingUpdateDialog;
import com.sybelio.sleeptimerallmedia.seekArc.SeekArc;
import com.sybelio.sleeptimerallmedia.seekArc.SeekArcListener;
import com.sybelio.sleeptimerallmedia.services.SleeperService;
import com.sybelio.sleeptimerallmedia.settings.MainSettings;
import com.sybelio.sleeptimerallmedia.statics.Actions;
import com.sybelio.sleeptimerallmedia.statics.Settings;
import com.sybelio.sleeptimerallmedia.statics.TimerMethod;
import com.sybelio.sleeptimerallmedia.timer.eventListeners.TimerPickerListener;

import java.util.ArrayList;
import java.util.Calendar;

public class Main extends AppCompatActivity {
	public RelativeLayout minuteEditorLeft, minuteEditorRight;

	public Animation fadeinTimer, fadeoutTimer;
	public View.OnClickListener settingsListener;
	/**
	 * Set true in onCreate when SleeperService is found running. The start button stops the timer
	 * while this is true and starts one otherwise, and setCorrectMode and
	 * setCorrectTimerControllers switch to the running layout on it.
	 */
	public boolean shitIsOnTime = false;
	public TimerChangeAnimationListener timerOutListener;
	/**
	 * Last hour and minute from the time picker, seeded from preferences in
	 * setPreviouslyStoredTimePickerTime and read by timerModeUpdateTime instead of the picker
	 * itself.
	 */
	public int timePickerHour, timePickerMinute;
	public Button hideAdsBtn;
	public Animation fadeInBtn;
	public Button extendBtn;
	/**
	 * Holds the minute count shown in timerView, defaulting to 30. In by-time mode
	 * timerModeUpdateTime replaces it with a millisecond count just before startTimer.
	 */
	public long totalTime = 30;
	AdView mAdView;
	/**
	 * Reused list handed to outListener. It is cleared and refilled before each stop fade so that
	 * only the views being faded are passed.
	 */
	public ArrayList<View> animationElements;
	public ImageButton settingsBtn;
	public Button startBtn;
	public CircularProgressBar progressBar;
	public TextView timerView, minutesView;
	public Animation fadein, fadeout;
	public CustomAnimationListener inListener, outListener;
	public TimePicker timePicker;
	public SharedPreferences sharedPref;
	/**
	 * Holds one of three string resource ids as a mode tag, set by setCorrectMode and compared
	 * with R.string.set_by_time when starting.
	 */
	public Integer timerMode;
	public SeekArc seekArc;
	/**
	 * Null until onServiceConnected runs and reset to null on disconnect. extendTimer and
	 * stopTimer call through it directly.
	 */
	public SleeperService sleeperService;
	private Animation fadeOutBtn, fadeOutExtendBtn;
	private RelativeLayout timeAndMinuteWrapper;
	private Button increaseTime, increaseTimeS, increaseTimeL,
			decreaseTime, decreaseTimeS, decreaseTimeL;
	private SeekArcListener seekArcListener;
	/**
	 * Guards unbindService. It is set by doBindService, cleared by doUnbindService, and also set
	 * to the result of isMyServiceRunning.
	 */
	private boolean mIsBound = false;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loaded first because later setup steps such as initializeView, setCorrectMode and
		// showDialogsIfNecessary read saved values from it.
		sharedPref = getSharedPreferences(
				Settings.SETTINGS, Context.MODE_PRIVATE);

		animationElements = new ArrayList<>();
		ActionBar actionBar = getSupportActionBar();

		// Views exist only after setContentView, so assignViews has to follow it.
		setContentView(R.layout.activity_main);

		// assignViews runs setCorrectTimerControllers while shitIsOnTime is still false, so the
		// idle layout for the chosen mode is applied first and then overridden below if the
		// service is running.
		assignViews();

		if (actionBar != null) {
			actionBar.hide();
		}


		// When a SleeperService instance is found, the running layout and stop label are restored
		// and the service is rebound, so sleeperService is set again once the connection
		// completes.
		if (isMyServiceRunning(SleeperService.class)) {
			initializeViewWhenRunning();
			shitIsOnTime = true;
			startBtn.setText(R.string.stop);
			doBindService();
		} else {
			initializeView();
		}

		// Runs after shitIsOnTime is known so it can hide the picker or arc while running and
		// leave the timer text alone.
		setCorrectMode();
		setEventListeners();
		setAnimations();
		setPreviouslyStoredTimePickerTime();
		showDialogsIfNecessary();
		FirebaseAnalytics.getInstance(this);

		//Make sure ads ID is correct
		MobileAds.initialize(this, getString(R.string.actual_ads));

		mAdView = findViewById(R.id.adView);
		// Needs mAdView assigned above and hideAdsBtn found in assignViews.
		showAds();
	}

	private void showDialogsIfNecessary() {
		// openedCount counts launches up to 4: with a count of 0 to 3 it is incremented and saved
		// (0 becomes 1, and so on up to 4). From then on it stays at 4, and the rating dialog is
		// offered once, guarded by the askForRatingDialogShown flag.
		int openedCount = sharedPref.getInt(getString(R.string.opened), 0);

		// Battery optimisation exemption exists only from API 23, so the dialog is shown only on
		// the first counted launch on those versions, and only when the app is not already exempt.
		if (openedCount == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
				showAskForBatteryIgnoreDialog();
			}
		}

		if(openedCount < 4){
			editor = sharedPref.edit();
			editor.putInt(getString(R.string.opened), openedCount + 1);
			editor.apply();
		} else {
			if(!sharedPref.getBoolean(getString(R.string.askForRatingDialogShown),false)){
				showAskForRatingDialog();
			}
		}
	}

	private void showAskForBatteryIgnoreDialog() {
		BatteryPermissionDialog dialog = new BatteryPermissionDialog();
		dialog.show(getFragmentManager(), "battery");
	}

	private void showAskForRatingDialog() {
		RatingUpdateDialog dialog = new RatingUpdateDialog();
		dialog.show(getFragmentManager(), "update");
		// The flag is written as soon as the dialog is shown, so it is offered once whatever the
		// user chooses.
		editor = sharedPref.edit();
		editor.putBoolean(getString(R.string.askForRatingDialogShown), true);
		editor.apply();
	}

	private void setCorrectMode() {
		// Modes are checked in the order minutes, time, slider, and the first match wins. If none
		// matches, timerMode keeps its previous value.
		if (TimerMethod.isByMinutes(this)) {
			timerMode = R.string.set_by_minutes;

			// The saved minute count, default 30, is reloaded on every call, so a value changed
			// while away is picked up on resume. The text is not touched while shitIsOnTime is
			// true.
			totalTime = sharedPref.getLong(getString(R.string.savedTimer), 30);
			if (timerView != null && !shitIsOnTime) {
				timerView.setText(String.valueOf(totalTime));
			}
		} else if (TimerMethod.isByTime(this)) {
			timerMode = R.string.set_by_time;

			if (shitIsOnTime) {
				timePicker.setVisibility(View.INVISIBLE);
			}

		} else if (TimerMethod.isBySlider(this)) {
			timerMode = R.string.set_by_circular_slider;

			if (shitIsOnTime) {
				seekArc.setVisibility(View.INVISIBLE);
			}
		}
	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				// Compares fully qualified class names, so only an exact match with SleeperService
				// counts.
				if (serviceClass.getName().equals(service.service.getClassName())) {
					// mIsBound becomes true here before any bind has been made; onCreate calls
					// doBindService right after in that case.
					mIsBound = true;
					return true;
				}
			}
		}

		mIsBound = false;
		return false;
	}

	private void setAnimations() {
		//Styling animations
		fadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		// The fadeout and fadein instances are reused across stops, and their listeners are
		// retargeted through setState, setRecursive and setViewArray before each use.
		outListener = new CustomAnimationListener("out", this);
		fadeout.setAnimationListener(outListener);

		fadein = AnimationUtils.loadAnimation(this, R.anim.fadein);
		inListener = new CustomAnimationListener("in", this);
		fadein.setAnimationListener(inListener);

		// Separate Animation objects for the timer text and buttons let each carry its own
		// listener without replacing outListener on fadeout.
		fadeoutTimer = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		fadeinTimer = AnimationUtils.loadAnimation(this, R.anim.fadein);

		fadeOutBtn = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		fadeInBtn = AnimationUtils.loadAnimation(this, R.anim.fadein);

		fadeOutExtendBtn = AnimationUtils.loadAnimation(this, R.anim.fadeout);
	}

	private void assignViews() {
		//Assigning layouts and views
		timerView = findViewById(R.id.timer);
		minutesView = findViewById(R.id.minutes);
		progressBar = findViewById(R.id.circularProgressBar);
		increaseTime = findViewById(R.id.increaseTime);
		increaseTimeS = findViewById(R.id.increaseTimeSmall);
		increaseTimeL = findViewById(R.id.increaseTimeLarge);
		decreaseTime = findViewById(R.id.decreaseTime);
		decreaseTimeS = findViewById(R.id.decreaseTimeSmall);
		decreaseTimeL = findViewById(R.id.decreaseTimeLarge);
		startBtn = findViewById(R.id.startBtn);
		extendBtn = findViewById(R.id.extendBtn);
		settingsBtn = findViewById(R.id.settingsBtn);
		minuteEditorLeft = findViewById(R.id.minutesEditorLeft);
		minuteEditorRight = findViewById(R.id.minutesEditorRight);
		timeAndMinuteWrapper = findViewById(R.id.timeAndMinuteWrapper);


		//Find time picker and slider
		timePicker = findViewById(R.id.timePicker);
		seekArc = findViewById(R.id.seekArc);
		seekArcListener = new SeekArcListener(this.timerView, this.seekArc, this);
		seekArc.setOnSeekArcChangeListener(seekArcListener);

		// The 24-hour view keeps the picker hour in 0..23, matching the Calendar.HOUR_OF_DAY
		// values used in timerModeUpdateTime and getStoredHour.
		timePicker.setIs24HourView(true);
		TimerPickerListener tpl = new TimerPickerListener(this);
		timePicker.setOnTimeChangedListener(tpl);

		// Needs every view found above, since each branch changes their visibility.
		setCorrectTimerControllers();

		hideAdsBtn = findViewById(R.id.hideAdsBtn);
	}

	private void setPreviouslyStoredTimePickerTime() {
		int hour = getStoredHour();
		int minute = getStoredMinute();
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		// Copies are kept because timerModeUpdateTime reads these fields, not the picker.
		timePickerHour = hour;
		timePickerMinute = minute;
	}

	private void setCorrectTimerControllers() {
		// Each idle branch shows one input: the minute editors with the number, the time picker,
		// or the arc with the number. While running, the text is cleared and the running layout is
		// applied instead.
		if (shitIsOnTime) {
			this.timerView.setText("");
			initializeViewWhenRunning();
		} else {
			if (TimerMethod.isByTime(this)) {
				minuteEditorLeft.setVisibility(View.INVISIBLE);
				minuteEditorRight.setVisibility(View.INVISIBLE);
				minutesView.setVisibility(View.INVISIBLE);

				timePicker.setVisibility(View.VISIBLE);
				timerView.setVisibility(View.INVISIBLE);
				seekArc.setVisibility(View.INVISIBLE);
			} else if (TimerMethod.isByMinutes(this)) {
				minuteEditorLeft.setVisibility(View.VISIBLE);
				minuteEditorRight.setVisibility(View.VISIBLE);
				minutesView.setVisibility(View.VISIBLE);

				timerView.setVisibility(View.VISIBLE);
				timePicker.setVisibility(View.INVISIBLE);
				seekArc.setVisibility(View.INVISIBLE);
			} else if (TimerMethod.isBySlider(this)) {
				minuteEditorLeft.setVisibility(View.INVISIBLE);
				minuteEditorRight.setVisibility(View.INVISIBLE);
				minutesView.setVisibility(View.INVISIBLE);
				timePicker.setVisibility(View.INVISIBLE);

				timerView.setVisibility(View.VISIBLE);
				minutesView.setVisibility(View.VISIBLE);

				seekArc.setVisibility(View.VISIBLE);
				// Replays a progress change of 1 through the arc listener as a non-user change,
				// then writes totalTime into the text.
				seekArcListener.onProgressChanged(this.seekArc, 1, false);
				this.timerView.setText(String.valueOf(this.totalTime));
			}
		}
	}

	/*
	Assigns event listeners to the buttons
	 */
	public void setEventListeners() {

		// Three step sizes per direction, 1, 5 and 10 minutes, with increaseTime and decreaseTime
		// clamping the result to 1..999.
		increaseTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				increaseTime(5);
			}
		});

		increaseTimeS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				increaseTime(1);
			}
		});

		increaseTimeL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				increaseTime(10);
			}
		});

		decreaseTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				decreaseTime(5);
			}
		});

		decreaseTimeS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				decreaseTime(1);
			}
		});

		decreaseTimeL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				decreaseTime(10);
			}
		});

		extendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				extendTimer();
			}
		});

		settingsListener = new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				goToSettings();
			}
		};

		settingsBtn.setOnClickListener(settingsListener);

		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				if (shitIsOnTime) {
					stopTimer();
				} else {
					// In by-time mode totalTime is recomputed from the picker right before
					// starting, so the span is measured from the moment of the press.
					if (timerMode == R.string.set_by_time) {
						timerModeUpdateTime();
					}
					startTimer();
				}
			}
		});

		hideAdsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ad is hidden only until the next showAds call, which onResume makes, shows a
				// newly loaded ad again.
				mAdView.setVisibility(View.INVISIBLE);
				hideAdsBtn.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Builds today's date at the picked hour and minute with seconds zeroed, moving it to tomorrow
	 * if that moment has passed. At 23:30:00 with 06:15 picked, today's 06:15 is earlier, so
	 * tomorrow's is used and totalTime becomes 6 h 45 min = 24,300,000 ms. Picking the current
	 * minute after its first second also rolls over to tomorrow.
	 */
	private void timerModeUpdateTime() {
		Calendar currentTime = Calendar.getInstance();
		Calendar chosenTime = Calendar.getInstance();

		chosenTime.set(Calendar.HOUR_OF_DAY, timePickerHour);
		chosenTime.set(Calendar.MINUTE, timePickerMinute);
		chosenTime.set(Calendar.SECOND, 0);
		chosenTime.set(Calendar.MILLISECOND, 0);

		if (currentTime.after(chosenTime)) {
			chosenTime.add(Calendar.DATE, 1);
		}

		long timeInMillis = currentTime.getTimeInMillis();
		long timerSetTime = chosenTime.getTimeInMillis();

		//Total time in milliseconds until the chosen time
		this.totalTime = (timerSetTime - timeInMillis);
	}

	private void goToSettings() {
		Intent goToIntent = new Intent(getApplicationContext(), MainSettings.class);
		startActivity(goToIntent);
	}

	private void extendTimer() {
		// Needs the connection to have completed, since sleeperService is null before
		// onServiceConnected.
		sleeperService.extendTimer(true);
	}


	/**
	 * Called when playback ends. Same teardown as stopTimer, but the system destroys the service
	 * once it is stopped and unbound, and it fades out only the progress bar and leaves the
	 * start/stop button alone.
	 */
	public void musicStopped() {
		Intent startIntent = new Intent(this, SleeperService.class);
		startIntent.setAction(Actions.STOPFOREGROUND_ACTION);
		stopService(startIntent);

		doUnbindService();

		// The saved minute count, default 30, is reloaded and handed to
		// TimerChangeAnimationListener together with the timer view.
		this.totalTime = sharedPref.getLong(getString(R.string.savedTimer), 30);
		timerOutListener = new TimerChangeAnimationListener(this, this.timerView, this.totalTime);
		fadeoutTimer.setAnimationListener(timerOutListener);

		timerView.startAnimation(fadeoutTimer);
		this.outListener.setState("stopping");
		this.outListener.setRecursive(false);
		inListener.setState("stopping");
		inListener.setRecursive(false);

		// Only the progress bar goes into the list, so outListener acts on it alone.
		this.animationElements.clear();
		this.animationElements.add(this.progressBar);
		outListener.setViewArray(this.animationElements);
		progressBar.startAnimation(fadeout);
	}

	private void startTimer() {
		// At least one sleep action must be enabled. Music defaults to true, so with no saved
		// choices the timer still starts.
		if (( sharedPref.getBoolean(getString(R.string.wifi), false)
				|| sharedPref.getBoolean(getString(R.string.bt), false)
				|| sharedPref.getBoolean(getString(R.string.screen), false)
				|| sharedPref.getBoolean(getString(R.string.music), true) )) {
			//Start the service

			Intent startIntent = new Intent(this, SleeperService.class);
			startIntent.setAction(Actions.STARTFOREGROUND_ACTION);
			// The service is started and then bound. Starting keeps it running after unbinding,
			// and binding gives the direct reference used by extendTimer and stopTimer.
			startService(startIntent);

			doBindService();
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle).create();
			dialog.setTitle("Uhm...");
			dialog.setMessage("You have to select at least one Sleep Action in the settings menu before you start the timer. Make sure at least one of the buttons are green");
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
			);
			dialog.show();
		}
	}

	private void provideContextToService() {
		sleeperService.getContextFromMain(this, getApplicationContext());
	}


	private final ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// The cast expects SleeperService to return its LocalBinder. The reference is stored
			// first because provideContextToService calls through the field.
			setService(((SleeperService.LocalBinder) service).getService());
			provideContextToService();
		}

		public void onServiceDisconnected(ComponentName className) {
			sleeperService = null;
		}
	};

	private void doBindService() {

		// BIND_AUTO_CREATE creates the service if needed. mIsBound is set right after the request,
		// before onServiceConnected has run.
		bindService(new Intent(this, SleeperService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	private void doUnbindService() {
		// The guard keeps unbindService from being called on a connection that was never
		// registered, which makes Android throw IllegalArgumentException.
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private void setService(SleeperService sleeperService) {
		this.sleeperService = sleeperService;
	}

	public void stopTimer() {
		// Calls the service's onDestroy through the bound reference and then asks the system to
		// stop it, so sleeperService must be connected here.
		this.sleeperService.onDestroy();

		Intent startIntent = new Intent(this, SleeperService.class);
		startIntent.setAction(Actions.STOPFOREGROUND_ACTION);
		stopService(startIntent);
		doUnbindService();

		// Restores the saved minute count, default 30, for the idle display after the fade.
		this.totalTime = sharedPref.getLong(getString(R.string.savedTimer), 30);
		this.fadeStuffInAndOutAfterStop();
		// toggleStartStopBtn reads shitIsOnTime as it stands at this point.
		toggleStartStopBtn();
	}

	private void fadeStuffInAndOutAfterStop() {
		// A new TimerChangeAnimationListener carries the reloaded totalTime for this stop.
		timerOutListener = new TimerChangeAnimationListener(this, this.timerView, this.totalTime);
		fadeoutTimer.setAnimationListener(timerOutListener);

		timerView.startAnimation(fadeoutTimer);
		this.outListener.setState("stopping");
		this.outListener.setRecursive(false);
		this.inListener.setState("stopping");
		this.inListener.setRecursive(false);

		this.animationElements.clear();
		this.animationElements.add(this.progressBar);
		// Both views start the same fadeout instance, whose listener gets the list holding both.
		this.animationElements.add(this.extendBtn);
		this.outListener.setViewArray(this.animationElements);
		this.progressBar.startAnimation(fadeout);
		this.extendBtn.startAnimation(fadeout);
	}

	public void toggleStartStopBtn() {
		//Disable clicks while the button fades out
		startBtn.setOnClickListener(null);

		// While shitIsOnTime is true, the extend button fades too, under its own
		// fadeOutStayOutAnimationListener. Otherwise only the start button fades, with the "START"
		// label passed.
		if (shitIsOnTime) {
			fadeOutBtn.setAnimationListener(new HideAnimListener(
					this, startBtn, false, "STOP"
			));
			startBtn.startAnimation(fadeOutBtn);

			fadeOutExtendBtn.setAnimationListener(new fadeOutStayOutAnimationListener(extendBtn));
			extendBtn.startAnimation(fadeOutExtendBtn);

		} else {
			fadeOutBtn.setAnimationListener(new HideAnimListener(
					this, startBtn, false, "START"
			));
			startBtn.startAnimation(fadeOutBtn);
		}
	}

	private void initializeView() {
		// Idle start: loads the saved minutes, default 30, hides the progress bar and extend
		// button, and shows the number.
		totalTime = sharedPref.getLong(getString(R.string.savedTimer), 30);
		progressBar.setVisibility(View.INVISIBLE);
		extendBtn.setVisibility(View.INVISIBLE);
		updateTimerView();
	}

	private void initializeViewWhenRunning() {
		// Leaves seekArc alone; setCorrectMode hides the arc or picker while running.
		progressBar.setVisibility(View.VISIBLE);
		minutesView.setVisibility(View.INVISIBLE);
		minuteEditorLeft.setVisibility(View.INVISIBLE);
		minuteEditorRight.setVisibility(View.INVISIBLE);
		timePicker.setVisibility(View.INVISIBLE);
		timerView.setVisibility(View.VISIBLE);
	}

	/*
	Button event to increase total time
	 */
	private void increaseTime(int timeToIncrease) {
		// Caps at 999: from 995, adding 10 gives 1005, which is not below 1000, so 999 is stored.
		// Either way the result is shown and saved under savedTimer, which initializeView and the
		// stop paths read back.
		long lengthenedTime = this.totalTime + timeToIncrease;
		if (lengthenedTime < 1000) {
			this.totalTime += timeToIncrease;
			updateTimerView();

			editor = sharedPref.edit();
			editor.putLong(getString(R.string.savedTimer), this.totalTime);
			editor.apply();
		} else {
			this.totalTime = 999;
			updateTimerView();

			editor = sharedPref.edit();
			editor.putLong(getString(R.string.savedTimer), this.totalTime);
			editor.apply();
		}
	}

	/*
	Button event to decrease total time
	 */
	private void decreaseTime(int timeToDecrease) {
		// Floors at 1: from 3, subtracting 5 gives -2, so 1 is stored. From 6, subtracting 5 gives
		// 1, which the normal branch stores.
		long shortenedTime = this.totalTime - timeToDecrease;
		if (shortenedTime > 0) {
			this.totalTime -= timeToDecrease;
			updateTimerView();

			editor = sharedPref.edit();
			editor.putLong(getString(R.string.savedTimer), this.totalTime);
			editor.apply();
		} else {
			this.totalTime = 1;
			updateTimerView();

			editor = sharedPref.edit();
			editor.putLong(getString(R.string.savedTimer), this.totalTime);
			editor.apply();
		}
	}

	private void updateTimerView() {
		this.timerView.setText(String.valueOf(this.totalTime));
	}

	public ArrayList<View> get_progressbar() {
		// Builds a new list on each call, holding only the progress bar.
		ArrayList<View> fadbackground = new ArrayList<>();
		fadbackground.add(progressBar);
		return fadbackground;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Mode and controls are reapplied on every return, so a timer method changed in
		// MainSettings shows at once, and a fresh ad is requested.
		setCorrectMode();
		setCorrectTimerControllers();
		showAds();
	}

	private void showAds() {
		// Each call sends a new request. The listener is attached after loadAd and, on load, shows
		// both the ad and its hide button.
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		mAdView.loadAd(adRequest);

		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mAdView.setVisibility(View.VISIBLE);
				hideAdsBtn.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The service is told it is unbound only when a live reference exists. Then the connection
		// is released so the activity does not hold it past destruction.
		if (mIsBound && sleeperService != null) {
			this.sleeperService.setUnBound();
		}

		doUnbindService();

		super.onDestroy();
	}

	private int getStoredHour() {
		// Defaults to the next hour, so at 23:xx the default is 24, which is wrapped to 0. A
		// stored 24 is mapped to 0 as well.
		int hour = sharedPref.getInt(getString(R.string.hour), (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1));
		if (hour == 24) hour = 0;
		return hour;
	}

	private int getStoredMinute() {
		// Minute defaults to 0 when none is saved, so the default picker time is the next full
		// hour.
		return sharedPref.getInt(getString(R.string.minute), 0);
	}

}

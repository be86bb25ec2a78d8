package com.sybelio.sleeptimerallmedia.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.shawnlin.numberpicker.NumberPicker;
import com.sybelio.sleeptimerallmedia.R;
import com.varunest.sparkbutton.SparkButton;

/**
 * Settings for extending a running timer: whether shaking extends it and by how many minutes.
 * Values go to the shared "SETTINGS" preferences.
 */
public class ExtensionSettings extends AppCompatActivity implements NumberPicker.OnValueChangeListener {
	private View shakeToExtendSettingView, extensionTimeSettingView, goBackBtn;
	private SparkButton shakeToExtendSettingBtn;
	private SharedPrefSettingsManager sharedPrefManager;
	private boolean shakeToExtend;
	private NumberPicker extensionTimeSettingNumberPicker;
	private int extendMinutes ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Hide the bar at the top
		ActionBar myActionBar = getSupportActionBar();
		if (null != myActionBar) myActionBar.hide();

		// Create manager for sharedPreference settings.
		sharedPrefManager = new SharedPrefSettingsManager(this);

		// Writing the read value straight back makes sure the key is stored, with false when it
		// was absent.
		shakeToExtend = sharedPrefManager.getSetting(getString(R.string.shake_to_extend), false);
		sharedPrefManager.updateSetting(getString(R.string.shake_to_extend),shakeToExtend);

		// Extension length in minutes, 5 when nothing is stored yet.
		extendMinutes = sharedPrefManager.getSetting(getString(R.string.extension_time), 5);

		// Tell activity which layout to use.
		this.setContentView(R.layout.activity_extension_settings);

		// Assign the views to the correct variables.
		this.assignViews();

		// Set the listeners on the views.
		this.setEventListeners();
	}

	private void assignViews(){

		this.extensionTimeSettingView = findViewById(R.id.extensionTimeSetting);
		this.shakeToExtendSettingView = findViewById(R.id.shakeToExtendSetting);

		// Match height of extension time view with shake to extend view.
		extensionTimeSettingView.getLayoutParams().height = shakeToExtendSettingView.getLayoutParams().height;
		// Changing the layout params alone has no effect until a new layout pass is requested.
		extensionTimeSettingView.requestLayout();

		//button to go back
		this.goBackBtn = findViewById(R.id.goBackBtn);

		//timer setting number picker
		this.extensionTimeSettingNumberPicker = findViewById(R.id.extensionTimeViewer);

		// Shake to extend setting button
		shakeToExtendSettingBtn = findViewById(R.id.shakeToExtendBtn);

		//Set value of timer picker
		extensionTimeSettingNumberPicker.setValue(extendMinutes);
		// The listener is attached after setValue, so showing the stored value does not write it
		// back.
		extensionTimeSettingNumberPicker.setOnValueChangedListener(this);

		// Update display of button for shake to extend if it is turned on
		if (shakeToExtend) {
			shakeToExtendSettingBtn.playAnimation();
			shakeToExtendSettingBtn.setChecked(true);
		}
	}

	private void setEventListeners(){

		// Listener for time value
		extensionTimeSettingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setExtensionTime();
			}
		});

		// Listener for shake to extend value
		shakeToExtendSettingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleShakeToExtend();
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
	 * Intended for setting the amount of time the timer is extended for.
	 * Does nothing; value changes are stored in onValueChange.
	 */
	private void setExtensionTime() {
	}

	private void toggleShakeToExtend(){
		shakeToExtend = !shakeToExtend;
		if (shakeToExtend) shakeToExtendSettingBtn.playAnimation();
		shakeToExtendSettingBtn.setChecked(shakeToExtend);
		sharedPrefManager.updateSetting(getString(R.string.shake_to_extend),shakeToExtend);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Every change is stored at once, so the saved value follows the picker while it scrolls.
		sharedPrefManager.updateSetting(getString(R.string.extension_time),newVal);
	}

	private void goBack() {
		finish();
	}
}

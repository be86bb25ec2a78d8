/*
 * Activity with four sleep-action toggles (lock screen, Wi-Fi, Bluetooth, music), each saved as a
 * boolean in the SETTINGS shared preferences. onCreate reads the stored flags. When Wi-Fi or
 * Bluetooth permissions are missing, it forces that flag to false and writes the false back.
 * assignViews then shows the enabled flags as checked buttons, and setEventListeners wires each
 * row to its toggle method. Toggles that need a grant first ask for it: runtime permissions for
 * Wi-Fi and Bluetooth, device admin for screen locking. The result callbacks either call the
 * toggle again or store the outcome directly.
 */
package com.sybelio.sleeptimerallmedia.settings;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.sybelio.sleeptimerallmedia.R;
import com.sybelio.sleeptimerallmedia.permissions.AdminReceiver;
import com.sybelio.sleeptimerallmedia.statics.Settings;
import com.sybelio.sleeptimerallmedia.viewGroups.settingsViewGroup;
import com.varunest.sparkbutton.SparkButton;

public class Actions extends AppCompatActivity {
	/**
	 * Request codes that route answers back: the Bluetooth and Wi-Fi codes to
	 * onRequestPermissionsResult, the device-admin code to onActivityResult; they only need to
	 * differ from each other.
	 */
	private static final int MY_PERMISSIONS_BLUETOOTH = 1;
	private static final int MY_PERMISSIONS_WIFI = 2;
	private static final int MY_PERMISSIONS_DEVICE_ADMIN = 5;
	/**
	 * The row view groups receive the clicks, while the SparkButtons only display the checked
	 * state.
	 */
	private settingsViewGroup screenSetting, wifiSetting, bluetoothSetting, musicSetting;
	private ImageButton goToMenuBtn;
	private SparkButton screenBtn, wifiBtn, btBtn, musicBtn;
	private SharedPreferences sharedPref;
	/**
	 * In-memory copies of the stored flags, read once in onCreate, then flipped and written
	 * through by each toggle.
	 */
	private boolean turnOffScreen, turnOffWifi, turnOffBT, turnOffMusic;
	/**
	 * Reassigned from sharedPref.edit() before every write, so no pending edits carry over between
	 * calls.
	 */
	private SharedPreferences.Editor editor;
	private ComponentName admin;
	private DevicePolicyManager mDPM;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar myActionBar = getSupportActionBar();
		if (myActionBar != null) myActionBar.hide();

		sharedPref = getSharedPreferences(Settings.SETTINGS, MODE_PRIVATE);

		//Administric access for locking screen variables
		mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		// Identifies AdminReceiver both for the isAdminActive check and for the admin request
		// intent; mDPM may be null, which toggleScreen checks before use.
		admin = new ComponentName(getApplicationContext(), AdminReceiver.class);

		// The stored Wi-Fi flag is honoured only if all three permissions are granted; otherwise
		// false is written back, so a stored true cannot outlive a revoked permission.
		if (     ContextCompat.checkSelfPermission(this, android.Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
				&&ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
			turnOffWifi = sharedPref.getBoolean(getString(R.string.wifi),false);
		} else {
			turnOffWifi = false;
			this.editor = sharedPref.edit();
			editor.putBoolean(getString(R.string.wifi),turnOffWifi);
			editor.apply();
		}

		// Same rule for Bluetooth with its two permissions.
		if ( (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED ) ) {
			turnOffBT = sharedPref.getBoolean(getString(R.string.bt),false);
		} else {
			turnOffBT = false;
			this.editor = sharedPref.edit();
			editor.putBoolean(getString(R.string.bt),turnOffBT);
			editor.apply();
		}
		// Screen locking counts as on only when both keys are true; for example, screen true with
		// deviceadmin false, as left after a cancelled admin request, gives false.
		turnOffScreen = sharedPref.getBoolean(getString(R.string.deviceadmin),false) && sharedPref.getBoolean(getString(R.string.screen),false);
		// Music defaults to true when never stored, unlike the other flags, which default to
		// false.
		turnOffMusic = sharedPref.getBoolean(getString(R.string.music), true);

		// The layout must be inflated before assignViews, since findViewById finds nothing
		// earlier, and the views must be assigned before listeners are attached.
		this.setContentView(R.layout.activity_settings);

		this.assignViews();
		this.setEventListeners();
	}

	private void assignViews(){
		//settings
		screenSetting = findViewById(R.id.lockScreenSetting);
		wifiSetting = findViewById(R.id.wifiSetting);
		bluetoothSetting = findViewById(R.id.bluetoothSetting);
		musicSetting = findViewById(R.id.musicSetting);

		//button to go to the menu
		goToMenuBtn = findViewById(R.id.goBackBtn);

		//wifi button
		wifiBtn = findViewById(R.id.wifiBtn);

		// Only enabled flags touch their button: playAnimation gives the spark effect and
		// setChecked fixes the final state.
		if (turnOffWifi) {
			wifiBtn.playAnimation();
			wifiBtn.setChecked(true);
		}

		//bt button
		btBtn = findViewById(R.id.btBtn);

		if (turnOffBT) {
			btBtn.playAnimation();
			btBtn.setChecked(true);
		}

		//music button
		musicBtn = findViewById(R.id.musicBtn);

		if (turnOffMusic) {
			musicBtn.playAnimation();
			musicBtn.setChecked(true);
		}

		//lock screen button
		screenBtn = findViewById(R.id.lockScreenSettingBtn);

		if (turnOffScreen) {
			screenBtn.playAnimation();
			screenBtn.setChecked(true);
		}



	}

	private void setEventListeners(){

		goToMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMenu();
			}
		});

		screenSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleScreen();
			}
		});

		wifiSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleWifi();
			}
		});

		bluetoothSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBT();
			}
		});

		musicSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMusic();
			}
		});

	}

	/**
	 * Music needs no permission, so it always flips and stores; the animation plays only when
	 * turning on.
	 */
	private void toggleMusic() {
		turnOffMusic = !turnOffMusic;
		if (turnOffMusic) musicBtn.playAnimation();
		musicBtn.setChecked(turnOffMusic);
		editor = sharedPref.edit();
		editor.putBoolean(getString(R.string.music),turnOffMusic);
		editor.apply();
	}

	/**
	 * Flips screen locking only when the flag is on or device admin was recorded as granted, and
	 * the system still reports the admin active; in every other case it asks for device admin.
	 */
	private void toggleScreen() {
		//only allow toggling the screen setting if turnOffScreen is already set, or if it has been stored in sharedpref.
		if (turnOffScreen || sharedPref.getBoolean(getString(R.string.deviceadmin),false)) {
			// The stored deviceadmin key can be stale: if the user revoked admin in system
			// settings, isAdminActive is false and the code falls through to the request instead
			// of flipping.
			if (mDPM != null && mDPM.isAdminActive(admin)) {
				turnOffScreen = !turnOffScreen;
				if (turnOffScreen) screenBtn.playAnimation();
				screenBtn.setChecked(turnOffScreen);
				editor = sharedPref.edit();
				editor.putBoolean(getString(R.string.screen),turnOffScreen);
				editor.apply();
				return;

			}
		}

		// The system dialog asks to activate AdminReceiver; its answer arrives in onActivityResult
		// under the device-admin request code.
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				"Sorry to bother you, but if you want me to be able to lock your screen, you will have to grant me " +
						"this permission. I would not ask if I really did not need it. If you do not want to grant " +
						"this permission, you can still just lock your screen before going to bed, and the timer will of " +
						"course still perform its requested actions. NOTE: Some devices will require you to remove " +
						"this setting before uninstalling the app!" +
						"You will have to unlock your phone using your PIN code after unlocking the screen. " +
						"(Fingerprint is not sufficient after automatic locking.)");
		startActivityForResult(intent, MY_PERMISSIONS_DEVICE_ADMIN);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Approval turns screen locking on and records deviceadmin as true; cancellation clears
		// both keys; any other result code leaves the state untouched.
		if (requestCode == MY_PERMISSIONS_DEVICE_ADMIN) {
			if(resultCode == RESULT_OK) {
				turnOffScreen = true;
				screenBtn.playAnimation();
				screenBtn.setChecked(turnOffScreen);
				editor = sharedPref.edit();
				editor.putBoolean(getString(R.string.screen),true);
				editor.putBoolean(getString(R.string.deviceadmin),true);
				editor.apply();

			} else if(resultCode == RESULT_CANCELED){
				turnOffScreen = false;
				screenBtn.setChecked(turnOffScreen);
				editor = sharedPref.edit();
				editor.putBoolean(getString(R.string.screen),false);
				editor.putBoolean(getString(R.string.deviceadmin),false);
				editor.apply();
			}
		}
	}

	/**
	 * Flips when Wi-Fi is already on, so turning it off never needs a permission, or when any one
	 * of the three permissions is granted.
	 */
	private void toggleWifi(){
		if (turnOffWifi || ContextCompat.checkSelfPermission(this, android.Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED ) {

			turnOffWifi = !turnOffWifi;
			if (turnOffWifi) wifiBtn.playAnimation();
			wifiBtn.setChecked(turnOffWifi);
			editor = sharedPref.edit();
			editor.putBoolean(getString(R.string.wifi),turnOffWifi);
			editor.apply();
			return;
		}

		// If the grant comes back, onRequestPermissionsResult calls toggleWifi again, which then
		// flips the flag on.
		ActivityCompat.requestPermissions(this,
				new String[]{ android.Manifest.permission.CHANGE_WIFI_STATE, android.Manifest.permission.ACCESS_WIFI_STATE,
						android.Manifest.permission.ACCESS_NETWORK_STATE},
				MY_PERMISSIONS_WIFI);

	}


	/**
	 * Same pattern for Bluetooth: already on, or either permission granted, lets it flip;
	 * otherwise both permissions are requested.
	 */
	private void toggleBT(){
		if (turnOffBT || ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {

			turnOffBT = !turnOffBT;
			if (turnOffBT) btBtn.playAnimation();
			btBtn.setChecked(turnOffBT);
			editor = sharedPref.edit();
			editor.putBoolean(getString(R.string.bt),turnOffBT);
			editor.apply();
			return;
		}

		ActivityCompat.requestPermissions(this,
				new String[]{ android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.BLUETOOTH},
				MY_PERMISSIONS_BLUETOOTH);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the first grant result is checked; for example, BLUETOOTH_ADMIN granted and
		// BLUETOOTH denied still calls toggleBT, which flips because one grant suffices. An empty
		// result array, from a cancelled request, leaves the flag unchanged.
		switch (requestCode) {
			case MY_PERMISSIONS_BLUETOOTH: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.toggleBT();

				}

				return;
			}
			case MY_PERMISSIONS_WIFI: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.toggleWifi();
				}
			}
		}
	}

	/**
	 * Finishing returns to the previous activity on the back stack; each setting was already
	 * stored when it was toggled.
	 */
	private void goToMenu() {
		finish();
	}
}

/*
 * Wraps the SETTINGS shared preferences file with typed read and write by key for int, boolean and
 * String. Each write opens a fresh editor and applies it, and each read falls back to the given
 * default when the key is absent.
 */
package com.sybelio.sleeptimerallmedia.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybelio.sleeptimerallmedia.statics.Settings;

public class SharedPrefSettingsManager {
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;

	public SharedPrefSettingsManager(Context context) {
		sharedPref = context.getSharedPreferences(Settings.SETTINGS, Context.MODE_PRIVATE);
	}

	/**
	 * apply updates the in-memory values at once and writes to disk in the background, so a
	 * getSetting right after sees the new value.
	 */
	public void updateSetting(String name, int value) {
		this.editor = sharedPref.edit();
		editor.putInt(name,value);
		editor.apply();
	}

	public void updateSetting(String name, boolean value) {
		this.editor = sharedPref.edit();
		editor.putBoolean(name,value);
		editor.apply();
	}

	public void updateSetting(String name, String value) {
		this.editor = sharedPref.edit();
		editor.putString(name,value);
		editor.apply();
	}

	/**
	 * SharedPreferences throws ClassCastException when a key stored as one type is read as
	 * another, so each key must use matching getter and updater types.
	 */
	public boolean getSetting(String name, boolean defaultVal){
		return this.sharedPref.getBoolean(name,defaultVal);
	}

	public int getSetting(String name, int defaultVal){
		return this.sharedPref.getInt(name,defaultVal);
	}

	public String getSetting(String name, String defaultVal){
		return this.sharedPref.getString(name,defaultVal);
	}


}

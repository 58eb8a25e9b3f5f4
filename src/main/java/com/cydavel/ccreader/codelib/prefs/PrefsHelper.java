/*
 * Wraps the app's single private SharedPreferences file. The typed getters return the caller's
 * default when a key is missing, and each setter writes one value.
 */
package com.cydavel.ccreader.codelib.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store (token, login_phonenum, layout_helper_tag, ...), one
 * SharedPreferences file for the whole app.
 */
public class PrefsHelper {
	public static final String PREFS_NAME = "ccreader_config";

	private SharedPreferences preferences;

	public PrefsHelper(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public void putString(String key, String value) {
		// apply() writes to disk in the background. A read from this file right afterwards already
		// sees the new value.
		preferences.edit().putString(key, value).apply();
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}
}

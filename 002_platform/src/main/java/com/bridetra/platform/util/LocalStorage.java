/*
 * Every wrapper reads and writes the same private preferences file; getInstance builds a new
 * wrapper per call, and each write commits synchronously before returning, so a later wrapper sees
 * it.
 */
package com.bridetra.platform.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store. A missing string reads as "", since the screens call equals on it.
 */
public class LocalStorage {
	private final SharedPreferences prefs;

	private LocalStorage(Context context) {
		// Taking the application context means a wrapper never holds on to an activity.
		prefs = context.getApplicationContext().getSharedPreferences("dk_platform", Context.MODE_PRIVATE);
	}

	public static LocalStorage getInstance(Context context) {
		return new LocalStorage(context);
	}

	public void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public String get(String key) {
		return prefs.getString(key, "");
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public void remove(String key) {
		prefs.edit().remove(key).commit();
	}
}

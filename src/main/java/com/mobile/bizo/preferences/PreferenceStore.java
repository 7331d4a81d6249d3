package com.mobile.bizo.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The named preferences of one app, opened by its package name: this app's own store directly,
 * another app's through that app's package context. A store that cannot be opened throws a
 * RuntimeException, which callers treat as "nothing stored".
 */
public class PreferenceStore {
	protected final SharedPreferences preferences;

	public PreferenceStore(Context context, String appPackage, String name) {
		Context packageContext = context;
		if (!context.getPackageName().equals(appPackage)) {
			try {
				packageContext = context.createPackageContext(appPackage, 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException("No preferences for " + appPackage, e);
			}
		}
		preferences = packageContext.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}

/*
 * Reads and writes boolean flags in one private SharedPreferences file. A flag that was never
 * written reads as false, and the setters use commit, so the value is stored when they return.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Editor settings shared by the library's screens.
 */
public class LibraryPreferences {
	private static final String PREFS_NAME = "libraryPreferences";
	private static final String KEY_ADS_REMOVED = "adsRemoved";
	private static final String KEY_EDITING_LOCKED = "editingLocked";
	private static final String KEY_LEAVE_CONFIRMED = "leaveConfirmed";

	public static boolean isAdsRemoved(Context context) {
		return getPreferences(context).getBoolean(KEY_ADS_REMOVED, false);
	}

	public static void setEditingLocked(Context context, boolean locked) {
		getPreferences(context).edit().putBoolean(KEY_EDITING_LOCKED, locked).commit();
	}

	public static void setLeaveConfirmed(Context context, boolean confirmed) {
		getPreferences(context).edit().putBoolean(KEY_LEAVE_CONFIRMED, confirmed).commit();
	}

	/**
	 * Uses the same file name every time, so each method sees the others' writes.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}

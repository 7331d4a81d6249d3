/*
 * Keeps one flag, whether the editor's tutorial has been shown, in a private SharedPreferences
 * file; reads give false until setTutorialShown writes it.
 */
package com.mobile.bizo.slowmotion;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The slow motion editor's own settings.
 */
public class AppPreferences {
	private static final String PREFS_NAME = "slowMotionPreferences";
	private static final String KEY_TUTORIAL_SHOWN = "tutorialShown";

	public static boolean isTutorialShown(Context context) {
		return getPreferences(context).getBoolean(KEY_TUTORIAL_SHOWN, false);
	}

	public static void setTutorialShown(Context context, boolean shown) {
		// commit saves to storage before it returns, unlike apply.
		getPreferences(context).edit().putBoolean(KEY_TUTORIAL_SHOWN, shown).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}

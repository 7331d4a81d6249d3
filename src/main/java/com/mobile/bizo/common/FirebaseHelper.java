/*
 * Reads typed Remote Config values and falls back to the caller's default in three cases: Remote
 * Config is disabled for the app, the key's string value is empty, or a numeric value does not
 * parse. The application context must be an AppLibraryApp, or the cast throws ClassCastException.
 * Each getter checks the raw string first because the typed Remote Config getters return their own
 * static defaults for missing keys.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class FirebaseHelper {
	public static Boolean getFCMBoolean(Context context, String key, Boolean defaultValue) {
        boolean firebaseEnabled = ((AppLibraryApp) context.getApplicationContext()).isFirebaseRemoteConfigEnabled();
        if(!firebaseEnabled) return defaultValue;

		String fcmValue = FirebaseRemoteConfig.getInstance().getString(key);
		if(!TextUtils.isEmpty(fcmValue)) {
			// Only reached for a non-empty string; Remote Config's own boolean conversion decides
			// the result.
			return FirebaseRemoteConfig.getInstance().getBoolean(key);
		} else {
			return defaultValue;
		}
	}
	
	public static String getFCMString(Context context, String key, String defaultValue) {
        boolean firebaseEnabled = ((AppLibraryApp) context.getApplicationContext()).isFirebaseRemoteConfigEnabled();
        if(!firebaseEnabled) return defaultValue;

		String fcmValue = FirebaseRemoteConfig.getInstance().getString(key);
		if(!TextUtils.isEmpty(fcmValue)) {
			return fcmValue;
		} else {
			return defaultValue;
		}
	}

    public static Double getFCMDouble(Context context, String key, Double defaultValue) {
        boolean firebaseEnabled = ((AppLibraryApp) context.getApplicationContext()).isFirebaseRemoteConfigEnabled();
        if(!firebaseEnabled) return defaultValue;

        String fcmValue = FirebaseRemoteConfig.getInstance().getString(key);

        if(!TextUtils.isEmpty(fcmValue)) {
            try {
                // "2.5" returns 2.5, while "abc" throws NumberFormatException, a RuntimeException,
                // and yields defaultValue.
                return Double.parseDouble(fcmValue);
            } catch (RuntimeException e) {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    public static Long getFCMLong(Context context, String key, Long defaultValue) {
        boolean firebaseEnabled = ((AppLibraryApp) context.getApplicationContext()).isFirebaseRemoteConfigEnabled();
        if(!firebaseEnabled) return defaultValue;

        String fcmValue = FirebaseRemoteConfig.getInstance().getString(key);

        if(!TextUtils.isEmpty(fcmValue)) {
            try {
                // "42" returns 42, but "3.0" or a value beyond the long range fails to parse and
                // yields defaultValue.
                return Long.parseLong(fcmValue);
            } catch (RuntimeException e) {
                return defaultValue;
            }
        }

        return defaultValue;
    }
}

package com.mobile.bizo.common;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The AcraLogger for apps that report crashes to Firebase Crashlytics instead of ACRA.
 */
public class CrashlyticsLogger extends AcraLogger {

    public CrashlyticsLogger(String keyPrefix) {
        super(keyPrefix);
    }

    @Override
    public void putCustomData(String key, Object value) {
        FirebaseCrashlytics.getInstance().setCustomKey(keyPrefix + key, toCustomDataValue(value));
    }

    @Override
    public void sendReport(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}

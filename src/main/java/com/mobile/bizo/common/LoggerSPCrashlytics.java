/*
 * Extends LoggerSP so that every logged message also goes to the Crashlytics custom log, and
 * installs the logcat crash handler in the constructor.
 */
package com.mobile.bizo.common;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LoggerSPCrashlytics extends LoggerSP {

    public LoggerSPCrashlytics(Context context, String filePath, int notifyType) {
        super(context, filePath, notifyType);

        // Make sure we always have logcat installed
        LogcatCrashlytics.install();
    }

    @Override
    public synchronized void log(String message) {
        super.log(message);
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (RuntimeException e) {
            Log.w("LoggerSPCrashlytics", "Logging failed", e);
        }
    }

}

package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A rolling log kept in SharedPreferences (which crash reports attach): the last maxEntries messages,
 * each stored with its time under "log_<slot>", the next slot under "nextSlot".
 */
public class LoggerSP {
    private static final String NEXT_SLOT_KEY = "nextSlot";
    private static final String LOG_KEY_PREFIX = "log_";

    protected final SharedPreferences preferences;
    protected final int maxEntries;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public LoggerSP(Context context, String preferencesName, int maxEntries) {
        this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.maxEntries = Math.max(1, maxEntries);
    }

    public synchronized void log(String message) {
        int slot = preferences.getInt(NEXT_SLOT_KEY, 0) % maxEntries;
        preferences.edit()
                .putString(LOG_KEY_PREFIX + slot, dateFormat.format(new Date()) + " " + message)
                .putInt(NEXT_SLOT_KEY, (slot + 1) % maxEntries)
                .apply();
    }
}

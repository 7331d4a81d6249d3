// Stand-in for Firebase Crashlytics (not served here): keeps the logs, custom keys and exceptions it is given.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private final List<String> logs = new ArrayList<String>();
    private final Map<String, String> customKeys = new LinkedHashMap<String, String>();
    private final List<Throwable> exceptions = new ArrayList<Throwable>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    /** The stand-in's own: the logged messages, in order. */
    public synchronized List<String> getLogs() {
        return new ArrayList<String>(logs);
    }

    /** The stand-in's own: the custom keys set so far. */
    public synchronized Map<String, String> getCustomKeys() {
        return new LinkedHashMap<String, String>(customKeys);
    }

    /** The stand-in's own: the recorded exceptions, in order. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<Throwable>(exceptions);
    }
}

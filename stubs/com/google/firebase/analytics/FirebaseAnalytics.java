// Stand-in for Firebase Analytics (not served here): keeps the events it is given, in order.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<String> eventNames = new ArrayList<String>();
    private final List<Bundle> eventParams = new ArrayList<Bundle>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        eventNames.add(name);
        eventParams.add(params);
    }

    /** The stand-in's own: names of the logged events, in order. */
    public synchronized List<String> getLoggedEventNames() {
        return new ArrayList<String>(eventNames);
    }

    /** The stand-in's own: parameters of the logged events (null where none), in order. */
    public synchronized List<Bundle> getLoggedEventParams() {
        return new ArrayList<Bundle>(eventParams);
    }
}

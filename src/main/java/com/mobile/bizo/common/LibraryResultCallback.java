package com.mobile.bizo.common;

import Z1.b_2;
import Z1.d_2;

/**
 * Passes the consent form result to AppLibraryActivity.handleConsentFormError with the activity
 * and callback given at construction.
 */
public final class LibraryResultCallback implements b_2.a_2 {
    public final AppLibraryActivity activity;
    public final Util.Callback callback;

    public LibraryResultCallback(AppLibraryActivity activity, Util.Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void a(d_2 result) {
        AppLibraryActivity.handleConsentFormError(activity, callback, result);
    }
}

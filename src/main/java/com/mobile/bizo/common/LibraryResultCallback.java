/*
 * Forwards a consent form dismissal and its FormError to the activity's handleConsentFormError,
 * together with the callback captured when this listener was built.
 */
package com.mobile.bizo.common;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

public final class LibraryResultCallback implements ConsentForm.OnConsentFormDismissedListener {
    public final AppLibraryActivity activity;
    public final Util.Callback callback;

    public LibraryResultCallback(AppLibraryActivity activity, Util.Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onConsentFormDismissed(FormError result) {
        activity.handleConsentFormError(callback, result);
    }
}

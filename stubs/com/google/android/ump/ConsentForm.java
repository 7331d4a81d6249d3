// Stand-in for Google's User Messaging Platform (UMP consent SDK, not served here): only the
// dismissal callback of the consent form is used.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}

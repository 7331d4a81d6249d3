// Stand-in for Google's User Messaging Platform (UMP consent SDK, not served here): consent is not
// required, so no form is ever shown and ads can always be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // No form is required: it is dismissed at once without an error.
        listener.onConsentFormDismissed(null);
    }
}

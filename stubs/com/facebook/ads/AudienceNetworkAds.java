// Stand-in for Facebook Audience Network (not served here): initialising completes; every ad load reports no fill.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    /** Initialisation completes at once; there is nothing to set up. */
    public static void initialize(Context context) {
    }
}

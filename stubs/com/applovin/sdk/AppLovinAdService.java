// Stand-in for the AppLovin SDK (not served here): initialising completes; every ad load reports no fill.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    /** AppLovinErrorCodes.NO_FILL */
    private static final int NO_FILL = 204;

    AppLovinAdService() {
    }

    /** There is never an ad to serve: the listener gets NO_FILL on the main thread. */
    public void loadNextAd(AppLovinAdSize adSize, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.failedToReceiveAd(NO_FILL);
            }
        });
    }
}

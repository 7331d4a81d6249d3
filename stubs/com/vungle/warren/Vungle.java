// Stand-in for the Vungle SDK (not served here): initialising completes; every ad load reports no fill.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

public class Vungle {
    private static boolean initialized;
    private static Consent consent;

    public enum Consent {
        OPTED_IN, OPTED_OUT
    }

    private Vungle() {
    }

    /** Initialisation always completes; the callback is told on the main thread. */
    public static void init(String appId, Context context, final InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        consent = status;
    }

    /** Nothing is ever loaded. */
    public static boolean canPlayAd(String placementId) {
        return false;
    }

    /** There is never an ad to serve: the callback gets NO_SERVE on the main thread. */
    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(placementId, new VungleException(VungleException.NO_SERVE));
                }
            }
        });
    }

    /** Nothing is ever loaded, so playing fails with NO_SERVE. */
    public static void playAd(final String placementId, AdConfig settings, final PlayAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(placementId, new VungleException(VungleException.NO_SERVE));
                }
            }
        });
    }
}

package com.mobile.bizo.ads;

public class AdHelper {
    /**
     * Returns first available ad object, which has isAdReady() == true
     */
    public static IAdManager getFirstAvailableAd(IAdManager... ads) {
        // A null array or null entries are skipped. Returns null when no ad is ready.
        if (ads != null) {
            for (IAdManager ad : ads) {
                if (ad != null && ad.isAdReady()) {
                    return ad;
                }
            }
        }

        return null;
    }

    /**
     * Shows first available ad from passed ad objects. Ads are checked and showed in the order they are passed.
     * @return True if ad was showed.
     */
    public static boolean showFirstAvailableAd(IAdManager... ads) {
        if (ads != null) {
            for (IAdManager ad : ads) {
                // Each ad decides through its own showFullscreenAd, so the argument order sets
                // priority. A false result falls through to the next ad.
                if (ad != null ? ad.showFullscreenAd() : false) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shows first available ad from passed ad objects. Ads are checked and showed in the order they are passed.
     * @return True if ad was showed.
     */
    public static boolean showFirstAvailableAd(AdCallback callback, IAdManager... ads) {
        if (ads != null) {
            for (IAdManager ad : ads) {
                // The same callback is handed to every ad tried, so earlier ads may already have
                // reported to it, e.g. onAdFailedToLoad, before a later one shows.
                if (ad != null ? ad.showFullscreenAd(callback) : false) {
                    return true;
                }
            }
        }

        return false;
    }
}

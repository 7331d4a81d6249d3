/*
 * Records when an ad last loaded and, from onResume, calls loadAd once that load is older than the
 * stale interval; the other lifecycle hooks do nothing by default.
 */
package com.mobile.bizo.ads;

public abstract class AbstractAdManager implements IAdManager {

    protected long adLoadedTimeMs;

    protected long getCurrentTimeMs() {
        return System.currentTimeMillis();
    }

    protected boolean isAdStale() {
        return getCurrentTimeMs() - adLoadedTimeMs > getStaleAdTimeMs();
    }

    protected void onAdLoaded() {
        adLoadedTimeMs = getCurrentTimeMs();
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onResume() {
        if (isAdStale()) {
            loadAd();
        }
    }

    public String getNetworkName() {
        return "unknown";
    }

    protected long getStaleAdTimeMs() {
        // 50 × 60 × 1000 = 3,000,000 ms, which is fifty minutes; subclasses may override it.
        return 50L * 60L * 1000L;
    }

    protected boolean isAdsEnabled() {
        return true;
    }
}

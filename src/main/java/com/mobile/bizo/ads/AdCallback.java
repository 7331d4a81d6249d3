package com.mobile.bizo.ads;

/**
 * Receives the events of one ad showing. Every method does nothing by default, so callers override
 * only the events they need.
 */
public abstract class AdCallback {

    public void onAdOpened(IAdManager ad) {
    }

    public void onAdClosed(IAdManager ad) {
    }

    public void onAdFailedToLoad(IAdManager ad) {
    }

    public void onAdClicked(IAdManager ad) {
    }

    public void onRewardGranted(IAdManager ad) {
    }

    public void onAdsDisabled(IAdManager ad) {
    }

    public void onTimeoutReached(IAdManager ad) {
    }
}

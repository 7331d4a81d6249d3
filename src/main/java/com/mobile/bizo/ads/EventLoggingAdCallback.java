package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;

/**
 * AdCallback that sends an analytics event for every ad event, named after the event, the
 * placement the ad was shown from and the ad network, e.g. "ad_opened_menu_admob".
 */
public class EventLoggingAdCallback extends AdCallback {

    protected Context context;
    protected String placement;

    public EventLoggingAdCallback(Context context, String placement) {
        this.context = context.getApplicationContext();
        this.placement = placement;
    }

    protected void logEvent(String event, IAdManager ad) {
        if (context instanceof AppLibraryApp) {
            String network = ad instanceof AbstractAdManager ? ((AbstractAdManager) ad).getNetworkName() : "house";
            ((AppLibraryApp) context).sendEvent("ad_" + event + "_" + placement + "_" + network);
        }
    }

    @Override
    public void onAdOpened(IAdManager ad) {
        logEvent("opened", ad);
    }

    @Override
    public void onAdClosed(IAdManager ad) {
        logEvent("closed", ad);
    }

    @Override
    public void onAdFailedToLoad(IAdManager ad) {
        logEvent("failed", ad);
    }

    @Override
    public void onAdClicked(IAdManager ad) {
        logEvent("clicked", ad);
    }

    @Override
    public void onRewardGranted(IAdManager ad) {
        logEvent("rewarded", ad);
    }

    @Override
    public void onAdsDisabled(IAdManager ad) {
        logEvent("disabled", ad);
    }

    @Override
    public void onTimeoutReached(IAdManager ad) {
        logEvent("timeout", ad);
    }
}

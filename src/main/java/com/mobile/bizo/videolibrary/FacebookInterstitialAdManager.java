/*
 * Wraps a single interstitial from the com.facebook.ads SDK behind AbstractAdManager. A load
 * starts in the constructor, the loading flag blocks overlapping loads, and the listener clears
 * that flag on load, error or dismissal. showFullscreenAd checks that ads are enabled and an ad is
 * loaded, then stores the callback for listener events; each dismissal starts loading the next ad.
 * onDestroy drops the context and the ad, after which loadAd refuses to run.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class FacebookInterstitialAdManager extends AbstractAdManager {

    protected String placementId;
    protected InterstitialAd interstitialAd;

    private boolean loading;
    private AdCallback callback;
    protected Context context;

    public FacebookInterstitialAdManager(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;

        loadAd();
    }

    /**
     * Any failure, including a null ad after onDestroy, is reported as not ready.
     */
    @Override
    public boolean isAdReady() {
        try {
            return interstitialAd.isAdLoaded();
        }
        catch (Throwable e) {
        }

        return false;
    }

    /**
     * Returns false without doing anything when a load is already in flight or the manager was
     * destroyed. Otherwise it destroys any previous ad before creating a new one for the same
     * placement.
     */
    @Override
    public synchronized boolean loadAd() {
        if(loading || context == null)
            return false;

        loading = true;

        if(interstitialAd != null)
            interstitialAd.destroy();

        interstitialAd = new InterstitialAd(context, placementId);

        InterstitialAdListener listener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                if(callback != null) {
                    callback.onAdOpened(FacebookInterstitialAdManager.this);
                }
            }

            // Clearing loading before calling loadAd matters, because loadAd returns early while
            // the flag is set.
            @Override
            public void onInterstitialDismissed(Ad ad) {
                loading = false;

                if(callback != null) {
                    callback.onAdClosed(FacebookInterstitialAdManager.this);
                }

                /* load next interstitial */
                loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                loading = false;

                if(callback != null)
                    callback.onAdFailedToLoad(FacebookInterstitialAdManager.this);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                loading = false;
                FacebookInterstitialAdManager.this.onAdLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
                if(callback != null)
                    callback.onAdClicked(FacebookInterstitialAdManager.this);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };

        final InterstitialAd.InterstitialLoadAdConfig loadAdConfig =
                interstitialAd.buildLoadAdConfig().withAdListener(listener).build();
        interstitialAd.loadAd(loadAdConfig);

        return true;
    }

    @Override
    public void onDestroy() {
        context = null;
        if(interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean showFullscreenAd() {
        return showFullscreenAd(null);
    }

    @Override
    public boolean showFullscreenAd(AdCallback callback) {
        if(!isAdsEnabled()) {
            if(callback != null)
                callback.onAdsDisabled(this);
            return false;
        }

        // An ad that is not ready is reported to the caller as failed to load, and a reload starts
        // unless one is already running.
        if (!isAdReady()) {
            if(callback != null)
                callback.onAdFailedToLoad(this);

            if(!loading)
                loadAd();

            return false;
        }

        // The callback is stored only when an ad is actually shown; listener events from then on
        // go to it.
        this.callback = callback;

        return interstitialAd.show();
    }

    @Override
    public String getNetworkName() {
        return "fb";
    }
}

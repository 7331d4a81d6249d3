/*
 * Wraps one Unity Ads placement as an ad manager: loadAd sends a request and its listener sets
 * adLoaded, then showFullscreenAd plays the ad and forwards show events to an optional AdCallback.
 * Loading starts in the constructor, and each completed or failed show clears the ready flag and
 * requests another ad, so one loaded ad serves one show. Loading and showing both need a live
 * activity, which onDestroy clears so later calls do nothing.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

public class UnityAdManager extends AbstractAdManager {
    protected Activity activity;
    protected String placementId;

    /**
     * True from a successful load until the next show completes or fails; loading blocks
     * overlapping load requests in the meantime.
     */
    private boolean adLoaded;
    private boolean loading;

    public UnityAdManager(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;

        loadAd();
    }

    @Override
    public String getNetworkName() {
        return "unity";
    }

    @Override
    public boolean isAdReady() {
        return adLoaded;
    }

    @Override
    public boolean loadAd() {
        // A load already running, an ad already loaded, disabled ads, a destroyed manager or an
        // uninitialized SDK each make this return false without a request. True only means a
        // request was sent; readiness arrives later through the listener.
        if (!loading && !isAdReady() && isAdsEnabled() && activity != null && UnityAds.isInitialized()) {
            loading = true;
            try {
                UnityAds.load(placementId, new IUnityAdsLoadListener() {
                    @Override
                    public void onUnityAdsAdLoaded(String placementId) {
                        adLoaded = true;
                        loading = false;
                        onAdLoaded();
                    }

                    @Override
                    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                        adLoaded = false;
                        // No retry here; the next loadAd call, or a show attempt that finds no ad,
                        // starts a new request.
                        loading = false;
                    }
                });

                return true;
            } catch (Throwable t) {
                // Clearing the flag after a thrown error lets a later call try again instead of
                // staying blocked.
                loading = false;
            }
        }

        return false;
    }

    @Override
    public void onDestroy() {
        activity = null;
        super.onDestroy();
    }

    @Override
    public boolean showFullscreenAd() {
        return showFullscreenAd(null);
    }

    @Override
    public boolean showFullscreenAd(final AdCallback adCallback) {
        if (!isAdsEnabled()) {
            if (adCallback != null) {
                adCallback.onAdsDisabled(this);
            }
            return false;
        }

        if (isAdReady() && activity != null) {
            UnityAds.show(activity, placementId, new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    // A failed show is reported to the caller as a close, then a fresh ad is
                    // requested.
                    adLoaded = false;

                    if (adCallback != null) {
                        adCallback.onAdClosed(UnityAdManager.this);
                    }

                    loadAd();
                }

                @Override
                public void onUnityAdsShowStart(String placementId) {
                    if (adCallback != null) {
                        adCallback.onAdOpened(UnityAdManager.this);
                    }
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                    if (adCallback != null) {
                        adCallback.onAdClicked(UnityAdManager.this);
                    }
                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    adLoaded = false;

                    if (adCallback != null) {
                        adCallback.onAdClosed(UnityAdManager.this);
                        // The reward follows the close callback and is granted only for the
                        // completed state.
                        if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                            adCallback.onRewardGranted(UnityAdManager.this);
                        }
                    }

                    loadAd();
                }
            });

            return true;
        }

        // No ad is ready: start a load for a later attempt and report failure to the caller at
        // once.
        loadAd();

        if (adCallback != null) {
            adCallback.onAdFailedToLoad(this);
        }

        return false;
    }
}

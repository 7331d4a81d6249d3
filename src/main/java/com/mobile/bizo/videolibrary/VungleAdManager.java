/*
 * Adapts one Vungle placement to the app's AbstractAdManager. Construction starts a load. adReady
 * is set by the load callback and cleared when an ad ends or errors, and isAdReady also asks the
 * SDK. showFullscreenAd plays the ad and forwards SDK events to an optional AdCallback; after each
 * ad end or play error it starts a new load. Loading requires ads enabled, an activity and an
 * initialized SDK.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

public class VungleAdManager extends AbstractAdManager {
    public VungleAdManager(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;

        // If the SDK isn't initialized yet, this load returns false and is not retried here.
        loadAd();
    }

    protected Activity activity;
    protected String placementId;

    /**
     * Blocks overlapping loads; cleared in both load callbacks and when loadAd throws.
     */
    private boolean loadInProgress;
    private boolean adReady;

    @Override
    public boolean isAdReady() {
        // Both must hold, since the SDK may stop being able to play after a successful load.
        return adReady && Vungle.canPlayAd(placementId);
    }

    @Override
    public boolean loadAd() {
        // False means no load was started; true only when the request was issued.
        if(loadInProgress || isAdReady()) {
            return false;
        } else if(!isAdsEnabled()) {
            return false;
        } else if(activity == null) {
            return false;
        }

        if (!Vungle.isInitialized()) {
            return false;
        }

        // Set before the request, so the callbacks are the ones that clear it.
        loadInProgress = true;

        try {
            Vungle.loadAd(placementId, new LoadAdCallback() {
                @Override
                public void onAdLoad(String placementReferenceId) {
                    adReady = true;
                    loadInProgress = false;
                    onAdLoaded();
                }

                @Override
                public void onError(String placementReferenceId, VungleException exception) {
                    adReady = false;
                    loadInProgress = false;
                }
            });

            return true;
        } catch(Throwable e) {
            // Reset so a later call can try again after the request threw.
            loadInProgress = false;
            return false;
        }
    }

    @Override
    public String getNetworkName() {
        return "vungle";
    }

    @Override
    public void onDestroy() {
        // With activity null, later loadAd and showFullscreenAd calls refuse to run.
        activity = null;
        super.onDestroy();
    }

    @Override
    public boolean showFullscreenAd() {
        return showFullscreenAd(null);
    }

    @Override
    public boolean showFullscreenAd(final AdCallback callback) {
        if(!isAdsEnabled()) {
            if(callback != null) {
                callback.onAdsDisabled(this);
            }
            return false;
        } else if(!isAdReady() || activity == null) {
            loadAd();

            if(callback != null) {
                callback.onAdFailedToLoad(this);
            }
            return false;
        }

        Vungle.playAd(placementId, null, new PlayAdCallback() {

            @Override
            public void creativeId(String creativeId) {

            }

            @Override
            public void onAdStart(String id) {
                if(callback != null) {
                    callback.onAdOpened(VungleAdManager.this);
                }
            }

            @Override
            public void onAdEnd(String id) {
                // Cleared before reloading so isAdReady doesn't make loadAd return early.
                adReady = false;

                if(callback != null) {
                    callback.onAdClosed(VungleAdManager.this);
                }
                loadAd();
            }

            @Override
            public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {

            }

            @Override
            public void onAdClick(String id) {
                if(callback != null) {
                    callback.onAdClicked(VungleAdManager.this);
                }
            }

            @Override
            public void onAdRewarded(String id) {
                if(callback != null) {
                    callback.onRewardGranted(VungleAdManager.this);
                }
            }

            @Override
            public void onAdLeftApplication(String id) {

            }

            @Override
            public void onError(String placementReferenceId, VungleException exception) {
                // A play error is reported to the callback as a close, then a new load starts.
                adReady = false;

                if(callback != null) {
                    callback.onAdClosed(VungleAdManager.this);
                }

                loadAd();
            }

            @Override
            public void onAdViewed(String id) {

            }
        });

        // True means play was requested, not that the ad was shown.
        return true;
    }
}

/*
 * Wraps an AdMob interstitial. loadAd requests one ad at a time and keeps it in fullscreenAd until
 * it is shown. Each show path attaches a FullScreenContentCallback that clears the ad, relays
 * events to an optional callback and, when preloading is enabled, requests the next ad.
 * showFullscreenAd shows only an ad that is already loaded, while showFullscreenAdAsync starts a
 * load if needed and polls on a Handler until loading ends or a timeout fires. All paths share the
 * loading flag, the cached ad and the inherited load time; after onDestroy drops the activity, no
 * load or show happens.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.mobile.bizo.common.AppLibraryActivity;

import java.util.Map;

public class AdManager extends AbstractAdManager {

    protected Activity activity;
    protected String adId;
    protected Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles;

    /**
     * Null means no ad is ready. It is set by the load callback and cleared on dismissal or show
     * failure, which is what lets loadAd request another ad.
     */
    private InterstitialAd fullscreenAd;
    /**
     * loadingInProgress blocks overlapping loads and drives the async poll; fullscreenAdShowed is
     * true only between the show event and the dismiss or fail event of the current ad.
     */
    private boolean loadingInProgress, fullscreenAdShowed;
    /**
     * When true, the constructor and each dismissal or show failure (except an exit on close)
     * request the next ad, and isAdStale keeps the base staleness rule.
     */
    protected boolean preloadingEnabled;
    protected boolean personalizedAdsEnabled;

    public AdManager(Activity activity, String adId) {
        this(activity, adId, null);
    }

    public AdManager(Activity activity, String adId, Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles) {
        this(activity, adId, networkExtrasBundles, true);
    }

    public AdManager(Activity activity, String adId, Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles, boolean preloadingEnabled) {
        this.activity = activity;
        this.networkExtrasBundles = networkExtrasBundles;
        this.preloadingEnabled = preloadingEnabled;
        this.adId = adId;

        // With preloading off nothing loads here; only showFullscreenAdAsync or an explicit loadAd
        // starts a load, because isAdStale then keeps onResume from doing it.
        if (preloadingEnabled) {
            loadAd();
        }

        fullscreenAdShowed = false;
    }

    /**
     * exitOnComplete is passed as finishOnClose, so dismissing the ad ends the process through
     * System.exit(0) instead of preloading the next ad.
     */
    public boolean showFullscreenAd(boolean exitOnComplete) {
        return showAd(null, exitOnComplete, null);
    }

    @Override
    public boolean showFullscreenAd() {
        return showAd(null, false, null);
    }

    public boolean showFullscreenAd(final AdmobCallback callback) {
        return showAd(null, false, callback);
    }

    @Override
    public boolean showFullscreenAd(AdCallback callback) {
        // Adapts a plain AdCallback to AdmobCallback and forwards each event only when callback is
        // non-null, so callers may pass null.
        return showFullscreenAd(new AdmobCallback() {
            @Override
            public void onAdOpened(IAdManager ad) {
                if (callback != null) {
                    callback.onAdOpened(ad);
                }
            }

            @Override
            public void onAdClosed(IAdManager ad) {
                if (callback != null) {
                    callback.onAdClosed(ad);
                }
            }

            @Override
            public void onAdFailedToLoad(IAdManager ad) {
                if (callback != null) {
                    callback.onAdFailedToLoad(ad);
                }
            }

            @Override
            public void onAdClicked(IAdManager ad) {
                if (callback != null) {
                    callback.onAdClicked(ad);
                }
            }

            @Override
            public void onAdsDisabled(IAdManager ad) {
                if (callback != null) {
                    callback.onAdsDisabled(ad);
                }
            }

            @Override
            public void onTimeoutReached(IAdManager ad) {
                if (callback != null) {
                    callback.onTimeoutReached(ad);
                }
            }

            @Override
            public boolean onAdLoaded(IAdManager ad) {
                // Stamps the load time, then keeps the default true, which permits showing.
                AdManager.this.onAdLoaded();
                return super.onAdLoaded(ad);
            }
        });
    }

    /**
     * If an ad is ready it is shown at once, with no timeout. Otherwise a load is started,
     * timeoutRunnable is posted for timeoutMs and showRunnable polls every 100 ms. Whichever of
     * the two finishes first clears the handler's queue, which cancels the other, so the caller
     * gets at most one of the loaded or failed outcomes and onTimeoutReached. Disabled ads yield
     * onAdsDisabled.
     */
    public void showFullscreenAdAsync(final long timeoutMs, final AdmobCallback callback) {
        if (isAdsEnabled()) {
            final FullScreenContentCallback admobCallback = new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    if (callback != null) {
                        callback.onAdClicked(AdManager.this);
                    }
                    super.onAdClicked();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    fullscreenAdShowed = false;
                    fullscreenAd = null;
                    if (preloadingEnabled) {
                        loadAd();
                    }
                    if (callback != null) {
                        callback.onAdClosed(AdManager.this);
                    }

                    super.onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    fullscreenAdShowed = false;
                    fullscreenAd = null;
                    if (preloadingEnabled) {
                        loadAd();
                    }
                    if (callback != null) {
                        callback.onAdClosed(AdManager.this);
                    }
                    super.onAdFailedToShowFullScreenContent(adError);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    fullscreenAdShowed = true;
                    if (callback != null) {
                        callback.onAdOpened(AdManager.this);
                    }

                    super.onAdShowedFullScreenContent();
                }
            };

            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one, such as the main thread; both runnables then run on it.
            final Handler handler = new Handler();

            final Runnable timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Passing null removes every pending post, which stops the 100 ms poll so no
                    // late show follows the timeout. If the ad loads afterwards, it stays cached
                    // for the next show.
                    handler.removeCallbacksAndMessages(null);

                    if (callback != null) {
                        callback.onTimeoutReached(AdManager.this);
                    }
                }
            };

            // Polls until loading finishes, then shows the ad or reports the failure
            Runnable showRunnable = new Runnable() {
                @Override
                public void run() {
                    // A false flag means the request finished, or never started (for example when
                    // loadAd found no activity), so the outcome is final for this call.
                    if (!loadingInProgress) {
                        handler.removeCallbacksAndMessages(null);

                        if (isAdReady()) {
                            // Replaces any callback attached earlier, so the events of this show
                            // reach this caller.
                            fullscreenAd.setFullScreenContentCallback(admobCallback);

                            // Restamps the load time even for an ad loaded earlier, so staleness
                            // counts from this show attempt.
                            onAdLoaded();

                            // A null callback allows the show; an AdmobCallback that returns false
                            // keeps the ad cached and unshown.
                            if (callback != null ? callback.onAdLoaded(AdManager.this) : true) {
                                if (!showAd()) {
                                    // When show() cannot run because the activity is gone, the
                                    // dismissal handler is called directly. It drops the ad,
                                    // starts a preload if enabled and still delivers onAdClosed.
                                    admobCallback.onAdDismissedFullScreenContent();
                                }
                            }
                        } else if (callback != null) {
                            callback.onAdFailedToLoad(AdManager.this);
                        }

                    } else {
                        // Still loading, so check again in 100 ms; the loop ends when loading
                        // completes or when the timeout clears the queue.
                        handler.postDelayed(this, 100L);
                    }
                }
            };

            if (isAdReady()) {
                showRunnable.run();
            } else {
                loadAd();

                // The timeout is pending before the first poll; if loadAd started nothing, that
                // poll ends at once and removes the timeout.
                handler.postDelayed(timeoutRunnable, timeoutMs);

                showRunnable.run();
            }
        } else if (callback != null) {
            callback.onAdsDisabled(AdManager.this);
        }
    }

    /**
     * Shows the fullscreen ad, or the ads window when no ad is ready. If finishOnClose is true, the app exits when the ad is dismissed.
     */
    private boolean showAd(final AdsWindowActivity adsWindow, final boolean finishOnClose, final AdmobCallback callback) {
        if (adsWindow != null && callback != null) {
            throw new UnsupportedOperationException("showAd version with adsWindow and callback is not implemented");
        }

        // Returns true whenever a ready ad went to a show attempt, even if show() failed and the
        // dismissal handler ran instead, or when the ads window was shown; otherwise it returns
        // false.
        if (isAdsEnabled()) {
            if (isAdReady()) {

                final FullScreenContentCallback admobCallback = new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        if (callback != null) {
                            callback.onAdClicked(AdManager.this);
                        }
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        fullscreenAdShowed = false;
                        fullscreenAd = null;
                        if (callback != null) {
                            callback.onAdClosed(AdManager.this);
                        }
                        // With finishOnClose the process ends right after the caller's onAdClosed,
                        // so no preload is requested.
                        if (finishOnClose) {
                            System.exit(0);
                        }else if(preloadingEnabled){
                            loadAd();
                        }

                        super.onAdDismissedFullScreenContent();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        fullscreenAdShowed = false;
                        fullscreenAd = null;
                        if (callback != null) {
                            callback.onAdClosed(AdManager.this);
                        }
                        // Unlike dismissal, a show failure never exits the process, even with
                        // finishOnClose.
                        if(preloadingEnabled){
                            loadAd();
                        }

                        super.onAdFailedToShowFullScreenContent(adError);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        fullscreenAdShowed = true;
                        if (callback != null) {
                            callback.onAdOpened(AdManager.this);
                        }

                        super.onAdShowedFullScreenContent();
                    }
                };

                fullscreenAd.setFullScreenContentCallback(admobCallback);

                if (!showAd()) {
                    admobCallback.onAdDismissedFullScreenContent();
                }
                return true;
            } else if (adsWindow != null) {
                // The ads window takes the place of the missing ad, and a load is started for a
                // later show.
                adsWindow.showAdsWindow();
                loadAd();
                return true;
            } else if (callback != null) {
                // With no ad and no fallback window, the caller hears onAdFailedToLoad, but this
                // path starts no load.
                callback.onAdFailedToLoad(AdManager.this);
            }
        } else if (callback != null) {
            callback.onAdsDisabled(AdManager.this);
        }
        return false;
    }

    @Override
    public boolean isAdReady() {
        return fullscreenAd != null;
    }

    @Override
    protected boolean isAdStale() {
        // With preloading off and nothing loaded or loading, this reports not stale, so onResume
        // starts no load by itself. The base check would pass here, because adLoadedTimeMs starts
        // at 0 and is far more than fifty minutes old.
        if (!preloadingEnabled && !loadingInProgress && !isAdReady()) {
            return false;
        }
        return super.isAdStale();
    }

    public boolean isFullscreenAdShowed() {
        return fullscreenAdShowed;
    }

    @Override
    public synchronized boolean loadAd() {
        // Requests a new ad only when none is loading or ready, ads are enabled and an activity is
        // held. It returns true once the request is issued, not when the ad arrives.
        if (!loadingInProgress && !isAdReady() && isAdsEnabled() && activity != null) {
            loadingInProgress = true;

            try {
                // Results arrive later through this callback, which is the only place that clears
                // loadingInProgress after a request was issued.
                InterstitialAd.load(activity, adId, createAdRequest(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        fullscreenAd = null;
                        loadingInProgress = false;

                        super.onAdFailedToLoad(loadAdError);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        fullscreenAd = interstitialAd;
                        loadingInProgress = false;

                        // Stamps adLoadedTimeMs for the staleness check in onResume.
                        AdManager.this.onAdLoaded();

                        super.onAdLoaded(interstitialAd);
                    }
                });
                return true;
            } catch (Throwable throwable) {
                // If issuing the request throws, the flag is reset so later calls can retry, and
                // the method returns false.
                loadingInProgress = false;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Without an activity, loadAd and showAd() do nothing, and createAdRequest would choose
        // non-personalized ads.
        activity = null;
        super.onDestroy();
    }

    /**
     * Needs both an activity and a loaded ad; a false result makes the callers run the dismissal
     * handler instead.
     */
    protected synchronized boolean showAd() {
        if (activity != null && isAdReady()) {
            fullscreenAd.show(activity);
            return true;
        }
        return false;
    }

    private AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (networkExtrasBundles != null) {
            for (Map.Entry<Class<? extends MediationAdapter>, Bundle> entry : networkExtrasBundles.entrySet()) {
                builder.addNetworkExtrasBundle(entry.getKey(), entry.getValue());
            }
        }

        // Non-personalized ads when there is no activity, consent is missing or the user is underage
        if (activity == null
                || AppLibraryActivity.isGDPRRequired(activity) && !AppLibraryActivity.isPersonalizedAdsAccepted(activity)
                || !AppLibraryActivity.isUserAdult(activity)) {
            // Copies the caller's AdMob bundle when present, so its other extras travel with
            // "npa".
            Bundle networkExtras = networkExtrasBundles != null ? networkExtrasBundles.get(AdMobAdapter.class) : null;
            // The branch runs when activity is null, when GDPR applies without acceptance, or when
            // the user is not adult. && binds before ||, and the null check comes first, so the
            // helpers never receive null.
            if (networkExtras == null) {
                networkExtras = new Bundle();
            } else {
                networkExtras = new Bundle(networkExtras);
            }
            // npa set to "1" is the AdMob extra that requests non-personalized ads.
            networkExtras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, networkExtras);
        }

        return builder.build();
    }

    @Override
    public String getNetworkName() {
        return "admob";
    }

    /**
     * Adds a load hook to AdCallback. Only showFullscreenAdAsync consults onAdLoaded, and
     * returning false there leaves the loaded ad unshown.
     */
    public static abstract class AdmobCallback extends AdCallback {
        public boolean onAdLoaded(IAdManager ad) {
            return true;
        }
    }
}

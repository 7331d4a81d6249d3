/*
 * Manages one AdMob rewarded ad. The constructor starts a load, and loadAd keeps at most one
 * request in flight. showAd displays the loaded ad and relays reward and screen events, then drops
 * the ad and loads the next. Events reach the caller through the callback field, which showAd sets
 * before showing, so the load callbacks created in loadAd report to the same listener. There is no
 * preloading switch or async show; asking to show with no ad loaded starts a load and returns
 * false.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.mobile.bizo.common.AppLibraryActivity;

import java.util.Map;

public class AdmobRewardedAdManager extends AbstractAdManager {

    protected Activity activity;
    protected String adId;
    protected RewardedAd ad;
    protected Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles;
    /**
     * Holds the last listener passed to showAd. The load callbacks and the default content
     * callback read it, so it stays in effect until the next showAd.
     */
    protected AdCallback callback;
    /**
     * Blocks a second request while one is in flight; only the load callbacks, or a failure to
     * issue the request, clear it.
     */
    protected boolean loadingInProgress;

    public AdmobRewardedAdManager(Activity activity, String adId) {
        this(activity, adId, null);
    }

    public AdmobRewardedAdManager(Activity activity, String adId, Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles) {
        this.activity = activity;
        this.adId = adId;
        this.networkExtrasBundles = networkExtrasBundles;

        // loadAd needs a non-null activity, so constructing with null leaves the manager without
        // an ad.
        loadAd();
    }

    @Override
    public void onDestroy() {
        activity = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only delegates to the base. Its staleness check calls loadAd, which does nothing while
        // an ad is still held.
        super.onResume();
    }

    public boolean isAdLoaded() {
        return ad != null;
    }

    @Override
    public boolean isAdReady() {
        return isAdLoaded();
    }

    @Override
    public synchronized boolean loadAd() {
        // Returns true once the request is issued; the outcome arrives in the callback below.
        if (!loadingInProgress && !isAdReady() && isAdsEnabled() && activity != null) {
            loadingInProgress = true;

            try {
                RewardedAd.load(activity, adId, createAdRequest(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        ad = null;
                        loadingInProgress = false;

                        // Reports to whichever listener showAd last set; before any show the field
                        // is null and failures go unreported.
                        if (callback != null) {
                            callback.onAdFailedToLoad(AdmobRewardedAdManager.this);
                        }

                        super.onAdFailedToLoad(loadAdError);
                    }

                    @Override
                    public void onAdLoaded(RewardedAd interstitialAd) {
                        ad = interstitialAd;
                        loadingInProgress = false;

                        // Stamps the load time for the staleness check in onResume.
                        AdmobRewardedAdManager.this.onAdLoaded();

                        // A default content callback, so events are relayed even if the ad is
                        // shown before showAd attaches its own. showAd replaces it; unlike that
                        // one, this callback neither clears ad nor reloads.
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                if (callback != null) {
                                    callback.onAdClicked(AdmobRewardedAdManager.this);
                                }
                                super.onAdClicked();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                if (callback != null) {
                                    callback.onAdClosed(AdmobRewardedAdManager.this);
                                }

                                super.onAdDismissedFullScreenContent();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                if (callback != null) {
                                    callback.onAdClosed(AdmobRewardedAdManager.this);
                                }

                                super.onAdFailedToShowFullScreenContent(adError);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                if (callback != null) {
                                    callback.onAdOpened(AdmobRewardedAdManager.this);
                                }

                                super.onAdShowedFullScreenContent();
                            }
                        });

                        super.onAdLoaded(interstitialAd);
                    }
                });
                return true;
            } catch (Throwable throwable) {
                // If issuing the request throws, the flag is reset so a later call can retry, and
                // false is returned.
                loadingInProgress = false;
            }
        }
        return false;
    }

    /**
     * The Context variants ignore their argument and run the plain lifecycle methods.
     */
    public void onDestroy(Context context) {
        onDestroy();
    }

    public void onPause(Context context) {
        onPause();
    }

    public void onResume(Context context) {
        onResume();
    }

    @Override
    public boolean showFullscreenAd() {
        return showFullscreenAd(null);
    }

    @Override
    public boolean showFullscreenAd(AdCallback callback) {
        // When ads are disabled, report it and stop before touching the listener or starting a
        // load.
        if (!isAdsEnabled()) {
            if (callback != null) {
                callback.onAdsDisabled(this);
            }
            return false;
        }

        // The wrapper forwards each event only when callback is non-null and becomes the stored
        // listener. A load started because nothing was ready therefore reports its failure through
        // it as onAdFailedToLoad.
        return showAd(new AdCallback() {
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
            public void onRewardGranted(IAdManager ad) {
                if (callback != null) {
                    callback.onRewardGranted(ad);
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
        });
    }

    public void setAdListener(AdCallback callback) {
        this.callback = callback;
    }

    public boolean showAd(AdCallback callback) {
        // Without an activity, returns false before changing the stored listener or loading.
        if (activity == null) {
            return false;
        }

        // Stored before the ready check, so if the load started below fails, this caller hears
        // onAdFailedToLoad.
        setAdListener(callback);

        if (!isAdLoaded()) {
            // Nothing to show yet: a load is requested and the caller gets false, so it must call
            // again once isAdReady is true.
            loadAd();
            return false;
        }

        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                if (callback != null) {
                    callback.onAdClicked(AdmobRewardedAdManager.this);
                }
                super.onAdClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Clearing ad lets the following loadAd pass its guard. Both dismissal and show
                // failure do this, so each loaded ad is shown at most once.
                ad = null;
                if (callback != null) {
                    callback.onAdClosed(AdmobRewardedAdManager.this);
                }

                loadAd();

                super.onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                ad = null;
                if (callback != null) {
                    callback.onAdClosed(AdmobRewardedAdManager.this);
                }

                loadAd();

                super.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                if (callback != null) {
                    callback.onAdOpened(AdmobRewardedAdManager.this);
                }

                super.onAdShowedFullScreenContent();
            }
        });

        // The reward listener is separate from the screen events and calls onRewardGranted only
        // when the SDK reports the reward as earned.
        ad.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                if (callback != null) {
                    callback.onRewardGranted(AdmobRewardedAdManager.this);
                }
            }
        });

        // True means show() was called, not that the ad appeared; a failure to appear comes back
        // through onAdFailedToShowFullScreenContent as onAdClosed.
        return true;
    }

    @Override
    public String getNetworkName() {
        return "admob";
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
            // The same non-personalized rule as the interstitial manager; the caller's AdMob
            // bundle is copied, not changed, before "npa" is added.
            if (networkExtras == null) {
                networkExtras = new Bundle();
            } else {
                networkExtras = new Bundle(networkExtras);
            }
            networkExtras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, networkExtras);
        }

        return builder.build();
    }
}

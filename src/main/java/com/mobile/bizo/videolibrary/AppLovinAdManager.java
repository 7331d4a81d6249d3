/*
 * Wraps the AppLovin SDK's interstitial ads behind the AbstractAdManager interface and holds at
 * most one preloaded ad at a time. The constructor starts the first load. loadAd asks the SDK's ad
 * service for the next interstitial and stores it when it arrives, and the loading flag stops a
 * second request from starting meanwhile. showFullscreenAd checks that ads are enabled and that an
 * ad is held, then renders the ad in a dialog and passes open, click and close events to the
 * caller's AdCallback. Closing the ad clears it and starts the next load, so the manager refills
 * itself after each display.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class AppLovinAdManager extends AbstractAdManager {
    protected Context context;
    protected AppLovinAd ad;
    protected boolean loading;
    protected AdCallback callback;

    public AppLovinAdManager(Context context) {
        this.context = context;

        loadAd();
    }

    @Override
    public boolean isAdReady() {
        return ad != null;
    }

    @Override
    public String getNetworkName() {
        return "applovin";
    }

    @Override
    public boolean loadAd() {
        // Only one request may be in flight, and only while no ad is held; returns true only when
        // a new request was started, and false if an ad is already loaded, a load is running, or
        // the context was cleared.
        if(ad == null && !loading) {
            // A local copy makes the null check and the SDK call see the same reference even if
            // onDestroy clears the field in between.
            Context context = this.context;
            if(context != null) {
                loading = true;
                AppLovinSdk.getInstance(context).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd newAd) {
                        loading = false;
                        ad = newAd;
                        onAdLoaded();
                    }
                    
                    @Override
                    public void failedToReceiveAd(int errorCode) {
                        loading = false;
                        ad = null;
                        
                        // The field is set only by a showFullscreenAd call that found an ad ready,
                        // so a failed load reports to the callback of the last such show, or to no
                        // one before the first show.
                        AdCallback callback = AppLovinAdManager.this.callback;
                        if(callback != null) {
                            callback.onAdFailedToLoad(AppLovinAdManager.this);
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean showFullscreenAd() {
        return showFullscreenAd(null);
    }

    @Override
    public void onDestroy() {
        // With the context gone, later loadAd calls return false without contacting the SDK.
        context = null;
        ad = null;
        super.onDestroy();
    }
    
    @Override
    public boolean showFullscreenAd(final AdCallback callback) {
        if(!isAdsEnabled()) {
            if(callback != null) {
                callback.onAdsDisabled(AppLovinAdManager.this);
            }
            return false;
        }
        
        // With no ad held, the caller hears of the failure and a load starts, so a later call may
        // succeed.
        if(!isAdReady()) {
            if(callback != null) {
                callback.onAdFailedToLoad(AppLovinAdManager.this);
            }
            if(!loading) {
                loadAd();
            }
            return false;
        }

        // Stored so that a failed reload in loadAd reports to this same callback.
        this.callback = callback;

        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context);
        dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override public void adDisplayed(AppLovinAd appLovinAd) {
                if(callback != null) {
                    callback.onAdOpened(AppLovinAdManager.this);
                }
            }

            // The displayed ad is spent; clearing ad before loadAd lets loadAd pass its ad == null
            // guard and fetch a replacement.
            @Override public void adHidden(AppLovinAd appLovinAd) {
                loading = false;
                ad = null;

                if(callback != null) {
                    callback.onAdClosed(AppLovinAdManager.this);
                }

                loadAd();
            }
        });
        dialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override public void adClicked(AppLovinAd appLovinAd) {
                if(callback != null) {
                    callback.onAdClicked(AppLovinAdManager.this);
                }
            }
        });
        dialog.showAndRender(ad);

        // True means the dialog was asked to render, not that the ad was seen; the opened event
        // arrives later through adDisplayed.
        return true;
    }
}

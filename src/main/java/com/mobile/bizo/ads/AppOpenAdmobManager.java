/*
 * Keeps one AdMob app open ad loaded and shows it over the last started or resumed activity when
 * the process comes to the foreground. The activity lifecycle callbacks track currentActivity, and
 * the process lifecycle observer calls onAppForeground on ON_START. The load and show callbacks
 * share loadingInProgress, adShowing and appOpenAd: a shown or failed ad is dropped and a new load
 * starts, while a missing or expired ad only starts a load, so an ad appears at a later
 * foreground.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.mobile.bizo.common.AppLibraryActivity;

/**
 * AdMob app open ad: shown over the current activity when the app comes to the foreground (the
 * process lifecycle starts). With showAdFirstTime false the first foreground of the process shows
 * no ad. The ad is loaded in advance and reloaded after every showing.
 */
public class AppOpenAdmobManager implements Application.ActivityLifecycleCallbacks, LifecycleEventObserver {

    /** Asked just before an ad would be shown; false skips that showing. */
    public interface AdAboutToShowCallback {
        boolean shouldShowAd();
    }

    /** Loaded app open ads expire after four hours. */
    protected static final long AD_EXPIRATION_MS = 4L * 60L * 60L * 1000L;

    protected final Application application;
    protected final String adUnitId;
    protected final boolean showAdFirstTime;

    /**
     * Optional; when null, every available ad is shown without asking.
     */
    protected AdAboutToShowCallback adAboutToShowCallback;
    protected AppOpenAd appOpenAd;
    /**
     * Wall-clock time of the last successful load, compared with AD_EXPIRATION_MS.
     */
    protected long adLoadedTimeMs;
    /**
     * Set while a load request runs, so overlapping calls start no second request.
     */
    protected boolean loadingInProgress;
    /**
     * Set from just before show until the ad is dismissed or fails, so a foreground during the ad
     * shows nothing.
     */
    protected boolean adShowing;
    /**
     * True until the first foreground of the process is handled.
     */
    protected boolean firstStart = true;
    protected Activity currentActivity;

    public AppOpenAdmobManager(Application application, String adUnitId, boolean showAdFirstTime) {
        this.application = application;
        this.adUnitId = adUnitId;
        this.showAdFirstTime = showAdFirstTime;

        application.registerActivityLifecycleCallbacks(this);
        // Added while the app is in the foreground, the observer gets ON_START at once.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Started at once so an ad can be ready early; if it hasn't loaded by the first
        // foreground, showAdIfAvailable finds loadingInProgress set and starts no second load.
        loadAd();
    }

    public void setAdAboutToShowCallback(AdAboutToShowCallback callback) {
        this.adAboutToShowCallback = callback;
    }

    protected boolean isAdAvailable() {
        // E.g. an ad loaded five hours ago is past the four-hour limit and counts as absent, so
        // the next show attempt reloads.
        return appOpenAd != null && System.currentTimeMillis() - adLoadedTimeMs < AD_EXPIRATION_MS;
    }

    /**
     * Starts loading unless a fresh ad is held, a load is running or there is no ad unit id.
     */
    public boolean loadAd() {
        if (loadingInProgress || isAdAvailable() || TextUtils.isEmpty(adUnitId)) {
            return false;
        }
        // Set before calling load, so a call made while it runs returns false.
        loadingInProgress = true;
        try {
            AppOpenAd.load(application, adUnitId, createAdRequest(), new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd ad) {
                    appOpenAd = ad;
                    adLoadedTimeMs = System.currentTimeMillis();
                    loadingInProgress = false;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    appOpenAd = null;
                    loadingInProgress = false;
                }
            });
            // True means a request was started; the ad itself arrives later in onAdLoaded.
            return true;
        } catch (Throwable t) {
            // A load that throws clears the flag so a later call can try again; the method then
            // returns false.
            loadingInProgress = false;
        }
        return false;
    }

    /**
     * Called when the app comes to the foreground.
     */
    protected void onAppForeground() {
        // The first foreground is consumed even when it shows nothing, so every later one may show
        // an ad.
        if (firstStart) {
            firstStart = false;
            if (!showAdFirstTime) {
                return;
            }
        }
        showAdIfAvailable();
    }

    protected void showAdIfAvailable() {
        // Without an activity there is nothing to show over; no load is started in that case.
        if (adShowing || currentActivity == null) {
            return;
        }
        if (!isAdAvailable()) {
            // A missing or expired ad is not shown now; the load prepares one for a later
            // foreground.
            loadAd();
            return;
        }
        // A declined showing keeps the ad for the next foreground.
        if (adAboutToShowCallback != null && !adAboutToShowCallback.shouldShowAd()) {
            return;
        }

        // Set before show so the dismiss and failure events are caught; both drop the used ad and
        // load another.
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                appOpenAd = null;
                adShowing = false;
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                appOpenAd = null;
                adShowing = false;
                loadAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                adShowing = true;
            }
        });
        // Set before show rather than only in onAdShowedFullScreenContent, so a second foreground
        // before the ad appears doesn't show it twice.
        adShowing = true;
        appOpenAd.show(currentActivity);
    }

    private AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Non-personalized ads when consent is missing or the user is underage
        if (AppLibraryActivity.isGDPRRequired(application) && !AppLibraryActivity.isPersonalizedAdsAccepted(application)
                || !AppLibraryActivity.isUserAdult(application)) {
            Bundle networkExtras = new Bundle();
            networkExtras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, networkExtras);
        }
        return builder.build();
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // Only ON_START counts, which the process lifecycle sends when an activity starts after
        // the app was in the background.
        if (event == Lifecycle.Event.ON_START) {
            onAppForeground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The latest started or resumed activity is where the ad is shown.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the tracked activity is cleared, so destroying another one keeps the current
        // target, and a destroyed activity is not held.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}

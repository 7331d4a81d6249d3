package com.mobile.bizo.ads;

/**
 * A source of fullscreen ads. Lifecycle methods are not part of it, because activities implement it
 * too and keep their own protected onDestroy/onPause/onResume.
 */
public interface IAdManager {

    /**
     * Starts loading an ad. Returns true if a load request was started.
     */
    boolean loadAd();

    /**
     * Returns true if an ad can be shown right now.
     */
    boolean isAdReady();

    /**
     * Shows the ad if it is ready. Returns true if it was shown.
     */
    boolean showFullscreenAd();

    /**
     * Shows the ad if it is ready and reports its events to the callback, which may be null.
     * Returns true if it was shown.
     */
    boolean showFullscreenAd(AdCallback callback);
}

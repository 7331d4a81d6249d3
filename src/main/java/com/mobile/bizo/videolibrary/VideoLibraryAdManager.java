/*
 * Extends AdManager so that ads are turned off once UsageManager reports the full version. Both
 * constructors only forward to the base class; the second one also passes mediation extras keyed
 * by adapter class.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;
import com.mobile.bizo.ads.AdManager;

import java.util.Map;

/**
 * AdManager that disables ads for the full version
 */
public class VideoLibraryAdManager extends AdManager {
	// constructor for AdManager
	public VideoLibraryAdManager(Activity activity, String adUnitId) {
		super(activity, adUnitId);
	}
	
	@Override
	protected boolean isAdsEnabled() {
		// activity is the field inherited from AdManager, and the check is repeated on every call,
		// so an upgrade takes effect without recreating the manager.
		return !UsageManager.isFullVersion(activity);
	}

	public VideoLibraryAdManager(Activity activity, String adUnitId, Map<Class<? extends MediationAdapter>, Bundle> extras) {
		super(activity, adUnitId, extras);
	}
}

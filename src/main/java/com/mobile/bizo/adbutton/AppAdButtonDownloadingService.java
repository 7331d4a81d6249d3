/*
 * Adapts the generic downloading worker to ad buttons; the only thing it supplies is the parcel
 * creator.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.os.Parcelable;

import androidx.work.WorkerParameters;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

/**
 * Worker named by AppAdButtonContentHelper.getServiceClass. It restores its helper through that
 * class's CREATOR.
 */
public class AppAdButtonDownloadingService extends ContentDownloadingService {
	/**
	 * WorkManager builds workers through this (Context, WorkerParameters) constructor, so its
	 * signature must stay.
	 */
	public AppAdButtonDownloadingService(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	protected Parcelable.Creator<? extends ContentHelper> getCreator() {
		return AppAdButtonContentHelper.CREATOR;
	}
}

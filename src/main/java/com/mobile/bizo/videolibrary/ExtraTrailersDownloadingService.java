/*
 * A WorkManager worker that reuses the ContentDownloadingService logic for extra trailers. It only
 * adds ExtraTrailersContentHelper.CREATOR, pairing this worker with that helper's getServiceClass.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Parcelable;

import androidx.work.WorkerParameters;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

public class ExtraTrailersDownloadingService extends ContentDownloadingService {
    public ExtraTrailersDownloadingService(Context context,
            WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    protected Parcelable.Creator<? extends ContentHelper> getCreator() {
        return ExtraTrailersContentHelper.CREATOR;
    }
}

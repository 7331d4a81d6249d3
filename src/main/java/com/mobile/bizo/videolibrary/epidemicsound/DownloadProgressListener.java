/*
 * Forwards NetHelper's byte progress for one track transfer to the manager's DownloadListener.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import android.net.Uri;

import com.mobile.bizo.common.NetHelper;

import java.io.File;

class DownloadProgressListener implements NetHelper.DownloadProgressCallback {
    final TrackDownloader downloader;

    DownloadProgressListener(TrackDownloader trackdownloader) {
        this.downloader = trackdownloader;
    }

    @Override
    public void onProgress(Uri uri, File file, long done, long total) {
        // Called directly rather than posted, so onProgress runs on whichever thread NetHelper
        // reports from; done and total pass through unchanged.
        if(downloader.manager.downloadListener != null) {
            downloader.manager.downloadListener.onProgress(downloader.track, done, total);
        }
    }
}

/*
 * Connects NetHelper's cancel check to the manager's DownloadListener for the track being
 * transferred.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import android.net.Uri;

import com.mobile.bizo.common.NetHelper;

import java.io.File;

class DownloadCancelListener implements NetHelper.DownloadCancelListener {
    final TrackDownloader downloader;

    DownloadCancelListener(TrackDownloader downloader) {
        this.downloader = downloader;
    }

        @Override
        public boolean cancel(Uri uri, File file, int status) {
            // Without a listener the transfer is never cancelled; uri, file and status are
            // ignored.
            return downloader.manager.downloadListener != null ? downloader.manager.downloadListener.shouldCancel(downloader.track) : false;
        }
}

/*
 * Finishes a track transfer. On success it moves the temporary file into place, makes the track
 * current, clears the pending one, reports usage for the track and posts completion. On failure it
 * discards the partial file and posts the error.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import java.io.File;

class DownloadCallback implements EpidemicServerManager.Callback<Void> {
    final TrackDownloader downloader;
    final File tempFile;

    DownloadCallback(TrackDownloader downloader, File tempFile) {
        this.downloader = downloader;
        this.tempFile = tempFile;
    }

    @Override
    public void onSuccess(Void result) {
        // The listener only ever gets the final .mp3 path, never the .tmp file.
        tempFile.renameTo(downloader.file);
        downloader.manager.currentTrack = downloader.track;
        downloader.manager.pendingTrack = null;

        if(downloader.manager.downloadListener != null) {
            downloader.manager.mainHandler.post(new DownloadSuccessRunnable(DownloadCallback.this));
        }

        // With a null callback, the outcome of this usage report is ignored.
        downloader.manager.fetchTracks(new String[] { downloader.track.id }, null);

        downloader.manager.sendAnalyticsEvent("track_downloaded");
    }

    @Override
    public void onFailure(final Exception e) {
        tempFile.delete();
        downloader.manager.currentTrack = downloader.track;
        downloader.manager.pendingTrack = null;

        if(downloader.manager.downloadListener != null) {
            downloader.manager.mainHandler.post(new DownloadErrorRunnable(DownloadCallback.this, e));
        }
    }
}

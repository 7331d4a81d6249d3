/*
 * Delivers on the main thread the error from a failed download-info request, for the track held by
 * TrackDownloader.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

class TrackErrorRunnable implements Runnable { 
    final TrackDownloader downloader;
    final Exception exception;

    TrackErrorRunnable(TrackDownloader downloader, Exception exception) {
        this.downloader = downloader;
        this.exception = exception;
    }

    @Override
    public void run() {
        downloader.manager.downloadListener.onError(downloader.track, exception);
    }
}

/*
 * Second stage of downloadTrack. It receives the track's download info from fetchTrack and starts
 * the file transfer with completion, cancel and progress handlers, which share this object's
 * manager, target file and track. If the info cannot be fetched, it ends the download itself.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import java.io.File;

class TrackDownloader implements EpidemicServerManager.Callback<EpidemicTrackDownload> { 
    final EpidemicMusicManager manager;
    final File file;
    final EpidemicTrack track;

    TrackDownloader(EpidemicMusicManager manager, File file, EpidemicTrack track) {
        this.manager = manager;
        this.file = file;
        this.track = track;
    }

    @Override
    public void onSuccess(EpidemicTrackDownload result) {
        // Data goes to a sibling .tmp file, so a partial transfer never looks like a finished
        // track to isFileMissing.
        File tempFile = new File(file.getAbsolutePath() + ".tmp");
        manager.getEpidemicServerManager().downloadTrack(result, tempFile,
                new DownloadCallback(this, tempFile),
                new DownloadCancelListener(this),
                new DownloadProgressListener(this));
    }

    @Override
    public void onFailure(final Exception e) {
        // Same end state as DownloadCallback's failure path: the track becomes current and nothing
        // is pending.
        manager.currentTrack = track;
        manager.pendingTrack = null;

        if(manager.downloadListener != null) {
            manager.mainHandler.post(new TrackErrorRunnable(TrackDownloader.this, e));
        }
    }
}

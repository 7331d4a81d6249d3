/*
 * DownloadCallback posts this to the main thread once the temporary file has been renamed, to
 * report the finished track.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

class DownloadSuccessRunnable implements Runnable {
    final DownloadCallback callback;

    DownloadSuccessRunnable(DownloadCallback callback) {
        this.callback = callback;
    }

            @Override
            public void run() {
                // The listener is read again at run time, since it may change after posting.
                if (callback.downloader.manager.downloadListener != null) {
                    callback.downloader.manager.downloadListener.onComplete(callback.downloader.track, callback.downloader.file);
                }
            }
        }

/*
 * Delivers a transfer failure to the DownloadListener on the main thread, after DownloadCallback
 * posts it.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

class DownloadErrorRunnable implements Runnable {
    final DownloadCallback callback;
    final Exception exception;

    DownloadErrorRunnable(DownloadCallback callback, Exception exception) {
        this.callback = callback;
        this.exception = exception;
    }

            @Override
            public void run() {
                // Checked again at run time because the listener can be replaced or cleared after
                // posting.
                if (callback.downloader.manager.downloadListener != null) {
                    callback.downloader.manager.downloadListener.onError(callback.downloader.track, exception);
                }
            }
        }

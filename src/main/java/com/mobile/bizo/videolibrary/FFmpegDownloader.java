/*
 * Downloads a zipped FFmpeg binary from the application's server in the background, then installs
 * it by unzipping and moving an executable into place. A single shared instance tracks one
 * DownloadTask at a time, and startDownload skips the work when the zip is already recorded as
 * downloaded or a task is still running. A download counts as done only when UsageManager's flag
 * is set and the zip file exists. installFfmpeg requires that state, then tries each unzipped file
 * until a caller-supplied FileVerifier accepts one.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.AsyncTaskHelper;
import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FFmpegDownloader {
    private static FFmpegDownloader instance = null;

    private static final String BASE_URL = "https://" + AppLibraryApp.HOMECLOUD_IP;
    private static final String FFMPEG_ZIP_PATH = "/videoLibrary/ffmpeg.zip";
    private static final String FFMPEG_X86_ZIP_PATH = "/videoLibrary/ffmpeg_x86.zip";

    private DownloadTask downloadTask;

    /**
     * Decides whether an installed candidate is usable; installFfmpeg keeps the first file for
     * which this returns true.
     */
    public static interface FileVerifier {
        public boolean verify(File file);
    }

    private static class DownloadTask extends AsyncTask<Object, Object, Object> {
        private Context context;
        private String url;
        private File destination;

        public DownloadTask(Context context, String url, File destination) {
            this.context = context;
            this.url = url;
            this.destination = destination;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                NetHelper.download(context, Uri.parse(url), destination);
                UsageManager.setFfmpegDownloaded(context, true);
            } catch (IOException e) {
                Log.e("FFmpegDownloader", "downloading ffmpeg failed", e);
            }

            context = null;

            return null;
        }

    }

    private FFmpegDownloader() {
    }

    private void startDownload(Context context, String url) {
        // isDownloading also clears a finished task, so a completed or failed download allows a
        // new one to start.
        if (isInstalled(context) || isDownloading(context)) {
            return;
        }

        downloadTask = new DownloadTask(context, url, getZipFile(context));

        AsyncTaskHelper.executeAsyncTaskParallel(downloadTask);
    }

    /**
     * Fixed location of the downloaded archive; the download writes it, installFfmpeg unzips it
     * and isInstalled checks that it still exists.
     */
    private File getZipFile(Context context) {
        return new File(context.getFilesDir(), "ffmpeg.zip");
    }

    public static synchronized FFmpegDownloader getInstance() {
        if (instance == null) {
            instance = new FFmpegDownloader();
        }
        return instance;
    }

    /**
     * A task is forgotten only once AsyncTask reports FINISHED; pending or running tasks keep
     * isDownloading true.
     */
    private void clearFinishedTask() {
        if (downloadTask != null) {
            if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                downloadTask = null;
            }
        }
    }

    public void downloadFfmpeg(Context context) {
        startDownload(context, BASE_URL + FFMPEG_ZIP_PATH);
    }

    public void downloadFfmpegX86(Context context) {
        startDownload(context, BASE_URL + FFMPEG_X86_ZIP_PATH);
    }

    /**
     * Unzips into a temporary directory, then, for each extracted file, deletes destination,
     * renames the file onto it and marks it executable. The first file the verifier accepts makes
     * the method return true; rename or verify failures move on to the next file. The temporary
     * directory is deleted in finally whether or not any file succeeded.
     */
    public boolean installFfmpeg(Context context, File destination, FileVerifier verifier) {
        if (!isInstalled(context)) {
            return false;
        }

        File unzipTarget = new File(context.getFilesDir(), "ffmpegUnzipped");

        try {
            FileHelper.unzip(getZipFile(context), unzipTarget);

            File[] unzippedFiles = unzipTarget.listFiles();

            // listFiles returns null when unzipTarget is not a readable directory; throwing
            // FileNotFoundException, an IOException, routes that case to the catch.
            if (unzippedFiles == null) {
                throw new FileNotFoundException("No files unzipped");
            }

            for (File ffmpegFile : unzippedFiles) {
                Log.i("FFmpegDownloader", "Installing " + ffmpegFile.getName());
                destination.delete();
                if (ffmpegFile.renameTo(destination)) {
                    destination.setExecutable(true);
                    if (verifier.verify(destination)) {
                        return true;
                    } else {
                        Log.w("FFmpegDownloader", "Warning: verify failed for " + ffmpegFile.getName());
                    }
                } else {
                    Log.w("FFmpegDownloader", "Warning: rename failed for " + ffmpegFile.getName());
                }
            }
        } catch (IOException e) {
            Log.e("FFmpegDownloader", "install failed", e);
        } finally {
            FileHelper.deleteFileWithContent(unzipTarget);
        }

        return false;
    }

    public boolean isInstalled(Context context) {
        return UsageManager.isFfmpegDownloaded(context) && getZipFile(context).exists();
    }

    public boolean isDownloading(Context context) {
        clearFinishedTask();
        return downloadTask != null;
    }
}

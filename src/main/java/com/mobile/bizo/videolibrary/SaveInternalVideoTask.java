/*
 * Background task that copies a finished video into the device's video library and reports a
 * CopyVideoOutcome to a VideoCopyListener. On Android 10 and later it writes through scoped
 * gallery storage; on older versions it copies the file into the library directory. It then tries
 * to save a JPEG thumbnail. The outcome stays in taskResult until a listener takes it, so a
 * listener attached after completion still gets it. reportAndClear then drops the listener, result
 * and activity.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.key.CopyVideoOutcome;
import com.mobile.bizo.key.VideoCopyListener;
import com.mobile.bizo.key.VideoTask;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class SaveInternalVideoTask extends AsyncTask<Void, Void, Void> implements VideoTask {
    protected Activity activity;
    protected String title;
    protected String sourcePath;

    protected VideoCopyListener taskListener;
    protected CopyVideoOutcome taskResult;

    /**
     * A new listener gets progress 0 at once, and a finished result is handed over right away.
     */
    @Override
    public void setListener(VideoCopyListener taskListener) {
        this.taskListener = taskListener;

        if(taskListener != null) {
            taskListener.onProgress(title, 0);

            if(taskResult != null && taskResult.isFinished()) {
                taskListener.onResult(taskResult);
            }
        }
    }

    @Override
    public void cancelTask(boolean interruptIfRunning) {
        cancel(interruptIfRunning);
    }

    public SaveInternalVideoTask(Activity activity, String title, String sourcePath) {
        this.activity = activity;
        this.title = title;
        this.sourcePath = sourcePath;
    }

    /**
     * The library path comes from the application object, so the context's application must be a
     * VideoLibraryApp.
     */
    public static Uri saveToGallery(Context context, File sourceFile, String fileName, String mimeType) throws IOException, SecurityException {
        VideoLibraryApp app = (VideoLibraryApp) context.getApplicationContext();
        String libraryPath = app.getMoviesPath();
        return FileHelper.saveVideoToScopedGallery(context, sourceFile, libraryPath, fileName, mimeType);
    }

    protected boolean saveThumbnail(Uri videoUri, String fileName) {
        // Example: "video_X.mp4" becomes "video_X.jpg"; a name without a dot returns false.
        int dotIndex = fileName.lastIndexOf('.');
        if(dotIndex < 0) {
            return false;
        }

        String thumbName = fileName.substring(0, dotIndex)+".jpg";
        File thumbFile = StoragePaths.getThumbFile(activity, thumbName);
        if(thumbFile == null) {
            return false;
        }

        // Any Throwable is swallowed, so a thumbnail failure never fails the save.
        try {
            EditorTask.saveVideoThumbnail(activity, videoUri, thumbFile);
            return true;
        } catch(Throwable e) {
            return false;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        File sourceFile = new File(sourcePath);

        // The timestamp makes each saved file name distinct.
        final String fileName = "video_"+ EditorTask.generateTimestamp()+".mp4";
        // Only the pre-Android 10 branch uses this destination.
        final File destFile = new File(StoragePaths.getLibraryDir(activity), fileName);

        Uri videoUri;

        final String mimeType = "video/mp4";
        // Any exception in this branch, including SecurityException, becomes a failed outcome with
        // its message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                videoUri = saveToGallery(activity, sourceFile, fileName, mimeType);
                String finalPath = FileHelper.getPathFromUri(activity, videoUri);
                if(!TextUtils.isEmpty(finalPath)) {
                    File tmpFile = new File(finalPath);
                }
            } catch(Exception e) {
                taskResult = new CopyVideoOutcome(true, false, e.getMessage());
                return null;
            }
        } else {
            try {
                FileHelper.copyFile(sourceFile, destFile);
                videoUri = Uri.fromFile(destFile);
            } catch(IOException e) {
                taskResult = new CopyVideoOutcome(true, false, e.getMessage());
                return null;
            }
        }

        // Save thumbnail for video
        saveThumbnail(videoUri, fileName);

        taskResult = new CopyVideoOutcome(true, true, null);
        // The success result carries the library URI and the original source path.
        taskResult.setResult(new SaveInternalVideoResult(videoUri, sourcePath));

        return null;
    }

    /**
     * With no listener attached, the result stays in taskResult for setListener to hand over
     * later.
     */
    protected void reportAndClear() {
        if(taskListener != null) {
            taskListener.onResult(taskResult);

            taskResult = null;
            taskListener = null;
            activity = null;
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        reportAndClear();
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        // Reports whatever taskResult holds at cancellation, possibly null.
        reportAndClear();
        super.onCancelled();
    }

    @Override
    public void start() {
        // Runs on AsyncTask's default serial executor.
        execute((Void)null);
    }

    public static class SaveInternalVideoResult implements Serializable {
        public final Uri videoUri;
        public final String orgPath;

        public SaveInternalVideoResult(Uri videoUri, String orgPath) {
            this.videoUri = videoUri;
            this.orgPath = orgPath;
        }
    }
}

/*
 * Copies a picked video from a content Uri into a temp file on a background thread, reads its
 * duration, frame rate, resolution and rotation, and hands a CopyVideoOutcome to a listener.
 * doInBackground first tries to make the FFmpeg binary usable. On x86 that can mean installing a
 * Play feature module and polling for up to 60 seconds. processVideo then resolves a file path,
 * picks the copy source and probes it with FFmpeg, falling back to MediaMetadataRetriever. The
 * outcome is kept in a field so a listener attached later can still receive it; the install
 * callbacks write volatile fields and a synchronized map that the worker thread polls.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.CopyVideoOutcome;
import com.mobile.bizo.key.VideoCopyListener;
import com.mobile.bizo.key.VideoTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;

public class CopyVideoTask extends AsyncTask<Void, Void, Void> implements VideoTask {
    /**
     * 100 MiB, that is 104,857,600 bytes, which fits in an int product; a resolved source file
     * longer than this is read in place rather than copied.
     */
    public static final long MAX_COPY_SIZE = 100 * 1024 * 1024;
    protected Activity activity;
    protected String taskName;
    protected Uri videoUri;
    protected File tempDestFile;
    /**
     * Written by the Play task's success callback on another thread and polled by the worker loop,
     * hence volatile; it stays null until startInstall succeeds.
     */
    protected volatile Integer installSessionId;
    /**
     * Latest state per install session id, put by the state listener and read by the polling loop;
     * the constructor wraps it as a synchronized map for that cross-thread use.
     */
    protected Map<Integer, SplitInstallSessionState> installStates;
    protected volatile Exception installException;
    protected VideoCopyListener listener;
    /**
     * Set at the end of processVideo; setListener replays it, and releaseListener clears it after
     * delivery.
     */
    protected CopyVideoOutcome outcome;

    public static class CopyVideoResult implements Serializable {
        public final File videoFile;
        public final String orgPath;
        public final int durationMs;
        public final float fps;
        public final int resolutionX;
        public final int resolutionY;
        public final int rotation;

        public CopyVideoResult(File videoFile, String orgPath, int durationMs, Float fps, Point resolution, int rotation) {
            this.videoFile = videoFile;
            this.orgPath = orgPath;
            this.durationMs = durationMs;
            // A missing fps or resolution becomes 0; processVideo counts a zero width or height as
            // failure.
            this.fps = fps != null ? fps.floatValue() : 0.0f;
            this.resolutionX = resolution != null ? resolution.x : 0;
            this.resolutionY = resolution != null ? resolution.y : 0;
            this.rotation = rotation;
        }
    }

    public CopyVideoTask(Activity activity, String taskName, Uri videoUri, File tempDestFile) {
        this.installStates = Collections.synchronizedMap(new HashMap());
        this.activity = activity;
        this.taskName = taskName;
        this.videoUri = videoUri;
        this.tempDestFile = tempDestFile;
    }

    @Override
    public void setListener(VideoCopyListener listener) {
        // Each attach first reports progress 0, then replays a finished outcome, so a listener
        // attached after processing still gets the result.
        this.listener = listener;
        if (this.listener != null) {
            this.listener.onProgress(this.taskName, 0);
            if (this.outcome != null && this.outcome.isFinished()) {
                this.listener.onResult(this.outcome);
            }
        }
    }

    @Override
    public void cancelTask(boolean mayInterruptIfRunning) {
        cancel(mayInterruptIfRunning);
    }

    /**
     * Streams src into dst through a 10 KiB buffer. It opens src with the content resolver first
     * and reads fileSrc directly only if that open throws; without fileSrc the failure is rethrown
     * as IOException.
     */
    protected void copyVideo(Uri src, File fileSrc, File dst) throws IOException {
        byte[] buffer = new byte[10240];
        InputStream fis = null;
        OutputStream fos = null;
        try {
            try {
                fis = this.activity.getContentResolver().openInputStream(src);
            } catch (Exception e) {
                if (fileSrc == null) {
                    throw new IOException("Opening failed when copying video", e);
                }
                fis = new FileInputStream(fileSrc);
            }
            fos = new FileOutputStream(dst);
            while (true) {
                int read = fis.read(buffer);
                if (read > 0) {
                    fos.write(buffer, 0, read);
                } else {
                    // This return still runs the finally block, which closes both streams; close
                    // errors are swallowed, including for a stream that was never opened.
                    return;
                }
            }
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Single construction point for results, so a subclass can return its own subtype.
     */
    protected CopyVideoResult buildResult(File videoFile, String orgPath, int durationMs, Float fps, Point resolution, int rotation) {
        return new CopyVideoResult(videoFile, orgPath, durationMs, fps, resolution, rotation);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Install must run before processVideo because readVideoInfo depends on the FFmpeg binary.
        installFfmpegModule();
        processVideo();
        return null;
    }

    protected void processVideo() {
        String orgPath = null;
        // With a null Uri, both orgPath and videoFile stay null, readVideoInfo returns an all-zero
        // result, and the outcome is a failure.
        if (this.videoUri != null) {
            orgPath = FileHelper.getPathFromUri(this.activity, this.videoUri);
        }
        File videoFile = null;
        if (this.videoUri != null) {
            videoFile = pickCopySource(this.videoUri, orgPath, this.tempDestFile);
        }
        CopyVideoResult result = readVideoInfo(videoFile, orgPath);
        // A usable result needs a file, a positive duration and both dimensions; for example, a
        // duration of 0 from both probes gives "error". The result is attached even on failure.
        boolean success = videoFile != null && result.durationMs > 0 && result.resolutionX > 0 && result.resolutionY > 0;
        this.outcome = new CopyVideoOutcome(true, success, !success ? "error" : null);
        this.outcome.setResult(result);
    }

    /**
     * Runs FFmpeg first: it strips audio into tempVideo.mp4 in the files directory, probes that
     * copy, and takes values only when the probe succeeds with a resolution.
     * MediaMetadataRetriever on the original file then fills only a duration or resolution that is
     * still missing.
     */
    protected CopyVideoResult readVideoInfo(File file, String orgPath) {
        Float fps = null;
        int duration = 0;
        int orientation = 0;
        Point resolution = null;

        if (file != null) {
            File tempFile = new File(StoragePaths.getFilesDirectory(this.activity), "tempVideo.mp4");
            if (FFmpegManager.removeAudioTrack(this.activity, file.getAbsolutePath(), tempFile.getAbsolutePath(), null).getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
                FFmpegManager.ExecutionResult<FFmpegManager.VideoInfo> videoInfo = FFmpegManager.getVideoInfo(this.activity, tempFile.getAbsolutePath());
                if (videoInfo.getResult() == FFmpegManager.FFmpegResult.SUCCESS && videoInfo.getData() != null && videoInfo.getData().resolution != null) {
                    FFmpegManager.VideoInfo data = videoInfo.getData();
                    fps = data.fps;
                    resolution = data.resolution;
                    orientation = data.rotation;
                    if (data.duration != null) {
                        // Converts seconds to truncated milliseconds, for example 12.3456 s
                        // becomes 12345 ms.
                        duration = (int) (data.duration.floatValue() * 1000.0f);
                    }
                }
            }
            // The temp file is removed whether or not the FFmpeg steps succeeded.
            tempFile.delete();
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
                if (duration <= 0) {
                    // Key 9 is parsed as the duration in ms. A null or non-numeric value throws
                    // into the catch below, which leaves duration 0 and skips the resolution
                    // fallback.
                    duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(9));
                }
                if (resolution == null) {
                    Bitmap frameAtTime = mediaMetadataRetriever.getFrameAtTime();
                    if (frameAtTime != null) {
                        resolution = new Point(frameAtTime.getWidth(), frameAtTime.getHeight());
                        // The frame is only needed for its size, so its pixels are freed at once.
                        frameAtTime.recycle();
                    }
                }
            } catch (Exception e) {
                Log.e("CopyVideoTask", "Exception while getting video info", e);
            }
            finally {
                try {
                    // Release runs on every path; an IOException from it is ignored.
                    mediaMetadataRetriever.release();
                } catch (IOException ex) {}
            }
        }

        return buildResult(file, orgPath, duration, fps, resolution, orientation);
    }

    protected void installFfmpegModule() {
        // Clears the disable flag and checks the installation. Only when the binary does not work,
        // the CPU is X86 and the app has a non-empty final key does it request a split install of
        // that module. It then blocks this background thread, polling once per second for at most
        // 60 rounds.
        FFmpegManager.DISABLED = false;
        FFmpegManager.checkInstallation(this.activity);
        FFmpegManager.Architecture architecture = FFmpegManager.detectArchitecture();
        String finalKey = ((VideoLibraryApp) this.activity.getApplication()).getFinalKey();
        if (!FFmpegManager.isBinaryWorking(this.activity) && architecture == FFmpegManager.Architecture.X86 && !TextUtils.isEmpty(finalKey)) {
            SplitInstallManager manager = SplitInstallManagerFactory.create(this.activity);
            SplitInstallRequest request = SplitInstallRequest.newBuilder().addModule(finalKey).build();
            final SplitInstallStateUpdatedListener stateListener = new SplitInstallStateUpdatedListener() {

                @Override
                public void onStateUpdate(SplitInstallSessionState splitInstallSessionState) {
                    installStates.put(splitInstallSessionState.sessionId(), splitInstallSessionState);
                }
            };
            // Registering before startInstall lets the map receive the earliest state updates for
            // the new session.
            manager.registerListener(stateListener);
            manager.startInstall(request).addOnSuccessListener(new OnSuccessListener<Integer>() {

                @Override
                public void onSuccess(Integer num) {
                    installSessionId = num;
                }
            }).addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(Exception exc) {
                    installException = exc;
                }
            });
            // Wait up to 60 seconds for the module installation to finish
            for (int i = 60; i > 0; i--) {
                if (this.installException != null) {
                    ACRA.getErrorReporter().handleSilentException(this.installException);
                    break;
                }
                if (this.installSessionId != null) {
                    // The session id can arrive before any state for it; the loop then keeps
                    // sleeping.
                    SplitInstallSessionState splitInstallSessionState = this.installStates.get(this.installSessionId);
                    if (splitInstallSessionState != null) {
                        int status = splitInstallSessionState.status();
                        // Status 5 ends the wait without a report, statuses 6, 7 and 8 are
                        // reported and end it, and any other status keeps polling. After 60 rounds
                        // the loop ends silently and processing continues.
                        if (status == 5) {
                            break;
                        }
                        if (status == 8 || status == 7 || status == 6) {
                            ACRA.getErrorReporter().handleSilentException(new RuntimeException("Installing ffmpegx86 module has failed with status " + status));
                            break;
                        }
                    }
                }
                // An interrupt ends the wait and keeps the thread's interrupted status.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Reached on every exit from the loop, so the listener does not outlive the wait.
            manager.unregisterListener(stateListener);
        }
    }

    protected File pickCopySource(Uri videoUri, String orgPath, File tempDestFile) {
        // Returns the file to read. That is the original when it is over the limit, otherwise the
        // temp copy, or the original again if copying failed; it can be null when no path was
        // resolved and the copy failed. A null orgPath gives length 0, so a copy is always
        // attempted.
        File orgFile = orgPath != null ? new File(orgPath) : null;

        // Files above the size limit are used in place instead of being copied
        if ((orgFile != null ? orgFile.length() : 0L) > MAX_COPY_SIZE) {
            return orgFile;
        }

        try {
            copyVideo(videoUri, orgFile, tempDestFile);
            return tempDestFile;
        } catch (IOException e) {
            // Removes a partial copy before falling back to the original.
            tempDestFile.delete();
            return orgFile;
        }
    }

    /**
     * Notifies only when a listener is attached. It then clears the outcome and the activity so
     * the finished task holds no references. A later setListener gets only progress 0.
     */
    protected void releaseListener() {
        if (this.listener != null) {
            this.listener.onResult(this.outcome);
            this.outcome = null;
            this.listener = null;
            this.activity = null;
        }
    }

    @Override
    protected void onPostExecute(Void obj) {
        // Runs on the main thread after doInBackground.
        releaseListener();
        super.onPostExecute(obj);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task still delivers, possibly a null outcome if processVideo had not
        // finished.
        releaseListener();
        super.onCancelled();
    }

    @Override
    public void start() {
        // AsyncTask allows one execute per instance; a second start throws.
        execute((Void) null);
    }
}

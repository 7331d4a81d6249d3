/*
 * Produces a video's frames in reverse order, one Bitmap per nextFrame call. Through FFmpegManager
 * it extracts the video in batches of JPEG files into a private directory, starting at the end and
 * moving backwards. nextFrame decodes the files from the highest number down. When a batch is used
 * up, the directory is cleared and the preceding stretch is extracted. remainingDuration marks the
 * end of the part not yet extracted. The batch length is sized from free storage.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class ReversedFrameDumper {
    private static final float MIN_BATCH_DURATION = 3.0f;
    private static final float MAX_BATCH_DURATION = 12.0f;
    /**
     * Storage budget per frame, 100 KiB; computeBatchDuration divides free bytes by it to get a
     * frame count.
     */
    private static final long BYTES_PER_UNIT = 100 * 1024;
    private static final String FRAME_NAME_FORMAT = "frame%d.jpg";

    private final Context context;
    private final File framesDir;

    private final File videoFile;
    private final float totalDuration;

    /**
     * Used both as the extraction rate and when converting the storage budget into seconds; change
     * it with setFrameRate before the first nextFrame call.
     */
    private float frameRate = 25.0f;
    private boolean ffmpegAvailable;

    private float remainingDuration;
    private float batchDuration = MIN_BATCH_DURATION;

    /**
     * Number of the next frame file to decode; 0 means the current batch is used up or none was
     * extracted yet.
     */
    private int frameIndex = 0;

    private Bitmap lastBitmap;
    private BitmapFactory.Options decodeOptions;

    /**
     * Thrown when FFmpeg reports an install error, or when the last frame can't be decoded even at
     * the shortest batch.
     */
    public class NotEnoughSpaceException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public class FFmpegException extends Exception {
        private static final long serialVersionUID = 1L;

        public FFmpegException(String message) {
            super(message);
        }
    }

    /**
     * The duration is read before remainingDuration is set from it, and leftover files from an
     * earlier run in the same directory are removed.
     */
    public ReversedFrameDumper(Context context, File videoFile) {
        this.context = context;
        this.videoFile = videoFile;
        this.totalDuration = readVideoDuration();
        this.framesDir = createFramesDir();
        this.remainingDuration = totalDuration;
        this.decodeOptions = new BitmapFactory.Options();

        this.ffmpegAvailable = FFmpegManager.supportsNoAutorotate(context);

        clearFrames();
    }

    private File createFramesDir() {
        File framesDir;
        int dotIndex = videoFile.getName().lastIndexOf(".");
        // Strips the extension; dotIndex > 0 keeps a name such as ".mp4" whole rather than making
        // it empty.
        String videoName = dotIndex > 0 ? videoFile.getName().substring(0, dotIndex) : videoFile.getName();

        framesDir = new File(context.getFilesDir(), videoName);
        framesDir.mkdirs();
        return framesDir;
    }

    private void clearFrames() {
        File[] files = framesDir.listFiles();
        for (File file : files)
            file.delete();
    }

    private boolean extractNextBatch(boolean mayRetryOnNoSpace)
            throws NotEnoughSpaceException, FFmpegException {
        // While undecoded frames remain in the current batch there is nothing to extract.
        if (frameIndex >= 1)
            return true;

        clearFrames();

        // Only the first attempt resizes the batch; the retry passes false so the
        // MIN_BATCH_DURATION just set is kept.
        if (mayRetryOnNoSpace)
            batchDuration = computeBatchDuration();

        Log.i("ReversedFrameDumper", "batchDuration=" + batchDuration);

        // Example: remaining 30 s with a 12 s batch gives start 18, duration 12; remaining 10 s
        // gives start 0, duration 10.
        float startTime = Math.max(0, remainingDuration - batchDuration);
        float duration = Math.max(0, remainingDuration - startTime);

        // Zero once the whole video has been extracted; nextFrame then returns null.
        if (duration <= 0)
            return false;

        final StringBuffer output = new StringBuffer();

        FFmpegManager.FFmpegResult result = FFmpegManager.extractFrames(context, videoFile.getAbsolutePath(),
                startTime, duration, frameRate, -1, -1, framesDir, FRAME_NAME_FORMAT,
                ffmpegAvailable, new FFmpegManager.LogListener() {
                    @Override
                    public void onLogLine(String line) {
                        output.append(line).append("\n");
                        Log.i("ReversedFrameDumper", "" + line);

                    }
                }).getResult();

        // Any other failure carries the collected FFmpeg log lines as its message.
        if (result != FFmpegManager.FFmpegResult.SUCCESS) {
            if (result == FFmpegManager.FFmpegResult.INSTALL_ERROR)
                throw new NotEnoughSpaceException();
            else
                throw new FFmpegException(output.toString());
        }

        // If the last frame can't be decoded, retry once with the shortest batch
        boolean lastFrameExists = lastFrameExists();
        if (!lastFrameExists) {
            // True only while the batch is longer than the minimum, so the recursive call can't
            // recurse again and throws instead.
            boolean minDuration = batchDuration > MIN_BATCH_DURATION;
            if (minDuration) {
                batchDuration = MIN_BATCH_DURATION;
                return extractNextBatch(false);
            } else {
                throw new NotEnoughSpaceException();
            }
        }

        // Frame files are taken to be numbered 1 to count, so decoding starts at the highest
        // number, the batch's last frame.
        frameIndex = countFrames();

        // Uses batchDuration, not the extracted duration, so the final shorter batch clamps
        // remainingDuration to 0.
        trimRemainingDuration();

        return true;
    }

    private float computeBatchDuration() {
        long spaceBytes = getAvailableBytes2();

        // Despite its name this is a frame budget; example: 20 MiB free is 20,971,520 / 102,400 =
        // 204 frames, 204 / 25 fps = 8 s after truncation.
        long seconds = spaceBytes / BYTES_PER_UNIT;

        float duration = Math.max(MIN_BATCH_DURATION,
                Math.min(MAX_BATCH_DURATION, (long) (seconds / frameRate)));

        // The cap to remainingDuration can bring the last batch below MIN_BATCH_DURATION.
        duration = Math.min(remainingDuration, duration);

        return duration;
    }

    private File frameFile(int index) {
        return new File(framesDir, String.format(Locale.US, FRAME_NAME_FORMAT, index));
    }

    private int countFrames() {
        return framesDir.list().length;
    }

    private float readVideoDuration() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        float duration;
        try {
            retriever.setDataSource(videoFile.getAbsolutePath());
            // The metadata is in milliseconds; "12500" becomes 12.5 seconds.
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.f;
        } finally {
            try {
                // A failure to release is ignored so the duration already read is still returned.
                retriever.release();
            } catch (IOException e) {
            }
        }
        return duration;
    }

    @SuppressLint("NewApi")
    private long getAvailableBytes2() {
        StatFs fs = new StatFs(framesDir.getPath());
        long avail = fs.getAvailableBytes();

        Log.i("ReversedFrameDumper", "bytesAvailable=" + avail);

        return avail;
    }

    private void trimRemainingDuration() {
        remainingDuration = Math.max(0, remainingDuration - batchDuration);
    }

    private boolean lastFrameExists() {
        // Relies on the 1-to-count numbering, so the file count names the last frame.
        Bitmap bitmap = BitmapFactory.decodeFile(frameFile(countFrames()).getAbsolutePath());
        if (bitmap != null) {
            bitmap.recycle();
            return true;
        }
        return false;
    }

    /**
     * Files are removed first because File.delete only removes an empty directory.
     */
    public void cleanup() {
        if (framesDir != null) {
            clearFrames();
            framesDir.delete();
        }
    }

    public float getFrameRate() {
        return frameRate;
    }

    public float getProgress() {
        // Seconds of the current batch not yet decoded. Example: total 30 s, remaining 18 s, 150
        // of 300 frames left gives 6 s, so progress is 1 − 24/30 = 0.2.
        float batchProgress = batchDuration * (frameIndex / Math.max(1.0f, countFrames()));
        return 1 - ((remainingDuration + batchProgress) / totalDuration);
    }

    @SuppressLint("NewApi")
    public Bitmap nextFrame() throws NotEnoughSpaceException, FFmpegException {
        if (extractNextBatch(true)) {
            decodeOptions.inSampleSize = 1;
            decodeOptions.inMutable = true;
            // Reuses the previous bitmap's memory, so a returned Bitmap may be overwritten by the
            // next call and must be used or copied first.
            decodeOptions.inBitmap = (lastBitmap == null || lastBitmap.isRecycled()) ? null : lastBitmap;

            Bitmap bitmap = BitmapFactory.decodeFile(frameFile(frameIndex).getAbsolutePath(), decodeOptions);
            lastBitmap = bitmap;

            if (bitmap != null) {
                // Advances only after a successful decode; a failed decode returns null and leaves
                // the same file next.
                frameIndex--;

                return bitmap;
            }
        }

        return null;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }
}

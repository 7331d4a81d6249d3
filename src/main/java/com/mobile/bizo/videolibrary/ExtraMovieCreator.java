/*
 * Produces a resized and rotated copy of a bundled sample clip and remembers it so later calls can
 * reuse it. createExtraMovie copies the asset to storage, measures its length with
 * MediaMetadataRetriever or, failing that, an FFmpeg probe, picks transpose and flip settings from
 * the target orientation and rotation, and runs an FFmpeg conversion that reports fractional
 * progress. Success is recorded in private SharedPreferences as a converted flag plus the rotation
 * used. getExistingExtraMovie reads those back and compares them, together with the probed
 * resolution of the converted file, against the requested size and rotation.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.mobile.bizo.videolibrary.FFmpegManager.ExecutionResult;
import com.mobile.bizo.videolibrary.FFmpegManager.FFmpegResult;
import com.mobile.bizo.videolibrary.FFmpegManager.Transpose;
import com.mobile.bizo.videolibrary.FFmpegManager.VideoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExtraMovieCreator {
    /**
     * Preference file and keys shared by setConverted, isConverted, storeRotation and
     * getStoredRotation; the flag and the rotation together describe the converted file.
     */
    private static final String PREFS_NAME = "extraMoviePreferences";
    private static final String KEY_CONVERTED = "extraMovieConverted";
    private static final String KEY_ROTATION = "extraMovieRotation";

    /**
     * Receives conversion progress as a fraction from 0 to 1; createExtraMovie clamps it so it
     * never exceeds 1.
     */
    public static interface ProgressListener {
        public void onProgress(float progress);
    }

    /**
     * Creates extraMovie with given size with FFmpeg.
     */
    public static File createExtraMovie(Context context, Point size, int rotationDegree, float silenceDurationSeconds, int targetBitrate, final ProgressListener listener) {
        // The flag is cleared before anything else, so if the conversion fails or is interrupted,
        // getExistingExtraMovie will not hand back a half-written or stale file.
        setConverted(context, false);
        final File original = copyExtraMovieAsset(context);

        if(original == null)
            return null;

        final File converted = getConvertedFile(context);

        // Fallback of one second, used when both the metadata read and the probe fail; progress
        // then reaches 1 once the reported position reaches 1.
        float duration = 1;

        // getVideoDuration throws if the retriever has no duration value (parseInt of null), so
        // any exception switches to the FFmpeg probe, whose duration is used only if present.
        try {
            duration = getVideoDuration(original);
        } catch (Exception e) {
            VideoInfo info = probeMediaInfo(context, original);
            if (info != null && info.duration != null) {
                duration = info.duration;
            }
        }

        Transpose transpose = Transpose.NONE;
        Transpose hflip = Transpose.NONE;

        // Reduces the angle, so 450 becomes 90; the reduced value is the one that gets stored.
        int rotation = rotationDegree % 360;

        // Landscape or square targets need no transform at 0 and 90, while 180 and 270 get a
        // clockwise transpose plus CLOCK in hflip, so 1280x720 at 270 uses CLOCK, CLOCK. Portrait
        // targets always transpose: CCLOCK for 0 and 90, CLOCK otherwise, so 720x1280 at 180 uses
        // CLOCK with no flip.
        if (size.x >= size.y) {
            switch (rotation) {
                case 180:
                case 270:
                    transpose = Transpose.CLOCK;
                    hflip = Transpose.CLOCK;
                    break;
                default:
                    // Keep both as NONE
            }
        } else {
            switch (rotation) {
                case 0:
                case 90:
                    transpose = Transpose.CCLOCK;
                    break;
                default:
                    transpose = Transpose.CLOCK;
            }
        }

        // Effectively final copy so the anonymous progress callback can capture it.
        final float fileDuration = duration;

        ExecutionResult convertResult = FFmpegManager.convertVideo(context, original.getAbsolutePath(),
                converted.getAbsolutePath(), size, transpose, hflip,
                silenceDurationSeconds, targetBitrate, FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener() {
                    @Override
                    public void onProgress(float current, float previousTime) {
                        // Turns the parser's current position into a fraction of the clip: with a
                        // 6-second clip, a position of 3 gives 0.5, and anything past 6 is clamped
                        // to 1.
                        float progress = Math.min(1f, current / fileDuration);
                        if (listener != null) {
                            listener.onProgress(progress);
                        }
                    }
                }));

        Log.i("createExtraMovie", "convertResult=" + convertResult.getResult());

        // On failure the partial output is removed and null returned, leaving the converted flag
        // false.
        if (convertResult.getResult() != FFmpegResult.SUCCESS) {
            converted.delete();
            Log.e("createExtraMovie", "convertError=" + convertResult.output);
            return null;
        }

        // Converted is set only if the rotation commit succeeded, so the flag never claims a file
        // whose rotation was not recorded.
        if (storeRotation(context, rotation)) {
            setConverted(context, true);
        }

        return converted;
    }

    /**
     * Copies the asset extraMovie.mp4 into StoragePaths.getExtraMovieFile in 10240-byte chunks.
     * Any exception leaves copy false and the method returns null; both streams are closed in
     * finally either way.
     */
    private static File copyExtraMovieAsset(Context context) {
        boolean copy = false;
        InputStream is = null;
        OutputStream os = null;

        try {
            is = context.getAssets().open("extraMovie.mp4");
            os = new FileOutputStream(StoragePaths.getExtraMovieFile(context).getAbsolutePath());

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[10240];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();
            copy = true;
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }

        return copy ? StoragePaths.getExtraMovieFile(context) : null;
    }

    /**
     * Returns the cached conversion only when the flag is set, the probed resolution equals size
     * and the stored rotation equals rotationDegree exactly; otherwise it returns null. A failed
     * probe gives null info, and the resulting exception is swallowed by the catch, so that case
     * also yields null.
     */
    public static File getExistingExtraMovie(Context context, Point size, int rotationDegree) {
        // If it has not been converted there is no point to check it
        if (!isConverted(context))
            return null;

        try {
            File converted = getConvertedFile(context);

            // Check resolution and rotation
            {
                VideoInfo info = probeMediaInfo(context, converted);
                Point previousSize = info.resolution;
                int storedRotation = getStoredRotation(context);
                if (previousSize.equals(size) && storedRotation == rotationDegree) {
                    return converted;
                }
            }

        } catch (Throwable e) {
            // Ignore exceptions here
        }

        return null;
    }

    private static File getConvertedFile(Context context) {
        return new File(StoragePaths.getFilesDirectory(context), "convertedExtraMovie.mp4");
    }

    private static int getStoredRotation(Context context) {
        return getPrefs(context).getInt(KEY_ROTATION, 0);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the duration metadata in milliseconds and converts it to seconds, so 4500 becomes 4.5.
     * A missing value makes parseInt throw, and the retriever is released in every case.
     */
    private static float getVideoDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        float result;
        try {
            retriever.setDataSource(file.getAbsolutePath());
            int millisSeconds = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            result = millisSeconds / 1000f;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Do nothing
            }
        }
        return result;
    }

    /**
     * Returns the VideoInfo from FFmpegManager.getVideoInfo, or null when the probe does not
     * report SUCCESS.
     */
    private static VideoInfo probeMediaInfo(Context context, File file) {
        VideoInfo result = null;
        ExecutionResult executionResult = FFmpegManager.getVideoInfo(context, file.getAbsolutePath());

        if (executionResult.getResult() == FFmpegResult.SUCCESS) {
            result = (VideoInfo) executionResult.getData();
        }
        return result;
    }

    /**
     * Returns true if extraMovie has been converted.
     */
    private static boolean isConverted(Context context) {
        return getPrefs(context).getBoolean(KEY_CONVERTED, false);
    }

    /**
     * Stores whether extraMovie has been converted.
     */
    private static void setConverted(Context context, boolean converted) {
        SharedPreferences preferences = getPrefs(context);
        // commit writes synchronously, so the cleared flag is on disk before the conversion
        // starts.
        preferences.edit().putBoolean(KEY_CONVERTED, converted).commit();
    }

    /**
     * Returns commit's result, which createExtraMovie uses to decide whether to set the converted
     * flag.
     */
    private static boolean storeRotation(Context context, int rotation) {
        return getPrefs(context).edit().putInt(KEY_ROTATION, rotation).commit();
    }
}

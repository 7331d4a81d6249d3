/*
 * Drives a variable-speed video export. It splits the tempo curve into parts, encodes each video
 * part with its tempo ramp on worker threads, and stretches the matching audio on the thread that
 * calls prepareSourceAudio. It then syncs each stretched audio part to the real encoded video
 * length and concatenates everything. encodePart puts each part on stretchQueue before encoding it
 * and on syncQueue once the encoded duration is known; a sync thread matches the two by
 * videoNumber through syncDataMap. Progress from stretching, conversion and concatenation is
 * folded into the base class's progress fields.
 */
package com.mobile.bizo.fastmotion;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.key.CopyVideoOutcome;
import com.mobile.bizo.key.VideoCopyListener;
import com.mobile.bizo.key.VideoTask;
import com.mobile.bizo.videolibrary.DeviceUtils;
import com.mobile.bizo.videolibrary.EditorTask;
import com.mobile.bizo.videolibrary.FFmpegManager;
import com.mobile.bizo.videolibrary.StoragePaths;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class SaveEditorTask extends EditorTask implements VideoTask {
    /**
     * In convertAudioParallel, audio no longer than this duration is converted on a single thread.
     */
    private static final float MIN_PARALLEL_DURATION = 2.0f;

    /**
     * The target on the linear progress scale where startPartThreads places an extra split point
     * when the tempo crosses 1.
     */
    private static final float HALF_VALUE = 0.5f;

    /**
     * Return codes of stretchAudioPart and syncAudioTempo; any value other than RESULT_OK means
     * failure.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_EXTRACT_FAILED = 1;
    private static final int RESULT_STRETCH_FAILED = 2;
    private static final int RESULT_SYNC_FAILED = 3;
    /**
     * audioTempFile passes the negation of this to getAudioFile, so true makes the temp audio
     * audio.wav rather than audio.mp4.
     */
    private static final boolean WAV_OUTPUT = true;

    private TempoData tempoData;
    /**
     * The last failure in the audio pipeline. It is reset at the start of startPartThreads and of
     * prepareSourceAudio, and getErrorExtra reports it unless the task was stopped.
     */
    private Exception lastError;

    /**
     * Built at the end of doInBackground. It is delivered to listener2 in onPostExecute, or in
     * setListener if a listener is attached after the task finished.
     */
    private CopyVideoOutcome keyResult;
    private VideoCopyListener listener2;
    private String progressMessage;
    private FFmpegManager.Transpose rotationTranspose = FFmpegManager.Transpose.NONE;
    private FFmpegManager.Transpose transpose = FFmpegManager.Transpose.NONE;

    /**
     * updateProgress uses these two as the shares of trimProgress for conversion (0.25) and
     * stretching (0.75).
     */
    private float syncProgressWeight;
    private float stretchProgressWeight;

    /**
     * Stretch progress as a fraction of all parts. Each finished part adds 1/partCount, and the
     * part in flight adds its own progress scaled the same way.
     */
    private float completedStretchTime;
    private float currentStretchProgress;

    private boolean isRunning;
    /**
     * Progress of each convertAudioParallel chunk, keyed by chunk index and averaged over
     * threadCount2 in updateProgress.
     */
    private Map<Integer, Float> partProgress = Collections.synchronizedMap(new HashMap<>());
    /**
     * Number of chunks in the latest convertAudioParallel run; it is also the divisor for their
     * progress average.
     */
    private int threadCount2 = 1;
    /**
     * Parts built by startPartThreads. Each encodePart worker polls this queue until it is empty,
     * so every part is encoded by exactly one thread.
     */
    protected BlockingQueue<VideoPart> pendingVideoParts = new LinkedBlockingQueue<>();
    /**
     * One flag per encode thread, set when that thread runs out of parts. The loop in
     * prepareSourceAudio ends normally only when all flags are true.
     */
    protected List<Boolean> partDone = Collections.synchronizedList(new ArrayList<>());
    /**
     * Parts whose audio still has to be stretched. encodePart offers each part here before
     * encoding its video.
     */
    protected BlockingQueue<StretchedPart> stretchQueue = new LinkedBlockingQueue<>();
    /**
     * Parts that carry the measured encoded duration. They are offered only after a successful
     * encode and duration probe.
     */
    protected BlockingQueue<StretchedPart> syncQueue = new LinkedBlockingQueue<>();
    private String preExtractedAudioPath;
    /**
     * Estimated output length of all parts: each part's length over its mean tempo, times 1.1.
     * getPartDuration returns it.
     */
    private float totalStretchedDuration;
    /**
     * Sum of the real encoded part durations, added to by several threads; runConcat divides by
     * it.
     */
    private float totalSyncDuration;
    /**
     * Number of parts from the last startPartThreads. It scales stretch progress and sets how many
     * videoNumbers prepareSourceAudio collects before concatenation.
     */
    private int partCount = 1;

    /**
     * The activity, for AudioStretchJob, which runs outside this class.
     */
    Activity getActivity() {
        return activity;
    }

    public SaveEditorTask(Activity activity, File inputFile, int inputFileDurationHours, Point videoSize, int rotation,
                          TempoData tempoData, String preExtractedAudioPath, boolean keepAudio, FFmpegManager.Filter filter, boolean externalOutput,
                          File appDir) {
        this(activity, inputFile, inputFileDurationHours, videoSize, rotation, tempoData, preExtractedAudioPath, keepAudio, filter,
                externalOutput, appDir, false);
    }

    public SaveEditorTask(Activity activity, File inputFile, int inputFileDurationHours, Point videoSize, int rotation,
                          TempoData tempoData, String preExtractedAudioPath, boolean keepAudio, FFmpegManager.Filter filter, boolean externalOutput,
                          File appDir, boolean isWatermarkAvailable) {

        // The trim bounds are the first and last tempo-point x values times
        // inputFileDurationHours, cast to int. For example, x from 0.1 to 0.9 with 100 gives 10
        // and 90.
        super(activity, inputFile, (int) (tempoData.getFirstX() * inputFileDurationHours),
                (int) (tempoData.getLastX() * inputFileDurationHours), inputFileDurationHours, videoSize,
                rotation, keepAudio, filter, externalOutput, appDir);
        this.tempoData = tempoData;
        this.preExtractedAudioPath = preExtractedAudioPath;
        this.progressMessage = activity.getString(R.string.strProcessing);
        setWatermarkEnabled(isWatermarkAvailable);
    }

    /**
     * Extracts the source slice from orgStartTime to orgEndTime at 44100 Hz and runs an
     * AudioStretchJob on the main looper while this thread polls its atomics. It then joins the
     * job's output files and either syncs them to syncDuration or copies them to audioPartFile.
     * Returns RESULT_OK or a failure code. On every return path, the finally block removes the
     * extracted clip and the job directory.
     */
    private int stretchAudioPart(int index, File inputFile, File audioPartFile, float orgStartTime,
                                 float orgEndTime, float leftTempo, float rightTempo, Float syncDuration) {

        List<File> filesToDelete = new ArrayList<>();
        try {
            File extractedAudioFile = new File(audioPartFile.getParentFile(), "input_" +
                    audioPartFile.getName());
            filesToDelete.add(extractedAudioFile);
            FFmpegManager.ExecutionResult ffmpegResult = FFmpegManager.extractAudioClip(activity,
                    inputFile.getAbsolutePath(), orgStartTime, orgEndTime - orgStartTime, extractedAudioFile.getAbsolutePath(), 44100,
                    null);

            if (ffmpegResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
                // When extraction fails, the ffmpeg result is logged and no stretch is attempted.
                logger.putCustomData("audioSpeedExtract", ffmpegResult);
                return RESULT_EXTRACT_FAILED;
            }

            final AtomicBoolean stretchResult = new AtomicBoolean(false);
            final AtomicReference stretchException = new AtomicReference<Exception>();
            final AtomicReference<Float> syncDurationProvider = new AtomicReference<>();
            final AtomicReference<Float> progressProvider = new AtomicReference<>(0.0f);
            File audioPartDir = new File(audioPartFile.getParentFile(), "sonic_" + index);
            filesToDelete.add(audioPartDir);
            audioPartDir.mkdirs();
            // The job runs on the main looper thread; this method blocks, polling its atomics
            // until finished or error is set.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new AudioStretchJob(this, audioPartDir, leftTempo, rightTempo,
                    orgEndTime, orgStartTime, extractedAudioFile, progressProvider, syncDurationProvider, stretchResult, stretchException));

            // Polls every 100 ms and maps the job's progress, clamped to 0..1, onto this part's
            // share. For example, 0.5 with 4 parts gives 0.125. An interrupt is printed and the
            // loop keeps waiting.
            while (!stretchResult.get() && stretchException.get() == null) {
                try {
                    currentStretchProgress = androidx.core.math.MathUtils.clamp(progressProvider.get(), 0f, 1f) / partCount;
                    updateProgress();
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            File differentPartsFiles[] = audioPartDir.listFiles();
            // If the job reports success but its directory is still empty, the listing is retried
            // once, one second later, before this counts as a failure.
            if (stretchResult.get() && (differentPartsFiles == null || differentPartsFiles.length == 0)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // No need to react.
                }
                differentPartsFiles = audioPartDir.listFiles();
            }
            if (!stretchResult.get() || differentPartsFiles == null || differentPartsFiles.length == 0) {
                logger.putCustomData("audioSpeedChange", "id=" + index + ", wavFiles=" + Arrays.toString(differentPartsFiles) + ", exception=" + stretchException.get());
                return RESULT_STRETCH_FAILED;
            }

            File audioPartConcat;
            // Several output files are sorted by name and concatenated into concat.wav; a single
            // file is used as it is.
            if (differentPartsFiles.length > 1) {
                Arrays.sort(differentPartsFiles);
                audioPartConcat = concatAudioFiles(differentPartsFiles, new File(audioPartDir, "concat.wav"),
                        "concatAudioJob" + index + "List");
            } else {
                audioPartConcat = differentPartsFiles[0];
            }
            if (audioPartConcat == null || !audioPartConcat.exists()) {
                return RESULT_STRETCH_FAILED;
            }

            // The output duration reported by the sink. If it is null, syncAudioTempo probes the
            // file instead.
            Float sourceDuration = syncDurationProvider.get();
            // The call in prepareSourceAudio passes null, so that path takes the copy branch, and
            // syncing happens later on the sync thread.
            if (syncDuration != null) {
                int result = syncAudioTempo(index, sourceDuration, syncDuration, audioPartConcat, audioPartFile);
                if (result != RESULT_OK) {
                    return result;
                }
            } else {
                try {
                    FileHelper.copyFile(audioPartConcat, audioPartFile);
                } catch (Exception e) {
                    return RESULT_STRETCH_FAILED;
                }
                // Deleted only after the copy succeeds. In the sync branch the file stays inside
                // audioPartDir, which finally removes anyway.
                filesToDelete.add(audioPartConcat);
            }

            // One full part is done. With 4 parts, each success adds 0.25 to completedStretchTime.
            completedStretchTime += 1.0f / partCount;
            currentStretchProgress = 0;
            updateProgress();
            return RESULT_OK;
        } finally {
            for (File fileToDelte : filesToDelete) {
                FileHelper.deleteFileWithContent(fileToDelte);
            }
        }
    }

    /**
     * Runs two native passes: a speed ramp into a tempo_ temp file, then a duration change into
     * audioPartFile. The temp file is removed either way, and the output is removed if the second
     * pass fails. Any non-zero native result is returned as it is.
     */
    private int changeAudioTempo(int index, File inputPartFile, File audioPartFile, float orgStartTime, float orgEndTime,
                                 float leftTempo, float rightTempo, float newTempo) {
        File audioPartFileSpeed = new File(audioPartFile.getParentFile(), "tempo_" + audioPartFile.getName());
        int result = changeAudioSpeed(index, inputPartFile.getAbsolutePath(), audioPartFileSpeed.getAbsolutePath(), orgStartTime, orgEndTime,
                leftTempo, rightTempo);
        if (result != 0) {
            audioPartFileSpeed.delete();
            return result;
        }
        result = changeAudioDuration(index, audioPartFileSpeed.getAbsolutePath(), audioPartFile.getAbsolutePath(),
                newTempo);
        audioPartFileSpeed.delete();
        if (result != 0) {
            audioPartFile.delete();
        }
        return result;
    }

    @Override
    protected File mixAudio(File inputAudioFile, boolean optimizeAudio) {
        File audioFile = super.mixAudio(inputAudioFile, optimizeAudio);
        if (audioFile != null) {
            File parallelConversion = convertAudioParallel(audioFile, null);
            if (parallelConversion == null) {
                lastError = new TimeStretchException("Conversion wav->aac has failed");
                return null;
            }
            audioFile = parallelConversion;
        }
        return audioFile;
    }

    @Override
    protected void encodePart(final int threadIndex, final float startTime, final float endTime, final float sourceDuration, final float trimmedDuration, final Point resolution, final float rotation) {
        while (true) {
            VideoPart job = pendingVideoParts.poll();
            if (job == null) {
                break;
            }

            boolean needsNoAutorotate = FFmpegManager.supportsNoAutorotate(activity);

            String videoPartFilename = partFilePath(job.videoPart, job.videoNumber);
            float partDuration = job.endTime - job.startTime;
            StretchedPart syncData = new StretchedPart(job.videoPart, job.videoNumber, job.startTime, job.startTime + partDuration,
                    job.startTempo, job.endTempo, null);

            // Offered before encoding, so prepareSourceAudio can stretch this part's audio while
            // its video is still being encoded.
            stretchQueue.offer(syncData);
            FFmpegManager.OverlayInput oi = buildVideoParams(resolution);
            int encodedBitrate = getBitrate();

            // The expected output length is the part length over its mean tempo, times 1.1; for
            // example, 10 at tempos 1 and 3 gives 5.5. The progress weight is the part length
            // divided by the endTime and rotation arguments multiplied together.
            FFmpegManager.ExecutionResult ffmpegResult = FFmpegSpeedCommands.buildSpeedCommand(activity, inputFile.getAbsolutePath(),
                    videoPartFilename, job.startTime, partDuration, transpose, rotationTranspose, getFrameRateValue(), encodedBitrate, resolution, job.startTempo,
                    job.endTempo, needsNoAutorotate, filter, oi, createProgressListener(threadIndex, 1.1f * (partDuration / ((job.startTempo + job.endTempo) / 2)), partDuration / (endTime * rotation)));

            if (ffmpegResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
                if (!isStopped()) {
                    Log.e("makeVideo", "makeVideo error, log=" + ffmpegResult.output);
                }
                result = Result.FFMPEG_ERROR;
                checkNoSpaceError(ffmpegResult.output);
                handleExitCode9(ffmpegResult);
                throw new MakeVideoException(ffmpegResult.exitCode);
            }

            ffmpegResult = FFmpegManager.getVideoInfo(activity, videoPartFilename);
            if (ffmpegResult.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
                FFmpegManager.VideoInfo videoInfo = (FFmpegManager.VideoInfo) ffmpegResult.getData();
                if (videoInfo != null && videoInfo.duration != null) {
                    // Several encode threads add to this total, so the update locks on the task.
                    synchronized (this) {
                        totalSyncDuration += videoInfo.duration;
                    }
                    syncData = new StretchedPart(job.videoPart, job.videoNumber, job.startTime, job.startTime + partDuration,
                            job.startTempo, job.endTempo, videoInfo.duration);

                    // Only parts with a known encoded duration reach syncQueue. A part that lacks
                    // one never gets a synced file, so prepareSourceAudio stops at that
                    // videoNumber when it collects parts.
                    syncQueue.offer(syncData);
                }
            }
        }
        // Reached only after the queue is empty. prepareSourceAudio needs every flag set before
        // its loop can end normally.
        partDone.set(threadIndex, true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        FFmpegManager.DISABLED = false;
        Void result = super.doInBackground(params);

        if (this.result == Result.SUCCESS) {
            keyResult = new CopyVideoOutcome(true, true, null);
            keyResult.setResult(new OutputSpec(outputUri, useInternalOutput, thumbFile));
        } else {
            keyResult = new CopyVideoOutcome(true, false,
                    isStopped() ? "cancelled" : this.result.name());
        }
        return result;
    }

    @Override
    protected void calculateProgressWeights(float sourceDuration, boolean optimizeAudio) {
        videoWeight = 0;
        extraMovieWeight = 0;
        reserveProgress = 0.05f;
        audioWeight = 0.65f;
        frameWeight = 0.3f;
        stretchProgressWeight = 0.75f;
        syncProgressWeight = 0.25f;
    }

    @Override
    protected FFmpegManager.ExecutionResult runConcat(File concatFile, File outputVideo, File audioFile, int resultHeight) {
        boolean hasMusic = musicFile != null;
        return FFmpegManager.concatWithOptionalAudio(activity, concatFile, outputVideo, 0, hasMusic, audioFile.getAbsolutePath(),
                FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener() {

                    @Override
                    public void onProgress(float currentTime, float previousTime) {
                        // Concat progress is the current time over totalSyncDuration, with the
                        // divisor held at least 1 so a zero total cannot divide by zero. For
                        // example, 12 into a total of 48 gives 0.25.
                        SaveEditorTask.this.frameProgress = currentTime / Math.max(1, totalSyncDuration);
                        publishOverallProgress();
                    }
                }));
    }

    @Override
    protected File extractAudio(String audioFilename, float startTime, float duration) {
        // With the movie audio off, no source audio is extracted and null is returned.
        if (!audioEnabled) {
            return null;
        }

        // A non-empty pre-extracted file is returned as the source audio itself; otherwise the
        // base extraction runs for the given range.
        File preExtractedAudioFile = new File(preExtractedAudioPath);
        if (preExtractedAudioFile.exists() && preExtractedAudioFile.length() > 0) {
            return preExtractedAudioFile;
        } else {
            logger.putCustomData("ExtractAudioFile",
                    "Pre-extracted audio not available, fallbacking to base extract");
            return super.extractAudio(audioFilename, startTime, duration);
        }
    }

    @Override
    protected void startPartThreads(float totalTrimmedDuration, float totalOriginalDuration, Point videoSize, float rotation) {
        stretchQueue.clear();
        syncQueue.clear();

        List<PointF> tempoPoints = tempoData.getPoints();
        // p is the minimum distance of an inserted point from a span's ends; a span shorter than
        // four times p gets no point.
        float p = 0.25f / rotation;
        logger.putCustomData("OrgTempoPoints", Arrays.toString(tempoPoints.toArray()));

        List<PointF> optimizedPoints = new ArrayList<>();
        float maxDuration = 10f / rotation;

        PointF last = tempoPoints.get(0);
        optimizedPoints.add(last);
        for (int i = 1; i < tempoPoints.size(); i++) {
            PointF point = tempoPoints.get(i);
            // For example, with rotation 1 a span of 25 gives ceil(2.5) = 3 segments of 25/3 each,
            // adding points at +8.33 and +16.67.
            int segmentCount = (int) Math.ceil((point.x - last.x) / maxDuration);
            if (segmentCount > 1) {
                float timeStep = (point.x - last.x) / segmentCount;
                for (int j = 1; j < segmentCount; j++) {
                    float x = last.x + j * timeStep;
                    float y = tempoData.valueAt(x);
                    optimizedPoints.add(new PointF(x, y));
                }
            }
            optimizedPoints.add(point);
            last = point;
        }
        logger.putCustomData("OptTempoPoints", Arrays.toString(optimizedPoints.toArray()));

        List<PointF> validPoints = new ArrayList<>();

        last = optimizedPoints.get(0);
        validPoints.add(last);
        for (int i = 1; i < optimizedPoints.size(); i++) {
            PointF point = optimizedPoints.get(i);
            if ((point.x - last.x) >= p * 4) {
                // x element of a next video part potential start value
                if (last.y < 1.0f && point.y > 1.0f
                        || last.y > 1.0f && point.y < 1.0f) {
                    // The crossing is found by linear interpolation of toProgress values. With 0.2
                    // on the left and 0.8 on the right, the fraction is (0.5 - 0.2) / 0.6 = 0.5,
                    // so the point lands mid-span before clamping.
                    float linearLastY = tempoData.toProgress(last.y);
                    float linearPointY = tempoData.toProgress(point.y);
                    float aproxTempo = (HALF_VALUE - linearLastY) / (linearPointY - linearLastY);
                    float nextVideoStartTime = (point.x - last.x) * aproxTempo + last.x;
                    // Clamped into [last.x + p, point.x - p]. The 4p span check keeps these bounds
                    // from crossing.
                    nextVideoStartTime = Math.min(nextVideoStartTime, point.x - p);
                    nextVideoStartTime = Math.max(last.x + p, nextVideoStartTime);
                    validPoints.add(new PointF(nextVideoStartTime, tempoData.valueAt(nextVideoStartTime)));
                }
            }
            validPoints.add(point);
            last = point;
        }
        logger.putCustomData("TempoPoints", Arrays.toString(validPoints.toArray()));

        for (int i = 0; i < validPoints.size() - 1; i++) {
            PointF leftPoint = validPoints.get(i);
            PointF rightPoint = validPoints.get(i + 1);
            // Every part gets videoPart 0 and its list index as videoNumber. The audio side uses
            // videoNumber as the key for matching and ordering parts.
            VideoPart videoPart = new VideoPart(0, i, leftPoint.x * rotation,
                    rightPoint.x * rotation, leftPoint.y, rightPoint.y);
            pendingVideoParts.offer(videoPart);
        }
        totalStretchedDuration = 0;
        for (VideoPart part : pendingVideoParts) {
            float bitrateFactor = 1.1f;
            float duration = part.endTime - part.startTime;
            float avgTempo = (part.startTempo + part.endTempo) / 2;
            // For example, a part of length 6 ramping from 1 to 2 has mean tempo 1.5 and adds 6 /
            // 1.5 × 1.1 = 4.4.
            totalStretchedDuration += duration / avgTempo * bitrateFactor;
        }

        partDone.clear();
        // One partDone flag per base thread. partFrameCounts is zeroed for every thread, then
        // entry 0 is set to the part count.
        for (int i = 0; i < threadCount; i++) {
            partDone.add(false);
            partFrameCounts.put(i, 0);
        }
        partFrameCounts.put(0, validPoints.size() - 1);
        // One fewer than the number of valid points, so three points give two parts.
        partCount = validPoints.size() - 1;
        lastError = null;
        totalSyncDuration = 0;
        super.startPartThreads(totalTrimmedDuration, totalOriginalDuration, videoSize, rotation);
    }

    @Override
    protected int calculateThreadCount(float duration, boolean optimizeAudio) {
        if (duration < 4f) {
            return 1;
        }
        return super.calculateThreadCount(duration, optimizeAudio);
    }

    @Override
    protected File audioTempFile() {
        return getAudioFile(!WAV_OUTPUT);
    }

    @Override
    protected float getPartDuration() {
        return totalStretchedDuration;
    }

    @Override
    public void setListener(VideoCopyListener listener) {
        listener2 = listener;

        if (listener == null) {
            return;
        }

        listener.onProgress(progressMessage, 0);
        if (keyResult != null && keyResult.isFinished()) {
            listener.onResult(keyResult);
        }
    }

    @Override
    public void cancelTask(boolean interrupt) {
        cancel(interrupt);
        cancel2();
    }

    /**
     * Writes one concatLine per part into tag.txt in the processing temp dir and runs an ffmpeg
     * concat over that list, in array order. Returns output on success. A failed list write
     * returns null, and a failed concat is logged, deletes output and returns null. Any exception
     * from the close in finally is swallowed.
     */
    protected File concatAudioFiles(File[] parts, File output, String tag) {
        File partsList = new File(StoragePaths.getProcessingTempDir(activity),
                tag + ".txt");
        BufferedWriter partsWriter = null;
        try {
            partsWriter = new BufferedWriter(new FileWriter(partsList));
            for (File part : parts) {
                partsWriter.write(concatLine(part.getAbsolutePath()));
            }
            partsWriter.flush();
        } catch (IOException e) {
            Log.e("SlowMotionEditorTask", "making audio parts list " + tag + " has failed", e);
            return null;
        } finally {
            try {
                partsWriter.close();
            } catch (Exception e) {
                // No reaction needed
            }
        }

        FFmpegManager.ExecutionResult result = FFmpegManager.concatMedia(activity, partsList,
                output.getAbsolutePath(), null);
        Log.i("concatAudioParts", tag + " result=" + result.getResult());
        if (result.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
            Log.i("concatAudioParts", tag + " error, log=" + result.output);
            logger.putCustomData("concatAudioParts" + "_" + tag, result);
            output.delete();
            return null;
        }
        return output;
    }

    @Override
    protected void processVideo(float startTime, float inputDuration, float outputDuration, float speedRatio,
                                Point resolution, int rotation, File audioFile) {

        // 180 degrees is applied as two clockwise transposes
        if (rotation == 90) {
            // Rotations other than 90, 180 and 270 leave both fields as they are, which is NONE
            // unless an earlier call changed them.
            this.transpose = FFmpegManager.Transpose.CLOCK;
        } else if (rotation == 180) {
            this.rotationTranspose = this.transpose = FFmpegManager.Transpose.CLOCK;
        } else if (rotation == 270) {
            this.transpose = FFmpegManager.Transpose.CCLOCK;
        }

        super.processVideo(startTime, inputDuration, outputDuration, speedRatio, resolution, rotation,
                audioFile);
    }

    protected File concatConvertedAudio(File[] parts) {
        // The converted chunks are joined in array order, which is their time order.
        return concatAudioFiles(parts, new File(StoragePaths.getProcessingTempDir(activity),
                "concatConvertedAudio.mp4"), "convertedAudioList");
    }

    protected File concatStretchedAudio(List<String> audioParts) {
        File[] partFiles = new File[audioParts.size()];
        for (int i = 0; i < audioParts.size(); i++) {
            partFiles[i] = new File(audioParts.get(i));
        }
        // Joins the synced part files into concatStretchedAudio.wav in list order.
        return concatAudioFiles(partFiles, new File(StoragePaths.getProcessingTempDir(activity),
                "concatStretchedAudio.wav"), "stretchedAudioList");
    }

    /**
     * Re-encodes inputFile to AAC by cutting it into equal time chunks, converting each chunk on
     * its own thread and concatenating the results. The duration is probed when it is not given. A
     * missing duration, any failed chunk or a failed concat yields null. Each chunk reports its
     * progress into partProgress and calls updateProgress.
     */
    protected File convertAudioParallel(File inputFile, Float duration) {
        if (duration == null) {
            duration = readVideoDuration(inputFile);
        }
        if (duration == null) {
            logger.putCustomData("ConvertAudioParallel", "No duration for file "
                    + inputFile.getAbsolutePath());
            return null;
        }
        int cpuCoreCount = DeviceUtils.getCpuCoreCount();
        // The core count falls back to 2 when it is not known. For example, 8 cores and 30 give
        // min(3, 8) = 3 chunks of 10, while a duration of 1.5 gives a single chunk.
        threadCount2 = cpuCoreCount > 0 ? cpuCoreCount : 2;
        // at most 3 conversion threads
        threadCount2 = Math.min(3, duration > MIN_PARALLEL_DURATION ? threadCount2 : 1);

        final Thread[] threads = new Thread[threadCount2];
        final File[] partFiles = new File[threadCount2];
        final FFmpegManager.ExecutionResult[] partExecutionResults = new FFmpegManager.ExecutionResult[threadCount2];

        final float timeStep = duration / threadCount2;
        for (int i = 0; i < threadCount2; i++) {
            final float startTime = i * timeStep;
            final float len = timeStep;
            final int partIndex = i;
            partFiles[i] = new File(StoragePaths.getProcessingTempDir(activity), "convertedAudio_" + i + ".mp4");
            Runnable job = new Runnable() {

                @Override
                public void run() {
                    FFmpegManager.ExecutionResult result = FFmpegManager.extractAacAudio(activity, inputFile.getAbsolutePath(), startTime,
                            len, partFiles[partIndex].getAbsolutePath(), FFmpegManager.createProgressParser(
                                    new FFmpegManager.ProgressListener() {

                                        @Override
                                        public void onProgress(float first, float previousTime) {
                                            // A chunk's progress is the time it reports over its
                                            // own chunk length, so 5 into a chunk of 10 records
                                            // 0.5.
                                            partProgress.put(partIndex, first / len);
                                            updateProgress();
                                        }
                                    }));
                    // Each thread writes only its own slot. The joins below make those writes
                    // visible before they are read.
                    partExecutionResults[partIndex] = result;
                    Log.i("convertWavParallel", "partInd=" + partIndex + ", result=" + result.getResult());
                    if (result.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
                        partFiles[partIndex].delete();
                    }
                }
            };
            threads[i] = new Thread(job);
            threads[i].start();
        }
        for (int i = 0; i < threadCount2; i++) {
            try {
                threads[i].join();
            } catch (InterruptedException e) {
                // An interrupted join is only logged.
                Log.e("SlowMotionEditorTask", "Audio convert thread interrupted", e);
            }
        }
        for (int i = 0; i < threadCount2; i++) {
            // A single failed chunk fails the whole conversion.
            if (partExecutionResults[i].getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
                return null;
            }
        }
        // The chunk files are deleted after concatenation, whether it succeeded or not.
        File concatanatedFile = concatConvertedAudio(partFiles);
        for (int i = 0; i < threadCount2; i++) {
            partFiles[i].delete();
        }
        return concatanatedFile;
    }

    @Override
    protected long estimateRequiredSpace(float duration, boolean optimizeAudio) {
        int audioBitrate = 200;
        float bitrate = getBitrate() + audioBitrate;
        float branchFactor = 1.15f;
        long audioLength = 2 * 1024 * 1024;
        long requiredSpaceBytes = (long) (duration * bitrate * 1024 / 8);
        requiredSpaceBytes += optimizeAudio ? audioLength : 0;
        requiredSpaceBytes *= branchFactor;
        return requiredSpaceBytes;
    }

    @Override
    protected FFmpegManager.LogListener createProgressCallback(float duration) {
        // The base gets no progress callback; encoding progress comes from createProgressListener.
        return null;
    }

    /**
     * Adds each reported time step to the thread's running progress: the step over durationMax,
     * capped at 1, times ratio. For example, a step of 2 with durationMax 5.5 and ratio 0.2 adds
     * 0.2 × 0.364 ≈ 0.073. The entry is keyed by thread index, so it keeps accumulating across all
     * parts that thread encodes.
     */
    protected FFmpegManager.LogListener createProgressListener(final int partIndex, final float durationMax, final float ratio) {
        return FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener() {

            @Override
            public void onProgress(float currentTime, float previousTime) {
                float progress = currentTime - previousTime;
                Float prevProgress = partAudioProgress.get(partIndex);
                float partProgress = 0;
                if (prevProgress != null) {
                    partProgress = prevProgress;
                }
                partAudioProgress.put(partIndex, ratio * Math.min(1.0f, progress / durationMax) + partProgress);
                publishOverallProgress();
            }
        });
    }

    protected FFmpegManager.OverlayInput buildVideoParams(Point videoSize) {
        // Normalizes rotation into 0..359, so -90 becomes 270. At 90 or 270, width and height are
        // swapped before the watermark is built.
        int rot = rotation % 360;
        if (rot < 0) rot += 360;
        Point rotationAwareVideoSize = new Point(videoSize);
        if (rot == 90 || rot == 270) {
            rotationAwareVideoSize.set(videoSize.y, videoSize.x);
        }
        return createWatermark(rotationAwareVideoSize, 0);
    }

    /**
     * Names the file audio.mp4 or audio.wav and places it in the same directory as the base temp
     * audio file.
     */
    protected File getAudioFile(boolean toAAC) {
        final String ext;
        if (toAAC) {
            ext = "mp4";
        } else {
            ext = "wav";
        }
        String tempFileName = "audio." + ext;
        return new File(super.audioTempFile().getParentFile(), tempFileName);
    }

    @Override
    protected void onCancelled(Void result) {
        if (listener2 != null) {
            listener2.onCancelled();
            keyResult = null;
            listener2 = null;
        }
        isRunning = false;
    }

    /**
     * Moves the part in flight into the completed total; the id is only logged.
     */
    public void onTimeStretchFinished(int id, int result) {
        completedStretchTime += currentStretchProgress;
        currentStretchProgress = 0;
        Log.i("test", "onTimeStretchFinished, nativeId=" + id + ", result=" + result);
    }

    public void onTimeStretchProgress(int id, float progress) {
        // Native progress counts as half a part. For example, 0.5 with 2 parts gives 0.5 / 4 =
        // 0.125.
        currentStretchProgress = progress / (partCount * 2);
        updateProgress();
    }

    public void onTimeStretchStart(int id) {
        Log.i("test", "onTimeStretchStart, nativeId=" + id);
        currentStretchProgress = 0;
    }

    /**
     * Changes inputFile's tempo so its length matches syncDuration. The tempo is the source length
     * over the target, so 12 synced to 10 gives 1.2. A missing duration (probed when not given) or
     * a failed ffmpeg run yields RESULT_SYNC_FAILED, and the ffmpeg failure also deletes the
     * output.
     */
    protected int syncAudioTempo(int sequenceId, Float originalDuration, float syncDuration, File inputFile, File outputFile) {
        if (originalDuration == null) {
            originalDuration = readVideoDuration(inputFile);
        }
        if (originalDuration == null) {
            return RESULT_SYNC_FAILED;
        }
        float syncTempo = originalDuration / syncDuration;

        FFmpegManager.ExecutionResult ffmpegResult = FFmpegSpeedCommands.buildAudioExtractCommand(activity, inputFile.getAbsolutePath(), null,
                null, syncTempo, outputFile.getAbsolutePath(), null);
        if (ffmpegResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
            logger.putCustomData("audioSpeedSync", "id=" + sequenceId + ", syncTempo=" + syncTempo
                    + ", info=" + ffmpegResult);
            outputFile.delete();
            return RESULT_SYNC_FAILED;
        }
        return RESULT_OK;
    }

    @Override
    protected File prepareSourceAudio(File sourceAudioFile) throws SoxException, AudioException {
        lastError = null;
        File tempDir = StoragePaths.getProcessingTempDir(activity);

        File stretchedAudioDir = new File(tempDir, "stretchedAudios");
        // The directory is emptied first so that files from an earlier run cannot be picked up.
        FileHelper.deleteFileWithContent(stretchedAudioDir);
        stretchedAudioDir.mkdirs();
        final Map<Integer, String> tempoFiles = Collections.synchronizedMap(new HashMap<>());
        // Records each part whose stretch has finished. The sync thread syncs a part only once its
        // number appears here.
        final Map<Integer, StretchedPart> syncDataMap = Collections.synchronizedMap(new HashMap<>());
        final AtomicReference finalResult = new AtomicReference<Exception>();
        final AtomicBoolean allPartsAdded = new AtomicBoolean(false);
        final AtomicBoolean threadStopFlag = new AtomicBoolean(false);

        Runnable audioSyncRunnable = new Runnable() {
            @Override
            public void run() {
                boolean allFilesDone = false;
                while (!threadStopFlag.get()) {
                    StretchedPart syncData = null;
                    try {
                        syncData = syncQueue.poll(100, TimeUnit.MILLISECONDS);

                        if (syncData != null) {
                            // A part whose stretch is still pending goes back on the queue and is
                            // retried on a later poll.
                            if (syncDataMap.containsKey(syncData.videoNumber)) {
                                int resultCode;
                                File inputFile = new File(stretchedAudioDir, String.format(Locale.US, "slowMotionStretched_%d_%d.wav", syncData.videoPart, syncData.videoNumber));
                                File outputFile = new File(stretchedAudioDir, String.format(Locale.US, "slowMotionSynced_%d_%d.wav", syncData.videoPart, syncData.videoNumber));
                                resultCode = syncAudioTempo(syncData.videoNumber, null, syncData.syncDuration, inputFile, outputFile);
                                // The unsynced stretch file is deleted whatever the sync result.
                                inputFile.delete();
                                if (resultCode == RESULT_OK) {
                                    tempoFiles.put(syncData.videoNumber, outputFile.getAbsolutePath());
                                    continue;
                                } else {
                                    finalResult.set(new TimeStretchException("Sync return value=" + resultCode));
                                    break;
                                }
                            } else {
                                // stretching of this part is not finished yet
                                syncQueue.offer(syncData);
                            }
                            syncData = null;
                        }
                        // Exiting takes two steps. An empty or requeued poll first copies
                        // allPartsAdded into allFilesDone, and a later such poll with allFilesDone
                        // set ends the loop.
                        if (syncData == null && allFilesDone) {
                            // No more elements to poll and all parts are extracted
                            break;
                        }
                        if (syncData == null) {
                            allFilesDone = allPartsAdded.get();
                        }
                    } catch (InterruptedException e) {
                        finalResult.set(new TimeStretchException("Sync poll interrupted"));
                        break;
                    }
                }
            }
        };
        Thread audioSyncThread = new Thread(audioSyncRunnable);
        audioSyncThread.start();

        boolean doneWithParallelConvert = false;

        while (!doneWithParallelConvert) {
            StretchedPart data;
            try {
                // The wait is capped at 250 ms so the stop conditions below are rechecked even
                // when no part arrives.
                data = stretchQueue.poll(250, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                lastError = new TimeStretchException("Poll interrupted");
                data = null;
            }
            if (data != null) {
                int resultCode;
                File inputFile = sourceAudioFile;
                File outputFile = new File(stretchedAudioDir, String.format(Locale.US, "slowMotionStretched_%d_%d.wav", data.videoPart, data.videoNumber));
                File syncOutputFile = new File(stretchedAudioDir, String.format(Locale.US, "slowMotionSynced_%d_%d.wav", data.videoPart, data.videoNumber));
                // Each part is cut from the whole source audio by its own start and end times.
                resultCode = stretchAudioPart(data.videoNumber, inputFile, outputFile, data.startTime, data.endTime, data.startTempo, data.endTempo, null);

                if (resultCode == RESULT_OK) {
                    syncDataMap.put(data.videoNumber, data);
                } else {
                    lastError = new TimeStretchException("Stretch return value=" + resultCode);
                }
            }
            if (lastError != null) {
                if (data != null) {
                    logger.putCustomData("AudioStretchJob", data);
                }
                break; // break on error
            } else if (result != Result.SUCCESS) {
                logger.putCustomData("AudioStretchBreak", "video processing failed, aborting audio processing");
                break; // break on video processing error
            } else if (isStopped()) {
                logger.putCustomData("AudioStretchBreak", "user cancelled, aborting audio processing");
                break; // break on cancel by user
            }

            // An empty poll ends the loop only when every encode thread has set its partDone flag.
            if (data == null) { // empty poll
                // check if all parts are done
                doneWithParallelConvert = true;
                synchronized (partDone) {
                    for (boolean done : partDone) {
                        if (!done) {
                            doneWithParallelConvert = false;
                            break;
                        }
                    }
                }
            }
        }
        if (!doneWithParallelConvert) {
            // After an early break the sync thread is told to stop, it is not joined, and null is
            // returned.
            threadStopFlag.set(true);
        } else {
            // Notify sync thread that no more parts will come, so it finishes after the queue is empty
            allPartsAdded.set(true);
            try {
                audioSyncThread.join();
            } catch (InterruptedException e) {
                // NOP
            }
            if (finalResult.get() == null) {
                List<String> sortedParts = new ArrayList<>();
                // Parts are read by videoNumber from 0 upward; a gap below the part count fails the
                // whole result.
                for (int i = 0; i < partCount; i++) {
                    String partFile = tempoFiles.get(i);
                    if (partFile == null) {
                        lastError = new TimeStretchException("Stretched part " + i + " not found");
                        return null;
                    }
                    sortedParts.add(partFile);
                }

                File concatanatedFile = concatStretchedAudio(sortedParts);
                if (concatanatedFile == null) {
                    lastError = new TimeStretchException(
                            "Concatenation of stretched wavs has failed");
                    return null;
                }
                return concatanatedFile;
            } else {
                lastError = (Exception) finalResult.get();
                logger.putCustomData("AudioSyncThread", lastError);
            }
        }

        return null;
    }

    protected void updateProgress() {
        // trimProgress = (completed + in-flight stretch) × 0.75 + averageOf(conversion slots) ×
        // 0.25, capped at 1. For example, 2 of 4 parts done plus 0.1 in flight gives 0.6 × 0.75 =
        // 0.45 before any conversion.
        float progress = averageOf(partProgress, threadCount2);
        trimProgress = Math.min(1, (completedStretchTime + currentStretchProgress) * stretchProgressWeight + progress * syncProgressWeight);
        publishOverallProgress();
    }

    @Override
    public void start() {
        isRunning = true;
        execute((Void) null);
    }

    @Override
    protected void onPostExecute(Void result) {
        // After the base runs, keyResult is delivered once to an attached listener and both are
        // cleared. With no listener, keyResult is kept for setListener.
        super.onPostExecute(result);

        if (listener2 != null) {
            listener2.onResult(keyResult);
            keyResult = null;
            listener2 = null;
        }
        isRunning = false;
    }

    @Override
    protected Object getErrorExtra() {
        // Sends lastError as a report unless the task was stopped; the extra itself is always
        // null.
        if (!isStopped() && lastError != null) {
            logger.sendReport(lastError);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (listener2 == null) {
            return;
        }

        // The first value over the second, as a percentage; for example, 30 and 120 give 25.
        int progress = (int) (((float) (values[0]) / values[1]) * 100);
        listener2.onProgress(progressMessage, progress);
    }

    /**
     * Native passes used by changeAudioTempo, which treats a zero return as success.
     */
    private native int changeAudioDuration(int nativeId, String inPath, String outPath, float newDurationMs);

    private native int changeAudioSpeed(int nativeId, String inPath, String outPath, float startTempo,
                                        float endTempo, float leftSpeed, float rightSpeed);

    @Override
    protected void onAudioReady() {
    }

    /**
     * The payload of a successful run: output uri, the internal-output flag and the thumbnail
     * file.
     */
    public static class OutputSpec {
        public final Uri uri;
        public final boolean enabled;
        public final File file;

        public OutputSpec(Uri uri, boolean enabled, File file) {
            this.uri = uri;
            this.enabled = enabled;
            this.file = file;
        }
    }

    /**
     * A time span on the source, with tempo x scaled by rotation, and the tempo at each end.
     * videoNumber is the span's position along the curve.
     */
    protected static class VideoPart {
        final int videoPart;
        final int videoNumber;
        final float startTime;
        final float endTime;
        final float startTempo;
        final float endTempo;

        public VideoPart(int videoPart, int videoNumber, float startTime, float endTime, float startTempo, float endTempo) {
            this.videoPart = videoPart;
            this.videoNumber = videoNumber;
            this.startTime = startTime;
            this.endTime = endTime;
            this.startTempo = startTempo;
            this.endTempo = endTempo;
        }

        @Override
        public String toString() {
            return new StringBuilder("{")
                    .append("videoPart=")
                    .append(videoPart)
                    .append(" ; ")
                    .append("videoNumber=")
                    .append(videoNumber)
                    .append(" ; ")
                    .append("startTime=")
                    .append(startTime)
                    .append(" ; ")
                    .append("endTime=")
                    .append(endTime)
                    .append(" ; ")
                    .append("startTempo=")
                    .append(startTempo)
                    .append(" ; ")
                    .append("endTempo=")
                    .append(endTempo)
                    .append("}")
                    .toString();
        }
    }

    /**
     * The same span as a VideoPart, plus syncDuration: null on stretchQueue, the measured encoded
     * length on syncQueue.
     */
    protected static class StretchedPart {
        final int videoPart;
        final int videoNumber;
        final float startTime;
        final float endTime;
        final float startTempo;
        final float endTempo;
        final Float syncDuration;

        public StretchedPart(int videoPart, int videoNumber, float startTime, float endTime, float startTempo, float endTempo, Float syncDuration) {
            this.videoPart = videoPart;
            this.videoNumber = videoNumber;
            this.startTime = startTime;
            this.endTime = endTime;
            this.startTempo = startTempo;
            this.endTempo = endTempo;
            this.syncDuration = syncDuration;
        }

        @Override
        public String toString() {
            return new StringBuilder("{")
                    .append("videoPart=")
                    .append(videoPart)
                    .append(" ; ")
                    .append("videoNumber=")
                    .append(videoNumber)
                    .append(" ; ")
                    .append("startTime=")
                    .append(startTime)
                    .append(" ; ")
                    .append("endTime=")
                    .append(endTime)
                    .append(" ; ")
                    .append("startTempo=")
                    .append(startTempo)
                    .append(" ; ")
                    .append("endTempo=")
                    .append(endTempo)
                    .append("syncDuration=")
                    .append(syncDuration)
                    .append(" ; ")
                    .append("}")
                    .toString();
        }
    }

    /**
     * Unchecked exception stored in lastError to describe stretch, sync, poll and concat failures.
     */
    protected static class TimeStretchException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public TimeStretchException(String message) {
            super(message);
        }
    }

}

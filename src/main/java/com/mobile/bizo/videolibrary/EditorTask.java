/*
 * Trims a selected time range of a video and re-encodes it into a new file. The range is split
 * across worker threads; each one dumps frames in batches and encodes every batch into a numbered
 * part file. While the workers run, the calling thread extracts the source audio, mixes it with an
 * optional music track and may build an extra clip. If the parallel attempt fails it is retried
 * once with a single thread. The parts are then concatenated with the audio into a gallery, public
 * or internal file. Progress maps, the result, fatalError and noSpace are written from several
 * threads, and onPostExecute reads them to notify the listener and decide whether to send a
 * report.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import com.mobile.bizo.common.AcraLogger;
import com.mobile.bizo.common.CrashlyticsLogger;
import com.mobile.bizo.common.FileHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Takes no input parameters and publishes (current, max) progress pairs. The outcome is not
 * returned; it is kept in the result field and read in onPostExecute.
 */
public class EditorTask extends AsyncTask<Void, Integer, Void> {
	
	
	/**
	 * Bounds of the selected range in milliseconds; doInBackground turns them into fractions of
	 * durationMs clamped to 0..1.
	 */
	protected final int startMs;
	protected final int endMs;
	
	/**
	 * Full input length in milliseconds, used as the denominator for the range fractions and as
	 * the movie duration in seconds.
	 */
	protected final int durationMs;
	
	protected final Activity activity;
	
	/**
	 * Source video read by the frame dumpers, by audio extraction and by the duration probe in
	 * processVideo.
	 */
	protected File inputFile;
	
	/**
	 * Source frame size in pixels; fitSize scales it to outputSize, and calculateThreadCount
	 * compares its area with 1920x1080.
	 */
	protected final Point inputSize;
	
	protected final int rotation;
	
	/**
	 * Selects HD_RESOLUTION instead of DEFAULT_RESOLUTION as the bound passed to fitSize, which in
	 * turn changes getBitrate.
	 */
	protected boolean useHd;
	
	protected FFmpegManager.Filter filter;
	
	/**
	 * Starts as SUCCESS and is overwritten by worker threads or the main flow on failure; the
	 * single-thread fallback resets it to SUCCESS.
	 */
	protected Result result = Result.SUCCESS;

	/**
	 * Named with a timestamp by initOutputFiles; concatScoped and concatLegacy may replace it with
	 * the gallery path, a public movies file or the internal file.
	 */
	protected File outputFile;
	
	/**
	 * Null when StoragePaths reports no thumbs directory.
	 */
	protected File thumbFile;
	
	/**
	 * Holds the encoded part files and list.txt; deleted after the concat step has run.
	 */
	protected File tempDir;
	
	protected ResultListener listener;
	
	/**
	 * True when the result could only be kept in the internal file; finishOutput then skips the
	 * thumbnail and media scan, and the listener receives the flag.
	 */
	protected boolean useInternalOutput;
	
	protected Point outputSize;
	
	/**
	 * When false, source audio is not extracted, but music from extraAudioFile can still become
	 * the soundtrack.
	 */
	protected boolean audioEnabled;
	
	// Extracted music track
	protected File musicFile;

	// Extra music file mixed into the output
	protected File extraAudioFile;
	
	/**
	 * Selected duration in seconds; prepareMusicTrack extracts or repeats music to this length.
	 */
	protected float partDuration;
	
	/**
	 * Holds only an exception from the second mixAudio call; onPostExecute reports it after a
	 * successful run that was not stopped.
	 */
	protected Exception backgroundException;

	/**
	 * Overwritten by the extractMusic progress callback with the latest reported time;
	 * buildMusicTrack treats it as the music length.
	 */
	protected float musicDuration;

	/**
	 * Rate for frame dumping and the space estimate; OUTPUT_FRAME_RATE is what getFrameRateValue
	 * returns for encoding.
	 */
	public static final float FRAME_RATE = 25.0f;

	public static final float OUTPUT_FRAME_RATE = 25.0f;
	
	/**
	 * Set only by cancel2; isStopped reads it to suppress error reports.
	 */
	protected boolean cancelled;
	
	/**
	 * Set by the concat methods; onPostExecute falls back to Uri.fromFile(outputFile) when it is
	 * still null on success.
	 */
	protected Uri outputUri;

	protected ProgressBar progressBar;

	protected final AcraLogger logger;

	/**
	 * Created per run with this process's pid; cleanup is scheduled at the start of doInBackground
	 * and cancelled in its finally block.
	 */
	protected EditorCleanupHandler processLock;
	
	protected static final String PREFERENCES_NAME = "processingPreferences";
	
	/**
	 * Persistent count of runs that hit exit code 9, kept in the PREFERENCES_NAME preferences; it
	 * caps the thread count and affects reporting.
	 */
	protected static final String EXIT_CODE_9_KEY = "ffmpegExitCode9Occurrences";
	
	public static final String FILE_PREFIX = "video_";
	
	/**
	 * Part file name from worker index and batch index, for example worker 1, batch 2 gives
	 * video_1_2.mp4.
	 */
	protected static final String OUTPUT_NAME_FORMAT = FILE_PREFIX + "%d_%d.mp4";

	protected static final int DEFAULT_THREAD_COUNT = 1;
	
	protected static final int FFMPEG_NO_SPACE_EXIT_CODE = 9;

	/**
	 * Sample rate in Hz passed to every audio extraction, so the source clip and the music are
	 * extracted at the same rate.
	 */
	protected static int SAMPLE_RATE = 16000;

	/**
	 * Completion fraction (0..1) of the extra clip, combined with the other fractions in
	 * publishOverallProgress.
	 */
	protected float extraMovieProgress;
	
	/**
	 * Completion fraction of the source audio extraction, weighted by frameWeight in
	 * publishOverallProgress.
	 */
	protected float trimProgress;

	/**
	 * Weighted by reserveProgress rather than by a computed weight.
	 */
	protected float frameProgress;

	/**
	 * Scale of published progress; values run from 0 to 1000.
	 */
	protected final int maxProgress = 1000;

	/**
	 * Weights set by calculateProgressWeights; together with reserveProgress they sum to 1 when
	 * totalWeight is positive.
	 */
	protected float videoWeight;

	/**
	 * Guards fatalError so that only the first error recorded by any thread is kept and reported.
	 */
	protected final Object errorLock = new Object();
	protected Throwable fatalError;

	/**
	 * Guards ffmpegErrorReported so the exit code 9 counter is incremented at most once per
	 * attempt.
	 */
	protected final Object fallbackLock = new Object();

	/**
	 * Set when output mentions lack of space or a NotEnoughSpaceException occurs; onPostExecute
	 * then sends no report.
	 */
	protected boolean noSpace = false;

	protected boolean ffmpegErrorReported = false;

	protected float audioWeight;

	protected float extraMovieWeight;

	/**
	 * Share of the bar kept out of the weighted stages: every weight is scaled by 0.95, and the
	 * remaining 0.05 is driven by frameProgress.
	 */
	protected float reserveProgress = 0.05f;

	protected float frameWeight;

	/**
	 * Number of encoded part files per worker index, stored when that worker's dumper runs out of
	 * batches; writeConcatList reads it.
	 */
	protected final Map<Integer, Integer> partFrameCounts = Collections.synchronizedMap(new HashMap<Integer, Integer>());

	/**
	 * Per-part encoding progress from createPartProgressCallback, averaged under audioWeight.
	 */
	protected final Map<Integer, Float> partAudioProgress = Collections.synchronizedMap(new HashMap<Integer, Float>());

	/**
	 * Per-part frame-dump progress (progress/total) from the dumper listener, averaged under
	 * videoWeight.
	 */
	protected final Map<Integer, Float> partVideoProgress = Collections.synchronizedMap(new HashMap<Integer, Float>());

	/**
	 * threadsUsed keeps the first computed count, while threadCount drops to 1 on fallback;
	 * singleThread adds a prefix to custom data keys.
	 */
	protected int threadsUsed;
	protected int threadCount = 1;
	protected boolean singleThread = false;
	
	protected Thread[] workers;
	
	protected boolean watermarkEnabled;
	/**
	 * Overlay image for the current attempt, or null when watermarking is off or the image could
	 * not be made.
	 */
	protected FFmpegManager.OverlayInput watermark;
	
	/**
	 * Uses SD output, no filter, source audio on and no music.
	 */
	public EditorTask(Activity activity, File inputFile, int startMs, int endMs, int durationMs, Point inputSize, int rotation) {
		this(activity, inputFile, startMs, endMs, durationMs, inputSize, rotation, false, FFmpegManager.Filter.NONE, true, null);
	}
	
	/**
	 * The activity must be assigned before createLogger runs, because createLogger reads the
	 * application from it.
	 */
	public EditorTask(Activity activity, File inputFile, int startMs, int endMs, int durationMs, Point inputSize, int rotation, boolean useHd, FFmpegManager.Filter filter, boolean audioEnabled, File extraAudioFile) {
		this.startMs = startMs;
		this.endMs = endMs;
		this.durationMs = durationMs;
		this.activity = activity;

		this.inputFile = inputFile;
		this.inputSize = inputSize;
		this.rotation = rotation;
		this.useHd = useHd;
		this.filter = filter;
		this.audioEnabled = audioEnabled;
		this.extraAudioFile = extraAudioFile;

		// Creates subclass-specific logger
		logger = createLogger();

		// Caps how much custom data the logger keeps, using the limits declared near the end of
		// the class.
		logger.setMaxCustomDataLength(MAX_CUSTOM_DATA_LENGTH, CUSTOM_DATA_TRUNCATE_LENGTH);
		
		logDebug("constructor called");
	}
	
	public void setWatermarkEnabled(boolean watermarkEnabled) {
		this.watermarkEnabled = watermarkEnabled;
	}
	
	/**
	 * Any value other than SUCCESS makes onPostExecute call onFailed and delete the output.
	 */
	public enum Result {
		SUCCESS,
		NOT_ENOUGH_MEMORY,
		FFMPEG_ERROR,
		SOX_ERROR,
		UNKNOWN_ERROR,
		CODER_ERROR;
	}
	
	/**
	 * Deletes children before their directory because File.delete fails on a non-empty directory;
	 * a missing path just fails silently.
	 */
	protected static void deleteRecursively(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	        	deleteRecursively(child);
	    fileOrDirectory.delete();
	}
	
	/**
	 * Wipes the whole processing temp directory: frames, audio files, music files and the
	 * watermark image.
	 */
	public static void clearWorkDir(Context context) {
		deleteRecursively(StoragePaths.getProcessingTempDir(context));
	}
	
	/**
	 * Returns the pid of the process whose name matches the package name (case-insensitive), or -1
	 * when the list is null or has no match; the last match wins.
	 */
	public static int getCurrentProcessPid(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		int ret = -1;
		if (procInfos != null)
		{
		   for (final ActivityManager.RunningAppProcessInfo info : procInfos)
		   {
			   if (info.processName.equalsIgnoreCase(context.getPackageName()))
		      {
		         ret = info.pid;
		      }
		   }
		}
		return ret;
	}

	/**
	 * Runs on the background thread in a fixed order: cleanup schedule, temp wipe, output names,
	 * install check, sizing, processVideo, then thumbnail or deletion.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		 logDebug("doInBackground started");
		 long startTime = System.nanoTime();
		 
		 // Cleanup is scheduled for the run and cancelled in the finally block whether processing
		 // succeeds or throws.
		 processLock = new EditorCleanupHandler(activity.getApplicationContext(), EditorTask.getCurrentProcessPid(activity));
		 processLock.scheduleCleanup();
		 
		 // Old temp data is cleared before the fresh videos directory is created inside the same
		 // temp root.
		 clearWorkDir(activity);
		 
		 tempDir = createTempDir();

		 // Must run before logEnvironment, which reads the parent directory of outputFile.
		 initOutputFiles();

		try {
			logEnvironment();
			
			// Example: startMs=2000, endMs=8000, durationMs=10000 gives 0.2 and 0.8; endPerc is
			// never below startPerc, so the range is never negative.
			float startPerc = Math.max(0, Math.min(1, startMs/(float)durationMs));
			float endPerc = Math.max(startPerc, Math.min(1, endMs/(float)durationMs));
			logger.putCustomData(customDataKey("startPerc"), startPerc);
			logger.putCustomData(customDataKey("endPerc"), endPerc);

			// movie duration in seconds
			float movieDuration = durationMs/1000f;
			
			logger.putCustomData(customDataKey("movieDuration"), movieDuration);
			
			// With the example above: (0.8 - 0.2) * 10 s = 6 s.
			float movieSelectedPartDuration = (endPerc - startPerc) * movieDuration;
			partDuration = movieSelectedPartDuration;
			logger.putCustomData(customDataKey("selectedPartDuration"), partDuration);
			
			// Wait for FFmpeg download...
			waitForFFmpegDownload(30);
			
			// Checked after waitForFFmpegDownload; on failure the error type depends on whether
			// the binary exists at all, and nothing is processed.
			FFmpegManager.FFmpegResult installResult = FFmpegManager.checkInstallation(activity);
			logger.putCustomData(customDataKey("installInfo"), installResult);
			if(installResult != FFmpegManager.FFmpegResult.SUCCESS) {
				Log.e("install", "" + installResult);
				result = Result.FFMPEG_ERROR;

				if (FFmpegManager.isBinaryPresent(activity)) {
					recordError(new FFmpegInstallException());
				} else {
					recordError(new FFmpegNotAvailableException());
				}
				return null;
			}
			
			// Output size fits the chosen bound in either orientation; it must be set before
			// getBitrate is used.
			outputSize = fitSize(inputSize, useHd ? HD_RESOLUTION : DEFAULT_RESOLUTION);	
			logger.putCustomData(customDataKey("sourceResolution"), "width=" + outputSize.x + ", height=" + outputSize.y + ", rotation=" + rotation);
			logger.putCustomData(customDataKey("outputResolution"), "width=" + outputSize.x + ", height=" + outputSize.y);

			// An existing converted extra clip is reused, and the progress weights include the
			// extra clip only when it still has to be created.
			final boolean hasExtraMovie = hasExtraMovie();
			final File convertedExtraMovie = hasExtraMovie ? findExistingExtraMovie(outputSize, rotation) : null;
			logger.putCustomData(customDataKey("getConvertedExtraMovie"), convertedExtraMovie);
			calculateProgressWeights(movieSelectedPartDuration,hasExtraMovie && convertedExtraMovie == null);

			processVideo(movieDuration, startPerc, endPerc, movieSelectedPartDuration, outputSize, rotation, convertedExtraMovie);

			// Create thumb on success, delete output otherwise
			finishOutput(result);

			// Set progress to 100%
			publishProgress((int) maxProgress, (int) maxProgress);
		} catch(Throwable ex) {
			// Any throwable becomes UNKNOWN_ERROR; recordError keeps an earlier worker error if
			// one is already stored.
			logger.putCustomData(customDataKey("doInBackgroundThrowable"), stackTraceToString(ex));
			result = Result.UNKNOWN_ERROR;
			Log.e("EditorTask", "Exception caught in method doInBackground", ex);
			recordError(ex);
		} finally {
			processLock.cancelCleanup();
		}
		
		Log.i("EditorTask", "processing time=" + ((System.nanoTime()-startTime)/1000000) + " ms");

		// Temp files are removed again after the run, on success and on failure.
		clearWorkDir(activity);

		logDebug("doInBackground ended");

		return null;
	}

	/**
	 * Polls once per second while a download is in progress, for at most retries seconds; an
	 * interrupt still uses up one retry. Returns whether or not the download ended;
	 * checkInstallation decides afterwards.
	 */
	protected void waitForFFmpegDownload(int retries) {
		while(FFmpegDownloader.getInstance().isDownloading(activity) && retries > 0) {
			try {
				Thread.sleep(1000);
			} catch(InterruptedException e) {
			}
			retries--;
		}
	}

	/**
	 * Encoding starts on worker threads, while audio and the extra clip are produced on this
	 * thread; joinWorkers waits before the single-thread fallback and before the concat.
	 */
	protected void processVideo(float movieDuration, float startPerc, float endPerc, float movieSelectedPartDuration, Point outSize, int rotation, File extraMovie) {
		logger.putCustomData(customDataKey("filter"), filter == null ? "null" : filter.name());

		// Try to recover durations that came out as zero
		if (Build.VERSION.SDK_INT >= 26 && movieSelectedPartDuration < 0.001f) {
			// Only on API 26+ with a near-zero selected duration. A full-range selection first
			// takes the whole movie duration, and a still-zero value falls back to the raw
			// millisecond difference.
			if (startPerc == 0 && endPerc == 1) {
				logger.putCustomData(customDataKey("applyTransformation_durationBug0"), "Setting movieSelectedPartDuration from " + movieSelectedPartDuration + " to movieDuration=" + movieDuration);
				movieSelectedPartDuration = movieDuration;
			}
			if (movieSelectedPartDuration < 0.001f) {
				logger.putCustomData(customDataKey("applyTransformation_durationBug1"), "movieDuration=" + movieDuration + ", startPerc=" + startPerc + ", endPerc=" + endPerc + ", movieSelectedPartDuration=" + movieSelectedPartDuration + ", durationMs=" + durationMs + ", startTimeMs=" + startMs + ", endTimeMs=" + endMs);
				movieSelectedPartDuration = (endMs - startMs) / 1000f;
			}
			if (movieDuration < 0.001f) {
				// Rebuilds the movie length from the end point, for example endMs=8000 and
				// endPerc=0.8 give 10 s.
				movieDuration = endMs / 1000f / endPerc;
			}
			if (movieSelectedPartDuration < 0.001f || movieDuration < 0.001f) {
				logger.putCustomData(customDataKey("applyTransformation_durationBug2"), "movieSelectedPartDuration" + movieSelectedPartDuration + ", movieDuration=" + movieDuration);
				// Last resort: probes the file with FFmpeg and uses its reported duration for both
				// values.
				FFmpegManager.ExecutionResult infoResult = FFmpegManager.getVideoInfo(activity, inputFile.getAbsolutePath());
				logger.putCustomData(customDataKey("applyTransformation_durationBug3"), infoResult);
				if (infoResult.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
					FFmpegManager.VideoInfo mediaInfo = (FFmpegManager.VideoInfo) infoResult.getData();
					if (mediaInfo != null && mediaInfo.resolution != null) {
						Float duration = mediaInfo.duration;
						if (duration != null) {
							movieDuration = duration;
							movieSelectedPartDuration = (endPerc - startPerc) * mediaInfo.duration;
						}
					}
				}
			}
		}

		boolean hasExtraMovie = hasExtraMovie();
		// Uses the corrected duration; workers is sized to match, because startPartThreads fills
		// one slot per thread.
		threadsUsed = threadCount = calculateThreadCount(movieSelectedPartDuration, hasExtraMovie && extraMovie == null);
		logger.putCustomData(customDataKey("threadsNum"), threadCount);
		workers = new Thread[threadCount];
		// Written to the temp directory once per attempt; null when watermarking is off.
		watermark = createWatermark(outSize, this.rotation);
		// Workers run while this thread extracts audio and builds the extra clip below.
		startPartThreads(startPerc, endPerc, outSize, movieDuration);

		long audioStartTime = System.nanoTime();
		// Audio starts at startPerc * movieDuration, for example 0.2 * 10 = 2 s, and lasts the
		// selected duration.
		File audioFile = extractAudio(inputFile.getAbsolutePath(), startPerc * movieDuration, movieSelectedPartDuration);
		// First attempt: a missing source track aborts the mix and exceptions are dropped; a null
		// result gets a second attempt after the workers finish.
		File mixedAudioFile = mixAudio(audioFile, false);
		Log.e("time", "audioTime=" + (System.nanoTime() - audioStartTime) / 1000000L);

		if (hasExtraMovie) {
			long extraMovieStartTime = System.nanoTime();
			if (extraMovie == null) {
				// Built only when no converted clip was found; its progress is pinned to 1 once
				// done.
				extraMovie = createExtraMovieFile(outSize, rotation);
				logger.putCustomData(customDataKey("convertExtraMovie"), extraMovie);
				extraMovieProgress = 1;
				publishOverallProgress();
			}
			Log.e("time", "extraMovieTime=" + (System.nanoTime() - extraMovieStartTime) / 1000000L);
		}

		joinWorkers();

		// Retry with a single thread if the parallel run failed
		if (result != Result.SUCCESS && threadCount > 1) {
			// The parallel attempt failed, so every per-attempt value is reset before rerunning
			// with one worker: progress maps, error flags, result and fatalError. New timestamped
			// output names are generated, and threadsUsed keeps the original count.
			singleThread = true;
			threadCount = 1;
			workers = new Thread[1];
			partFrameCounts.clear();
			partAudioProgress.clear();
			partVideoProgress.clear();
			useInternalOutput = false;
			initOutputFiles();
			noSpace = false;
			ffmpegErrorReported = false;
			fatalError = null;
			result = Result.SUCCESS;
			logger.putCustomData(customDataKey("singleThreadFallback"), "true");
			Log.i("EditorTask", "singleThreadFallback");
			watermark = createWatermark(outSize, this.rotation);
			startPartThreads(startPerc, endPerc, outSize, movieDuration);
			joinWorkers();
		}

		// Second attempt: a missing source track no longer prevents a music-only soundtrack, and
		// any exception is kept in backgroundException.
		if (result == Result.SUCCESS && mixedAudioFile == null && audioFile != null) {
			long reverseStartTime = System.nanoTime();
			mixedAudioFile = mixAudio(audioFile, true);
			Log.e("time", "secondReverseTime=" + (System.nanoTime() - reverseStartTime) / 1000000L);
		}

		if (result == Result.SUCCESS) {
			// The extra clip is listed only when this task has one; it goes after all parts.
			File partsListFile = createPartsListFile(!hasExtraMovie ? null : extraMovie);
			if (partsListFile != null) {
				long concatStartTime = System.nanoTime();
				// The boolean result is ignored; concat failures reach result only through
				// runConcatWithLog calls with handleErrors set.
				concatParts(partsListFile, mixedAudioFile, rotation);
				Log.e("time", "concatTime=" + (System.nanoTime() - concatStartTime) / 1000000L);
				deleteRecursively(tempDir);
				partsListFile.delete();
			}
		}
	}

	/**
	 * Waits for every worker in order; an interrupted join is logged and the next worker is
	 * joined, leaving that worker running.
	 */
	protected void joinWorkers() {
		for (Thread worker : workers) {
			try {
				worker.join();
			} catch (InterruptedException ex) {
				Log.e("EditorTask", "Thread interrupted", ex);
			}
		}
	}

	/**
	 * Output and thumbnail share the same timestamp, so their names match apart from the
	 * extension.
	 */
	protected void initOutputFiles()
	{
		String timestamp = generateTimestamp();
		outputFile = new File(StoragePaths.getLibraryDir(activity), FILE_PREFIX + timestamp + getOutputExtension());
		File thumbsDir = StoragePaths.getThumbsDir(activity);
		thumbFile = thumbsDir != null ? new File(thumbsDir, FILE_PREFIX + timestamp + ".jpg") : null;
	}

	/**
	 * Example: 6 s and no extra clip give weights 3.06, 5.04 and 0.9 (total 9).
	 * videoWeight=0.34*0.95=0.323, audioWeight=0.56*0.95=0.532, frameWeight=0.1*0.95=0.095. The
	 * extra clip adds a fixed 2 when it must be created.
	 */
	protected void calculateProgressWeights(float movieSelectedPartDuration,boolean hasExtraMovie)
	{
		float extraMovieTotalWeight = hasExtraMovie ? 2f : 0f;
		float partsTotalWeight = movieSelectedPartDuration * 0.51f;
		float audioTotalWeight = movieSelectedPartDuration * 0.84f;
		float frameTotalWeight = movieSelectedPartDuration * 0.15f;
		float totalWeight = extraMovieTotalWeight + partsTotalWeight + audioTotalWeight + frameTotalWeight;
		videoWeight = (partsTotalWeight / totalWeight) * (1 - reserveProgress);
		audioWeight = (audioTotalWeight / totalWeight) * (1 - reserveProgress);
		extraMovieWeight = (extraMovieTotalWeight / totalWeight) * (1 - reserveProgress);
		frameWeight = (frameTotalWeight / totalWeight) * (1 - reserveProgress);
	}
	
	/**
	 * Returns null when the probe fails or reports no duration.
	 */
	protected Float readVideoDuration(File file) {
		FFmpegManager.ExecutionResult infoResult = FFmpegManager.getVideoInfo(activity, file.getAbsolutePath());
		if (infoResult.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
			FFmpegManager.VideoInfo mediaInfo = (FFmpegManager.VideoInfo) infoResult.getData();
			if (mediaInfo != null) {
				Float duration = mediaInfo.duration;
				if (duration != null) {
					return duration;
				}
			}
		}
		return null;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Forwards creator progress into extraMovieProgress so the overall bar moves during creation.
	 */
	protected File createExtraMovieFile(Point outputSize, int rotation) {
		return ExtraMovieCreator.createExtraMovie(activity, outputSize, rotation, getFrameRateValue(), getBitrate(), new ExtraMovieCreator.ProgressListener() {
			@Override
			public void onProgress(float progress) {
				extraMovieProgress = progress;
				publishOverallProgress();
			}
		});
	}

	/**
	 * Returns the track for the concat step. It gives null when there is no audio at all, one
	 * track alone when only one exists, and otherwise a mix of source and music in mixedAudio.wav.
	 * Exceptions always yield null.
	 */
	protected File mixAudio(File audioFile, boolean checkForReverse) {
		try {
			if (!audioEnabled && extraAudioFile == null) {
				return null;
			}

			// The music is prepared once and cached in musicFile, so the second call reuses it.
			if (extraAudioFile != null && musicFile == null){
				musicFile = prepareMusicTrack(extraAudioFile, getPartDuration());
			}

			File sourceAudioFile = null;

			// With no extracted audio (e.g. a video without sound) only the music is used.
			if (audioEnabled && audioFile != null) {
				// A prepared file that does not exist on disk counts as no source audio.
				sourceAudioFile = prepareSourceAudio(audioFile);
				if(sourceAudioFile != null && !sourceAudioFile.exists()) {
					sourceAudioFile = null;
				}
				// On the first attempt a missing source track gives null even when music exists,
				// which triggers the second attempt.
				if(!checkForReverse && sourceAudioFile == null)
				{
					return null;
				}
			}

			if (sourceAudioFile == null && musicFile == null){
				return null;
			} else if (sourceAudioFile != null && musicFile == null){
				return sourceAudioFile;
			} else if (sourceAudioFile == null && musicFile != null){
				return musicFile;
			}

			File mixedAudioFile = new File(StoragePaths.getProcessingTempDir(activity), "mixedAudio.wav");

			FFmpegManager.ExecutionResult mixAudioResult = FFmpegManager.mixAudioTracks(activity, sourceAudioFile, musicFile, mixedAudioFile.getAbsolutePath(), null);
			Log.i("mixAudio", "mixAudio=" + mixAudioResult.getResult() + ", time=" + (mixAudioResult.runningTime * 1000));
			logger.putCustomData(customDataKey("mixAudio"), mixAudioResult);

			return mixAudioResult.getResult() == FFmpegManager.FFmpegResult.SUCCESS ? mixedAudioFile : null;
		} catch (Exception ex) {
			// Only the second attempt keeps the exception, because the first attempt's failure is
			// retried.
			if(checkForReverse) {
				backgroundException = ex;
			}
			return null;
		}
	}
	
	/**
	 * Tells FFmpeg whether music is present along with the audio track.
	 */
	protected FFmpegManager.ExecutionResult runConcat(File concatFile, File audioInputFile, File outputFile, int rotation) {
		boolean musicPresent = musicFile != null;
		return FFmpegManager.concatWithAudioCopy(activity, concatFile, audioInputFile, rotation, musicPresent, outputFile.getAbsolutePath(), null);
	}
	
	public boolean isStopped() {
		return cancelled;
	}

	/**
	 * Sets the stop flag and disables FFmpeg globally until onPostExecute clears it. A separate
	 * thread then cleans files for the recorded running pids while holding the pid collection's
	 * lock.
	 */
	public void cancel2() {
		cancelled = true;
		
		FFmpegManager.DISABLED = true;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (FFmpegManager.runningPids) {
					EditorCleanService.cleanEditorFiles(activity, FFmpegManager.runningPids);
					FFmpegManager.clearSavedPids(activity);
				}
			}
		}).start();
	}

	/**
	 * Default implementation throws; only subclasses that call it supply one.
	 */
	protected FFmpegManager.ExecutionResult extractFrames(int part, float start, float end, String framePath, Point outSize) {
		throw new NotImplementedException();
	}

	/**
	 * Runs on the UI thread. A success without outputUri falls back to a file Uri, and failures
	 * are reported unless the task was stopped, ran out of space, or hit the exit code 9 case
	 * below.
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		Log.d("EditorTask", "OnPostExecute");
		logDebug("onPostExecute");

		if(this.result == Result.SUCCESS) {
			if(outputUri == null) {
				Log.w("EditorTask", "Output Uri is null, it will be created from File");
				outputUri = Uri.fromFile(outputFile);
			}

			onSuccessExtra();
			
			if(listener != null) {
				listener.onFinished(outputUri, useInternalOutput, thumbFile, getSuccessExtra());
			}
			
			if(!isStopped()) {
				if (backgroundException != null) {
					logger.sendReport(backgroundException);
				}
			}
		} else {
			if(listener != null) {
				listener.onFailed(getErrorExtra());
			}

			if(!isStopped()) {
				// True when this run counted exit code 9 and the stored count is exactly 1; such
				// failures are not sent.
				boolean exitCode9SentWithCrashlytics = ffmpegErrorReported && getExitCode9Count() == 1;
				
				if(shouldReportErrors()) {
					if(!noSpace && !exitCode9SentWithCrashlytics) {
						logger.sendReport(fatalError);
					}
				}
			}
		}
		
		// Re-enables FFmpeg after cancel2 so later runs can start processes.
		FFmpegManager.DISABLED = false;
	}

	/**
	 * Hook: extra object passed to onFinished; null by default.
	 */
	protected Object getSuccessExtra() {
		return null;
	}
	
	protected void onSuccessExtra() {
	}
	
	/**
	 * Hook: extra object passed to onFailed; null by default.
	 */
	protected Object getErrorExtra() {
		return null;
	}
	
	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the final Uri, whether it is an internal file, the thumbnail file and the success
	 * extra; on failure it receives the error extra.
	 */
	public interface ResultListener {
		public void onFinished(Uri videoUri, boolean isInternalUri, File thumbFile, Object extra);
		public void onFailed(Object extra);
	}

	/**
	 * Thrown by music extraction and music concat; prepareMusicTrack catches it once to retry from
	 * a copy.
	 */
	public static class AudioException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		public AudioException(String detailMessage) {
			super(detailMessage);
		}
		
		public AudioException(Throwable throwable) {
			super(throwable);
		}
	}

	public static class SoxException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		public SoxException(String detailMessage) {
			super(detailMessage);
		}
		
		public SoxException(Throwable throwable) {
			super(throwable);
		}
	}

	/**
	 * Extends IOException, so the IOException catches in concatLegacy also handle it.
	 */
	protected static class NoSpaceLeftException extends IOException {
		private static final long serialVersionUID = 1L;
		
		public NoSpaceLeftException(String message) {
			super(message);
		}
		
		public NoSpaceLeftException(Throwable throwable) {
			super(throwable);
		}
	}
	

	/**
	 * Scales the (current, max) pair to the bar, for example 500 of 1000 on a bar with max 100
	 * gives 50.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		if(progressBar != null) {
			int progress = (int)(((float)values[0])/values[1]*progressBar.getMax());
			progressBar.setProgress(progress);
		}
	}
	
	
	/////////////////////////
	// Default thumb stuff //
	/////////////////////////

	public static Boolean saveThumbnailFromFile(Context context, File videoFile, File thumbFile) throws Throwable
	{
		return saveVideoThumbnail(context, Uri.fromFile(videoFile), thumbFile);
	}

	/**
	 * Writes the frame returned by getFrameAtTime() as a JPEG at quality 90. Any failure,
	 * including a null frame, propagates; createThumb turns it into null.
	 */
	public static Boolean saveVideoThumbnail(Context context, Uri videoUri, File thumbFile) throws Throwable {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(thumbFile);

			MediaMetadataRetriever media = new MediaMetadataRetriever();
			media.setDataSource(context, videoUri);

			Bitmap thumb = media.getFrameAtTime();
			if(!thumbFile.exists())
				thumbFile.createNewFile();
			boolean compressResult = thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
			thumb.recycle();
			media.release();
			return compressResult;
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch(IOException ex) {
				}
			}
		}
	}


	/**
	 * Copies the raw bytes of the bundled default thumbnail into thumbFile. It returns false on
	 * any failure, including a null thumbFile.
	 */
	@SuppressLint("ResourceType")
	protected boolean writeDefaultThumb(File thumbFile) {
		final int BUFFER_SIZE = 10240;
		
		InputStream in = null;
		OutputStream out = null;
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		boolean success = false;
		try {
			in = activity.getResources().openRawResource(R.drawable.defaultThumb);
			out = new FileOutputStream(thumbFile);
			while((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			success = true;
		} catch(Exception ex) {
			Log.e("EditorTask", "Exception while creating default thumb", ex);
		}
		finally {
			if(in != null) {
				try {
					in.close();
				} catch(Exception ex) {
				}
			}
			if(out != null) {
				try {
					out.close();
				} catch(Exception ex) {
				}
			}
		}

		return success;
	}
	
	///////////////////////
	// COMMON EXCEPTIONS //
	///////////////////////
	
	protected static class FFmpegNotAvailableException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public FFmpegNotAvailableException() {
			super("FFmpeg not found");
		}
	}

	/**
	 * Used when the binary exists but checkInstallation fails; FFmpegNotAvailableException is used
	 * when it is absent.
	 */
	protected static class FFmpegInstallException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public FFmpegInstallException() {
			super("FFmpeg installation failed");
		}
	}
	
	
	/**
	 * Keeps the failing exit code so error reports can show it.
	 */
	public static class MakeVideoException extends RuntimeException {
		private static final long serialVersionUID = 2L;
		public final int exitCode;
		
		public MakeVideoException(int exitCode) {
			super("ExitCode=" + exitCode);
			this.exitCode = exitCode;
		}
	}

	protected static class ConcatException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ConcatException(int exitCode) {
			super("ExitCode=" + exitCode);
		}
	}

	/**
	 * On success with external output, a failed or null thumbnail falls back to the default image
	 * before the media scan; any failure deletes outputFile.
	 */
	protected void finishOutput(Result result)
	{
		if(result == Result.SUCCESS)
		{
			// Output saved to internal storage gets no thumb and no media scan
			if(!useInternalOutput) {
				
				Boolean thumbCreated = createThumb(outputUri, thumbFile);
				
				if(thumbCreated == null || !thumbCreated) // if creation has failed, set default thumb as output
	            {
					writeDefaultThumb(thumbFile);
	            }
			
			
	            FileHelper.scanMedia(activity, outputFile);
			}
		}
		else {
			outputFile.delete();
		}
	}

	/**
	 * Returns null instead of throwing, with the stack trace saved as custom data.
	 */
	protected Boolean createThumb(Uri videoUri, File thumbFile) {
		try {
			return saveVideoThumbnail(activity, videoUri, thumbFile);
		} catch(Throwable ex) {
			Log.d("EditorTask", "cannot create thumb for video: " + ex);
			logger.putCustomData(customDataKey("createThumb"), stackTraceToString(ex));
		}
		return null;
	}
	
	protected float getPartDuration() {
		return partDuration;
	}

	protected float getFrameRateValue() {
		return OUTPUT_FRAME_RATE;
	}

	/**
	 * Marks source audio extraction as complete for the progress bar.
	 */
	protected void onAudioReady() {
		trimProgress = 1;
		publishOverallProgress();
	}

	protected void onBatchEncoded(BatchFrameDumper.FrameBatch batch) {
	}

	/**
	 * Hook: file pattern handed to the encoder, the batch's own pattern by default.
	 */
	protected String getFramePath(BatchFrameDumper.FrameBatch batch) {
		return batch.pathPattern;
	}

	/**
	 * Hook called after each batch is dumped and before it is encoded; it does nothing by default.
	 */
	protected void onFrameBatch(BatchFrameDumper.FrameBatch batch, int index, int subindex, float framesCount) {
		
	}
	
	/**
	 * Decodes one frame and returns its width and height as decoded.
	 */
	private static Point readVideoSize(Context context, String file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		retriever.setDataSource(file);

		Bitmap frame = retriever.getFrameAtTime();
		int height = frame.getHeight();
		int width = frame.getWidth();
		frame.recycle();

		try {
			retriever.release();
		} catch (IOException e) {

		}
		
		return new Point(width, height);
	}
	
	/**
	 * Example: 6 s at 2500 kbps gives 15,360,000 bytes of frames, 1,920,000 of video and 600,000
	 * of audio. The 17,880,000 total times 1.15 is about 20,562,000 bytes; an extra clip adds 2
	 * MiB before the margin.
	 */
	protected long estimateRequiredSpace(float duration, boolean hasExtraMovie) {
		// Frames, encoded video, extracted audio and extra movie, plus a 15% margin
		return (long)(((long)(FRAME_RATE * duration * 102400f) +
						(long)(getBitrate() * duration * 1024f/8f) +
						(long)(duration * 100000f) +
						(hasExtraMovie ? 2 * 1024 * 1024L : 0L)) * 1.15f); 
	}
	
	/**
	 * Second resolution in the US locale, so two runs in the same second get the same name.
	 */
	public static String generateTimestamp()
	{
		Date d = new Date();
		return new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss", Locale.US).format(d).replace(":", ".");
	}
	
	/**
	 * Zero when the counter was never written.
	 */
	protected int getExitCode9Count() {
		return getPreferences().getInt(EXIT_CODE_9_KEY, 0);
	}
	
	protected SharedPreferences getPreferences() {
		return activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Hook: subclasses may return false to stop failure reports.
	 */
	protected boolean shouldReportErrors()
	{
		return true;
	}
	
	/**
	 * Watermark covering 3% of the frame area, inset by 3% of the smaller side, at the
	 * bottom-right of the displayed frame.
	 */
	protected FFmpegManager.OverlayInput createWatermark(Point outputSize, int rotation)
	{
		return createWatermarkImage(outputSize, rotation, 0.03f, new PointF(0.03f, 0.03f));
	}
	
	/**
	 * Sizes and places the overlay in the displayed orientation, then maps both back to the stored
	 * frame. Example: -90 becomes 270. A 960x540 frame gives a target area of 0.03 * 518400 =
	 * 15552 px², and the bitmap is scaled uniformly to about that area.
	 */
	protected FFmpegManager.OverlayInput createWatermarkImage(Point outputSize, int rotation, float widthPercent, PointF relativeRight)
	{
		if(!watermarkEnabled) {
			return null;
		}
		
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.watermark);
		if(bitmap == null) {
			return null;
		}
		
		// Normalises negative angles into 0..359, so -90 becomes 270.
		int r = (rotation % 360 + 360) % 360;
		RectF rotatedRect = new RectF(0, 0, outputSize.x, outputSize.y);
		Matrix rotateMatrix = null;
		if(r != 0) {
			rotateMatrix = new Matrix();
			rotateMatrix.postRotate(r, rotatedRect.width() / 2f, rotatedRect.height() / 2f);
			// Rotating about the centre swaps width and height for 90 or 270 degrees, so the
			// margins and corner are measured in the displayed frame.
			rotateMatrix.mapRect(rotatedRect);
		}
		
		// Uses the smaller of the two relative margins for both edges.
		float maxMargin = Math.min(relativeRight.x * rotatedRect.width(), relativeRight.y * rotatedRect.height());
		int right = (int)rotatedRect.right - (int)maxMargin;
		int bottom = (int)rotatedRect.bottom - (int)maxMargin;
		
		float targetArea = widthPercent * rotatedRect.width() * rotatedRect.height();
		double scaleSqrt = (double)Math.sqrt(targetArea / (bitmap.getWidth() * bitmap.getHeight()));
		Bitmap overlay = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scaleSqrt), (int)(bitmap.getHeight() * scaleSqrt), true);
		if(overlay == null) {
			return null;
		}
		RectF bounds = new RectF(right - overlay.getWidth(), bottom - overlay.getHeight(), right, bottom);
		if(rotateMatrix != null) {
			Matrix invert = new Matrix();
			rotateMatrix.invert(invert);
			// Maps the displayed-frame corner back into stored-frame coordinates through the
			// inverse rotation.
			invert.mapRect(bounds);
		}
		
		if(r != 0) {
			Matrix resetMatrix = new Matrix();
			// Rotates the overlay by the opposite angle, to match the mapping of its bounds.
			resetMatrix.postRotate(360 - r, overlay.getWidth()/2, overlay.getHeight()/2);
			overlay = Bitmap.createBitmap(overlay, 0, 0, overlay.getWidth(), overlay.getHeight(), resetMatrix, true);
			if(overlay == null) {
				return null;
			}
		}
		
		// The same path is overwritten on every call and is removed with the temp directory.
		File watermarkFile = new File(StoragePaths.getProcessingTempDir(activity), "watermark.png");

		FileOutputStream out = null;
		
		try {
			out = new FileOutputStream(watermarkFile);
			overlay.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch(IOException e) {
			return null;
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch(Exception ex) {
				}
			}
		}

		return new FFmpegManager.OverlayInput(watermarkFile.getAbsolutePath(), (int)bounds.left, (int)bounds.top);
	}
	
	protected void logEnvironment() {
		logSpaceAvailableForOutput();
	}

	protected void logSpaceAvailableForOutput() {
		String spaceAvailable = "info not available";
		try {
			spaceAvailable = String.valueOf(DeviceUtils.getAvailableBytes3(outputFile.getParentFile()));
		} catch (Throwable ex) {
		}
		logger.putCustomData(customDataKey("spaceAvailableForOutput"), spaceAvailable);
	}
	
	protected File createTempDir() {
		File tempDir = new File(StoragePaths.getProcessingTempDir(activity), "videos");
		
		// Remove leftovers
		deleteRecursively(tempDir);
		tempDir.mkdirs();
		
		return tempDir;
	}

	/**
	 * Extracts music up to the given duration and repeats it if it is too short. If extraction
	 * throws, a file of at most 20 MiB is copied into the temp directory and tried again. Larger
	 * files, or a failed copy or retry, rethrow the original exception; the copy is always
	 * deleted.
	 */
	protected File prepareMusicTrack(File musicFile, float duration) {

		if (musicFile == null) {
			return null;
		} else {
			File extractMusicFileResult;
			try {
				extractMusicFileResult = extractMusic(musicFile, duration, "extractMusic");
			} catch (AudioException e) {
				if (musicFile.length() > 20 * 1024 * 1024) {
					throw e;
				}

				File copiedMusicFile = new File(StoragePaths.getProcessingTempDir(activity), "copiedMusicFile.mp4");
				try {
					copyFile(musicFile, copiedMusicFile);
					extractMusicFileResult = extractMusic(copiedMusicFile, duration, "extractMusicCopied");
				} catch(Exception ex) {
					throw e;
				}
				finally {
					copiedMusicFile.delete();
				}
			}

			if (extractMusicFileResult == null) {
				return null;
			}

			// May return the extracted file itself, a new repeated file, or null.
			File preparedMusicFile = buildMusicTrack(extractMusicFileResult, duration);

			// If the uncut music file is not used we delete it
			if (preparedMusicFile != extractMusicFileResult) {
				// Also runs when the result is null, so the extracted file never outlives this
				// call unless it is returned.
				extractMusicFileResult.delete();
			}
			return preparedMusicFile;
		}
	}

	/**
	 * Always extracts from time 0 into extractedMusic.wav, so a later call overwrites an earlier
	 * result. Failure throws AudioException with the exit code.
	 */
	protected File extractMusic(File musicFile, float duration, String customDataKey) {
		File extractedMusicFile = new File(StoragePaths.getProcessingTempDir(activity), "extractedMusic.wav");
		FFmpegManager.ExecutionResult extractMusicResult = FFmpegManager.extractAudioClip(activity, musicFile.getAbsolutePath(), 0, duration, extractedMusicFile.getAbsolutePath(), SAMPLE_RATE, FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener() {
			@Override
			public void onProgress(float progress, float previousTime) {
				musicDuration = progress;
			}
		}));
		Log.i(customDataKey, "extractMusicResult=" + extractMusicResult.getResult() + ", time=" + (extractMusicResult.runningTime * 1000f));
		logger.putCustomData(customDataKey(customDataKey), extractMusicResult);

		if(extractMusicResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
			Log.e(customDataKey, "extractMusicError, log=" + extractMusicResult.output);
			throw new AudioException("Music extraction failed with exitCode=" + extractMusicResult.exitCode);
		}

		return extractedMusicFile;
	}

	/** Prepares source audio before it is mixed with music.
	 *
	 * @param result - extracted audio of the selected part
	 * @return prepared audio, the given file by default
	 */
	protected File prepareSourceAudio(File result) throws SoxException, AudioException {
		// Hook: returns the given file unchanged by default.
		return result;
	}

	/** Builds a music track of at least the sought duration by repeating the extracted music.
	 *
	 * @param musicFile extracted music file
	 * @param soughtDuration - duration of audio file we want to get
	 * @return audio file containing the music track, or null when music duration is unknown
	 */
	protected File buildMusicTrack(File musicFile, float soughtDuration) {
		// Example: sought 10 s with 3 s of music gives ceil(3.33)=4 list entries, concatenated
		// into 12 s in preparedMusic.wav. Music of 9.95 s is within 0.1 s and is returned as is.
		if(musicDuration < 0.1f) {
			return null;
		}
		
		if(soughtDuration - musicDuration < 0.1f) {
			return musicFile;
		}

		int repeat = (int) Math.ceil(soughtDuration / musicDuration);

		File copyFile = writeMusicList(StoragePaths.getProcessingTempDir(activity), musicFile, repeat);
		if (copyFile == null) {
			throw new AudioException("Create music list file failed");
		}

		File extractMusicFileResult = new File(StoragePaths.getProcessingTempDir(activity), "preparedMusic.wav");
		FFmpegManager.ExecutionResult concatResult = FFmpegManager.concatFileList(activity, copyFile, extractMusicFileResult.getAbsolutePath(), null);
		Log.i("test", "prepareExtractedMusic log=" + concatResult.output);
		Log.i("prepareExtractedMusic", "result=" + concatResult.getResult() + ", time=" + (concatResult.runningTime * 1000) + " ms");
		logger.putCustomData(customDataKey("prepareExtractedMusic"), concatResult);
		copyFile.delete();

		if(concatResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
			throw new AudioException("Music concat failed with exitCode=" + concatResult.exitCode);
		}

		return extractMusicFileResult;
	}

	/**
	 * Copies in a single transferTo call; a byte count below the input size, or an IOException
	 * whose message mentions no space left, becomes NoSpaceLeftException. Other IOExceptions pass
	 * through unchanged.
	 */
	protected void copyFile(File inputFile, File outputFile) throws NoSpaceLeftException, IOException {
		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			in = new FileInputStream(inputFile);
			outputFile.getParentFile().mkdirs();
			out = new FileOutputStream(outputFile);

			FileChannel inChannel = in.getChannel();
			FileChannel outChannel = out.getChannel();

			long inSize = inChannel.size();
			long outSize = inChannel.transferTo(0, inSize, outChannel);

			if (inSize != outSize) {
				throw new EditorTask.NoSpaceLeftException("File not copied properly: input size is " + inSize + " bytes, while output size is " + outSize + " bytes.");
			}
		} catch(IOException e) {
			// Lowercased in the US locale so the message match ignores case.
			String message = e.getMessage() != null ? e.getMessage() : "";
			message = message.toLowerCase(Locale.US);

			if (message.contains("no space left on device")) {
				throw new EditorTask.NoSpaceLeftException(e);
			}

			throw e;
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(Exception ex) {
				}
			}

			if(out != null) {
				try {
					out.close();
				} catch(Exception ex) {
				}
			}
		}
	}

	protected String stackTraceToString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Prefixes keys on the single-thread retry so its data does not overwrite the first attempt's
	 * entries.
	 */
	protected String customDataKey(String postfix) {
		return (singleThread ? "singleThread_" : "") + postfix;
	}

	/**
	 * Chooses the Crashlytics-backed or ACRA logger from the application flag.
	 */
	protected AcraLogger createLogger()
	{
		if(((VideoLibraryApp)activity.getApplication()).isFirebaseCrashlyticsEnabled())
		{
			return new CrashlyticsLogger("\nCUSTOMDATA_");
		}
		else {
			return new AcraLogger("\nCUSTOMDATA_");
		}
	}

	protected File audioTempFile() {
		return new File(StoragePaths.getProcessingTempDir(activity), "audio.wav");
	}

	/**
	 * On an I/O error, sets UNKNOWN_ERROR and returns null, so processVideo skips the concat and
	 * finishOutput deletes the output.
	 */
	protected File createPartsListFile(File extraMovFile) {
		File partsListFile = new File(tempDir, "list.txt");
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(partsListFile));
			writeConcatList(writer, extraMovFile);
			writer.flush();
			return partsListFile;
		} catch(IOException ex) {
			Log.e("EditorTask", "making list file has failed", ex);
			logger.putCustomData(customDataKey("createVideosPartsListFile"), stackTraceToString(ex));
			result = Result.UNKNOWN_ERROR;
		} finally {
			try {
				writer.close();
			} catch (Exception e) {}
		}
		return null;
	}

	/**
	 * Accumulates the difference between each reported time and the previous one, then divides by
	 * the duration. For example, with 6 s, reports at 1.5 and 3.0 give 0.25 and 0.5.
	 */
	protected FFmpegManager.LogListener createProgressCallback(final float duration) {
		return FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener() {

			private float lastProgress = 0;

			@Override
			public void onProgress(float progress, float previousTime) {
				lastProgress = lastProgress + progress - previousTime;
				trimProgress = lastProgress / duration;
				publishOverallProgress();

			}
		});
	}

	/**
	 * Returns null when audio is off or extraction fails; success marks the audio stage complete.
	 */
	protected File extractAudio(String inputFile, float start, float duration) {
		File audioFile = null;

		if (audioEnabled){
			audioFile = audioTempFile();
			FFmpegManager.ExecutionResult extractAudioResult = runAudioExtraction(inputFile, start, duration, audioFile);

			Log.i("extractAudio", "extractAudioResult=" + extractAudioResult.getResult());
			logger.putCustomData(customDataKey("extractAudio"), extractAudioResult);

			if(extractAudioResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
				Log.e("extractAudio", "extractAudioError, log=" + extractAudioResult.output);
				return null;
			}
			else{
				onAudioReady();
			}
		}

		return audioFile;
	}

	protected FFmpegManager.ExecutionResult runAudioExtraction(String inputFile, float start, float duration, File audioFile) {
		return FFmpegManager.extractAudioClip(activity, inputFile, start, duration, audioFile.getAbsolutePath(), SAMPLE_RATE, createProgressCallback(duration));
	}

	/**
	 * Hook: subclasses that append an extra clip return true.
	 */
	protected boolean hasExtraMovie() {
		return false;
	}

	protected File findExistingExtraMovie(Point outSize, int rotation)
	{
		return ExtraMovieCreator.getExistingExtraMovie(activity, outSize, rotation);
	}

	/**
	 * Lists parts worker by worker and batch by batch; worker i covers the i-th slice of the
	 * range, so this order follows time. Each worker must have stored its count.
	 */
	protected void writeConcatList(BufferedWriter writer, File extraMovFile) throws IOException {
		for(int i = 0; i < threadCount; i++) {
			int partFramesCount = partFrameCounts.get(i);

			for(int j = 0; j < partFramesCount; j++) {
				writer.write(concatLine(partFilePath(i, j)));
			}
		}

		// The extra movie goes after all parts
		if (extraMovFile != null) {
			writer.write(concatLine(extraMovFile.getAbsolutePath()));
		}
	}

	protected String partFilePath(int i, int j) {
		return new File(tempDir, String.format(Locale.US, OUTPUT_NAME_FORMAT, i, j)).getAbsolutePath();
	}

	/**
	 * Divides by the number of entries present, unlike publishOverallProgress, which divides by
	 * threadCount.
	 */
	protected float averageProgress(Map<Integer, Float> map) {
		return averageOf(map, map.size());
	}

	protected float averageOf(Map<Integer, Float> map, int count) {
		// Iterating a synchronizedMap's values requires holding the map's lock. Missing parts
		// count as zero, for example 3 threads with only part 0 at 0.9 give 0.3.
		synchronized (map) {
			float sum = 0;
			for (Float value : map.values()) {
				sum += value;
			}
			return sum / count;
		}
	}

	/**
	 * One entry in FFmpeg concat list format, with the path in single quotes.
	 */
	protected String concatLine(String path) {
		return "file '" + path + "'\n";
	}

	/**
	 * Lists the same file repeat times, so FFmpeg's concat repeats it; returns null on failure.
	 */
	protected File writeMusicList(File dir, File file, int repeat) {
		File listFile = new File(dir, "musicList.txt");
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(listFile));
			for (int i = 0; i < repeat; ++i) {
				writer.write(concatLine(file.getAbsolutePath()));
			}
			writer.flush();
			return listFile;
		} catch(IOException ex) {
			Log.e("EditorTask", "making music list file has failed", ex);
			logger.putCustomData(customDataKey("createPrepareMusicListFile"), stackTraceToString(ex));
		} finally {
			try {
				writer.close();
			} catch (Exception e) {}
		}
		return null;
	}

	/**
	 * First error wins: later failures, including ones caused by the first, are ignored.
	 */
	protected void recordError(Throwable ex) {
		synchronized (errorLock) {
			if(fatalError == null) {
				fatalError = ex;
			}
		}
	}

	/**
	 * Hook: returning true ends the part quietly instead of failing the task.
	 */
	protected boolean shouldSwallowPartError(Exception ex, int partIndex, final float threadStart, final float threadDuration, float start, float end, Point outSize, float selectedDuration) {
		return false;
	}

	/**
	 * Counts exit code 9 before storing the error.
	 */
	protected void handleExtractionError(BatchFrameDumper.FFmpegException ex) {
		handleExitCode9(ex.executionInfo);
		recordError(ex);
	}

	/**
	 * Encodes one batch of frames into the part file with the chosen filter, frame rate and
	 * bitrate.
	 */
	protected FFmpegManager.ExecutionResult runMakeVideo(int part, float duration, String framePath, String outFilePath) {
		return FFmpegManager.encodeImageSequenceWithFilter(activity, framePath, 1, null, outFilePath, getFrameRateValue(), getBitrate(), filter, createPartProgressCallback(part, duration));
	}

	/**
	 * Adds each time delta divided by duration to this part's entry, so progress builds up across
	 * all of the part's batches. For example, duration 4 and a delta of 1 add 0.25.
	 */
	protected FFmpegManager.LogListener createPartProgressCallback(final int part, final float duration) {
		return FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener() {
			@Override
			public void onProgress(float progress, float previousTime) {
				float lastProgress = progress - previousTime;
				Float mapPartVideoProgress = partAudioProgress.get(part);
				float partVideoProgress = mapPartVideoProgress != null ? mapPartVideoProgress : 0;
				partAudioProgress.put(part, lastProgress / duration + partVideoProgress);
				publishOverallProgress();
			}
		});
	}

	/**
	 * Only exit code 9 counts; the counter is incremented on the first occurrence in each attempt.
	 */
	protected void handleExitCode9(final FFmpegManager.ExecutionResult executionResult) {
		if(executionResult.exitCode == FFMPEG_NO_SPACE_EXIT_CODE)
		{
			synchronized (fallbackLock) {
				if(!ffmpegErrorReported) {
					ffmpegErrorReported = true;
					incrementExitCode9();
				}
			}
		}
	}

	/**
	 * Always logs the result; handleErrors decides whether a failure also sets FFMPEG_ERROR,
	 * checks for lack of space and records a ConcatException.
	 */
	protected FFmpegManager.ExecutionResult runConcatWithLog(File inFile, File audioFile, File outFile, int rotation, String customDataKey, boolean handleErrors) {
		FFmpegManager.ExecutionResult concatResult = runConcat(inFile, audioFile, outFile, rotation);
		Log.i(customDataKey, "concatResult=" + concatResult.getResult());
		logger.putCustomData(customDataKey(customDataKey), concatResult);
		if(concatResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
			Log.e(customDataKey, "concat error, log=" + concatResult.output);
			if(handleErrors) {
				result = Result.FFMPEG_ERROR;
				checkNoSpaceError(concatResult.output);
				recordError(new ConcatException(concatResult.exitCode));
			}
		}
		return concatResult;
	}
	
	// Concatenates to an internal file and saves it to the gallery
	protected boolean concatScoped(File inputFile, File audioInputFile, int rotation) {
		// Concatenate to internal file
		File internalOutFile = StoragePaths.getVideoFile(activity, getOutputExtension());
		// Removes any stale file at the internal path before FFmpeg writes it.
		internalOutFile.delete();
		boolean success = false;
		FFmpegManager.FFmpegResult concatResult = runConcatWithLog(inputFile, audioInputFile, internalOutFile, rotation, "internalConcatInfo", true).getResult();
		if(concatResult == FFmpegManager.FFmpegResult.SUCCESS) {
			String outputFileName = outputFile.getName();

			Uri savedVideoUri = null;
			
			try {
				// A thrown exception is logged and handled like a null Uri.
				savedVideoUri = SaveInternalVideoTask.saveToGallery(activity, internalOutFile, outputFileName, getMimeType());
			} catch (Exception e) {
				Log.e("concatScoped", "save exception", e);
			}

			if (savedVideoUri != null) {
				internalOutFile.delete();
				success = true;
				
				// outputFile takes the gallery path only when one can be resolved; outputUri
				// always gets the gallery Uri.
				String videoFilePath = FileHelper.getPathFromUri(activity, savedVideoUri);
				if(!TextUtils.isEmpty(videoFilePath)) {
					outputFile = new File(videoFilePath);
				}
				
				outputUri = savedVideoUri;
			} else {
				// Gallery save failed, so the internal file becomes the world-readable output and
				// success stays false.
				outputFile.delete();
				outputFile = internalOutFile;
				outputFile.setReadable(true, false);
				outputUri = Uri.fromFile(outputFile);
				useInternalOutput = true;
			}
			
		}
		else {
			internalOutFile.delete();
		}
		return success;
	}
	
	/**
	 * Tries three places in order: a direct concat to outputFile, an internal concat copied to
	 * outputFile, and a copy into the public movies directory; otherwise the internal file is
	 * kept.
	 */
	protected boolean concatLegacy(File inputFile, File audioInputFile, int rotation) {
		// Try to concatenate directly to output file
		boolean success = false;
		// handleErrors is false, so a failed direct attempt does not mark the task failed before
		// the internal attempt.
		FFmpegManager.FFmpegResult concatResult = runConcatWithLog(inputFile, audioInputFile, outputFile, rotation, "concatInfo", false).getResult();
		if(concatResult == FFmpegManager.FFmpegResult.SUCCESS) {
			outputUri = Uri.fromFile(outputFile);
			success = true;
		} else {
			// Concatenate to internal file
			File internalOutFile = StoragePaths.getVideoFile(activity, getOutputExtension());
			internalOutFile.delete();
			concatResult = runConcatWithLog(inputFile, audioInputFile, internalOutFile, rotation, "internalConcatInfo", true).getResult();
			if(concatResult == FFmpegManager.FFmpegResult.SUCCESS) {
				boolean copied = true;
				// Copy the internal file to the output location
				try {
					copyFile(internalOutFile, outputFile);
					internalOutFile.delete();
				} catch (IOException ex) {
					Log.e("internalConcat", "Copying to gallery has failed", ex);
					
					outputFile.delete();
					String timestamp = generateTimestamp();
					// The new name uses the app's movies folder name and a fresh timestamp, and
					// the thumbnail name is changed to match.
					String moviesFolderName = ((VideoLibraryApp) activity.getApplication()).getMoviesFolderName() + "_";
					
					outputFile = new File(StoragePaths.getMoviesDir(), moviesFolderName + timestamp + getOutputExtension());
					File thumbsDir = StoragePaths.getThumbsDir(activity);
		            thumbFile = thumbsDir != null ? new File(thumbsDir, moviesFolderName + timestamp + ".jpg") : null;
					
		            try{
					copyFile(internalOutFile, outputFile);
					internalOutFile.delete();
		            } catch(IOException ex2) {
		            	Log.e("internalConcat", "Copying to public movies directory has failed", ex2);
		            	
						outputFile.delete();
		            	// Both copies failed: the internal file stays as the output, readable by
		            	// others, and success is false.
		            	outputFile = internalOutFile;
						outputFile.setReadable(true, false);
						useInternalOutput = true;
						copied = false;
		            }
				}
				
				outputUri = Uri.fromFile(outputFile);
				success = copied;
			}
			else {
				internalOutFile.delete();
			}
		}
		
		return success;
	}

	/**
	 * Example: enough space, 8 cores, no earlier exit code 9 and 1280x720 input give min(8, 3) =
	 * 3. A 4K input on a device with 1 GB gives 2.
	 */
	protected int calculateThreadCount(float duration, boolean hasExtraMovie) {
		final long neededSpace = estimateRequiredSpace(duration, hasExtraMovie);
		logger.putCustomData(customDataKey("neededSpace"), neededSpace);
		
		final long spaceAvailable = DeviceUtils.getAvailableBytes3(StoragePaths.getFilesDirectory(activity));
		logger.putCustomData(customDataKey("spaceAvailable"), spaceAvailable);
		
		int cores = DeviceUtils.getCpuCoreCount();
		logger.putCustomData(customDataKey("cores"), cores);
		
		final long maxMemory = DeviceUtils.getMaxHeapSize();
		logger.putCustomData(customDataKey("maxMemory"), maxMemory);
		
		final long deviceMemory = DeviceUtils.getTotalMemory(activity);
		logger.putCustomData(customDataKey("deviceMemory"), deviceMemory);
		
		// One thread when the estimate exceeds free space or the selection is under 1 s; an
		// unknown core count is treated as 2.
		if(neededSpace > spaceAvailable || duration < 1) {
			return 1;
		}
		else {
			if(cores <= 0) {
				cores = 2;
			}
			// Limit threads after earlier exit code 9 failures
			if(getExitCode9Count() > 0)
			{
				cores = Math.min(cores, 2);
			}
			// Limit threads for large inputs on devices with less than 1.5 GB of memory
			if(inputSize.x * inputSize.y > 1920 * 1080 && deviceMemory < 1536L * 1024 * 1024)
			{
				cores = Math.min(cores, 2);
			}
			
			// At most 3 threads
			return Math.min(cores, 3);
		}
	}

	/**
	 * Splits the range evenly: 0.2..0.8 with 3 threads gives step 0.2 and parts starting at 0.2,
	 * 0.4 and 0.6. Failures in a worker set UNKNOWN_ERROR and record the error.
	 */
	protected void startPartThreads(final float start, final float end, final Point maxOutputSize, final float movieDuration) {
		final float step = (end - start)/threadCount;
		for(int i = 0; i < threadCount; i++) {
			final int index = i;
			final float partStart = step * i + start;
			workers[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						encodePart(index, partStart, step, start, end, maxOutputSize, movieDuration);
					}
					catch(Throwable ex) {
						Log.e("EditorTask", "Thread exception", ex);
						logger.putCustomData(customDataKey("extractionThread" + index), "Exception: " + stackTraceToString(ex));
						result = Result.UNKNOWN_ERROR;
						recordError(ex);
					}
				}
			});
			workers[i].setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					Log.e("EditorTask", "Thread exception", ex);
					logger.putCustomData(customDataKey("extractionThread" + index), "Exception: " + stackTraceToString(ex));
					result = Result.UNKNOWN_ERROR;
					recordError(ex);
				}
			});
			workers[i].start();
		}
	}

	/**
	 * Repeats dump, notify and encode for each batch until the dumper returns null, then stores
	 * the batch count. The dumper is cleaned up in every case.
	 */
	protected void encodePart(int index, float partStart, float step, float start, float end, Point outSize, float movieDuration) {
		// The part end is clamped to 1 so that float rounding never goes past the end of the
		// movie.
		BatchFrameDumper frameDumper = createFrameDumper(index, partStart, Math.min(1, partStart + step), movieDuration, outSize);
		float durationRange = frameDumper.getDurationRange();
		logger.putCustomData(customDataKey("allTimeToJoin" + index), durationRange);
		
		long startTime = System.nanoTime();

		long videoTime = 0;
		try {
			int frameDumperIndex = 0;
			try {
				while(true) {
					BatchFrameDumper.FrameBatch dumpFirstBatch = frameDumper.dumpFirstBatch();

					if(dumpFirstBatch == null) {
						partFrameCounts.put(index, frameDumperIndex);
						break;
					}
					else {
						logger.putCustomData(customDataKey("batch" + index + "_" + frameDumperIndex), dumpFirstBatch.executionInfo);

						// We inform output listeners that batch has been dumped
						onFrameBatch(dumpFirstBatch, index, frameDumperIndex, durationRange);
					}

					onBatchEncoded(dumpFirstBatch);
					
					FFmpegManager.ExecutionResult executionInfo = runMakeVideo(index, durationRange, getFramePath(dumpFirstBatch), partFilePath(index, frameDumperIndex));
					float makeVideoTime = executionInfo.runningTime;
					Log.e("time", "makeVideoTime=" + makeVideoTime * 1000);
					Log.i("makeVideo", "makeVideoResult=" + executionInfo.getResult());

					logger.putCustomData(customDataKey("makeVideoFromFrames" + index + "_" + frameDumperIndex), executionInfo);

					if(executionInfo.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
						Log.e("makeVideo", "makeVideo error, log=" + executionInfo.output);
						checkNoSpaceError(executionInfo.output);
						throw new MakeVideoException(executionInfo.exitCode);
					}
					
					frameDumperIndex++;
				}
			} catch(BatchFrameDumper.FFmpegException ex) {
				// A dump failure that is not swallowed sets NOT_ENOUGH_MEMORY for lack of space
				// and FFMPEG_ERROR otherwise; the worker ends without storing a batch count.
				boolean swallow = shouldSwallowPartError(ex, index, partStart, step, start, end, outSize, movieDuration);
				if(!swallow) {
					String exceptionClass = ex.getClass().getName();
					Log.e("EditorTask", exceptionClass + ", log=" + ex.executionInfo.output);
					logger.putCustomData(customDataKey("extractionThread" + index), exceptionClass + ", batchInfo: " + ex.executionInfo);
					handleExtractionError(ex);
					if(ex instanceof BatchFrameDumper.NotEnoughSpaceException) {
						result = Result.NOT_ENOUGH_MEMORY;
						
						// We don't send errors that are result of lack of space
						noSpace = true;
					}
					else {
						result = Result.FFMPEG_ERROR;
					}
				}
			} catch(RuntimeException ex) {
				// Covers MakeVideoException as well; it is rethrown to the worker's Runnable,
				// which then sets UNKNOWN_ERROR and records the error.
				boolean swallow = shouldSwallowPartError(ex, index, partStart, step, start, end, outSize, movieDuration);
				if(!swallow) {
					result = Result.FFMPEG_ERROR;
					throw ex;
				}
			}
		} finally {
			// Done dumping frames
			frameDumper.cleanup();
		}
		
		videoTime += (System.nanoTime()-startTime);
		
		long videoTimeMs = videoTime / 1000000;
		Log.e("time", "partVideos" + index + "Time=" + videoTimeMs);
	}

	/**
	 * Each worker gets its own frames_i directory, so parallel dumpers never share frame files.
	 */
	protected BatchFrameDumper createFrameDumper(final int index, float start, float end, float durationRange, Point outSize) {
		File framesDir = new File(StoragePaths.getProcessingTempDir(activity), "frames_" + index);
		framesDir.mkdirs();
		BatchFrameDumper frameDumper = new BatchFrameDumper(activity, inputFile, framesDir, durationRange);
		frameDumper.setFrameRate(FRAME_RATE);
		frameDumper.setRange(start, end);
		frameDumper.setProgressListener(new BatchFrameDumper.FrameProgressListener() {
			@Override
			public void onProgress(float progress, float total) {
				partVideoProgress.put(index, progress/total);
				publishOverallProgress();
			}
		});
		frameDumper.setFrameSize(outSize.x, outSize.y);
		return frameDumper;
	}

	/**
	 * Case-sensitive match on FFmpeg output.
	 */
	protected void checkNoSpaceError(String s) {
		if(s != null && s.contains("No space left on device"))
		{
			noSpace = true;
		}
	}

	/**
	 * Example: weights 0.323, 0.532 and 0.095, dumps half done, encoding and audio done,
	 * frameProgress 0. This gives 0.1615 + 0.532 + 0.095 = 0.7885, published as 788 of 1000.
	 */
	protected void publishOverallProgress() {
		float overallProgress = extraMovieWeight * extraMovieProgress + videoWeight * averageOf(partVideoProgress, threadCount) + audioWeight * averageOf(partAudioProgress, threadCount) + frameWeight * trimProgress;
		publishProgress((int) ((reserveProgress * frameProgress + overallProgress) * maxProgress), maxProgress);
	}

	protected static Point DEFAULT_RESOLUTION = new Point(960, 540);
	protected static final Point HD_RESOLUTION = new Point(1280, 720);

	/* Scales size down, keeping its aspect ratio, so that it fits into maxSize in either orientation. */
	protected Point fitSize(Point size, Point maxSize) {
		// Scales by the tighter of the long-side and short-side ratios, so portrait and landscape
		// use the same bound. Example: 1920x1080 into 960x540 gives 0.5, so 960x540; smaller
		// inputs are unchanged.
		Point result = new Point(size);
		
		final float downscaleMaxDimension = Math.min(Math.max(maxSize.x, maxSize.y) / (float) Math.max(size.x, size.y), Math.min(maxSize.x, maxSize.y) / (float) Math.min(size.x, size.y));
		if(downscaleMaxDimension < 1) {
			result.set((int)(size.x * downscaleMaxDimension), (int)(size.y * downscaleMaxDimension)); 
		}
		
		return result;
	}

	/**
	 * Limits passed to the logger in the constructor.
	 */
	protected final static int MAX_CUSTOM_DATA_LENGTH = 3500;
	protected final static int CUSTOM_DATA_TRUNCATE_LENGTH = 500;
	
	/**
	 * ".mp4" becomes "video/mp4".
	 */
	protected String getMimeType() {
		String extension = getOutputExtension();
		return "video/" + (extension.startsWith(".") ? extension.substring(1) : extension);
	}
	
	/**
	 * Creates the public movies directory as a side effect before logging whether it exists and is
	 * writable.
	 */
	private void logPublicMoviesDirectory() {
		File publicMoviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		if (publicMoviesDir != null) {
			publicMoviesDir.mkdirs();
			logger.putCustomData(customDataKey("publicMoviesDirectoryExists"), publicMoviesDir.exists());
			logger.putCustomData(customDataKey("publicMoviesDirectoryCanWrite"), publicMoviesDir.canWrite());
		}
	}
	
	/**
	 * Logs the state of the output location, then uses MediaStore-style saving on Android 10+ and
	 * direct file output below.
	 */
	protected boolean concatParts(File inputFile, File audioInputFile, int rotation) {
		logger.putCustomData(customDataKey("concatOutputParentExists"), outputFile.getParentFile().exists());
		logger.putCustomData(customDataKey("concatOutputParentCanWrite"), outputFile.getParentFile().canWrite());
		logger.putCustomData(customDataKey("concatExternalStorageState"), Environment.getExternalStorageState());
		
		logPublicMoviesDirectory();
		
		boolean success;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			success = concatScoped(inputFile, audioInputFile, rotation);
		}
		else {
			 success = concatLegacy(inputFile, audioInputFile, rotation);
		}
		return success;
	}

	protected String getTag() {
		return "EditorTask";
	}
	
	/**
	 * Returns false when the activity is not a BaseActivity, in which case nothing is logged.
	 */
	protected boolean logDebug(String message) {
		boolean success = false;
		
		if(activity instanceof BaseActivity) {
			((BaseActivity)activity).getActivityLogger().log(getTag() + ": " + message);
			success = true;
		}
		
		return success;
	}

	/**
	 * Output above 960x540 = 518,400 pixels gets 4000 kbps, for example 1280x720, while 960x540
	 * itself gets 2500. outputSize must already be set.
	 */
	protected int getBitrate() {
		final int normalBitrateKbps = 2500;
		final int hdBitrateKbps = 4000;
		
		final int maxNormalResolution = DEFAULT_RESOLUTION.x * DEFAULT_RESOLUTION.y;
		return outputSize.x * outputSize.y > maxNormalResolution ? hdBitrateKbps : normalBitrateKbps;
	}

	protected String getOutputExtension() {
		return ".mp4";
	}
	
	/**
	 * Reads, increments and commits synchronously; returns whether the commit succeeded.
	 */
	protected boolean incrementExitCode9() {
		int counter = getExitCode9Count();
		counter++;
		return getPreferences().edit().putInt(EXIT_CODE_9_KEY, counter).commit();
	}
}

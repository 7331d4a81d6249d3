package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Extracts frames of a video range into one directory in successive batches sized by free space.
 * Each batch replaces the previous batch's files.
 */
public class BatchFrameDumper {
	public static final long FRAME_SIZE_ESTIMATE_BYTES = 100 * 1024; // approximate frame JPG size
	public static final String FRAME_FILE_PATTERN = "frame%d.jpg";
	
	private static final float MIN_BATCH_DURATION = 3; // sec
	
	private final File videoFile;
	private final float totalDuration;
	private final File framesDir;
	private final Context context;
	private boolean firstFramesDumped = false;
	
	/**
	 * Stays 0 until setRange is called. Without setRange, endTime is 0 and the first batch is
	 * null.
	 */
	private float startTime;
	private float endTime;
	private float durationRange;
	private float frameRate = 25;
	private int frameWidth = -1;
	private int frameHeight = -1;
	private boolean hardwareAccelerated;
	
	private float batchDuration = MIN_BATCH_DURATION;
	
	private DurationEstimator durationEstimator;
	private FrameProgressListener progressListener;
	
	private float progress;
	
	public BatchFrameDumper(Context context, File videoFile) {
		this(context, videoFile, null);
	}
	
	public BatchFrameDumper(Context context, File videoFile, File framesDir) {
		this(context, videoFile, framesDir, -1);
	}
	
	public BatchFrameDumper(Context context, File videoFile, File framesDir, float totalDuration) {
		this.context = context;
		this.videoFile = videoFile;

		// A non-positive duration means it is read from the file's metadata.
		this.totalDuration = totalDuration > 0 ? totalDuration : readVideoDuration();
		this.hardwareAccelerated = FFmpegManager.supportsNoAutorotate(context);

		if(framesDir != null) {
			if(!framesDir.exists() || !framesDir.isDirectory()) {
				throw new IllegalArgumentException("FramesDir does not exist or is not a directory");
			}
			this.framesDir = framesDir;
		} else {
			this.framesDir = createFramesDir();
		}
		// Starts from an empty directory. Files already in a caller-supplied directory are deleted
		// too.
		deleteFrames();
	}
	
	private File createFramesDir() {
		int extensionPos = videoFile.getName().lastIndexOf(".");
		// For example, "clip.mp4" becomes "clip". A name without a dot, or one that starts with
		// its only dot, is kept whole.
		String dirName = extensionPos > 0 ? videoFile.getName().substring(0, extensionPos) : videoFile.getName();
		
		File result = new File(context.getFilesDir(), dirName);
		result.mkdirs();
		return result;
	}
	
	private void deleteFrames() {
		File[] files = framesDir != null ? framesDir.listFiles() : null;
		if(files != null) {
			for(File f: files) {
				f.delete();
			}
		}
	}
	
	private FrameBatch dumpBatch(boolean estimateDuration) throws NotEnoughSpaceException, FFmpegException {
		// Frame numbering restarts for each batch, so the old files must be gone before the count.
		deleteFrames();
		
		if(estimateDuration) {
			// Size the batch by the available space
			batchDuration = estimateBatchDuration();
		}
		// Clamps the batch to the remaining range. Zero or less means the range is exhausted.
		batchDuration = Math.min(batchDuration, endTime - startTime);
		
		// no more batches to dump
		if(batchDuration <= 0) {
			return null;
		} else {
			Log.i("BatchFrameDumper", "batchDuration=" + batchDuration);
		}
		
		FFmpegManager.ExecutionResult executionInfo = FFmpegManager.extractFrames(context, videoFile.getAbsolutePath(), 
				startTime, batchDuration, frameRate, frameWidth, frameHeight, framesDir, 
				FRAME_FILE_PATTERN, hardwareAccelerated, FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener() {
			@Override
			public void onProgress(float value, float previousTime) {
				progress += value - previousTime;
				if(progressListener != null) {
					progressListener.onProgress(progress, getDurationRange());
				}
			}
		}));
		FFmpegManager.FFmpegResult result = executionInfo.getResult();
		if(result == FFmpegManager.FFmpegResult.SUCCESS) {
			int frameCount = countFrames();
			if(frameCount == 0) {
				return null;
			}
			
			// An undecodable last frame is treated as lack of space. The batch is retried once at
			// 3 s, then this throws.
			if(!hasFrameDecoded()) {
				if(batchDuration > MIN_BATCH_DURATION) {
					batchDuration = MIN_BATCH_DURATION;
					return dumpBatch(false);
				} else {
					throw new NotEnoughSpaceException(executionInfo);
				}
			}
			
			// Frames are indexed 1 to frameCount through the %d pattern.
			FrameBatch batch = new FrameBatch(new File(framesDir, FRAME_FILE_PATTERN).getAbsolutePath(), 1, frameCount, executionInfo);
			// Advances only on success, so the retry above re-extracts from the same start.
			startTime += batchDuration;
			return batch;
		} else if(result == FFmpegManager.FFmpegResult.INSTALL_ERROR) {
			// An FFmpeg install failure is treated as lack of space
			throw new NotEnoughSpaceException(executionInfo);
		} else {
			throw new FFmpegException(executionInfo);
		}
	}
	
	private float estimateBatchDuration() {
		// Example: 50 MB / 100 KB = 512 frames. At 25 fps that is 20.48 s, truncated to 20, then
		// kept between 3 s and totalDuration.
		long freeSpace = 50 * 1024 * 1024; // assume we have at least 50MB
		try {
			freeSpace = DeviceUtils.getAvailableBytes3(framesDir);
		} catch(RuntimeException e) {
			// keep the default
		}
		
		long defaultAverageFrameBytes = FRAME_SIZE_ESTIMATE_BYTES;
		DurationEstimator estimator = durationEstimator;
		if(estimator == null) {
			long estimateFrameCount = freeSpace / defaultAverageFrameBytes;
			return Math.min(totalDuration, Math.max(MIN_BATCH_DURATION, (long)(estimateFrameCount/frameRate)));
		} else {
			return estimator.estimate(freeSpace, defaultAverageFrameBytes, frameRate, totalDuration);
		}
	}
	
	private File frameFile(int i) {
		return new File(framesDir, String.format(Locale.US, FRAME_FILE_PATTERN, i));
	}
	
	private int countFrames() {
		String[] frames = framesDir.list();
		return frames != null ? frames.length : 0;
	}
	
	private float readVideoDuration() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoFile.getAbsolutePath());
			// Milliseconds to seconds, for example 12345 becomes 12.345. A missing duration makes
			// parseInt throw.
			float result = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0f;
			return result;
		} finally {
	        try {
				retriever.release();
			} catch (IOException e) {
				// Nothing to do here
			}
		}
	}
	
	private void checkNotStarted() {
		if(firstFramesDumped) {
			throw new IllegalStateException("This method is unavailable once first frames have been dumped");
		}	
	}
	
	private boolean hasFrameDecoded() {
		// Relies on frames numbered 1 to count with nothing else in the directory, so the count
		// names the last frame.
		File frameFile = frameFile(countFrames());
		// Check that the last frame of the set can be decoded
		Bitmap bitmap = BitmapFactory.decodeFile(frameFile.getAbsolutePath());
		if(bitmap != null) {
			bitmap.recycle();
			return true;
		} else {
			return false;
		}
	}
	
	public void cleanup() {
		if(framesDir != null) {
			deleteFrames();
			framesDir.delete();
		}
	}
	
	public FrameBatch dumpFirstBatch() throws NotEnoughSpaceException, FFmpegException {
		// Set before dumping, so the setters stay locked even if this throws.
		firstFramesDumped = true;
		return dumpBatch(true);
	}
	
	public float getDurationRange() {
		return durationRange;
	}
	
	public float getTotalDuration() {
		return totalDuration;
	}
	
	/**
	 * Set another method of estimating batch duration from available bytes and frame rate.
	 * 
	 * @param estimator
	 * @throws IllegalStateException	thrown if invoked after dumpFirstBatch has been called
	 */
	public void setDurationEstimator(DurationEstimator estimator) {
		checkNotStarted();
		this.durationEstimator = estimator;
	}
	
	public void setProgressListener(FrameProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	/**
	 * Set frame rate for extraction.
	 * @param frameRate
	 * @throws IllegalStateException	thrown if invoked after dumpFirstBatch has been called
	 */
	public void setFrameRate(float frameRate) {
		checkNotStarted();
		this.frameRate = frameRate;
	}
	
	/**
	 * Set frame size for extraction.
	 * @param frameWidth
	 * @param frameHeight
	 * @throws IllegalStateException	thrown if invoked after dumpFirstBatch has been called
	 */
	public void setFrameSize(int frameWidth, int frameHeight) {
		checkNotStarted();
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}
	
	/**
	 * Set range of the original video for frame dumping. 
	 * 
	 * @param startPerc minimal percentage of original video to have frame dumped
	 * @param endPerc maximal percentage of original video to have frame dumped
	 * @throws IllegalArgumentException	if startPerc and endPerc are not between 0 and 1 or startPerc > endPerc
	 * @throws IllegalStateException	thrown if invoked after dumpFirstBatch has been called
	 */
	public void setRange(float startPerc, float endPerc) {
		checkNotStarted();
		// Example: for 60 s with 0.25 to 0.75, start is 15, end is 45 and the range is 30.
		if(0 > startPerc || 0 > endPerc || 1 < startPerc || 1 < endPerc || startPerc > endPerc) {
			throw new IllegalArgumentException("Wrong startPerc or endPerc. It should be 0 <= startPerc <= endPerc <= 1f");
		}
		startTime = startPerc * totalDuration;
		endTime = endPerc * totalDuration; 
		durationRange = endTime - startTime;
	}
	
	public interface FrameProgressListener {
		void onProgress(float value, float totalValue);
	}
	
	public static interface DurationEstimator {
		/**
		 * Estimates duration of a frame batch from the specified data.
		 * 
		 * @param availableBytes
		 * @param frameSizeBytes approximate single frame file size
		 * @param frameRate
		 * @param duration total duration of source video
		 * @return value in seconds
		 */
		float estimate(long availableBytes, long frameSizeBytes, float frameRate, float duration);
	}
	
	public class FrameBatch {
		public final String pathPattern;
		public final int startIndex;
		public final int frameCount;
		public final FFmpegManager.ExecutionResult executionInfo;
		
		public FrameBatch(String pathPattern, int startIndex, int frameCount, FFmpegManager.ExecutionResult executionInfo) {
			super();
			this.pathPattern = pathPattern;
			this.startIndex = startIndex;
			this.frameCount = frameCount;
			this.executionInfo = executionInfo;
		}
	}
	
	public class FFmpegException extends Exception {
		private static final long serialVersionUID = 1L;
		public final FFmpegManager.ExecutionResult executionInfo;
		
		public FFmpegException(FFmpegManager.ExecutionResult executionInfo) {
			super();
			this.executionInfo = executionInfo;
		}
	}
	
	public class NotEnoughSpaceException extends FFmpegException {
		private static final long serialVersionUID = 2L;
		
		public NotEnoughSpaceException(FFmpegManager.ExecutionResult executionInfo) {
			super(executionInfo);
		}
	}

}

package com.mobile.bizo.slowmotion;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;

import com.mobile.bizo.videolibrary.CopyVideoTask;
import com.mobile.bizo.videolibrary.FFmpegManager;

import java.io.File;

/**
 * Copies the picked video like CopyVideoTask and also copies its audio track out to
 * SlowMotionVideoEditor.getExtractedAudioFile, for the advanced editor.
 */
public class SlowMotionCopyVideoTask extends CopyVideoTask {

	public static class SlowMotionCopyVideoResult extends CopyVideoTask.CopyVideoResult {
		/**
		 * Null when the video has no audio track that could be copied.
		 */
		public final File audioFile;

		public SlowMotionCopyVideoResult(File videoFile, String orgPath, int durationMs, Float fps, Point resolution, int rotation, File audioFile) {
			super(videoFile, orgPath, durationMs, fps, resolution, rotation);
			this.audioFile = audioFile;
		}
	}

	public SlowMotionCopyVideoTask(Activity activity, String taskName, Uri videoUri, File tempDestFile) {
		super(activity, taskName, videoUri, tempDestFile);
	}

	@Override
	protected CopyVideoResult buildResult(File videoFile, String orgPath, int durationMs, Float fps, Point resolution, int rotation) {
		File audioFile = SlowMotionVideoEditor.getExtractedAudioFile(activity);
		audioFile.delete();
		if (videoFile == null || FFmpegManager.copyAudioStream(activity, videoFile.getAbsolutePath(), audioFile.getAbsolutePath(), null).getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
			audioFile = null;
		}
		return new SlowMotionCopyVideoResult(videoFile, orgPath, durationMs, fps, resolution, rotation, audioFile);
	}
}

/*
 * Routes a picked video into an editor once it has been copied. createCopyTask uses
 * SlowMotionCopyVideoTask, and putVideoExtras forwards its audio file to the frame chooser as the
 * source_audio_filepath extra. When the app supplies an advanced editor, openEditorWithVideo keeps
 * the copy result and shows a non-cancelable dialog whose two buttons open either the simple or
 * the advanced editor with that result; otherwise the superclass opens the editor directly. The
 * extracted audio file at a fixed path is deleted when request 1236 returns and no editor task is
 * running.
 */
package com.mobile.bizo.slowmotion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.mobile.bizo.fastmotion.R;
import com.mobile.bizo.videolibrary.CopyVideoTask;
import com.mobile.bizo.videolibrary.FrameChooser;
import com.mobile.bizo.videolibrary.StoragePaths;
import com.mobile.bizo.videolibrary.VideoEditor;

import java.io.File;

public class SlowMotionVideoEditor extends VideoEditor {
	/**
	 * Holds the method dialog; it stays null until showMethodDialog first runs.
	 */
	protected AlertDialog	progressDialog;

	/**
	 * Opens the copied video in the simple editor, SlowMotionFrameChooser.
	 */
	protected static class SimpleMethodListener implements DialogInterface.OnClickListener {
		protected final SlowMotionVideoEditor activity;
		protected final CopyVideoTask.CopyVideoResult copyVideoResult;

		public SimpleMethodListener(SlowMotionVideoEditor activity, CopyVideoTask.CopyVideoResult copyVideoResult) {
			this.activity = activity;
			this.copyVideoResult = copyVideoResult;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.launchEditor(copyVideoResult.videoFile.getAbsolutePath(), copyVideoResult);
		}
	}

	/**
	 * Opens the copied video in the app's advanced editor.
	 */
	protected static class AdvancedMethodListener implements DialogInterface.OnClickListener {
		protected final SlowMotionVideoEditor activity;
		protected final CopyVideoTask.CopyVideoResult copyVideoResult;

		public AdvancedMethodListener(SlowMotionVideoEditor activity, CopyVideoTask.CopyVideoResult copyVideoResult) {
			this.activity = activity;
			this.copyVideoResult = copyVideoResult;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The editor class comes from the app's getAdvancedEditor, which openEditorWithVideo
			// has already checked is not null before this dialog can appear.
			Intent intent = new Intent(activity, activity.getSlowMotionApp().getAdvancedEditor());
			activity.startEditorActivity(intent, copyVideoResult.videoFile.getAbsolutePath(), copyVideoResult);
		}
	}

	public SlowMotionApp getSlowMotionApp() {
		return (SlowMotionApp) getVideoLibraryApp();
	}

	protected void dismissMethodDialog() {
		// Any throwable is swallowed, including the NullPointerException raised when onDestroy
		// runs before a method dialog was ever shown.
		try {
			progressDialog.dismiss();
		} catch (Throwable t) {
		}
	}

	protected void showMethodDialog() {
		// Copied into a final local so both button listeners keep this result even if copyResult
		// is later replaced.
		final CopyVideoTask.CopyVideoResult savedCopyVideoResult = copyResult;

		// setCancelable(false) means the back key can't close the dialog, so the user leaves it
		// only by choosing one of the two editors.
		progressDialog = new AlertDialog.Builder(this).setTitle(R.string.main_method_dialog_title).setMessage(getString(R.string.main_method_dialog_msg_simple) + "\n" + getString(R.string.main_method_dialog_msg_adv)).setPositiveButton(R.string.main_method_dialog_simple, new SimpleMethodListener(this, savedCopyVideoResult)).setNegativeButton(R.string.main_method_dialog_adv, new AdvancedMethodListener(this, savedCopyVideoResult)).setCancelable(false).create();
		progressDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1236) {
			// Deletion is skipped while FrameChooser's static flag reports a running editor task,
			// since such a task can be given an audio path through the source_audio_filepath
			// extra.
			if (!FrameChooser.isEditorTaskRunning()) {
				getExtractedAudioFile(this).delete();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	

	@Override
	protected void onDestroy() {
		dismissMethodDialog();
		
		super.onDestroy();
	}

	@Override
	protected boolean clearVideo() {
		boolean result = super.clearVideo();

		if (result) {
			// Filter state is reset only when the superclass reports that the video was actually
			// cleared.
			FilterActivity.clearState();
		}

		return result;
	}

	@Override
	protected void openEditorWithVideo(String videoPath, CopyVideoTask.CopyVideoResult copyVideoResult) {
		if (getSlowMotionApp().getAdvancedEditor() == null) {
			super.openEditorWithVideo(videoPath, copyVideoResult);
		} else {
			this.copyResult = copyVideoResult;

			if (videoOverlayView != null) {
				videoOverlayView.setVisibility(View.INVISIBLE);
			}

			showMethodDialog();
		}
	}

	/**
	 * Returns the same path on every call: extractedAudio.m4a inside the files directory from
	 * StoragePaths.
	 */
	public static File getExtractedAudioFile(Context ctx) {
		return new File(StoragePaths.getFilesDirectory(ctx), "extractedAudio.m4a");
	}

	@Override
	protected CopyVideoTask createCopyTask(final Uri videoUri, final File targetFile) {
		return new SlowMotionCopyVideoTask(this, getString(R.string.loading), videoUri, targetFile);
	}

	@Override
	protected void putVideoExtras(Intent frameChooserIntent, String videoPath, CopyVideoTask.CopyVideoResult copyVideoResult) {
		super.putVideoExtras(frameChooserIntent, videoPath, copyVideoResult);
		// The cast relies on createCopyTask having made a SlowMotionCopyVideoTask, whose result is
		// a SlowMotionCopyVideoResult.
		File audioFile = ((SlowMotionCopyVideoTask.SlowMotionCopyVideoResult) copyVideoResult).audioFile;

		// A missing audio file becomes an empty string, which the frame chooser passes on
		// unchanged.
		frameChooserIntent.putExtra("source_audio_filepath", audioFile != null ? audioFile.getAbsolutePath() : "");
	}
}

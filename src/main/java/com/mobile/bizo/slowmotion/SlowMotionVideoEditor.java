package com.mobile.bizo.slowmotion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.mobile.bizo.fastmotion.R;
import com.mobile.bizo.videolibrary.CopyVideoTask$CopyVideoResult;
import com.mobile.bizo.videolibrary.FrameChooser;
import com.mobile.bizo.videolibrary.LoadVideoTask;
import com.mobile.bizo.videolibrary.StorageUtils;
import com.mobile.bizo.videolibrary.VideoEditor;

import java.io.File;

public class SlowMotionVideoEditor extends VideoEditor {
	protected AlertDialog	progressDialog;

	public SlowMotionApp getSlowMotionApp() {
		return (SlowMotionApp) getApp();
	}

	protected void dismissMethodDialog() {
		try {
			// Any failure is ignored, including progressDialog still being null when the dialog
			// was never shown.
			progressDialog.dismiss();
		} catch (Throwable t) {
		}
	}

	protected void showMethodDialog() {
		// The result is captured now, so both buttons act on this copy even if the field is
		// replaced later.
		final CopyVideoTask$CopyVideoResult savedCopyVideoResult = copyVideoResult;

		// The dialog cannot be cancelled, so the user must pick one of the two methods.
		progressDialog = new AlertDialog.Builder(this).setTitle(R.string.main_method_dialog_title).setMessage(getString(R.string.main_method_dialog_msg_simple) + "\n" + getString(R.string.main_method_dialog_msg_adv)).setPositiveButton(R.string.main_method_dialog_simple, new SimpleMethodListener(this, savedCopyVideoResult)).setNegativeButton(R.string.main_method_dialog_adv, new AdvancedMethodListener(this, savedCopyVideoResult)).setCancelable(false).create();
		progressDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1236) {
			// The extracted audio is kept while a save is still running.
			if (!FrameChooser.isSaving()) {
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

		// Filter state is cleared only when the superclass actually cleared the video.
		if (result) {
			FilterActivity.clearState();
		}

		return result;
	}

	@Override
	protected void onVideoCopied(String videoPath, CopyVideoTask$CopyVideoResult copyVideoResult) {
		// Without an advanced editor, the default flow runs. Otherwise the main view is hidden and
		// the user chooses a method.
		if (getSlowMotionApp().getAdvancedEditor() == null) {
			super.onVideoCopied(videoPath, copyVideoResult);
		} else {
			this.copyVideoResult = copyVideoResult;

			if (mainView != null) {
				mainView.setVisibility(View.INVISIBLE);
			}

			showMethodDialog();
		}
	}

	public static File getExtractedAudioFile(Context ctx) {
		// The name is fixed, so each extraction overwrites the previous file.
		return new File(StorageUtils.getWorkingDir(ctx), "extractedAudio.m4a");
	}

	@Override
	protected LoadVideoTask createLoadVideoTask(final Uri videoUri, final File targetFile) {
		return new SlowMotionLoadVideoTask(this, getString(R.string.loading), videoUri, targetFile);
	}

	@Override
	protected void fillFrameChooserIntent(Intent frameChooserIntent, String videoPath, CopyVideoTask$CopyVideoResult copyVideoResult) {
		super.fillFrameChooserIntent(frameChooserIntent, videoPath, copyVideoResult);
		// This cast assumes the copy task produced a slow-motion result. A missing audio file
		// becomes an empty path.
		File audioFile = ((SlowMotionCopyVideoTask$SlowMotionCopyVideoResult) copyVideoResult).audioFile;

		frameChooserIntent.putExtra("source_audio_filepath", audioFile != null ? audioFile.getAbsolutePath() : "");
	}
}

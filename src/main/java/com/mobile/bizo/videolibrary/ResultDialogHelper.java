package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * The dialog shown after a save: it offers to play the saved video, which opens in the app's
 * player for a result with the request code given in prepareDialog.
 */
public class ResultDialogHelper {
	protected Uri outputUri;
	protected boolean internalVideo;
	protected File thumbFile;
	protected Activity activity;
	protected int requestCode;
	protected AlertDialog dialog;

	/**
	 * The saved video, shown by the next dialog: whether it stayed in the app's own storage, and
	 * its thumbnail (may be null).
	 */
	public void setOutput(Uri outputUri, boolean internalVideo, File thumbFile) {
		this.outputUri = outputUri;
		this.internalVideo = internalVideo;
		this.thumbFile = thumbFile;
	}

	/**
	 * The options dialog, if showing, is closed, since the save it started is done.
	 */
	public Dialog createDialog(Activity activity, FilterOptionsDialog filterDialog) {
		if (filterDialog != null && filterDialog.isShowing()) {
			filterDialog.dismiss();
		}
		dialog = new AlertDialog.Builder(activity)
				.setMessage(R.string.result_dialog_message)
				.setPositiveButton(R.string.result_dialog_play, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						playOutput();
					}
				})
				.setNegativeButton(android.R.string.ok, null)
				.create();
		return dialog;
	}

	public void prepareDialog(Activity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	/**
	 * Back from the player; the saved video stays as it is.
	 */
	public void onActivityResult(Activity activity, int resultCode, Intent data) {
		this.activity = activity;
	}

	public void onPause() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void onDestroy() {
		onPause();
		dialog = null;
		activity = null;
	}

	protected void playOutput() {
		if (activity == null || outputUri == null) {
			return;
		}
		Intent intent = ((VideoLibraryApp) activity.getApplication()).createPlayerIntent();
		VideoPlayer.fillIntent(intent, outputUri, internalVideo, thumbFile != null ? thumbFile.getAbsolutePath() : null);
		activity.startActivityForResult(intent, requestCode);
	}
}

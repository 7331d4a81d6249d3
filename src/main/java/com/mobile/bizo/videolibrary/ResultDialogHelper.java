package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The dialog shown after a save: it offers to play the saved video, which is opened for a result
 * with the request code given in prepareDialog.
 */
public class ResultDialogHelper {
	protected Uri outputUri;
	protected Activity activity;
	protected int requestCode;
	protected AlertDialog dialog;

	/**
	 * The saved video, shown by the next dialog.
	 */
	public void setOutput(Uri outputUri) {
		this.outputUri = outputUri;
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
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(outputUri, "video/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.no_activity_found, Toast.LENGTH_SHORT).show();
		}
	}
}

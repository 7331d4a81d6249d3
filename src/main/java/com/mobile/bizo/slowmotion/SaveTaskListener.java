package com.mobile.bizo.slowmotion;

import android.view.Surface;
import android.widget.Toast;

import com.mobile.bizo.fastmotion.R;
import com.mobile.bizo.fastmotion.SaveEditorTask;
import com.mobile.bizo.key.CopyVideoOutcome;
import com.mobile.bizo.key.TaskCallback;

/**
 * Follows the save: the progress shows while it runs; at the end the result dialog opens on
 * success, a message tells of a failure, and the preview is prepared again.
 */
class SaveTaskListener implements TaskCallback {
	final FilterActivity activity;

	SaveTaskListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTaskStarted() {
		activity.unlockManager.showProgress(activity.getString(R.string.strProcessing), 0);
	}

	@Override
	public void onTaskProgress(String message, Integer progress) {
	}

	@Override
	public void onTaskFinished(CopyVideoOutcome outcome) {
		FilterActivity.saveTask = null;
		if (outcome != null && outcome.isSuccessful()) {
			if (outcome.getResult() instanceof SaveEditorTask.OutputSpec) {
				SaveEditorTask.OutputSpec output = (SaveEditorTask.OutputSpec) outcome.getResult();
				activity.resultHelper.setOutput(output.uri, output.enabled, output.file);
			}
			activity.showDialog(FilterActivity.DIALOG_PROGRESS);
		} else if (outcome != null) {
			Toast.makeText(activity, R.string.filter_save_failed, Toast.LENGTH_LONG).show();
		}
		Surface surface = activity.surfaceView.getHolder().getSurface();
		if (surface != null && surface.isValid()) {
			activity.prepareVideoPlayer(surface);
		}
		activity.updateInfo();
	}
}

/*
 * Pauses the preview and refreshes the info line before the save options dialog opens.
 */
package com.mobile.bizo.slowmotion;

import android.view.View;

/**
 * Pauses the preview and opens the save options.
 */
class SaveClickListener implements View.OnClickListener {
	final FilterActivity activity;

	SaveClickListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.pauseVideo(false);
		activity.updateInfo();
		activity.showDialog(FilterActivity.DIALOG_FILTER_OPTIONS);
	}
}

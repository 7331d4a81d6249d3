package com.mobile.bizo.slowmotion;

import android.view.View;

/**
 * Adds a point to the tempo curve at the seek position.
 */
class AddPointClickListener implements View.OnClickListener {
	final FilterActivity activity;

	AddPointClickListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.tempoView.selectPointAtSeekPos()) {
			activity.tempoChanged = true;
		}
		activity.hideAddPointButton();
		activity.updateInfo();
	}
}

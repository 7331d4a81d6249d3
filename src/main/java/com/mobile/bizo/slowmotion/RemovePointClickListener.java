/*
 * Removes the offered point from the tempo curve and marks the tempo as changed only if the
 * removal succeeded; the remove button is hidden either way.
 */
package com.mobile.bizo.slowmotion;

import android.view.View;

/**
 * Removes the point the remove button was offered for.
 */
class RemovePointClickListener implements View.OnClickListener {
	final FilterActivity activity;

	RemovePointClickListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.touchPoint != null && activity.tempoView.removePoint(activity.touchPoint)) {
			activity.tempoChanged = true;
		}
		activity.hideRemovePointButton();
		activity.updateInfo();
	}
}

package com.mobile.bizo.slowmotion;

import android.graphics.PointF;

/**
 * A long press on a middle point offers the remove button above it.
 */
class RemovePointListener implements TempoView.RemovePointListener {
	final FilterActivity activity;

	RemovePointListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRemovePointRequested(TempoView view, PointF point) {
		activity.pauseVideo(false);
		activity.showRemovePointButton();
		activity.touchPoint = point;
		activity.positionRemoveButton();
		activity.updateInfo();
	}
}

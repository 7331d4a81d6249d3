package com.mobile.bizo.slowmotion;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A tap on the preview pauses it when playing and plays it when paused.
 */
class SurfaceGestureListener extends GestureDetector.SimpleOnGestureListener {
	final FilterActivity activity;

	SurfaceGestureListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (activity.previewPlaying) {
			activity.pauseVideo(false);
			activity.pausedByUser = true;
		} else {
			activity.pausedByUser = false;
			activity.startPlayback();
		}
		activity.updateInfo();
		return true;
	}
}

/*
 * Passes every touch on the preview surface to the gesture detector and returns its result as
 * whether the touch was consumed; a false result leaves the event to the view's own touch
 * handling.
 */
package com.mobile.bizo.slowmotion;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

/**
 * Hands the preview's touches to its gesture detector.
 */
class SurfaceTouchListener implements View.OnTouchListener {
	final FilterActivity activity;
	final GestureDetectorCompat gestureDetector;

	SurfaceTouchListener(FilterActivity activity, GestureDetectorCompat gestureDetector) {
		this.activity = activity;
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
}

package com.mobile.bizo.slowmotion;

import android.graphics.PointF;

/**
 * Runs when a press on the tempo view is held without moving: a middle point under the finger is
 * offered for removal through the view's RemovePointListener.
 */
class LongPressRunnable implements Runnable {
	final TempoView view;

	LongPressRunnable(TempoView view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (!view.longPressArmed) {
			return;
		}
		view.longPressArmed = false;
		PointF point = view.findPointAt(view.lastTouchPoint.x, view.lastTouchPoint.y);
		if (point != null && view.data.isMiddlePoint(point) && view.removePointListener != null) {
			view.removePointListener.onRemovePointRequested(view, point);
		}
	}
}

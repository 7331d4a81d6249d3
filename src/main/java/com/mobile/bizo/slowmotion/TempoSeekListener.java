package com.mobile.bizo.slowmotion;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches anywhere on the tempo container go to the tempo view, in its own coordinates, so the
 * margins around it work as part of it.
 */
class TempoSeekListener implements View.OnTouchListener {
	final FilterActivity activity;

	TempoSeekListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		TempoView tempoView = activity.tempoView;
		MotionEvent viewEvent = MotionEvent.obtain(event);
		viewEvent.offsetLocation(-tempoView.getLeft(), -tempoView.getTop() + activity.touchOffset);
		boolean result = tempoView.onTouchEvent(viewEvent);
		viewEvent.recycle();
		return result;
	}
}

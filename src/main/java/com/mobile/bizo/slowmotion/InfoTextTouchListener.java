package com.mobile.bizo.slowmotion;

import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps touches on the info line from reaching the preview below it.
 */
class InfoTextTouchListener implements View.OnTouchListener {
	final FilterActivity activity;

	InfoTextTouchListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}

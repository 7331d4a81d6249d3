package com.mobile.bizo.slowmotion;

import android.view.MotionEvent;
import android.view.View;

/**
 * While the tutorial shows, touches stop at it instead of reaching the editor below.
 */
class TutorialContainerTouchListener implements View.OnTouchListener {
	final FilterActivity activity;

	TutorialContainerTouchListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}

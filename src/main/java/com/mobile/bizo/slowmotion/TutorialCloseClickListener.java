/*
 * Closes the tutorial through FilterActivity.hideTutorial on a click, whichever page is showing.
 */
package com.mobile.bizo.slowmotion;

import android.view.View;

class TutorialCloseClickListener implements View.OnClickListener {
	final FilterActivity activity;

	TutorialCloseClickListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.hideTutorial();
	}
}

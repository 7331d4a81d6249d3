/*
 * Opens the tutorial through FilterActivity.showTutorial when the view it is set on is clicked.
 */
package com.mobile.bizo.slowmotion;

import android.view.View;

class TutorialClickListener implements View.OnClickListener {
	final FilterActivity activity;

	TutorialClickListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showTutorial();
	}
}

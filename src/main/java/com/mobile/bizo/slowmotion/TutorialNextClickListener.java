package com.mobile.bizo.slowmotion;

import android.view.View;

/**
 * Goes to the next tutorial page; on the last page it closes the tutorial.
 */
class TutorialNextClickListener implements View.OnClickListener {
	final FilterActivity activity;

	TutorialNextClickListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		int next = activity.tutorialPager.getCurrentItem() + 1;
		if (activity.tutorialPager.getAdapter() != null && next < activity.tutorialPager.getAdapter().getCount()) {
			activity.tutorialPager.setCurrentItem(next, true);
		} else {
			activity.hideTutorial();
		}
	}
}

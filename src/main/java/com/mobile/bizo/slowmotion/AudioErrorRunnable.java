package com.mobile.bizo.slowmotion;

import android.widget.Toast;

import com.mobile.bizo.fastmotion.R;

/**
 * Tells the user the clip's audio could not be used.
 */
class AudioErrorRunnable implements Runnable {
	final FilterActivity activity;

	AudioErrorRunnable(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (!activity.isFinishing()) {
			Toast.makeText(activity, R.string.audio_problem, Toast.LENGTH_LONG).show();
		}
	}
}

package com.mobile.bizo.slowmotion;

import android.view.Choreographer;

/**
 * Set on FilterActivity once its player is ready: on every display frame while the preview
 * plays, the playback speed follows the tempo curve at the seek position. It stops when the
 * activity drops it or sets another hook.
 */
class ChoreographerHook implements Choreographer.FrameCallback {
	final FilterActivity activity;

	ChoreographerHook(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void doFrame(long frameTimeNanos) {
		if (activity.choreographerHook != this || activity.isFinishing()) {
			return;
		}
		if (activity.previewPlaying && activity.tempoData != null) {
			float speed = activity.tempoData.valueAt(activity.tempoView.getSeekPos());
			if (Math.abs(speed - activity.playbackSpeed) > 0.01f) {
				activity.playbackSpeed = speed;
				activity.setPlaybackSpeed(speed);
			}
		}
		Choreographer.getInstance().postFrameCallback(this);
	}
}

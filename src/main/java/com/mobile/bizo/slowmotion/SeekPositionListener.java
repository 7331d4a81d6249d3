package com.mobile.bizo.slowmotion;

import net.protyposis.android.mediaplayer.MediaPlayer.SeekMode;

/**
 * Dragging along the tempo view seeks the preview: quickly to sync frames while dragging, then to
 * the exact frame when exact seeking is required. Lifting the finger pauses or plays the preview
 * (updateAfterSeek), unless the remove button is being offered.
 */
class SeekPositionListener implements TempoView.SeekListener {
	final FilterActivity activity;

	SeekPositionListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSeekStarted(TempoView view) {
		activity.hideAddPointButton();
		activity.seekPending = true;
	}

	@Override
	public void onSeekChanged(TempoView view, float pos) {
		activity.seekPending = true;
		activity.lastSeekTime = (long) (pos * activity.videoDuration);
		activity.videoCurrentTime.set(activity.lastSeekTime);
		activity.seekVideo(pos, SeekMode.FAST_TO_CLOSEST_SYNC);
		activity.updateInfo();
	}

	@Override
	public void onSeekFinished(TempoView view) {
		float pos = view.getSeekPos();
		activity.lastSeekTime = (long) (pos * activity.videoDuration);
		activity.videoCurrentTime.set(activity.lastSeekTime);
		activity.seekInProgress = true;
		activity.seekVideo(pos, activity.seekExactModeRequired ? SeekMode.PRECISE : SeekMode.FAST_TO_CLOSEST_SYNC);
		activity.syncAudioPosition(true);
		if (activity.touchPoint == null) {
			activity.updateAfterSeek();
		}
	}
}

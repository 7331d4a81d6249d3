package com.mobile.bizo.slowmotion;

import net.protyposis.android.mediaplayer.MediaPlayer;

/**
 * At the end of the clip the preview and its audio stop.
 */
class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
	final FilterActivity activity;

	PlayerCompletionListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		activity.previewPlaying = false;
		activity.pausedByUser = false;
		activity.audioPlayer.pause();
		activity.updateInfo();
	}
}

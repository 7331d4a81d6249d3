package com.mobile.bizo.slowmotion;

import net.protyposis.android.mediaplayer.MediaPlayer;

/**
 * After a seek the audio is moved to the video's position if the preview plays.
 */
class PlayerSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
	final FilterActivity activity;

	PlayerSeekCompleteListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		activity.playerSeekPending = false;
		if (activity.previewPlaying) {
			activity.syncAudioPosition(true);
		}
	}
}

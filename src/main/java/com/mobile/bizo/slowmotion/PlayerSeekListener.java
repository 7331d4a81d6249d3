package com.mobile.bizo.slowmotion;

import net.protyposis.android.mediaplayer.MediaPlayer;

/**
 * Marks a seek of the player as started.
 */
class PlayerSeekListener implements MediaPlayer.OnSeekListener {
	final FilterActivity activity;

	PlayerSeekListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSeek(MediaPlayer mp) {
		activity.playerSeekPending = true;
	}
}

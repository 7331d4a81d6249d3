/*
 * Turns a preview player error into an exception that carries the what and extra codes, and hands
 * it to FilterActivity.handleVideoPlayerError.
 */
package com.mobile.bizo.slowmotion;

import net.protyposis.android.mediaplayer.MediaPlayer;

class PlayerErrorListener implements MediaPlayer.OnErrorListener {
	final FilterActivity activity;

	PlayerErrorListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		activity.handleVideoPlayerError(new Exception("Video player error, what=" + what + ", extra=" + extra));
		return true;
	}
}

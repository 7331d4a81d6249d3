/*
 * Position, speed and audio are all set from videoCurrentTime, so a player that is prepared again
 * resumes where the last one stopped.
 */
package com.mobile.bizo.slowmotion;

import android.view.Choreographer;

import net.protyposis.android.mediaplayer.MediaPlayer;

/**
 * The preview player is ready: its duration and the video's size are taken, it is moved to the
 * kept position, the frame hooks start, and playback resumes if it should.
 */
class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
	final FilterActivity activity;

	PlayerPreparedListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player that has since been replaced are ignored.
		if (mp != activity.videoPlayer) {
			return;
		}
		activity.logDebug("onPrepared");
		activity.videoPlayerPreparing = false;
		activity.videoPlayerReady = true;
		activity.videoDuration = mp.getDuration();
		// The video size is read only once; readVideoInfo is tried only when probeVideoInfo
		// returns null, and the relayout lets the surface take the video's aspect ratio.
		if (activity.videoInfo == null) {
			activity.videoInfo = activity.probeVideoInfo(activity.videoFilePath);
			if (activity.videoInfo == null) {
				activity.videoInfo = activity.readVideoInfo(activity.videoFilePath);
			}
			activity.surfaceView.requestLayout();
		}
		mp.seekTo((int) activity.videoCurrentTime.get());
		// The seek position is a fraction of the duration, e.g. 3000 ms of 12000 ms gives 0.25; a
		// zero duration gives 0.
		activity.tempoView.setSeekPos(activity.videoDuration > 0 ? (float) activity.videoCurrentTime.get() / activity.videoDuration : 0f);
		activity.playbackSpeed = activity.tempoData.valueAt(activity.tempoView.getSeekPos());
		activity.setPlaybackSpeed(activity.playbackSpeed);
		activity.syncAudioPosition(true);

		// The frame callbacks are posted only while no ChoreographerHook is set, so preparing
		// again does not post them twice.
		if (activity.choreographerHook == null) {
			activity.choreographerHook = new ChoreographerHook(activity);
			Choreographer.getInstance().postFrameCallback(activity.choreographerHook);
			Choreographer.getInstance().postFrameCallback(activity.frameCallback);
		}
		if (activity.resumeVideoOnResume && activity.tutorialContainer.getVisibility() != android.view.View.VISIBLE) {
			activity.startPlayback();
		}
		activity.updateInfo();
	}
}

package com.mobile.bizo.slowmotion;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import com.mobile.bizo.common.Log;

/**
 * Plays the clip's extracted audio next to the muted video preview. Positions are fractions of
 * the audio's length. Without an audio file, or when it can't be opened, every call does nothing.
 */
public class AudioPlayer {
	private static final String TAG = "AudioPlayer";

	protected MediaPlayer player;
	protected float speed = 1f;
	protected boolean playing;

	public AudioPlayer(Context context, String audioFilePath) {
		if (audioFilePath != null) {
			try {
				player = new MediaPlayer();
				player.setDataSource(audioFilePath);
				player.prepare();
			} catch (Exception e) {
				Log.e(TAG, "Preparing audio has failed", e);
				if (player != null) {
					player.release();
				}
				player = null;
			}
		}
	}

	/**
	 * Kept for the next start while paused, since a speed given to a paused MediaPlayer starts it.
	 */
	public void setSpeed(float speed) {
		this.speed = speed;
		if (player != null && playing) {
			applySpeed();
		}
	}

	public void start() {
		if (player != null) {
			player.start();
			playing = true;
			applySpeed();
		}
	}

	public void pause() {
		if (player != null && playing) {
			player.pause();
			playing = false;
		}
	}

	public void release() {
		if (player != null) {
			player.release();
			player = null;
			playing = false;
		}
	}

	/**
	 * 0 without audio; e.g. 5000 ms into a 20000 ms file gives 0.25.
	 */
	public double getPosition() {
		if (player == null || player.getDuration() <= 0) {
			return 0;
		}
		return player.getCurrentPosition() / (double) player.getDuration();
	}

	public void seekTo(double position) {
		if (player != null) {
			player.seekTo((int) (position * player.getDuration()));
		}
	}

	protected void applySpeed() {
		try {
			PlaybackParams params = player.getPlaybackParams();
			player.setPlaybackParams(params.setSpeed(speed));
		} catch (Exception e) {
			Log.e(TAG, "Setting audio speed has failed", e);
		}
	}
}

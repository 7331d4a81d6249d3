package com.mobile.bizo.fastmotion;

import T0.G_2;
import T0.I_2;
import T0.N;
import T0.O_2;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.audio.n_2;
import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Ends a stretch job. On error or end of playback it releases the player and sets the values
 * stretchAudioPart waits on.
 */
class PlaybackListener implements I_2.a_2 {
    final AudioStretchJob job;
    final n_2 player;
    final N exoPlayer;

    PlaybackListener(AudioStretchJob job, n_2 player, N exoPlayer) {
        this.job = job;
        this.player = player;
        this.exoPlayer = exoPlayer;
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Not needed
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Not needed
    }

    @Override
    public void onPlaybackParametersChanged(G_2 playbackParameters) {
        // Not needed
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        // Not needed
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // A non-null error alone ends the wait in stretchAudioPart, which then reports a stretch
        // failure.
        job.error.set(error);
        exoPlayer.release();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // 4: playback has ended
        if (playbackState == 4) {
            job.progress.set(1f);
            job.durationOut.set(player.e());
            exoPlayer.release();
            // finished is set last, so the waiting thread sees progress and durationOut already
            // written when it exits.
            job.finished.set(true);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Not needed
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Not needed
    }

    @Override
    public void onSeekProcessed() {
        // Not needed
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // Not needed
    }

    @Override
    @Deprecated
    public void onTimelineChanged(O_2 timeline, Object manifest, int reason) {
        // Not needed
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, B1.b_2 trackSelections) {
        // Not needed
    }
}

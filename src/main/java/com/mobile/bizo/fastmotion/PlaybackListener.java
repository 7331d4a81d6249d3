/*
 * Watches the muted player that a stretch job drives, and turns its end or its failure into the
 * job's shared results. Only the error callback and the state-change callback act; the others are
 * empty. On an error it stores the exception and releases the player. When playback ends it writes
 * full progress and the sink's output duration, releases the player, and only then sets the
 * finished flag, so a poller that sees finished can already read the duration.
 */
package com.mobile.bizo.fastmotion;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.TempoRampAudioSink;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

class PlaybackListener implements Player.EventListener {
    final AudioStretchJob job;
    final TempoRampAudioSink player;
    final SimpleExoPlayer exoPlayer;

    PlaybackListener(AudioStretchJob job, TempoRampAudioSink player, SimpleExoPlayer exoPlayer) {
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
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Not needed
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        // Not needed
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The caller's wait loop stops as soon as error is non-null. Finished stays false, so the
        // caller treats the stretch as failed.
        job.error.set(error);
        exoPlayer.release();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // 4: playback has ended
        if (playbackState == 4) {
            job.progress.set(1f);
            job.durationOut.set(player.getOutputDuration());
            // The player is released before finished is set, so it is already torn down when the
            // waiting thread goes on to read the output directory.
            exoPlayer.release();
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
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // Not needed
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Not needed
    }
}

/*
 * Wraps one ExoPlayer instance that plays a single EpidemicTrack at a time and reports to one
 * PlayerListener. setTrack is the central step: it stops playback, swaps currentTrack, fires
 * onTrackChanged and asks the track to build its MediaSource, which is prepared only if that track
 * is still current when the source arrives. Player events are mapped back onto the listener, and
 * both the end of playback and an error clear the track through setTrack(null). stop and destroy
 * release the player and restart builds a new one; destroy also drops context, so no further
 * sources are requested.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.mobile.bizo.videolibrary.VideoLibraryApp;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public class EpidemicPlayer {

    /**
     * Must be the VideoLibraryApp instance, because getServerManager and
     * EpidemicTrack.prepareSource cast it; it is null after destroy.
     */
    protected Context context;

    protected ExoPlayer player;

    /**
     * Holds the source last delivered for currentTrack; it is cleared on every setTrack, so it
     * never belongs to an earlier track.
     */
    protected MediaSource mediaSource;

    protected EpidemicTrack currentTrack;

    protected PlayerListener listener;

    public EpidemicPlayer(Context context) {
        this.context = context;
        initPlayer();
    }

    /**
     * Builds a player only when none exists, so calling it again, as restart does, has no effect
     * while a player is alive.
     */
    protected void initPlayer() {
        if (player == null) {
            SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();
            player.addListener(new Player.EventListener() {
                @Override
                @Deprecated
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int state) {
                    // 3: ready, 4: ended
                    if (listener != null && currentTrack != null) {
                        // playing is true only when the player is ready and set to play;
                        // buffering, idle and ended states, or a paused ready state, all report
                        // false.
                        listener.onPlaybackStateChanged(currentTrack, state == 3 && playWhenReady, null);
                    }
                    // Clearing the track at the end fires onTrackChanged(track, null), so
                    // listeners see finished playback as the track being deselected.
                    if (state == 4) {
                        if (currentTrack != null) {
                            setTrack(null);
                        }
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    if (listener != null && currentTrack != null) {
                        listener.onPlaybackStateChanged(currentTrack, false, error);
                    }
                    // Runs even without a listener, so the failed track is dropped and the player
                    // is stopped.
                    setTrack(null);
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                @Override
                public void onSeekProcessed() {
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                }

                @Override
                public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
                }

            });
            this.player = player;
        }
    }

    public EpidemicTrack getCurrentTrack() {
        return currentTrack;
    }

    public long getDuration() {
        // Returns -1 when there is no player or no track. Math.max also floors an unknown
        // (C.TIME_UNSET) or any more negative duration to -1.
        return Math.max(player != null && currentTrack != null ? ((BasePlayer) player).getDuration() : -1L, -1L);
    }

    public PlayerListener getListener() {
        return listener;
    }

    protected EpidemicMusicManager getServerManager() {
        return ((VideoLibraryApp) context).getEpidemicSoundHelper();
    }

    public void destroy() {
        releasePlayer();
        listener = null;
        context = null;
    }

    public void restart() {
        initPlayer();
    }

    public void stop() {
        releasePlayer();
    }

    public void setTrack(EpidemicTrack track) {
        // Order matters: currentTrack is replaced before the load starts, so a callback for an
        // older track fails the track == currentTrack check below and is ignored.
        EpidemicTrack oldTrack = currentTrack;

        currentTrack = track;
        mediaSource = null;

        if (player != null) {
            ((BasePlayer) player).stop(false);
        }
        if (listener != null) {
            listener.onTrackChanged(oldTrack, track);
        }
        // No load starts when the track is null, when it is a PlaceholderTrack, or after destroy
        // has cleared context.
        if (context != null && track != null && !(track instanceof EpidemicTrack.PlaceholderTrack)) {
            track.prepareSource(context, new EpidemicTrack.TrackLoadCallback() {
                @Override
                public void onSourceReady(EpidemicTrack track, MediaSource source) {
                    if (player != null && track == currentTrack) {
                        mediaSource = source;
                        if (listener != null) {
                            listener.onTrackReady(track, source, null);
                        }
                        // playWhenReady is set before prepare so playback begins as soon as the
                        // source is ready, which then reaches the listener through
                        // onPlayerStateChanged.
                        player.setPlayWhenReady(true);
                        player.prepare(source);
                    }
                }

                @Override
                public void onSourceError(EpidemicTrack track, Exception error) {
                    if (listener != null) {
                        listener.onTrackReady(track, null, error);
                    }
                }
            });
        }
    }

    protected void releasePlayer() {
        // The track is cleared while the player still exists, so stop and the listener
        // notification run before release.
        setTrack(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public interface PlayerListener {

        void onTrackReady(EpidemicTrack track, MediaSource source, Exception error);

        void onPlaybackStateChanged(EpidemicTrack track, boolean playing, Exception error);

        void onTrackChanged(EpidemicTrack oldTrack, EpidemicTrack newTrack);
    }
}

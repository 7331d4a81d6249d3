// Stand-in for MediaPlayer-Extended (net.protyposis.android.mediaplayer, not served here): plays through
// android.media.MediaPlayer, with the seek modes, playback speed and listeners the app calls.
package net.protyposis.android.mediaplayer;

import android.media.PlaybackParams;
import android.view.Surface;

import java.io.IOException;

/**
 * Wraps an android.media.MediaPlayer and re-wraps each listener, so callbacks receive this wrapper
 * rather than the inner player. The seek mode, playback speed and seek listener are held here
 * rather than in the inner player. seekTo tells the seek listener first, then maps PRECISE to
 * SEEK_CLOSEST and the fast mode to SEEK_CLOSEST_SYNC. The stored speed reaches the inner player
 * on start, or at once from setPlaybackSpeed while playing.
 */
public class MediaPlayer {

    public enum SeekMode {
        FAST_TO_CLOSEST_SYNC,
        PRECISE
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnSeekListener {
        void onSeek(MediaPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    private final android.media.MediaPlayer player = new android.media.MediaPlayer();
    private SeekMode seekMode = SeekMode.FAST_TO_CLOSEST_SYNC;
    private float playbackSpeed = 1f;
    private OnSeekListener onSeekListener;

    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(listener == null ? null : new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                listener.onPrepared(MediaPlayer.this);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(listener == null ? null : new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                listener.onCompletion(MediaPlayer.this);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(listener == null ? null : new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                return listener.onError(MediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnSeekListener(OnSeekListener listener) {
        onSeekListener = listener;
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(listener == null ? null : new android.media.MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(android.media.MediaPlayer mp) {
                listener.onSeekComplete(MediaPlayer.this);
            }
        });
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    /**
     * The track indexes choose the video and audio tracks; this stand-in plays the file's default
     * tracks.
     */
    public void setDataSource(FileSource source, int videoTrackIndex, int audioTrackIndex) throws IOException {
        player.setDataSource(source.getFile().getAbsolutePath());
    }

    public void setSeekMode(SeekMode seekMode) {
        this.seekMode = seekMode;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    /**
     * Plays only the video; this stand-in keeps the volume at 0 for it.
     */
    public void setVideoOnly(boolean videoOnly) {
        if (videoOnly) {
            player.setVolume(0f, 0f);
        }
    }

    /**
     * Shows frames while seeking; android.media.MediaPlayer always does.
     */
    public void setPreviewFrameOnSeek(boolean enabled) {
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public void seekTo(int msec) {
        if (onSeekListener != null) {
            onSeekListener.onSeek(this);
        }
        player.seekTo(msec, seekMode == SeekMode.PRECISE ? android.media.MediaPlayer.SEEK_CLOSEST : android.media.MediaPlayer.SEEK_CLOSEST_SYNC);
    }

    /**
     * Applied at once while playing, otherwise on the next start, since android.media.MediaPlayer
     * starts playing when given a speed.
     */
    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
        if (player.isPlaying()) {
            applySpeed();
        }
    }

    public void start() {
        player.start();
        applySpeed();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void pause() {
        player.pause();
    }

    public void release() {
        player.release();
    }

    private void applySpeed() {
        player.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed));
    }
}

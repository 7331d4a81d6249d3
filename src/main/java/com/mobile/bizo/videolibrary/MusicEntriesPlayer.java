/*
 * Wraps one MediaPlayer together with a prepared flag. Every control call is a no-op, or returns
 * -1 or false, until load succeeds. Each of these calls logs an IllegalStateException instead of
 * throwing it. load resets the player and sets the data source, either from an asset descriptor or
 * from a file stream. It then prepares synchronously, applies looping and the start position, and
 * optionally starts playback. release frees the MediaPlayer, and nothing in this class creates a
 * new one afterwards.
 */
package com.mobile.bizo.videolibrary;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class MusicEntriesPlayer {
    /**
     * Set to true only after prepare() returns in load, and set back to false when load catches an
     * IllegalStateException or when release is called.
     */
    private boolean prepared;

    private MediaPlayer player;

    public MusicEntriesPlayer() {
        // Create media player
        player = new MediaPlayer();
    }

    public int getPosition() {
        // -1 means the player is not prepared or the query failed.
        int result = -1;
        if (prepared) {
            try {
                result = player.getCurrentPosition();
            } catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "seek() has failed with exception: ", e);
            }
        }
        return result;
    }

    public int getDuration() {
        int result = -1;
        if (prepared) {
            try {
                result = player.getDuration();
            } catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "seek() has failed with exception: ", e);
            }
        }
        return result;
    }

    public boolean isPlaying2() {
        boolean result = false;
        if (prepared) {
            try {
                result = player.isPlaying();
            } catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "isPlaying() has failed with exception: ", e);
            }
        }
        return result;
    }

    public void pause2() {
        if (prepared) {
            try {
                player.pause();
            } catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "pause() has failed with exception: ", e);
            }
        }
    }

    public boolean play(AbsMusicEntry entry) throws IOException {
        return play(entry, false, 0);
    }

    public boolean play(AbsMusicEntry entry, boolean loop, long startTime) throws IOException {
        return load(entry, loop, startTime, true);
    }

    public boolean load(AbsMusicEntry entry, boolean loop, long startTime, boolean autoPlay) throws IOException {
        try {
            // reset returns the player to its idle state, so a new data source can be set whatever
            // the previous state was.
            player.reset();
            if (entry instanceof MusicAssetsEntry) {
                AssetFileDescriptor descriptor = ((MusicAssetsEntry) entry).openAssetFileDescriptor();
                try {
                    // The offset and length limit playback to this asset's bytes inside the
                    // descriptor's file. The descriptor can be closed afterwards because
                    // MediaPlayer does not need it once setDataSource has returned.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                FileInputStream stream = entry.openStream();
                try {
                    player.setDataSource(stream.getFD());
                } finally {
                    stream.close();
                }
            }

            // prepare() allows to check if media is corrupted and handle it
            player.prepare();
            prepared = true;

            // Start playing
            player.setLooping(loop);
            // This must come after prepared is set to true, because seekTo does nothing while
            // prepared is false.
            seekTo(startTime);

            if(autoPlay) {
                player.start();
            }

            return true;
        } catch (IllegalStateException e) {
            Log.w("MusicEntriesPlayer", "start() has failed with exception: ", e);
            prepared = false;
            return false;
        }
    }

    public void release() {
        player.release();
        prepared = false;
    }

    public void resume2() {
        if (prepared) {
            try {
                player.start();
            } catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "resume() has failed with exception: ", e);
            }
        }
    }

    public void seekTo(long position) {
        if (prepared) {
            try {
                // When looping, the position wraps into the track length. For example, a 30000 ms
                // track with startTime 70000 seeks to 10000. max(1, ...) avoids a division by zero
                // when the duration is 0 or -1.
                player.seekTo((int) (player.isLooping() ? (position % Math.max(1, player.getDuration())) : position));
            } catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "seek() has failed with exception: ", e);
            }
        }
    }

    public void stop2() {
        if (prepared) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "stop() has failed with exception: ", e);
            }
        }
    }
}

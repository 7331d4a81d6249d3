/*
 * Plays the raw background_music resource in a loop through one static MediaPlayer. playLooping
 * creates the player lazily and starts it, pause keeps it for a later restart, and release frees
 * it and clears the field so the next playLooping builds a new one.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class MusicManager {
    private static MediaPlayer player;

    public static void pause() {
        if(player != null) {
            player.pause();
        }
    }

    public static void release() {
        if(player != null) {
            player.release();
        }
        player = null;
    }

    public static void playLooping(Context context) {
        // Create media player
        if(player == null) {
            // MediaPlayer.create returns null on failure. The field then stays null, so the next
            // call tries again.
            player = MediaPlayer.create(context, R.raw.background_music);
        }

        if(player != null) {
            player.setLooping(true);
            player.start();
        } else {
            Log.d("MusicManager", "Player not created");
        }
    }
}

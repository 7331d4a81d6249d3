package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mobile.bizo.fastmotion.FastMotionVideoPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** A video as the editor saves it: video_<stamp>.mp4 in the library folder, video_<stamp>.jpg in the thumbs folder. */
final class SavedVideo {
    final File video;
    final File thumb;

    SavedVideo(Context context, String stamp) throws Exception {
        video = new File(StoragePaths.getLibraryDir(context), EditorTask.FILE_PREFIX + stamp + ".mp4");
        thumb = StoragePaths.getThumbFile(context, EditorTask.FILE_PREFIX + stamp + ".jpg");
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-f", "lavfi", "-i", "sine=frequency=440", "-t", "2", "-shortest", video.getPath());
        ffmpeg("-i", video.getPath(), "-frames:v", "1", thumb.getPath());
    }

    /** Opens it in the player as the editor does after a save, and waits until it plays. */
    ActivityController<FastMotionVideoPlayer> openInPlayer(Context context) throws Exception {
        Intent intent = ((VideoLibraryApp) context.getApplicationContext()).createPlayerIntent();
        VideoPlayer.fillIntent(intent, Uri.fromFile(video), false, thumb.getAbsolutePath());
        ActivityController<FastMotionVideoPlayer> controller = Robolectric.buildActivity(FastMotionVideoPlayer.class, intent).setup();
        runUntil(controller.get(), 3);
        return controller;
    }

    /** Lets ExoPlayer's playback thread work while the clock moves on, until the player state is reached (8 s max). */
    static void runUntil(VideoPlayer player, int state) throws Exception {
        for (int i = 0; i < 400 && player.exoPlayer.getPlaybackState() != state; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(state, player.exoPlayer.getPlaybackState());
    }

    private static void ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = "ffmpeg";
        command[1] = "-loglevel";
        command[2] = "error";
        System.arraycopy(args, 0, command, 3, args.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed");
        }
    }
}

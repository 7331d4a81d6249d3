/*
 * Opens the fast motion player on a freshly saved video and checks four things: playing to the end
 * and replaying, a countdown that shows a ready fullscreen ad at the end, deleting the file, and
 * sharing it through the system chooser. Each test builds its own player through open. open keeps
 * the saved files and the activity controller in fields, so the test can check the files and end
 * the activity with pause, stop and destroy. FailingScanner replaces the media scanner for every
 * test in the class.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.fastmotion.FastMotionVideoPlayer;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.fastmotion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player as the editor opens it after a save: VideoLibraryApp.createPlayerIntent filled by VideoPlayer.fillIntent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.ManagedDialogs.class, VideoPlayerTest.FailingScanner.class})
public class VideoPlayerTest {

    /** The media scanner of a device that does not index the file: it reports a null uri. */
    @Implements(MediaScannerConnection.class)
    public static class FailingScanner {
        /**
         * Calls back at once on the caller's thread with the first path and a null uri; any
         * further paths are never reported.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            callback.onScanCompleted(paths[0], null);
        }
    }

    private SavedVideo saved;
    private ActivityController<FastMotionVideoPlayer> controller;

    private VideoPlayer open() throws Exception {
        Application app = Host.prepare();
        saved = new SavedVideo(app, EditorTask.generateTimestamp());
        controller = saved.openInPlayer(app);
        return controller.get();
    }

    @Test
    public void playsToEndAndStaysUsable() throws Exception {
        VideoPlayer player = open();
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getDuration());
        SavedVideo.runUntil(player, 4);
        assertTrue(player.playbackEnded);
        // After the end the position sits exactly at the duration, 2000 ms.
        assertEquals(player.getDuration(), player.getCurrentPosition());
        assertTrue(player.controllerView.isShowing());
        assertEquals(View.VISIBLE, player.playButton.getVisibility());
        // no ad is ready (the app sets no interstitial ids), so no countdown was started
        assertFalse(player.hasReadyAd());
        assertNull(ShadowDialog.getLatestDialog());
        player.playButton.performClick();
        SavedVideo.runUntil(player, 3);
        assertTrue(player.isPlaying());
        // Play after the end restarts from the start: after the further run the position is under
        // 1000 ms, not past 2000.
        assertTrue(player.getCurrentPosition() < 1000);
        assertFalse(player.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void countdownAtEndShowsReadyAdThenReturnsToPlayer() throws Exception {
        VideoPlayer player = open();
        final AdCallback[] shown = new AdCallback[1];
        // A single fake manager reports an ad ready until one is shown. showFullscreenAd(callback)
        // records the callback, so a non-null shown[0] means the ad was shown, and afterwards
        // isAdReady turns false.
        player.adManagers = new ArrayList<AbstractAdManager>(Collections.singletonList(new AbstractAdManager() {
            public boolean loadAd() { return false; }
            public boolean isAdReady() { return shown[0] == null; }
            public boolean showFullscreenAd() { return false; }
            public boolean showFullscreenAd(AdCallback callback) { shown[0] = callback; return true; }
        }));
        SavedVideo.runUntil(player, 4);
        // With an ad ready, the end opens a countdown dialog and locks the screen orientation for
        // its length.
        assertTrue(player.progressDialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, player.getRequestedOrientation());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNull(shown[0]);
        // No ad after 1500 ms but one after 2100 ms puts the end of the countdown between those
        // two times.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNotNull(shown[0]);
        assertTrue(player.adShowed);
        // Closing the ad through its callback must dismiss the countdown and bring back the
        // playback controls.
        shown[0].onAdClosed(null);
        ShadowLooper.idleMainLooper();
        assertFalse(player.progressDialog.isShowing());
        assertTrue(player.controllerView.isShowing());
        controller.pause().stop().destroy();
    }

    @Test
    public void deleteRemovesFileAndReturns() throws Exception {
        VideoPlayer player = open();
        // In this player the control with id player_rewind asks to delete; the positive button
        // confirms.
        player.controllerView.findViewById(R.id.player_rewind).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(saved.video.exists());
        assertFalse(saved.thumb.exists());
        // Both the video and its thumbnail are removed, and the player finishes to return to the
        // screen before it.
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void shareSendsChooserWithContentUri() throws Exception {
        VideoPlayer player = open();
        // the system's chooser
        ComponentName chooserActivity = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        // Adds an activity that matches ACTION_CHOOSER with the default category, so the chooser
        // intent has a target in the package manager.
        shadowOf(player.getPackageManager()).addActivityIfNotPresent(chooserActivity);
        IntentFilter chooserFilter = new IntentFilter(Intent.ACTION_CHOOSER);
        chooserFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(player.getPackageManager()).addIntentFilterForActivity(chooserActivity, chooserFilter);
        // The control with id player_fast_forward shares the video; the chooser is started for a
        // result.
        player.controllerView.findViewById(R.id.player_fast_forward).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Made with Fast Motion", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content uri of the app's share provider rather than a file path.
        assertEquals("com.mobile.bizo.fastmotion.shareprovider", uri.getAuthority());
        // Querying the uri must report the saved file's own name and byte size, which ties the
        // provider entry to that file.
        try (Cursor c = player.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(saved.video.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(saved.video.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        controller.pause().stop().destroy();
    }
}

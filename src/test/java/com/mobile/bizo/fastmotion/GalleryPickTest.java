/*
 * Runs the whole pick path from the menu with consent stored and media and notification
 * permissions granted. ffmpeg makes a short video, which is shared through the app's FileProvider.
 * The f8 button opens the source dialog, hg must start a GET_CONTENT chooser for video, and the
 * content URI is fed back as its result. The test then waits for the editor-choice dialog and
 * checks the copy and the extracted audio. Last, it confirms that the positive button starts
 * SlowMotionFrameChooser with the copy's path and duration.
 */
package com.mobile.bizo.fastmotion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.slowmotion.SlowMotionFrameChooser;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;
import com.mobile.bizo.videolibrary.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start opens the source choice; a video picked from the gallery (a content URI) is copied and handed to the editor choice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class GalleryPickTest {

    @Test
    public void galleryPickIsCopiedForTheEditor() throws Exception {
        Application app = Host.prepare();
        AppLibraryActivity.setUserAge(app, AppLibraryActivity.UserAge._18_AND_MORE);
        AppLibraryActivity.setGDPRAccepted(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS);
        // Registers a handler for ACTION_CHOOSER, so the chooser the source dialog starts resolves
        // and is recorded.
        Host.handle(new Intent(Intent.ACTION_CHOOSER));
        File video = new File(app.getCacheDir(), "picked.mp4");
        // Makes a 160x120, 15 fps test pattern with a 440 Hz tone, cut to 3 s by -t 3; that length
        // is what the 3000 ms duration check at the end expects.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", "3", "-shortest", video.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        // getUriForFile accepts only an authority the manifest declares, here the package name
        // plus .shareprovider, and yields a content URI that the app must copy.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".shareprovider", video);

        ActivityController<SlowMotionVideoEditor> controller = Robolectric.buildActivity(SlowMotionVideoEditor.class).setup();
        SlowMotionVideoEditor menu = controller.get();
        menu.findViewById(R.id.f8).performClick();
        Dialog source = ShadowDialog.getLatestDialog();
        assertTrue(source.isShowing());
        source.findViewById(R.id.hg).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
        Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("video/*", get.getType());

        // The result is delivered between pause and resume, as on a device where the menu is
        // paused while the picker is in front.
        controller.pause();
        shadowOf(menu).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        controller.resume();
        AlertDialog method = null;
        // The dialog does not appear at once, so this loop idles the main looper and polls for up
        // to 15 s for a showing alert titled main_method_dialog_title.
        for (long end = System.currentTimeMillis() + 15000; method == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest.isShowing() && menu.getString(R.string.main_method_dialog_title).equals(shadowOf(latest).getTitle().toString())) {
                method = latest;
            }
        }
        assertNotNull("the copied video reaches the editor choice", method);
        File copy = StoragePaths.getMovieDir(menu);
        // The file getMovieDir returns is taken as the copy, so its length must match the
        // source's.
        assertEquals(video.length(), copy.length());
        assertTrue(SlowMotionVideoEditor.getExtractedAudioFile(menu).length() > 0);

        method.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent editor = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(SlowMotionFrameChooser.class.getName(), editor.getComponent().getClassName());
        assertEquals(copy.getAbsolutePath(), editor.getStringExtra("source_video_filepath"));
        assertEquals(3000, editor.getIntExtra("video_duration_ms", 0));
    }
}

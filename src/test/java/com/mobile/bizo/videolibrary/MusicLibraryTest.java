/*
 * Exercises the music library dialog opened from the editor's save options. It covers collection
 * tabs, title search, downloading a free track and, after AppAuth sign-in, a locked one, refusing
 * a file with no audio stream, and showing a played file's length. The helpers open the editor and
 * the library, pick a device file through the chooser's result, find a row by title and poll the
 * main looper with await. Downloaded bytes are compared with the catalogue files on disk.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mobile.bizo.fastmotion.Host;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music library opened by the editor's music button: the stand-in catalogue's collections, search, downloads, sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class MusicLibraryTest {
    /**
     * The root comes from the stubserver.root system property and falls back to stubs/server
     * relative to the working directory.
     */
    static final File CATALOGUE_FILES = new File(System.getProperty("stubserver.root", "stubs/server"), "catalogue/files");

    @Test
    public void searchFindsTrackAndDownloadGoesToEditor() throws Exception {
        FrameChooser editor = MusicListTest.openEditor(Host.prepare(), video());
        MusicLibraryDialog library = openLibrary(editor);
        TabLayout tabs = library.findViewById(R.id.tab_layout);
        // Both tab titles are checked in order, so a reordered or missing collection fails here.
        assertEquals(Arrays.asList("Upbeat", "Chill"), Arrays.asList(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString()));

        library.findViewById(R.id.local_music_toggle).performClick();
        ((SearchView) library.findViewById(R.id.search_view)).setQuery("rain", true);
        // Search results load asynchronously, so the row is polled until it is shown.
        View row = await(() -> row(library, "Slow Rain"));
        row.findViewById(R.id.item_add_button_container).performClick();
        // The options' music entry stays null until the download completes.
        await(() -> editor.optionsDialog.getMusicFileEntry());
        assertEquals("Slow Rain", editor.optionsDialog.getMusicFileEntry().getName());
        // Byte equality shows the editor received exactly the catalogue file for that track.
        assertArrayEquals(Files.readAllBytes(new File(CATALOGUE_FILES, "Qx7LpT2mVa.mp3").toPath()),
                Files.readAllBytes(editor.optionsDialog.getMusicFileEntry().getMusicFile().toPath()));
    }

    @Test
    public void lockedTrackDownloadsAfterSignIn() throws Exception {
        Application app = Host.prepare();
        installBrowser(app);
        FrameChooser editor = MusicListTest.openEditor(app, video());
        MusicLibraryDialog library = openLibrary(editor);
        await(() -> row(library, "Morning Drive")).findViewById(R.id.item_add_button_container).performClick();
        // The latest dialog may still be the library itself, so only a showing AlertDialog counts.
        AlertDialog locked = await(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
        });
        assertEquals(app.getString(R.string.locked_track_title), shadowOf(locked).getTitle().toString());
        // Accepting the locked-track dialog starts the sign-in activity for a result on the
        // editor.
        locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The browser's part: the sign-in page answers with a redirect to the app, which AppAuth's receiver takes.
        ShadowActivity.IntentForResult signIn = shadowOf(editor).getNextStartedActivityForResult();
        ActivityController<AuthorizationManagementActivity> auth = Robolectric.buildActivity(AuthorizationManagementActivity.class, signIn.intent).setup();
        Intent browser = shadowOf(auth.get()).getNextStartedActivity();
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // The Location URI reaches AppAuth's receiver as a VIEW intent, as a browser would deliver
        // it.
        Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))).setup().get();
        // The receiver forwards to the management activity, whose new intent plus resume completes
        // the flow and sets its result.
        auth.newIntent(shadowOf(receiver).getNextStartedActivity()).pause().resume();
        // The management activity's result code and intent are handed back to the editor, as the
        // system would on finishing.
        shadowOf(editor).receiveResult(signIn.intent, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
        // await treats null as not yet, so a false login state is mapped to null.
        await(() -> editor.getVideoLibraryApp().getEpidemicSoundHelper().isLoggedIn() ? true : null);

        // Once signed in, the same tap downloads the locked track instead of opening the dialog.
        row(library, "Morning Drive").findViewById(R.id.item_add_button_container).performClick();
        await(() -> editor.optionsDialog.getMusicFileEntry());
        assertArrayEquals(Files.readAllBytes(new File(CATALOGUE_FILES, "EJMT9PK1C2.mp3").toPath()),
                Files.readAllBytes(editor.optionsDialog.getMusicFileEntry().getMusicFile().toPath()));
    }

    @Test
    public void fileWithoutAudioIsRefused() throws Exception {
        Host.prepare();
        FrameChooser editor = EditFlow.editor(EditFlow.pickSimple(EditFlow.video(2)));
        // A picture picked as music: the preview can't play it, and ffmpeg finds no audio stream in it.
        File picture = new File(editor.getCacheDir(), "cover.png");
        // A single 16x16 frame written as PNG gives a file with a video stream and no audio.
        MusicListTest.ffmpeg("-f", "lavfi", "-i", "testsrc=size=16x16", "-frames:v", "1", picture.getPath());
        pickFile(editor, openLibrary(editor), picture).findViewById(R.id.item_add_button_container).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(editor.getString(R.string.no_audio_stream_in_music)));
        assertNull(editor.optionsDialog.getMusicFileEntry());
    }

    @Test
    public void playedFileShowsItsLength() throws Exception {
        FrameChooser editor = MusicListTest.openEditor(Host.prepare(), video());
        File song = new File(editor.getCacheDir(), "song.m4a");
        MusicListTest.ffmpeg("-f", "lavfi", "-i", "sine=frequency=330", "-t", "5", song.getPath());
        View row = pickFile(editor, openLibrary(editor), song);
        // Tapping the row body starts the preview player.
        row.findViewById(R.id.item_container).performClick();
        // Once the preview plays, the row tells the file's length, not how far it has played.
        TextView info = row.findViewById(R.id.item_info);
        EditFlow.waitFor(() -> info.getText().length() > 0, 10000);
        // A 5-second sine file is shown as minutes and seconds, so 5 s reads 00:05.
        assertEquals("00:05", info.getText().toString());
    }

    static File video() throws Exception {
        // Writes a 3-second 160x120 clip with a 440 Hz tone into the app's cache directory.
        File in = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "in.mp4");
        MusicListTest.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-f", "lavfi", "-i", "sine=frequency=440", "-t", "3", "-shortest", in.getPath());
        return in;
    }

    /** Save, then the options' music button; with the app's catalogue key it opens the library, which loads the collections. */
    static MusicLibraryDialog openLibrary(FrameChooser editor) throws Exception {
        // Speed step 500 of 1000 is set before the music button is pressed.
        EditFlow.options(editor, 500).findViewById(R.id.options_music_button).performClick();
        MusicLibraryDialog library = (MusicLibraryDialog) ShadowDialog.getLatestDialog();
        // The library is returned only after its first collection tab has loaded.
        await(() -> ((TabLayout) library.findViewById(R.id.tab_layout)).getTabCount() > 0 ? true : null);
        return library;
    }

    /** The library's button for a file on the device, then the file picked in the chooser; returns its row. */
    static View pickFile(FrameChooser editor, MusicLibraryDialog library, File file) throws Exception {
        // This search button inside the track list opens the device's file chooser for a result.
        library.findViewById(R.id.track_list_container).findViewById(R.id.search_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // A picked file's row is titled with the file name, extension included.
        return await(() -> row(library, file.getName()));
    }

    /** The shown track row with that title, or null. */
    static View row(MusicLibraryDialog library, String title) {
        RecyclerView list = library.findViewById(R.id.track_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_title);
            // The title view may be missing in some rows, and contentEquals compares the
            // CharSequence without converting it.
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Idles the main looper until the value is there (10 s at most). */
    static <T> T await(Callable<T> value) throws Exception {
        // There are 100 attempts with 100 ms sleeps, about 10 seconds plus looper time. On
        // timeout, the error shows the latest toast to reveal what the app reported.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out; latest toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** A browser on the device, which AppAuth needs for its sign-in. */
    static void installBrowser(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "browser.example";
        // The package is installed with one signature so that it counts as a complete installed
        // app.
        info.signatures = new Signature[] {new Signature("00")};
        pm.installPackage(info);
        ComponentName browser = new ComponentName("browser.example", "browser.example.Browser");
        pm.addActivityIfNotPresent(browser);
        // The VIEW filter with BROWSABLE and DEFAULT for http and https is what a web link
        // resolves against, so AppAuth finds this activity as a browser.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
    }
}

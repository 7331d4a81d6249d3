package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.slowmotion.SlowMotionFrameChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's local music: its list ("no music", the bundled tracks, the recent picks) and the library's tab of them; the save mixes the chosen track in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class MusicListTest {

    @Test
    public void bundledTrackIsMixedIntoTheSave() throws Exception {
        Host.prepare();
        File in = EditFlow.video(2);
        File stored = saveWithBrightPulse(in);
        assertEquals(2 / 3.0, EditFlow.duration(stored), 0.15);
        assertEquals("audio\nvideo", EditFlow.probe("-show_entries", "stream=codec_type", stored.getPath()));
        // Bright pulse is a 330 Hz tone, the source's audio a 440 Hz one: the saved audio carries the track.
        assertTrue(tone(audio(in.getPath()), 330) < 0.01);
        assertTrue(tone(audio(stored.getPath()), 330) > 0.1);
    }

    @Test
    public void trackIsSavedFromVideoWithoutSound() throws Exception {
        Host.prepare();
        File in = new File(Files.createTempDirectory("edit").toFile(), "in.mp4");
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-t", "2", in.getPath());
        File stored = saveWithBrightPulse(in);
        // The movie's sound is on, but there is none to extract: the saved audio is the track alone.
        assertEquals("audio\nvideo", EditFlow.probe("-show_entries", "stream=codec_type", stored.getPath()));
        assertTrue(tone(audio(stored.getPath()), 330) > 0.1);
    }

    @Test
    public void fileAddedThroughChooserTopsRecentList() throws Exception {
        Application app = Host.prepare();
        File song = new File(app.getCacheDir(), "my_song.m4a");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=330", "-t", "2", song.getPath());
        installChooser(app);
        FrameChooser editor = openEditor(app, MusicLibraryTest.video());
        AlertDialog list = openLocalList(editor);
        list.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        // The newest pick is the list's last row, checked and previewed.
        ListView rows = list.getListView();
        int last = rows.getAdapter().getCount() - 1;
        assertEquals(Arrays.asList("No music", "Calm tones", "Bright pulse", "my_song.m4a"), Arrays.asList(rows.getItemAtPosition(0).toString(),
                rows.getItemAtPosition(1).toString(), rows.getItemAtPosition(2).toString(), rows.getItemAtPosition(last).toString()));
        assertEquals(last, rows.getCheckedItemPosition());
    }

    /** Picks the video, takes Bright pulse from the library's tab of the tracks on the device and saves; returns the saved video. */
    static File saveWithBrightPulse(File in) throws Exception {
        FrameChooser editor = EditFlow.editor(EditFlow.pickSimple(in));
        File stored = EditFlow.gallery(editor);
        MusicLibraryDialog library = MusicLibraryTest.openLibrary(editor);
        library.findViewById(R.id.local_music_tab).performClick();
        MusicLibraryTest.await(() -> MusicLibraryTest.row(library, "Bright pulse")).findViewById(R.id.item_add_button_container).performClick();
        assertEquals("Bright pulse", editor.optionsDialog.getMusicFileEntry().getName());

        editor.optionsDialog.findViewById(R.id.options_close_area).performClick();
        EditFlow.waitFor(() -> !FrameChooser.isEditorTaskRunning(), 15000);
        return stored;
    }

    /** The system's chooser, which shows the audio pickers. */
    static void installChooser(Application app) {
        ComponentName system = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(system);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(system, choose);
    }

    static FrameChooser openEditor(Application app, File video) {
        // The device's media player: previews play any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Granted in the menu, when the video was picked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        Intent intent = new Intent(app, SlowMotionFrameChooser.class).putExtra(FrameChooser.EXTRA_SOURCE_VIDEO_PATH, video.getPath())
                .putExtra(FrameChooser.EXTRA_VIDEO_DURATION_MS, 3000).putExtra(FrameChooser.EXTRA_VIDEO_WIDTH, 160)
                .putExtra(FrameChooser.EXTRA_VIDEO_HEIGHT, 120);
        FrameChooser editor = Robolectric.buildActivity(SlowMotionFrameChooser.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    /** Save, which opens the options (their music button opens the catalogue while the app has a key), then the local list beside them. */
    static AlertDialog openLocalList(FrameChooser editor) {
        EditFlow.options(editor, 500);
        editor.showDialog(FrameChooser.DIALOG_EDITOR_OPTIONS);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The strength of one frequency in 8 kHz mono 16-bit audio, relative to the signal's (0..1). */
    static double tone(byte[] pcm, int hz) {
        double re = 0, im = 0, power = 0;
        int n = pcm.length / 2;
        for (int i = 0; i < n; i++) {
            double x = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            re += x * Math.cos(2 * Math.PI * hz * i / 8000.0);
            im += x * Math.sin(2 * Math.PI * hz * i / 8000.0);
            power += x * x;
        }
        return 2 * (re * re + im * im) / (n * power);
    }

    static byte[] audio(String path) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-map", "0:a", "-ac", "1", "-ar", "8000", "-f", "s16le", "-").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        assertEquals(0, p.waitFor());
        return out.toByteArray();
    }

    static void ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-y";
        command[2] = "-v";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}

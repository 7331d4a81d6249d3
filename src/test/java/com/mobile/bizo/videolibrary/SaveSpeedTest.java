/*
 * Saves edited clips through the simple editor and inspects the output file with EditFlow.probe. A
 * trimmed range at the chosen speed is saved and opens the player on the stored video. A grayscale
 * filter with sound off gives a colourless file with no audio stream. A missing native ffmpeg ends
 * in the save-failed dialog whose message starts with the license text. Each save runs as a
 * background editor task, so every test waits up to 15 s for it before checking results.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.content.Intent;

import com.mobile.bizo.fastmotion.FastMotionVideoPlayer;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.fastmotion.OptionsSpeedDialog;
import com.mobile.bizo.fastmotion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class SaveSpeedTest {

	@Test
	public void savesTrimmedRangeAtChosenSpeedAndOpensPlayer() throws Exception {
		Host.prepare();
		FrameChooser editor = EditFlow.editor(EditFlow.pickSimple(EditFlow.video(4)));
		EditFlow.drag(editor, 0, 1000);
		// Drains the activities started so far, so the next started activity read after the save
		// is the player.
		while (shadowOf(editor).getNextStartedActivity() != null) {
		}
		File stored = EditFlow.gallery(editor);
		EditFlow.save(editor, 250);
		float speed = ((OptionsSpeedDialog.SlowMotionOptionsData) editor.optionsData).speed;
		// The speed is read from the options data after the save call, and the expected length
		// below is derived from it.
		assertEquals(2.1f, speed, 0.001f);
		EditFlow.waitFor(() -> !FrameChooser.isEditorTaskRunning(), 15000);

		Intent player = shadowOf(editor).getNextStartedActivity();
		assertEquals(FastMotionVideoPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals(EditFlow.MEDIA, player.getParcelableExtra("videoUri"));
		// Expected length is the trimmed span divided by the speed; for example, a 3000 ms span at
		// 2.1 gives about 1.43 s, checked within 0.15 s.
		double expected = (editor.endTimeMs - editor.startTimeMs) / 1000.0 / speed;
		assertEquals(expected, EditFlow.duration(stored), 0.15);
		assertEquals("audio\nvideo", EditFlow.probe("-show_entries", "stream=codec_type", stored.getPath()));
		// The sound is sped up with the picture.
		assertEquals(expected, Double.parseDouble(EditFlow.probe("-select_streams", "a", "-show_entries", "stream=duration", stored.getPath())), 0.15);
	}

	@Test
	public void filterAndSoundOffSaveGraySilentVideo() throws Exception {
		Host.prepare();
		FrameChooser editor = EditFlow.editor(EditFlow.pickSimple(EditFlow.video(3)));
		File stored = EditFlow.gallery(editor);
		OptionsDialog options = EditFlow.options(editor, 500);
		options.findViewById(R.id.options_filter_button).performClick();
		AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
		// Rows are clicked by enum position, so the GRAYSCALE ordinal must match its row in the
		// filter list.
		shadowOf(filters.getListView()).performItemClick(FFmpegManager.Filter.GRAYSCALE.ordinal());
		// Turns sound off, so the saved file should hold a video stream only.
		options.findViewById(R.id.options_include_audio).performClick();
		options.findViewById(R.id.options_close_area).performClick();
		EditFlow.waitFor(() -> !FrameChooser.isEditorTaskRunning(), 15000);

		// One second out of a 3-second source: the save is not the whole clip at normal speed.
		assertEquals(1.0, EditFlow.duration(stored), 0.15);
		assertEquals("video", EditFlow.probe("-show_entries", "stream=codec_type", stored.getPath()));
		// A gray picture: no colour left in the first frame.
		assertEquals("0", EditFlow.probe("-f", "lavfi", "-read_intervals", "%+#1", "-show_entries", "frame_tags=lavfi.signalstats.SATMAX",
				"movie=" + stored.getPath() + ",signalstats"));
	}

	@Test
	public void failedSaveOffPlayWithoutWorkingFfmpegBlamesLicense() throws Exception {
		Host.prepare();
		FrameChooser editor = EditFlow.editor(EditFlow.pickSimple(EditFlow.video(2)));
		// ffmpeg stops working after the copy: the native library folder no longer holds it.
		editor.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("nolib").toString();
		EditFlow.save(editor, 500);
		EditFlow.waitFor(() -> !FrameChooser.isEditorTaskRunning(), 15000);

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null title or message into text, so a missing one fails the
		// comparison instead of throwing.
		assertEquals(editor.getString(R.string.video_save_failed), String.valueOf(shadowOf(error).getTitle()));
		assertTrue(String.valueOf(shadowOf(error).getMessage()).startsWith(editor.getString(R.string.invalid_license)));
	}
}

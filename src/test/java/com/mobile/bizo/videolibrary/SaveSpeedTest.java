package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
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
		EditFlow.audioOff(editor);
		while (shadowOf(editor).getNextStartedActivity() != null) {
		}
		// The media store keeps the saved video in a file.
		File stored = File.createTempFile("stored", ".mp4");
		Uri media = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1");
		shadowOf(editor.getContentResolver()).registerOutputStreamSupplier(media, () -> {
			try {
				return new FileOutputStream(stored);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		EditFlow.save(editor, 250);
		float speed = ((OptionsSpeedDialog.SlowMotionOptionsData) editor.optionsData).speed;
		assertEquals(2.1f, speed, 0.001f);
		EditFlow.waitFor(() -> !FrameChooser.isEditorTaskRunning(), 15000);

		Intent player = shadowOf(editor).getNextStartedActivity();
		assertEquals(FastMotionVideoPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals(media, player.getParcelableExtra("videoUri"));
		double expected = (editor.endTimeMs - editor.startTimeMs) / 1000.0 / speed;
		assertEquals(expected, EditFlow.duration(stored), 0.15);
	}

	@Test
	public void failedSaveOffPlayWithoutWorkingFfmpegBlamesLicense() throws Exception {
		Host.prepare();
		FrameChooser editor = EditFlow.editor(EditFlow.pickSimple(EditFlow.video(2)));
		EditFlow.audioOff(editor);
		// ffmpeg stops working after the copy: the native library folder no longer holds it.
		editor.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("nolib").toString();
		EditFlow.save(editor, 500);
		EditFlow.waitFor(() -> !FrameChooser.isEditorTaskRunning(), 15000);

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.video_save_failed), String.valueOf(shadowOf(error).getTitle()));
		assertTrue(String.valueOf(shadowOf(error).getMessage()).startsWith(editor.getString(R.string.invalid_license)));
	}
}

package com.mobile.bizo.slowmotion;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;

import android.net.Uri;
import android.provider.MediaStore;

import com.mobile.bizo.fastmotion.FastMotionVideoPlayer;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.fastmotion.TempoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class CurveSaveTest {

	@Test
	public void middleSpedUpSavesShorter() throws Exception {
		FilterActivity editor = AdvancedEditorTest.open(AdvancedEditorTest.pickAdvanced());
		editor.tutorialCloseButton.performClick();
		// 1x for the first second, 2x from 1.5 s to 2.5 s, 1x for the last second, ramps between
		TempoData curve = editor.tempoData;
		curve.removeMiddlePoints();
		curve.addPoint(0.25f, 1f);
		curve.addPoint(0.375f, 2f);
		curve.addPoint(0.625f, 2f);
		curve.addPoint(0.75f, 1f);
		// the gallery keeps what the app writes to the first video it adds
		File saved = File.createTempFile("saved", ".mp4");
		Uri galleryVideo = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
		shadowOf(editor.getContentResolver()).registerOutputStream(galleryVideo, new FileOutputStream(saved));
		editor.saveButton.performClick();
		editor.filterDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		for (int i = 0; i < 600 && FilterActivity.isSaveTaskRunning(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertNull("save still running", FilterActivity.saveTask);
		// the result dialog plays the saved video in the app's own player
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent play;
		do { // the notification permission request comes first
			play = shadowOf(editor).getNextStartedActivity();
		} while (!new ComponentName(editor, FastMotionVideoPlayer.class).equals(play.getComponent()));
		assertEquals(galleryVideo, play.getParcelableExtra("videoUri"));
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", saved.getPath()).start();
		float seconds = Float.parseFloat(new String(probe.getInputStream().readAllBytes()).trim());
		// a ramp from a to b over d seconds plays for d ln(b/a) / (b - a): 1 + 0.347 + 0.5 + 0.347 + 1
		assertEquals(1 + 0.5 * Math.log(2) + 0.5 + 0.5 * Math.log(2) + 1, seconds, 0.2);
	}
}

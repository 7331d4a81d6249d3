package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.fastmotion.R;
import com.mobile.bizo.slowmotion.SlowMotionFrameChooser;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The editing flow's steps as the user and the host take them, shared by its tests. */
final class EditFlow {

	private EditFlow() {
	}

	/** A picked video as a camera would leave it: 160x120, 15 fps, with sound. */
	static File video(int seconds) throws Exception {
		File in = new File(Files.createTempDirectory("edit").toFile(), "in.mp4");
		new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-f", "lavfi", "-i",
				"sine=frequency=440", "-t", String.valueOf(seconds), "-shortest", in.getPath()).inheritIO().start().waitFor();
		return in;
	}

	/** Picks the video in the menu, waits for the copy and takes the simple editor; returns the editor's Intent. */
	static Intent pickSimple(File video) throws Exception {
		Application app = Host.prepare();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The system's chooser, which a device always has.
		ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);
		org.robolectric.android.controller.ActivityController<SlowMotionVideoEditor> menu =
				Robolectric.buildActivity(SlowMotionVideoEditor.class, new Intent(Intent.ACTION_MAIN)).setup();
		menu.get().pickVideoFromGallery();
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(menu.get()).getNextStartedActivityForResult()) != null
				&& !Intent.ACTION_CHOOSER.equals(started.intent.getAction())) {
		}
		shadowOf(menu.get()).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		menu.pause().resume();
		String title = app.getString(R.string.main_method_dialog_title);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 15000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(menu.get()).getNextStartedActivity();
	}

	static SlowMotionFrameChooser editor(Intent intent) {
		SlowMotionFrameChooser editor = Robolectric.buildActivity(SlowMotionFrameChooser.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return editor;
	}

	/** Drags a thumb of the trim bar from one time to another (ms), as a finger would. */
	static void drag(FrameChooser editor, int fromMs, int toMs) {
		RangeSeekBar<?> bar = editor.frameRangeBar;
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			float x = x(editor, i == 0 ? fromMs : toMs);
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], x, bar.getHeight() / 2f, 0));
		}
		ShadowLooper.idleMainLooper();
	}

	private static float x(FrameChooser editor, int ms) {
		float r = 12 * editor.getResources().getDisplayMetrics().density;
		return r + ms / (float) editor.durationMs * (editor.frameRangeBar.getWidth() - 2 * r);
	}

	/** Save, then OK in the speed dialog with its bar at the given step (of 1000). */
	static void save(FrameChooser editor, int speedProgress) {
		editor.findViewById(R.id.saveButton).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(speedProgress);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Turns "include audio" off in the options dialog: the audio stretch plays the sound through ExoPlayer, which does not decode here. */
	static void audioOff(FrameChooser editor) {
		editor.showDialog(FrameChooser.DIALOG_OPTIONS);
		ShadowLooper.idleMainLooper();
		editor.optionsDialog.findViewById(R.id.options_include_audio).performClick();
		editor.optionsDialog.dismiss();
		ShadowLooper.idleMainLooper();
	}

	static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
	}

	/** The video's duration in seconds, read back with ffprobe. */
	static double duration(File file) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.getPath()).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return Double.parseDouble(out);
	}
}

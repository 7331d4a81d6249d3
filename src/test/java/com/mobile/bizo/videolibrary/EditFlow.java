package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The editing flow's steps as the user and the host take them, shared by its tests. */
final class EditFlow {

	/** The first video the app adds to the gallery. */
	static final Uri MEDIA = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1");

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

	/** Save, which opens the options, with their speed bar set to the given step (of 1000). */
	static OptionsDialog options(FrameChooser editor, int speedProgress) {
		editor.findViewById(R.id.saveButton).performClick();
		ShadowLooper.idleMainLooper();
		((android.widget.SeekBar) editor.optionsDialog.findViewById(R.id.speed_seekbar)).setProgress(speedProgress);
		return editor.optionsDialog;
	}

	/** Save, the speed in the options, then closing them, which starts the save. */
	static void save(FrameChooser editor, int speedProgress) {
		options(editor, speedProgress).findViewById(R.id.options_close_area).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The gallery keeps the video the save writes in the returned file. */
	static File gallery(FrameChooser editor) throws IOException {
		File stored = File.createTempFile("stored", ".mp4");
		shadowOf(editor.getContentResolver()).registerOutputStreamSupplier(MEDIA, () -> {
			try {
				return new FileOutputStream(stored);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		return stored;
	}

	static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		// The clock moves on, so what the save posts to the main looper (the audio stretch's player) runs.
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	/** The video's duration in seconds, read back with ffprobe. */
	static double duration(File file) throws Exception {
		return Double.parseDouble(probe("-show_entries", "format=duration", file.getPath()));
	}

	/** What ffprobe shows, one value a line: e.g. "-show_entries", "stream=codec_type", a file gives "audio\nvideo". */
	static String probe(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-of", "csv=p=0"));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}
}

package com.mobile.bizo.slowmotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.exoplayer2.video.VideoFrameReleaseHelper;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.fastmotion.TempoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvancedEditorTest {

	/** A 4 s clip is picked in the menu; it is copied and the advanced method is chosen. Returns the editor's Intent. */
	static Intent pickAdvanced() throws Exception {
		Host.prepare();
		File in = new File(Files.createTempDirectory("curve").toFile(), "in.mp4");
		assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-f", "lavfi",
				"-i", "sine=frequency=440", "-t", "4", "-shortest", in.getPath()).inheritIO().start().waitFor());
		ActivityController<SlowMotionVideoEditor> c = Robolectric.buildActivity(SlowMotionVideoEditor.class,
				new Intent(RuntimeEnvironment.getApplication(), SlowMotionVideoEditor.class)).setup().pause();
		SlowMotionVideoEditor menu = c.get();
		shadowOf(menu).callOnActivityResult(1234 /* REQUEST_PICK_VIDEO */, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(in)));
		c.resume();
		for (int i = 0; i < 300 && menu.progressDialog == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		menu.progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent editor;
		do { // a permission request comes first
			editor = shadowOf(menu).getNextStartedActivity();
		} while (editor.getComponent() == null);
		assertEquals(FilterActivity.class.getName(), editor.getComponent().getClassName());
		for (String key : new String[] { "source_video_filepath", FilterActivity.EXTRA_SOURCE_AUDIO_FILEPATH }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(editor.getStringExtra(key)),
					new ShadowMediaPlayer.MediaInfo(editor.getIntExtra("video_duration_ms", 0), 0));
		}
		return editor;
	}

	/** Opens the editor and lets the host create its preview surface. */
	static FilterActivity open(Intent intent) throws Exception {
		// ExoPlayer keeps one Choreographer for the process, on its own thread, from the first player that shows a video;
		// paused frames go to the Choreographer that listened first, so one an earlier test's player left is let go
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof HandlerThread && t.getName().equals("ExoPlayer:FrameReleaseChoreographer")) {
				Object sampler = ReflectionHelpers.getStaticField(Class.forName(VideoFrameReleaseHelper.class.getName() + "$VSyncSampler"), "INSTANCE");
				ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(sampler, "choreographer"), "dispose");
			}
		}
		// the editor redraws on every frame: frames come each 16 ms of the looper's clock, as on a device
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		FilterActivity editor = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
		SurfaceHolder holder = shadowOf(editor.surfaceView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(editor.surfaceView).getFakeSurfaceHolder().getCallbacks()) { // the surface appears
			callback.surfaceCreated(holder);
		}
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return editor;
	}

	static void touch(TempoView view, int action, float pos, float value) {
		Rect track = view.trackRect;
		MotionEvent event = MotionEvent.obtain(0, 0, action, track.left + pos * track.width(),
				track.top + (1 - view.data.toProgress(value)) * track.height(), 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void opensOnPickedVideo() throws Exception {
		FilterActivity editor = open(pickAdvanced());
		assertTrue(editor.videoPlayerReady);
		assertEquals(4000, editor.videoDuration);
		assertEquals(160, editor.videoInfo.width);
		// TempoData(minGap, maxPoints) starts with a slow point at 0.3 and a fast one at 0.7
		assertEquals("[PointF(0.0, 1.0), PointF(0.3, 0.5), PointF(0.7, 2.0), PointF(1.0, 1.0)]", editor.tempoData.getPoints().toString());
		assertEquals("00:00 / 00:04     Speed: 1.00", editor.infoText.getText().toString());
	}

	@Test
	public void pointsChangeCurveAndInfo() throws Exception {
		FilterActivity editor = open(pickAdvanced());
		editor.tutorialCloseButton.performClick();
		List<PointF> points = editor.tempoData.getPoints();
		// a tap plays the preview, a second one pauses it there and offers a new point
		for (int i = 0; i < 2; i++) {
			touch(editor.tempoView, MotionEvent.ACTION_DOWN, 0.5f, 1f);
			touch(editor.tempoView, MotionEvent.ACTION_UP, 0.5f, 1f);
		}
		assertEquals(View.VISIBLE, editor.addPointButton.getVisibility());
		editor.addPointButton.performClick();
		assertEquals(5, points.size());
		PointF added = points.get(2);
		assertEquals(0.5f, added.x, 0.01f);
		// dragged to the top it asks for 4x; lifting the finger plays on, at the curve's speed
		touch(editor.tempoView, MotionEvent.ACTION_DOWN, 0.5f, added.y);
		touch(editor.tempoView, MotionEvent.ACTION_MOVE, 0.5f, TempoData.MAX_VALUE);
		touch(editor.tempoView, MotionEvent.ACTION_UP, 0.5f, TempoData.MAX_VALUE);
		assertEquals(TempoData.MAX_VALUE, added.y, 0.01f);
		// a long press on it pauses and offers its removal
		touch(editor.tempoView, MotionEvent.ACTION_DOWN, 0.5f, added.y);
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
		touch(editor.tempoView, MotionEvent.ACTION_UP, 0.5f, added.y);
		assertEquals("00:02 / 00:04     Speed: 4.00", editor.infoText.getText().toString());
		assertEquals(View.VISIBLE, editor.removePointButton.getVisibility());
		editor.removePointButton.performClick();
		assertEquals(4, points.size());
		assertFalse(points.contains(added));
	}

	@Test
	public void tutorialOnFirstRunOnly() throws Exception {
		Intent intent = pickAdvanced();
		assertEquals(View.VISIBLE, open(intent).tutorialContainer.getVisibility());
		assertEquals(View.GONE, open(intent).tutorialContainer.getVisibility());
	}
}

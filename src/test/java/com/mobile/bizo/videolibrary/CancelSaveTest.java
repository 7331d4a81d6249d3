/*
 * Checks that cancelling a save while ffmpeg is changing the video's speed kills that ffmpeg
 * process, ends the editor task, deletes the partial output and leaves the user in the editor. The
 * test picks a 60-second clip, saves at speed step 500 and waits for an ffmpeg whose arguments
 * contain setpts. It then confirms the cancel dialog and polls until the process is reported
 * killed and the task has stopped. speedCommand finds that process by scanning
 * FFmpegManager.runningPids under the set's monitor.
 */
package com.mobile.bizo.videolibrary;

import android.content.DialogInterface;
import android.view.View;

import com.mobile.bizo.fastmotion.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class CancelSaveTest {

	@Test
	public void cancelStopsFfmpegAndLeavesNoOutput() throws Exception {
		Host.prepare();
		FrameChooser editor = EditFlow.editor(EditFlow.pickSimple(EditFlow.video(60)));
		// Drains every activity started so far, so the null check at the end only sees activities
		// started after the cancel.
		while (shadowOf(editor).getNextStartedActivity() != null) {
		}
		EditFlow.save(editor, 500);
		// Cancelled while ffmpeg changes the speed.
		EditFlow.waitFor(() -> speedCommand() != null, 10000);
		// The wait's lambda discards the pid, so it is looked up again and kept for the kill
		// checks below.
		Integer ffmpeg = speedCommand();
		assertNotNull("ffmpeg running", ffmpeg);
		File output = FrameChooser.activeEditorTask.outputFile;

		editor.onBackPressed();
		// The back press opens a confirmation dialog, and its positive button confirms the cancel.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The host's part of android.os.Process.killProcess: the process it names dies.
		EditFlow.waitFor(() -> ShadowProcess.wasKilled(ffmpeg), 5000);
		assertTrue(ShadowProcess.wasKilled(ffmpeg));
		// wasKilled only records the request, so the real OS process is ended here, which lets the
		// task waiting on it finish.
		ProcessHandle.of(ffmpeg).ifPresent(ProcessHandle::destroyForcibly);
		EditFlow.waitFor(() -> !FrameChooser.isEditorTaskRunning(), 15000);

		assertFalse(FrameChooser.isEditorTaskRunning());
		// A pid that ProcessHandle no longer knows counts as not alive.
		assertFalse(ProcessHandle.of(ffmpeg).map(ProcessHandle::isAlive).orElse(false));
		assertFalse("output left", output.exists());
		assertNull("player opened", shadowOf(editor).getNextStartedActivity());
		assertEquals(View.VISIBLE, editor.editorContainer.getVisibility());
	}

	/**
	 * Returns the first running pid whose command line contains setpts, or null; a process whose
	 * arguments can't be read counts as no match.
	 */
	private static Integer speedCommand() {
		synchronized (FFmpegManager.runningPids) {
			for (int pid : FFmpegManager.runningPids) {
				if (ProcessHandle.of(pid).flatMap(p -> p.info().arguments()).map(a -> String.join(" ", a).contains("setpts")).orElse(false)) {
					return pid;
				}
			}
		}
		return null;
	}
}

/*
 * Runs the cleanup-alarm path end to end. A long-running process's pid is saved as an ended
 * editor's ffmpeg, and a file is placed in the processing temp folder. A cleanup alarm is
 * scheduled for an editor pid other than this process. EditorCleanService, started with that
 * alarm's saved intent, must then delete the folder and end the process.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.fastmotion.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.KillProcess.class)
public class EditorCleanServiceTest {

	@Test
	public void alarmOfEndedEditorEndsItsFfmpegAndRemovesProcessingFolder() throws Exception {
		Application app = Host.prepare();
		// The ended editor's ffmpeg: its pid saved as the editor saves it, and not known to this fresh process.
		Process ffmpeg = new ProcessBuilder("sleep", "60").start();
		FFmpegManager.savePid(app, (int) ffmpeg.pid());
		// Emptying the in-memory set leaves only the saved pid, as in a freshly started process.
		FFmpegManager.runningPids.clear();
		File leftover = new File(StoragePaths.getProcessingTempDir(app), "part0.mp4");
		assertTrue(leftover.createNewFile());
		// An editor process that stopped sending its heartbeat: its alarm stays set.
		new EditorCleanupHandler(app, EditorTask.getCurrentProcessPid(app) + 1).scheduleCleanup();
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The PendingIntent's saved intent is the one the system would deliver when the alarm
		// fires.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();

		Robolectric.buildService(EditorCleanService.class, intent).create().startCommand(0, 1);
		File dir = leftover.getParentFile();
		EditFlow.waitFor(() -> !dir.exists(), 5000);
		assertFalse(dir.exists());
		// waitFor with a timeout returns true only if the process exited within 5 seconds.
		assertTrue(ffmpeg.waitFor(5, TimeUnit.SECONDS));
	}
}

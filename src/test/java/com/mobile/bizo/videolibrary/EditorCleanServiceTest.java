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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorCleanServiceTest {

	@Test
	public void alarmOfEndedEditorRemovesProcessingFolder() throws Exception {
		Application app = Host.prepare();
		File leftover = new File(StoragePaths.getProcessingTempDir(app), "part0.mp4");
		assertTrue(leftover.createNewFile());
		// An editor process that stopped sending its heartbeat: its alarm stays set.
		new EditorCleanupHandler(app, EditorTask.getCurrentProcessPid(app) + 1).scheduleCleanup();
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Intent intent = shadowOf(alarm.operation).getSavedIntent();

		Robolectric.buildService(EditorCleanService.class, intent).create().startCommand(0, 1);
		File dir = leftover.getParentFile();
		EditFlow.waitFor(() -> !dir.exists(), 5000);
		assertFalse(dir.exists());
	}
}

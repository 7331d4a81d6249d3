/*
 * IntentService that kills the saved FFmpeg process pids and deletes the processing temp
 * directory, unless the request was sent from the current process.
 */
package com.mobile.bizo.videolibrary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class EditorCleanService extends IntentService {
    public static final String editorPidKey = "editorPid";

    public EditorCleanService() {
        super("EditorCleanService");
    }

    /**
     * Kills every pid in the given set, then deletes the processing temp dir with rm
     * -rf. Returns true only when rm exits with 0.
     */
    public static boolean cleanEditorFiles(Context context, Set<Integer> set) {
        int exitValue;
        // Stays -1 when start or waitFor throws, so the method returns false.
        exitValue = -1;

        for (Integer num : set) {
            // With an empty set nothing is killed, and the directory is still removed.
            android.os.Process.killProcess(num.intValue());
        }

        File internalProcessingTempDirectory = StoragePaths.getProcessingTempDir(context);
        ArrayList<String> command = new ArrayList<>();
        command.add("rm");
        command.add("-rf");
        command.add(internalProcessingTempDirectory.getAbsolutePath());

        Process process = null;
        try {
            try {
                process = new ProcessBuilder(command).start();
                exitValue = process.waitFor();
            } catch (Exception e) {
                Log.e("EditorCleanService", "deleting InternalProcessingTempDirectory failed", e);
            }
            return exitValue == 0;
        } finally {
            try {
                // If start failed, process is null and the resulting exception is swallowed here.
                process.destroy();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int i = -1;
        if (intent != null) {
            // A missing intent or extra leaves the pid at -1.
            i = intent.getIntExtra(editorPidKey, -1);
        }

        // A matching pid means the sender is this same running process, so its files are kept.
        if (i != EditorTask.getCurrentProcessPid(this)) {
            cleanEditorFiles(this, FFmpegManager.getSavedPids(this));
            // Saved pids are cleared after the cleanup whatever rm returned.
            FFmpegManager.clearSavedPids(this);
        }
    }
}

/*
 * Copies recent logcat output into the Crashlytics custom log, either on demand or from a default
 * uncaught-exception handler. That handler captures the log, pauses, then passes the crash to the
 * handler that was installed before it. A capture keeps only the newest lines whose byte total
 * stays under maxBytes and logs them oldest first with a "|| " prefix.
 */
package com.mobile.bizo.common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedList;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LogcatCrashlytics {
    private static final String TAG = "LogcatCrashlytics";

    private static final int DEFAULT_MAX_LINES = 200;
    private static final int DEFAULT_MAX_BYTES = 32 * 1024;
    private static final int DEFAULT_WAIT_TIME_IN_MILLIS = 500;

    public static void install() {
        install(DEFAULT_MAX_LINES, DEFAULT_MAX_BYTES);
    }

    public static void logLogcat() {
        logLogcat(DEFAULT_MAX_LINES, DEFAULT_MAX_BYTES);
    }

    public static void install(final int maxLines, final int maxBytes) {
        final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.UncaughtExceptionHandler newHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logLogcat(maxLines, maxBytes);

                try {
                    // The pause gives the just-logged lines time to be taken in before control
                    // passes to the original handler.
                    Thread.sleep(DEFAULT_WAIT_TIME_IN_MILLIS);
                } catch (Throwable tIgnore) {
                    // Ignore
                }

                // When no handler existed before install, the exception handling ends here after
                // the capture.
                if (originalHandler != null) {
                    originalHandler.uncaughtException(t, e);
                }
            }
        };

        // Each call wraps whatever handler is current, so calling install twice runs logLogcat
        // twice per crash.
        Thread.setDefaultUncaughtExceptionHandler(newHandler);
    }

    public static void logLogcat(final int maxLines, final int maxBytes) {
        Process process = null;
        try {
            //the command below filters log to get only latest
            process = Runtime.getRuntime().exec("logcat -t " + maxLines + " -v threadtime");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            LinkedList<String> logcatLines = new LinkedList<String>();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                logcatLines.add(line);
            }
            bufferedReader.close();

            // Stays 0 when the total never reaches maxBytes, so every line is kept.
            int byteFrom = 0;
            int bytesCount = 0;
            // Walks from the newest line backwards. With maxBytes 32768 and 200-byte lines, the
            // 164th line from the end brings the total to 32800, so only the newest 163 lines
            // (32600 bytes) are logged. The "|| " prefix is not counted.
            for (int i = logcatLines.size() - 1; i >= 0; i--) {
                bytesCount += logcatLines.get(i).getBytes().length;

                if (bytesCount >= maxBytes) {
                    // Total size reached maxBytes

                    // Start logging from the next one so that we're under maxBytes
                    byteFrom = i + 1;
                    break;
                }
            }

            for (int i = byteFrom; i < logcatLines.size(); i++) {
                FirebaseCrashlytics.getInstance().log("|| " + logcatLines.get(i));
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to save logcat", e);
            // Leaves a marker in the Crashlytics log so that a missing capture can be noticed.
            FirebaseCrashlytics.getInstance().log("Failed to save logcat");
        } finally {
            if (process != null) {
                // Ends the logcat process even when reading or logging failed partway.
                process.destroy();
            }
        }
    }

}

/*
 * Runs the sox command-line tool as a child process to pad or reverse audio files, using the
 * binary stored as libsox.so in the app's native library directory. padAudio and reverseAudio
 * build an argument list of binary path, --temp directory, input, output and effect, and hand it
 * to runSoxChecked. runSoxChecked consults checkInstallation and then runProcess. runProcess
 * starts the process, drains its stderr on a second thread into an optional LineListener, and
 * returns the exit code, which runSoxChecked maps to a SoxResult. checkInstalled separately probes
 * the binary by running it with --version.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class SoxManager {
    public enum SoxResult {
        INSTALL_ERROR, // sox binary is missing or not runnable
        ARCHITECTURE_NOT_SUPPORTED,
        OPERATION_ERROR, // sox returned error code for specified params
        SUCCESS; // everything alright
    }

    public interface LineListener {
        /**
         * Called whenever a new line is read from the process error stream.
         * @param line newly read line from process error output
         */
        void onLine(String line);
    }

    /**
     * CPU families that getArchitecture tells apart; each carries two lists of raw resource ids,
     * wrapped by Arrays.asList so they are fixed-size views over the constructor arrays.
     */
    private static enum Architecture {
        ARM(new Integer[0], new Integer[0]),
        X86(new Integer[0], new Integer[0]),
        MIPS(new Integer[0], new Integer[0]),
        UNKNOWN(new Integer[0], new Integer[0]), // We are unable to determine our architecture.
        ;

        public final List<Integer> soxResIds;
        public final List<Integer> soxPieResIds;

        private Architecture(Integer[] soxResIds, Integer[] soxPieResIds) {
            this.soxResIds = Arrays.asList(soxResIds);
            this.soxPieResIds = Arrays.asList(soxPieResIds);
        }
    }

    /**
     * Classifies by prefix of the lower-cased os.arch property; Locale.US keeps the lower-casing
     * independent of the device locale. For example "armv7l" gives ARM, "i686" gives X86, and
     * "aarch64" gives UNKNOWN because it matches no prefix.
     */
    public static Architecture getArchitecture() {
        String os_arch = System.getProperty("os.arch").toLowerCase(Locale.US);
        Log.i("SoxManager", "os.arch=" + os_arch);
        if(os_arch.startsWith("arm")) {
            return Architecture.ARM;
        } else if(os_arch.startsWith("i686") || os_arch.startsWith("x86") || os_arch.startsWith("i386") || os_arch.startsWith("x86_64")) {
            return Architecture.X86;
        } else if(os_arch.startsWith("mips")) {
            return Architecture.MIPS;
        } else {
            return Architecture.UNKNOWN;
        }
    }

    /**
     * Builds the path only; the file need not exist, and isSoxRunnable detects that through its
     * length.
     */
    private static File getSoxBinary(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir, "libsox.so");
    }

    public static SoxResult checkInstalled(Context context) {
        return checkInstallation(context, true);
    }

    /**
     * With checkOnly true the binary is probed by actually running it; with false SUCCESS is
     * returned without any check, so runSoxChecked goes straight on to runProcess.
     */
    private static SoxResult checkInstallation(Context context, boolean checkOnly) {
        if(checkOnly) {
            return isSoxRunnable(context) ? SoxResult.SUCCESS : SoxResult.INSTALL_ERROR;
        }

        return SoxResult.SUCCESS;
    }

    private static boolean isSoxRunnable(Context context) {
        File soxBinary = getSoxBinary(context);
        // File.length() is 0 for a missing file as well as an empty one, so both fail here without
        // spawning a process.
        if(soxBinary.length() == 0) {
            return false;
        }
        LinkedList<String> command = new LinkedList<String>();
        command.add(soxBinary.getAbsolutePath());
        command.add("--version");

        // Stays -1 if runProcess throws, for example when the file cannot be executed; an exit
        // code of 15 from an interrupted wait also counts as not runnable.
        int exitCode = -1; // anything other than 0
        try {
            exitCode = runProcess(context, command, null /* no need to get output */);
        } catch (IOException e) {
            // not interested in stacktrace, since we are only checking for sox binary runnability
        }
        if(exitCode == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds "sox --temp tmp in out pad 0 N", which adds no silence at the start and padSeconds of
     * silence at the end; an IOException from starting the process propagates to the caller.
     */
    public static SoxResult padAudio(Context context, String inputFilename, String outputFilename, String tmpDirectory, float padSeconds, LineListener lineListener) throws IOException {
        LinkedList<String> command = new LinkedList<String>();
        command.add(getSoxBinary(context).getAbsolutePath());
        command.add("--temp");
        command.add(tmpDirectory);
        command.add(inputFilename);
        command.add(outputFilename);
        command.add("pad");
        command.add("0");
        command.add(formatFloat(padSeconds));

        return runSoxChecked(context, command, lineListener);
    }

    /**
     * Four decimals with a dot separator whatever the device locale, so the argument is the same
     * on devices whose locale uses a comma; 1.5f gives "1.5000" and 0.00004f gives "0.0000".
     */
    protected static String formatFloat(float value) {
        return String.format(Locale.US, "%.4f", value);
    }


    /**
     * Same argument layout as padAudio, but with the reverse effect, which takes no parameters.
     */
    public static SoxResult reverseAudio(Context context, String inputFilename, String outputFilename, String tmpDirectory, LineListener lineListener) throws IOException {
        LinkedList<String> argumentList = new LinkedList<String>();
        argumentList.add(getSoxBinary(context).getAbsolutePath());
        argumentList.add("--temp");
        argumentList.add(tmpDirectory);
        argumentList.add(inputFilename);
        argumentList.add(outputFilename);
        argumentList.add("reverse");

        return runSoxChecked(context, argumentList, lineListener);
    }

    /**
     * Checks for sox binary installation and runs specified command.
     * In case that checking/installation was unsuccessful, <code>SoxResult</code> related with checking/installation is returned.
     * If checking/installation succeeds and command executes successfully - <code>SoxResult.SUCCESS</code> is returned.
     * If command execution was unsuccessful - <code>SoxResult.OPERATION_ERROR</code> is returned.
     */
    private static SoxResult runSoxChecked(Context context, List<String> command, LineListener lineListener) throws IOException {
        final SoxResult installationStatus = checkInstallation(context, false);
        if(installationStatus != SoxResult.SUCCESS) {
            return installationStatus; //return error related with SoX binary installation
        }

        final SoxResult result;
        // Any nonzero exit becomes OPERATION_ERROR, including the 15 that runProcess returns when
        // its wait is interrupted.
        if(runProcess(context, command, lineListener) != 0) {
            result = SoxResult.OPERATION_ERROR;
        } else {
            result = SoxResult.SUCCESS;
        }
        return result;
    }

    /**
     * Runs process with specified command list. Returns process exit code or 15 if process was interrupted.
     * Each line from process error output will be reported to lineListener (if it's not null).
     */
    private static int runProcess(Context context, List<String> command, final LineListener lineListener) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command);
        final Process process = pb.start();

        // Reads stderr on its own thread so the child cannot stall on a full stderr pipe while
        // this thread blocks in waitFor.
        Thread processOutputGobbler = new Thread(new Runnable() {

            @Override
            public void run() {
                BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                try {
                    // Blocks until EOF on stderr.
                    for(String line = stderr.readLine(); line != null; line = stderr.readLine())
                        if(lineListener != null) {
                            lineListener.onLine(line);
                        }
                } catch (IOException e) {
                    Log.e("SoxManager", "Exception while reading from error stream: ", e);
                } finally {
                    try {
                        stderr.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
        processOutputGobbler.start();

        // Returned unchanged if waitFor or join is interrupted.
        int exitCode = 15;
        try {
            exitCode = process.waitFor();
            // Joining after waitFor ensures every stderr line has reached the listener before
            // runProcess returns.
            processOutputGobbler.join();
        } catch (InterruptedException e) {
            Log.e("SoxManager", "Process interrupted!", e);
        } finally {
            // Runs in finally so the child is ended even when the wait was interrupted.
            process.destroy();
        }

        return exitCode;
    }

    /**
     * Copies through a 10 KiB buffer until read returns -1 (or 0); neither stream is flushed or
     * closed here, so the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        int size = 10 * 1024;

        byte data[] = new byte[size];
        int count;

        while (true) {
            count = input.read(data);
            if (count <= 0) {
                break;
            }
            output.write(data, 0, count);
        }
    }

    /**
     * Writes a raw resource to destination and marks it executable; returns false if opening or
     * copying throws IOException, leaving any partly written file in place, while failures on
     * close are swallowed.
     */
    private static boolean copyRawResource(Context context, int resId, File destination) {
        InputStream input = null;
        OutputStream output = null;

        try {
            input = context.getResources().openRawResource(resId);
            output = new FileOutputStream(destination);

            copyStream(input, output);
        } catch (IOException e) {
            return false;
        } finally {
            if(input != null) {
                try {
                    input.close();
                } catch(Exception e) {}
            }
            if(output != null) {
                try {
                    output.close();
                } catch(Exception e) {}
            }
        }
        // Runs only after both streams are closed; its boolean result is ignored, so true means
        // the copy succeeded even if the executable bit was not set.
        destination.setExecutable(true);
        return true;
    }
}

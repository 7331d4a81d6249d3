package com.mobile.bizo.fastmotion;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A crash at the program's start: ACRA, set up by the manifest's Application, saves the report and schedules its
 *  sending; run as the system runs it, the job posts the report with its stack trace to the app's form address. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void crashReportReachesServer() throws Exception {
        Application app = Host.prepare();
        ACRA.getErrorReporter().setEnabled(true);
        try {
            // As ACRA's uncaught-exception handler reports a crash, but without ending the test JVM.
            ACRA.getErrorReporter().handleException(new IllegalStateException("crash at start"), false);
        } finally {
            ACRA.getErrorReporter().setEnabled(false);
        }
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());
        Host.runJob(jobs.getAllPendingJobs().get(0));
        String trace = "java.lang.IllegalStateException: crash at start";
        for (long end = System.currentTimeMillis() + 10000; !sent(trace) && System.currentTimeMillis() < end; Thread.sleep(50)) {
        }
        assertTrue(StubServer.crashReports.toString(), sent(trace));
    }

    private static boolean sent(String trace) {
        synchronized (StubServer.crashReports) {
            return StubServer.crashReports.stream().anyMatch(report -> report.contains(trace));
        }
    }
}

package com.mobile.bizo.fastmotion;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The host's part, for the runner and the tests: what Android and the servers would give the app. */
public final class Host {

    private Host() {
    }

    /** Sets up the native library folder (libffmpeg.so is Debian's ffmpeg) and starts the stand-in servers. */
    public static Application prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File("target/native").getAbsoluteFile();
        File ffmpeg = new File(dir, "libffmpeg.so");
        if (!Files.isSymbolicLink(ffmpeg.toPath())) {
            dir.mkdirs();
            Files.createSymbolicLink(ffmpeg.toPath(), Paths.get("/usr/bin/ffmpeg"));
        }
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();
        StubServer.start();
        // A crash report ends the process (System.exit) and so the whole test JVM: a background thread left from an
        // earlier test, whose app and data folder are gone, must not end the tests after it.
        if (org.acra.ACRA.isInitialised()) {
            org.acra.ACRA.getErrorReporter().setEnabled(false);
        }
        // FileProvider keeps each authority's roots for the process; every test has a new data folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        return app;
    }

    /** Installs an app that handles the intent's action and data scheme, as a store, browser or mail app would on a device. */
    public static void handle(Intent intent) throws Exception {
        ComponentName handler = new ComponentName("handler.example", "handler.example.Handler");
        ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(intent.getAction());
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getData() != null) {
            filter.addDataScheme(intent.getData().getScheme());
        }
        pm.addIntentFilterForActivity(handler, filter);
    }

    /** Starts WorkManager as the manifest's androidx.startup InitializationProvider (WorkManagerInitializer) does on a device;
     *  Robolectric does not run that provider. A new instance, on the test's app. */
    public static void startWorkManager() {
        startWorkManager(RuntimeEnvironment.getApplication());
    }

    private static void startWorkManager(Application app) {
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
    }

    /** A new process, as each test's app has on a device (registered in META-INF/services; Robolectric runs it before it
     *  makes each test's Application): no WorkManager and no crash reporter that an earlier test of this JVM left, so
     *  nothing the new app does goes to an earlier test's database. */
    public static class NewProcess implements org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            WorkManagerImpl.setDelegate(null);
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    /** The device's start order (use with @Config(shadows = Host.Startup.class)): WorkManager is started, as the manifest's
     *  InitializationProvider does, before the Application's onCreate, so the work the app starts there is enqueued. */
    @Implements(android.app.Instrumentation.class)
    public static class Startup extends org.robolectric.shadows.ShadowInstrumentation {
        @Implementation
        protected void callApplicationOnCreate(Application app) {
            startWorkManager(app);
            app.onCreate();
        }
    }

    /** The work WorkManager holds enqueued under the unique name, other than the one given, once the enqueues made before
     *  are done: asked on WorkManager's own serial thread, after them (waits up to 5 s; null if none). */
    public static WorkSpec enqueuedWork(String name, WorkSpec other) throws Exception {
        WorkManagerImpl wm = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        WorkDatabase db = wm.getWorkDatabase();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            FutureTask<WorkSpec> query = new FutureTask<>(() -> {
                for (WorkSpec.IdAndState s : db.workSpecDao().getWorkSpecIdAndStatesForName(name)) {
                    if (s.state == WorkInfo.State.ENQUEUED && (other == null || !s.id.equals(other.id))) {
                        return db.workSpecDao().getWorkSpec(s.id);
                    }
                }
                return null;
            });
            wm.getWorkTaskExecutor().executeOnBackgroundThread(query);
            WorkSpec spec = query.get();
            if (spec != null) {
                return spec;
            }
        }
        return null;
    }

    /** Runs the work as WorkManager does when it is due: its worker, made by the configured factory with the work's
     *  input, started on the main thread; waits up to 15 s for its result. */
    public static ListenableWorker.Result runWork(WorkSpec spec) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        WorkerParameters params = new WorkerParameters(UUID.fromString(spec.id), spec.input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), spec.runAttemptCount, wm.getConfiguration().getExecutor(), wm.getWorkTaskExecutor(),
                wm.getConfiguration().getWorkerFactory(), null, null);
        ListenableFuture<ListenableWorker.Result> result = wm.getConfiguration().getWorkerFactory()
                .createWorkerWithDefaultFallback(app, spec.workerClassName, params).startWork();
        for (long end = System.currentTimeMillis() + 15000; !result.isDone() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        return result.get(0, TimeUnit.SECONDS);
    }

    /** Managed dialogs as Android makes them (use with @Config(shadows = Host.ManagedDialogs.class)): Robolectric's
     *  showDialog calls only onCreateDialog(int), but the app's screens override onCreateDialog(int, Bundle). */
    @Implements(android.app.Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            java.util.Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
            Dialog dialog = dialogs.get(id);
            if (dialog == null) {
                dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog", ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
                if (dialog == null) {
                    return false;
                }
                ReflectionHelpers.callInstanceMethod(dialog, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
                dialogs.put(id, dialog);
            }
            ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            dialog.show();
            return true;
        }
    }

    /** Process.killProcess as Android does it, ending the process (use with @Config(shadows = Host.KillProcess.class));
     *  Robolectric only records the pid. */
    @Implements(android.os.Process.class)
    public static class KillProcess extends org.robolectric.shadows.ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
        }
    }

    /** Runs a job JobScheduler holds as the system does when it is due: the manifest's JobService named by the job,
     *  created and started with the job's extras. */
    public static void runJob(android.app.job.JobInfo job) throws Exception {
        RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(job.getService(), 0);
        android.app.job.JobService service = (android.app.job.JobService) Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(android.app.Service.class)).create().get();
        service.onStartJob(new android.app.job.JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
    }
}

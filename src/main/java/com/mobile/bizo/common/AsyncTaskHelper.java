package com.mobile.bizo.common;

import android.annotation.TargetApi;
import android.os.AsyncTask;

public class AsyncTaskHelper {

    /**
     * Executes the task on the parallel thread pool executor
     */
    @TargetApi(11)
    public static <T> void executeAsyncTaskParallel(AsyncTask<T, ?, ?> task, T... input) {
        // Tasks run concurrently on the shared pool instead of one after another, which is what
        // execute() does on newer platforms.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
    }
}

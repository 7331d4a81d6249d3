/*
 * Periodic WorkManager job that shows at most one retention reminder per run. When reminders are
 * enabled, the app supplies a reminder list and the helper allows showing, it adds the time since
 * the last run to an elapsed-time counter. If the configured interval has passed since the last
 * shown reminder, it shows the first reminder that wants to show. It then stamps the run time,
 * schedules the next run and reports success.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public class RetentionNotificationsWorker extends ListenableWorker {
    protected Data inputData;

    public RetentionNotificationsWorker(Context context, WorkerParameters params) {
        super(context, params);

        inputData = params.getInputData();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public ListenableFuture<Result> startWork() {
        Context context = getApplicationContext();
        SettableFuture<Result> result = SettableFuture.create();

        // The application context is cast to VideoLibraryApp; a null list skips the whole
        // notification block.
        List<RetentionNotificationHelper.ReminderSchedule> reminders = ((VideoLibraryApp)getApplicationContext()).getSubscriptionList();

        if(RetentionNotificationHelper.isEnabled(context) && (reminders != null) && RetentionNotificationHelper.shouldShowNotification(context)) {
            long lastUpdate = UsageManager.getRetentionNotificationsLastUpdate(context);
            // A stored value of 0 means no earlier run was recorded, so nothing is added on the
            // first run.
            if(lastUpdate > 0) {
                // Clamped at zero so a clock set backwards never subtracts elapsed time.
                long deltaMs = Math.max(0, System.currentTimeMillis() - lastUpdate);
                UsageManager.addRetentionNotificationsTimeElapsed(context, deltaMs);
            }

            long lastShow = UsageManager.getRetentionNotificationsLastShow(context);
            long diffMs = System.currentTimeMillis() - lastShow;
            // Example: an interval of 24 hours gives 24 × 3600 × 1000 = 86,400,000 ms.
            float diffMsMax = RetentionNotificationHelper.getIntervalHours(context) * 60.0F * 60.0F * 1000.0F;
            if(diffMs >= diffMsMax) {
                // The break stops after the first reminder that shows, so one run shows at most
                // one notification and records its key and time.
                for(RetentionNotificationHelper.ReminderSchedule reminder : reminders) {
                    if(reminder.shouldShow(context)) {
                        RetentionNotificationHelper.showNotification(context, reminder);
                        UsageManager.addRetentionNotificationIdShowed(context, reminder.preferenceKey);
                        UsageManager.setRetentionNotificationsLastShow(context, System.currentTimeMillis());
                        break;
                    }
                }
            }

            UsageManager.setRetentionNotificationsLastUpdate(context, System.currentTimeMillis());
        }

        // Reached on every run, including when the block above was skipped, so scheduling
        // continues while reminders are disabled.
        RetentionNotificationHelper.scheduleDaily(context);
        result.set(new Result.Success());
        return result;
    }

}

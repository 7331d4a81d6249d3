/*
 * Schedules and shows retention notifications through one unique one-time WorkManager request for
 * RetentionNotificationsWorker, and each new schedule replaces the pending one. ReminderSchedule
 * decides whether a reminder is due by checking, in order, whether it was already shown, the time
 * elapsed, the day of the week and the day of the month, with null meaning that check is skipped.
 * showNotification posts a notification that opens the app's launch activity. isEnabled reads a
 * remote FCM flag that defaults to false.
 */
package com.mobile.bizo.videolibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Schedules and shows retention notifications.
 */
public class RetentionNotificationHelper {
    /**
     * 24*60*60*1000 = 86,400,000, which still fits in int arithmetic before it is widened to long.
     */
    public static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * The same id is used for notify and as the PendingIntent request code, so a new reminder
     * replaces the visible one.
     */
    public static final int NOTIFICATION_ID = 30;
    private static final String CHANNEL_ID = "DailyReminders";

    /**
     * Holds single supported reminder. Includes list of conditions which need to be met to trigger this reminder.
     */
    public static class ReminderSchedule {
        public final String preferenceKey;
        /**
         * A null day or interval turns that condition off. createOnce leaves both days null.
         */
        protected Integer dayOfWeek;
        protected Integer dayOfMonth;
        protected Float intervalHours;
        protected int messageResId;
        protected boolean showOnlyOnce;

        public ReminderSchedule(String preferenceKey, int messageResId, Float intervalHours, Integer dayOfWeek, Integer dayOfMonth, boolean showOnlyOnce) {
            this.preferenceKey = preferenceKey;
            this.messageResId = messageResId;
            this.intervalHours = intervalHours;
            this.dayOfWeek = dayOfWeek;
            this.dayOfMonth = dayOfMonth;
            this.showOnlyOnce = showOnlyOnce;
        }

        /**
         * createOnce builds a reminder gated only by the interval, and it is shown at most once
         * per key.
         */
        public static ReminderSchedule createOnce(String id, int msgId, float intervalHours) {
            return new ReminderSchedule(id, msgId, intervalHours, null, null, true);
        }

        public boolean shouldShow(Context context) {
            if (showOnlyOnce && UsageManager.getRetentionNotificationsIdsShowed(context).contains(preferenceKey)) {
                return false;
            }

            // Example: intervalHours 48 gives 172,800,000 ms, so the reminder stays hidden until
            // UsageManager reports at least that much elapsed time.
            if (intervalHours != null && UsageManager.getRetentionNotificationsTimeElapsed(context) < (intervalHours * 60 * 60 * 1000)) {
                return false;
            }

            Calendar now = Calendar.getInstance();
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and DAY_OF_MONTH starts
            // at 1. The Integer is unboxed for the comparison.
            if (dayOfWeek != null && now.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
                return false;
            }
            if (dayOfMonth != null && now.get(Calendar.DAY_OF_MONTH) != dayOfMonth) {
                return false;
            }
            return true;
        }

        public String getMessage(Context context) {
            return context.getString(messageResId);
        }
    }

    /**
     * Schedules the retention work in work manager
     */
    protected static boolean scheduleRetentionWork(Context context, long firstInMillis) {
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RetentionNotificationsWorker.class)
                .setConstraints(new Constraints.Builder().build())
                .addTag("RetentionNotificationsWorker")
                .setInitialDelay(Math.max(1000, firstInMillis), TimeUnit.MILLISECONDS)
                .build();

        try {
            // REPLACE cancels whatever request is pending under this name, so scheduleDaily after
            // scheduleSoon drops the soon run.
            WorkManager.getInstance(context)
                    .enqueueUniqueWork("RetentionNotificationsWorker", ExistingWorkPolicy.REPLACE, Collections.singletonList(request));
            return true;
        } catch (IllegalStateException e) {
            Log.e("RetentionNotificationsManager", "dispatchJob failed", e);
        }
        return false;
    }

    public static boolean isEnabled(Context context) {
        return FirebaseHelper.getFCMBoolean(context, "retention_notifications_enabled", false);
    }

    /**
     * @return returns true if notification should be shown now for this point in time; false otherwise
     */
    public static boolean shouldShowNotification(Context context) {
        double lastShown = UsageManager.getRetentionNotificationsLastUpdate(context);
        double currentTime = System.currentTimeMillis();
        // Example: lastShown 1,000,000 with the fixed 24-hour interval gives true once currentTime
        // reaches 87,400,000.
        return currentTime >= lastShown + getIntervalHours(context) * 60 * 60 * 1000;
    }

    public static void scheduleDaily(Context context) {
        scheduleRetentionWork(context, ONE_DAY_MILLIS);
    }

    protected static float getIntervalHours(Context context) {
        // This is a constant, so shouldShowNotification always waits a full day since the last
        // update.
        return 24;
    }

    /**
     * Create and show notification from ReminderSchedule
     */
    public static void showNotification(final Context context, ReminderSchedule reminder) {
        PackageManager pm = context.getPackageManager();
        Intent launchintent = pm.getLaunchIntentForPackage(context.getApplicationInfo().packageName);
        launchintent.setAction(Intent.ACTION_MAIN);
        launchintent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with this request code take the new
        // intent's extras.
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, launchintent, PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutabilityFlag(true));

        final int version = Build.VERSION.SDK_INT;

        // The channel starts as null and is set below only on API 26 and later, where a channel is
        // required.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, (String) null);

        mBuilder.setSmallIcon(R.drawable.ic_notification_small);

        mBuilder.setContentTitle(context.getString(R.string.notification_title));
        mBuilder.setContentText(reminder.getMessage(context));
        mBuilder.setContentIntent(pending);
        mBuilder.setAutoCancel(true);
        // In NotificationCompat, 1 is PRIORITY_HIGH, which applies to devices below API 26.
        mBuilder.setPriority(1);

        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_large));

        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (version >= 26) {
            final CharSequence channelTitle = context.getString(R.string.notification_channel_name);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelTitle, NotificationManager.IMPORTANCE_DEFAULT);
            mBuilder.setChannelId(CHANNEL_ID);
            // The channel is created on every call. Creating an existing channel id keeps the
            // settings the user changed.
            mNotificationManager.createNotificationChannel(mChannel);
        }

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public static void scheduleSoon(Context context) {
            // scheduleSoon asks for the minimum one-second delay and replaces any pending daily
            // request.
            scheduleRetentionWork(context, 1000);
    }
}

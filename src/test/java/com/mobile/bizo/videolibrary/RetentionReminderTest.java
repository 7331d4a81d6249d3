/*
 * Follows the daily reminder cycle. Starting the menu enqueues the reminder worker. Running that
 * work posts the reminder notification and leaves a new piece of the same work enqueued one day
 * later.
 */
package com.mobile.bizo.videolibrary;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.impl.model.WorkSpec;

import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The menu schedules the app's daily reminder work; when due, it shows the app's reminder and schedules itself a day later. */
@RunWith(RobolectricTestRunner.class)
public class RetentionReminderTest {

    @Test
    public void menuSchedulesReminderShownWhenDue() throws Exception {
        Application app = Host.prepare();
        Host.startWorkManager();
        Robolectric.buildActivity(SlowMotionVideoEditor.class, new Intent(Intent.ACTION_MAIN)).setup();
        WorkSpec work = Host.enqueuedWork("RetentionNotificationsWorker", null);
        Host.runWork(work);
        // The notification is looked up by the helper's fixed id; if the work posted nothing,
        // reading its extras fails the test.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(RetentionNotificationHelper.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.retention_reminder_text), shown.extras.getString(Notification.EXTRA_TEXT));
        // The second lookup is given the work that has just run, and the delay read there must
        // equal exactly one day.
        assertEquals(RetentionNotificationHelper.ONE_DAY_MILLIS, Host.enqueuedWork("RetentionNotificationsWorker", work).initialDelay);
    }
}

package com.mobile.bizo.videolibrary;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.impl.model.WorkSpec;

import com.mobile.bizo.fastmotion.FastMotionApp;
import com.mobile.bizo.fastmotion.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The retention worker shows the reminder that is due and schedules itself a day later. FastMotionApp lists no reminders
 *  and has remote config off, so the app here is a test-side flavour of it that lists one and turns them on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RetentionReminderTest.RemindingApp.class)
public class RetentionReminderTest {

    public static class RemindingApp extends FastMotionApp {
        @Override
        public List<RetentionNotificationHelper.ReminderSchedule> getSubscriptionList() {
            return Collections.singletonList(RetentionNotificationHelper.ReminderSchedule.createOnce("first", R.string.newExamplesNotificationText, 0f));
        }

        @Override
        public boolean isFirebaseRemoteConfigEnabled() {
            return true;
        }

        @Override
        protected Map<String, Object> getFirebaseRemoteConfigDefaults() {
            Map<String, Object> defaults = super.getFirebaseRemoteConfigDefaults();
            defaults.put(RETENTION_NOTIFICATIONS_ENABLED_KEY, true);
            return defaults;
        }
    }

    @Test
    public void dueReminderIsShownAndWorkRescheduled() throws Exception {
        RemindingApp app = (RemindingApp) Host.prepare();
        Host.startWorkManager();
        RetentionNotificationHelper.scheduleSoon(app);
        WorkSpec work = Host.enqueuedWork("RetentionNotificationsWorker", null);
        Host.runWork(work);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(RetentionNotificationHelper.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.newExamplesNotificationText), shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(RetentionNotificationHelper.ONE_DAY_MILLIS, Host.enqueuedWork("RetentionNotificationsWorker", work).initialDelay);
    }
}

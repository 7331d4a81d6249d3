/*
 * Sets the "notification" remote-config value through setDefaultsAsync, looks up the work the app
 * enqueued under FRCNotificationService, and runs it twice by hand. The shadow NotificationManager
 * must then hold exactly one notification titled from the JSON. The second run, seeing the same
 * id, must post nothing.
 */
package com.mobile.bizo.notifications;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.impl.model.WorkSpec;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.fastmotion.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app schedules its remote-config notification work at start; the work shows a payload with a new id once, however
 *  often it runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Startup.class)
public class RemoteConfigNotificationTest {

    @Test
    public void newIdIsShownOnce() throws Exception {
        Application app = Host.prepare();
        // The JSON carries an id, a title and a body. Because the id stays 3 across both runs, the
        // second run is a repeat.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>singletonMap("notification",
                "{\"id\": 3, \"title\": \"New effects\", \"body\": \"Try the new speed curves\"}"));
        WorkSpec work = Host.enqueuedWork("FRCNotificationService", null);
        Host.runWork(work);
        // A second run with unchanged config; the count asserted below must stay at 1.
        Host.runWork(work);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New effects", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}

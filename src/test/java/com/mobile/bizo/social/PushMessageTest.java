/*
 * message builds each RemoteMessage with the same notification title and body plus one data key,
 * so "Hello" is the title in every case. AppFirebaseMessagingService gets the plain notification
 * and MyFirebaseMessagingService gets the data keys. shown drains the looper and reads the shadow
 * NotificationManager. tap fires the first notification's content intent, clears all notifications
 * and returns the intent started, so the next message's notification is first again.
 */
package com.mobile.bizo.social;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.videolibrary.MyFirebaseMessagingService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push messages delivered to the app's messaging services: a notification payload is shown; the app's data keys run their
 *  handlers, whose notification opens the menu with the key (autoload pro dialog, example video). */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void notificationPayloadIsShown() throws Exception {
        Application app = Host.prepare();
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get()
                .onMessageReceived(message("showForeground", "always"));
        assertEquals("Hello", shown(app).get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void dataKeysRunTheirHandlers() throws Exception {
        Application app = Host.prepare();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message("autoload_pro_dialog", "1"));
        // tap clears every notification, so the next get(0) in tap is the notification for the
        // example-video message.
        assertEquals("1", tap(app).getStringExtra("autoload_pro_dialog"));
        service.onMessageReceived(message("example_yt_video_id", "aqz-KE-bpKQ"));
        assertEquals("aqz-KE-bpKQ", tap(app).getStringExtra("example_yt_video_id"));

        // Both arrive before a tap: each of the two notifications opens with its own data.
        service.onMessageReceived(message("autoload_pro_dialog", "1"));
        // Two notifications are now shown at once, each from a different data key.
        service.onMessageReceived(message("example_yt_video_id", "aqz-KE-bpKQ"));
        // A set, so the order in which the shadow lists the notifications does not matter.
        Set<String> opened = new HashSet<>();
        for (Notification notification : shown(app)) {
            notification.contentIntent.send();
            Intent started = shadowOf(app).getNextStartedActivity();
            // Each start becomes "pro video", with null for an absent extra; the pro-dialog one
            // gives "1 null". If both notifications carried the same extras, both strings would
            // match and the set would hold one element, failing the check below.
            opened.add(started.getStringExtra("autoload_pro_dialog") + " " + started.getStringExtra("example_yt_video_id"));
        }
        assertEquals(new HashSet<>(Arrays.asList("1 null", "null aqz-KE-bpKQ")), opened);
    }

    /**
     * "from" and the gcm.notification.* keys are the bundle entries RemoteMessage reads as sender
     * and notification payload. The extra key/value pair becomes the message's data.
     */
    private static RemoteMessage message(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        bundle.putString("gcm.notification.title", "Hello");
        bundle.putString("gcm.notification.body", "Something new");
        bundle.putString(key, value);
        return new RemoteMessage(bundle);
    }

    /**
     * Drains the main looper first, so notifications the service posted there are in the list.
     */
    private static List<Notification> shown(Application app) {
        ShadowLooper.idleMainLooper();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification shown: it opens its screen and, being auto-cancel, goes away. Returns the Intent started. */
    private static Intent tap(Application app) throws Exception {
        // send() fires the PendingIntent. cancelAll then empties the list, so a later shown or tap
        // sees only notifications from later messages.
        shown(app).get(0).contentIntent.send();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Starts made through the PendingIntent are recorded on the Application's shadow, not on
        // an activity's.
        return shadowOf(app).getNextStartedActivity();
    }
}

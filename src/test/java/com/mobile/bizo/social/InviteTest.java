/*
 * Builds an invite deep link and starts the menu with it as a VIEW intent. The store URL carrying
 * invitedbyfcm=inviter-token is encoded and nested as the link parameter of the
 * invite_link_domain. The test polls StubServer until that token is recorded as confirmed. It then
 * delivers an invitationUsed data message to AppFirebaseMessagingService and reads notification
 * 1442 from the shadow NotificationManager.
 */
package com.mobile.bizo.social;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.fastmotion.R;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new user's menu is opened with an invite link: the invitation is confirmed to the server for the inviter's token;
 *  the inviter's "invitation used" message shows the notification. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    @Test
    public void newUserConfirmsAndInviterIsNotified() throws Exception {
        Application app = Host.prepare();
        String link = "https://play.google.com/store/apps/details?id=" + app.getPackageName() + "&invitedbyfcm=inviter-token";
        // Uri.encode escapes the inner link's ?, & and = characters, so the outer query keeps the
        // whole store URL as the single value of link.
        Uri invite = Uri.parse(app.getString(R.string.invite_link_domain) + "/?link=" + Uri.encode(link));
        Robolectric.buildActivity(SlowMotionVideoEditor.class, new Intent(Intent.ACTION_VIEW, invite, app, SlowMotionVideoEditor.class)).setup();
        // Wall-clock loop: up to 5 s, sleeping 20 ms after each round, draining the looper each
        // time. It ends as soon as the token shows up in inviteConfirmations.
        for (long end = System.currentTimeMillis() + 5000; !StubServer.inviteConfirmations.contains("inviter-token") && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue(StubServer.inviteConfirmations.contains("inviter-token"));

        Bundle used = new Bundle();
        used.putString("invitationUsed", "yes");
        // The bundle holds only the data key, with no gcm.notification fields, so the notification
        // must be built from the data.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(used));
        // getNotification looks up by id and returns null when none was posted under it, so a miss
        // fails on the next line.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1442);
        assertEquals(app.getString(R.string.inviteNotificationTitle), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.PRIORITY_HIGH, shown.priority);
    }
}

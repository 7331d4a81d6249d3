package com.mobile.bizo.social;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.fastmotion.FastMotionApp;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.fastmotion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new user opens an invite link: the invitation is confirmed to the server for the inviter's token; the inviter's
 *  "invitation used" message shows the notification. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    @Test
    public void newUserConfirmsAndInviterIsNotified() throws Exception {
        FastMotionApp app = (FastMotionApp) Host.prepare();
        InvitesHelper invites = app.getSocialHelper();
        Uri link = Uri.parse("https://play.google.com/store/apps/details?id=com.mobile.bizo.fastmotion&invitedbyfcm=inviter-token");
        assertTrue(invites.parseLink(app, new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/?link=" + Uri.encode(link.toString())))));
        for (long end = System.currentTimeMillis() + 5000; !StubServer.inviteConfirmations.contains("inviter-token") && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue(StubServer.inviteConfirmations.contains("inviter-token"));
        assertTrue(invites.wasInvitationReceived(app));

        Bundle used = new Bundle();
        used.putString("invitationUsed", "yes");
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(used));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1442);
        assertEquals(app.getString(R.string.inviteNotificationTitle), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.PRIORITY_HIGH, shown.priority);
    }
}

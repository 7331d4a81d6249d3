/*
 * Checks that once the host has handled the REVERSE app's store page, the promo queue offers
 * REVERSE next, and that sending the content intent of notification 1381 opens that same store
 * URI.
 */
package com.mobile.bizo.videolibrary;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mobile.bizo.fastmotion.FastMotionApp;
import com.mobile.bizo.fastmotion.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The dual-promo notification offers the next app; tapping it opens that app's store page. */
@RunWith(RobolectricTestRunner.class)
public class DualPromoNotificationTest {

    @Test
    public void tapOpensPromotedAppStorePage() throws Exception {
        FastMotionApp app = (FastMotionApp) Host.prepare();
        // The store URI is built from the enum's package, so it matches whatever package REVERSE
        // names.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppsSharedPreferences.PromoApp.REVERSE.appPackage));
        Host.handle(store);
        assertEquals(AppsSharedPreferences.PromoApp.REVERSE, app.getAppsSharedPreferences().showNextPromo());
        // Sending the PendingIntent does what a tap on the notification would.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1381).contentIntent.send();
        // Idling runs the posted work, so the activity start is recorded.
        ShadowLooper.idleMainLooper();
        assertEquals(store.getData(), shadowOf(app).getNextStartedActivity().getData());
    }
}

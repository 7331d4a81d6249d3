package com.mobile.bizo.promotion;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.fastmotion.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app downloads its promotion from the stand-in at start; its alarm then shows the promotion notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Startup.class)
public class PromotionNotificationTest {

    @Test
    public void downloadedPromotionIsNotified() throws Exception {
        AppLibraryApp app = (AppLibraryApp) Host.prepare();
        app.appInForeground(); // the user has the app open (the process lifecycle's ON_START), so the content is not stale
        Host.runWork(Host.enqueuedWork(PromotionContentHelper.class.getCanonicalName(), null));
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(com.mobile.bizo.fastmotion.R.string.promotion_notification_title), shown.extras.getString(Notification.EXTRA_TITLE));
    }
}

/*
 * Drives the menu's house-ad window through Robolectric, with age and consent already stored. It
 * opens the ad and checks its image, taps install and expects the store intent to start and the
 * window to close. It then checks that a second showing is allowed but a third is refused, with no
 * ad ready afterward.
 */
package com.mobile.bizo.ads;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.fastmotion.R;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The house-ad window on the menu shows the default ad, its button opens the store, and it shows at most 2 times in 10 minutes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class HouseAdWindowTest {

    @Test
    public void defaultAdOpensStoreAtMostTwicePerTenMinutes() throws Exception {
        Application app = Host.prepare();
        // Storing both answers first lets the menu start without asking them, so the latest dialog
        // below is the ad.
        AppLibraryActivity.setUserAge(app, AppLibraryActivity.UserAge._18_AND_MORE);
        AppLibraryActivity.setGDPRAccepted(app, true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.otherapp"));
        // Registers an activity for the store intent's action and scheme, so the install button's
        // startActivity resolves and is recorded.
        Host.handle(store);
        SlowMotionVideoEditor menu = Robolectric.buildActivity(SlowMotionVideoEditor.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Drops the activities started during setup, so getNextStartedActivity below returns the
        // one the install button starts.
        shadowOf(menu).clearNextStartedActivities();

        assertTrue(menu.showAdsWindow(true));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertNotNull(((android.widget.ImageView) ad.findViewById(R.id.ad_dialog_image)).getDrawable());
        ad.findViewById(R.id.ad_dialog_install_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(store.getData(), shadowOf(menu).getNextStartedActivity().getData());
        assertFalse(ad.isShowing());

        assertTrue(menu.showAdsWindow(true));
        menu.hideFullscreenAd();
        assertFalse(menu.showAdsWindow(true));
        assertFalse(menu.isAdReady());
    }
}

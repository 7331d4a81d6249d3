/*
 * Building the menu starts the more-apps config download. The test polls moreAppsDataManager until
 * no download is in progress, then opens MoreAppsActivity. It checks the banners built from that
 * config, and that a banner tap starts a store intent, read back through the activity's shadow.
 */
package com.mobile.bizo.moreapps;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** More apps shows the banners of the config the menu downloaded from the stand-in server; a tap opens the store. */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {

    @Test
    public void showsTheServersBannersAndTapOpensTheStore() throws Exception {
        Application app = Host.prepare();
        AppLibraryActivity.setUserAge(app, AppLibraryActivity.UserAge._18_AND_MORE);
        AppLibraryActivity.setGDPRAccepted(app, true);
        Robolectric.buildActivity(SlowMotionVideoEditor.class).setup();
        // Up to 200 rounds of 50 ms, about 10 s, draining the looper each round so the download's
        // callbacks on the main thread run.
        for (int i = 0; i < 200 && MoreAppsActivity.moreAppsDataManager.isDownloadInProgress(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Host.handle(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=any")));

        MoreAppsActivity more = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        // Two children are expected. The banner image is the first child of the second one, and a
        // non-null drawable shows its picture was loaded.
        assertEquals(2, more.bannersLayout.getChildCount());
        ImageView banner = (ImageView) ((ViewGroup) more.bannersLayout.getChildAt(1)).getChildAt(0);
        assertNotNull(banner.getDrawable());
        banner.performClick();
        // The tapped banner's store URI names its own package, not the app's.
        assertEquals("market://details?id=com.example.tempo.voice", shadowOf(more).getNextStartedActivity().getDataString());
    }
}

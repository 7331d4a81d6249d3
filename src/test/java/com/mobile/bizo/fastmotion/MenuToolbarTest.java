/*
 * Checks the menu's toolbar with consent stored. d8 must start a chooser around a plain-text send
 * that carries the app's store page. D7 and O7 must each start AboutActivity: one shows the info
 * section and hides the app list, and the other collapses the info section to zero height and
 * lists apps.
 */
package com.mobile.bizo.fastmotion;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;
import com.mobile.bizo.videolibrary.AboutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu's toolbar: share app sends a share intent; about and more apps open the about screen with their sections. */
@RunWith(RobolectricTestRunner.class)
public class MenuToolbarTest {

    private SlowMotionVideoEditor menu;

    /**
     * Runs before each test, so every test gets a fresh app from Host.prepare and a menu that
     * shows no age or GDPR dialog.
     */
    @Before
    public void startMenu() throws Exception {
        Application app = Host.prepare();
        AppLibraryActivity.setUserAge(app, AppLibraryActivity.UserAge._18_AND_MORE);
        AppLibraryActivity.setGDPRAccepted(app, true);
        menu = Robolectric.buildActivity(SlowMotionVideoEditor.class).setup().get();
    }

    @Test
    public void shareAppSendsShareIntent() throws Exception {
        // Registers a chooser handler so the share start resolves; the send intent is then
        // unwrapped from the chooser's EXTRA_INTENT.
        Host.handle(new Intent(Intent.ACTION_CHOOSER));
        menu.findViewById(R.id.d8).performClick();
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=" + menu.getPackageName()));
    }

    @Test
    public void aboutAndMoreAppsOpenTheirScreens() {
        menu.findViewById(R.id.D7).performClick();
        // Robolectric records the started intent without launching it, so open builds the screen
        // from that intent.
        AboutActivity about = open(shadowOf(menu).getNextStartedActivity());
        assertTrue(about.findViewById(R.id.info_section).getLayoutParams().height > 0);
        assertEquals(View.GONE, about.findViewById(R.id.app_list).getVisibility());

        menu.findViewById(R.id.O7).performClick();
        AboutActivity moreApps = open(shadowOf(menu).getNextStartedActivity());
        // Here the info section is hidden by a zero layout height rather than by visibility.
        assertEquals(0, moreApps.findViewById(R.id.info_section).getLayoutParams().height);
        ViewGroup apps = moreApps.findViewById(R.id.app_list);
        assertEquals(View.VISIBLE, apps.getVisibility());
        assertTrue(apps.getChildCount() > 0);
    }

    /**
     * Fails unless the intent targets AboutActivity, then builds and sets up that screen with the
     * same intent.
     */
    private static AboutActivity open(Intent intent) {
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }
}

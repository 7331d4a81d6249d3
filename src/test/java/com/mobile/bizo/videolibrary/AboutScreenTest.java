/*
 * openFromMenu builds the menu with age and consent stored and clears the activities it started.
 * It clicks the O7 view, checks that the click started AboutActivity, and builds the about screen
 * from that same intent, so every test begins there. The tests check the privacy button with and
 * without a web handler set up by Host.handle, the chooser wrapping the feedback SEND intent, and
 * that the age list stores the picked entry.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.fastmotion.R;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The about screen, opened from the menu's ABOUT: privacy page, feedback e-mail and the age dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class AboutScreenTest {
    /**
     * Rebuilt before every test from the intent the menu's click started.
     */
    private AboutActivity about;

    @Before
    public void openFromMenu() throws Exception {
        Application app = Host.prepare();
        AppLibraryActivity.setUserAge(app, AppLibraryActivity.UserAge._18_AND_MORE);
        AppLibraryActivity.setGDPRAccepted(app, true);
        SlowMotionVideoEditor menu = Robolectric.buildActivity(SlowMotionVideoEditor.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Clears start-up intents, so the next started activity read is the one from the O7 click.
        shadowOf(menu).clearNextStartedActivities();
        menu.findViewById(R.id.O7).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Fails here if the click started anything other than the about screen.
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void privacyButtonOpensThePage() throws Exception {
        about.privacyButton.performClick();
        // With no handler for web pages set up yet, the click starts nothing and shows the
        // no_browser_message toast.
        assertNull(shadowOf(about).getNextStartedActivity());
        assertEquals(about.getString(R.string.no_browser_message), ShadowToast.getTextOfLatestToast());

        // After an https VIEW intent is set up, the same click starts the privacy page.
        Host.handle(new Intent(Intent.ACTION_VIEW, Uri.parse("https://browser.example/")));
        about.privacyButton.performClick();
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://backend.example/public/privacy-policy_reverse.html", page.getDataString());
    }

    @Test
    public void feedbackButtonSendsAnEmail() throws Exception {
        // Set up first, so the chooser the click starts has a target.
        Host.handle(new Intent(Intent.ACTION_CHOOSER));
        about.emailButton.performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real mail intent in EXTRA_INTENT, so the SEND checks read it
        // from there.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // message/rfc822 is the MIME type for e-mail messages, so the chooser offers apps that
        // handle mail.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void ageDialogStoresTheAge() {
        about.ageButton.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog age = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(age).getView();
        // Position 2 is the list's third entry, with id 2 passed alongside. The assertion requires
        // it to map to UserAge._12_15.
        list.performItemClick(null, 2, 2);
        // The selection is stored when the positive button is pressed, and is read back from the
        // about activity's context.
        age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AppLibraryActivity.UserAge._12_15, AppLibraryActivity.getUserAge(about));
    }
}

/*
 * Each test starts from a menu built in openMenu, with age and consent stored and the start-up
 * activity starts cleared, so getNextStartedActivity only sees what the rating flow starts. rate
 * sets the stars on the latest RateDialog and presses its positive button. The high-star path
 * needs the store intent set up through Host.handle. Low stars either end with a thank-you toast
 * or, when the dialog is shown with a feedback callback, open a text dialog whose text must reach
 * StubServer.feedbacks.
 */
package com.mobile.bizo.rating;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu's rate dialog, opened by the toolbar's c8 entry: high stars open the store page, low stars take the feedback path. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class RateDialogTest {
    /**
     * Rebuilt before every test by openMenu, so no dialog or started intent carries over between
     * tests.
     */
    private SlowMotionVideoEditor menu;

    @Before
    public void openMenu() throws Exception {
        Application app = Host.prepare();
        AppLibraryActivity.setUserAge(app, AppLibraryActivity.UserAge._18_AND_MORE);
        AppLibraryActivity.setGDPRAccepted(app, true);
        menu = Robolectric.buildActivity(SlowMotionVideoEditor.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Drops any intents the menu started while being set up, so each later null or data check
        // sees only what the dialog caused.
        shadowOf(menu).clearNextStartedActivities();
    }

    /**
     * Precondition: a RateDialog is the latest dialog and is showing. The int star count is set on
     * the rating bar, and the looper is drained so work the click posted has run before the caller
     * asserts.
     */
    private void rate(int stars) {
        RateDialog dialog = (RateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getRatingBar().setRating(stars);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void highStarsOpenTheStorePage() throws Exception {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + menu.getPackageName()));
        // Set up before the tap, so the store intent that 5 stars start can be resolved.
        Host.handle(store);
        assertEquals(View.VISIBLE, menu.findViewById(com.mobile.bizo.fastmotion.R.id.c8).getVisibility());
        menu.findViewById(com.mobile.bizo.fastmotion.R.id.c8).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button already reads "Rate now" before any stars are chosen.
        assertEquals("Rate now", ((RateDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        rate(5);
        // The started intent must carry exactly the store URI built from the package name above.
        assertEquals(store.getData(), shadowOf(menu).getNextStartedActivity().getData());
        // The hide flag is stored after a high rating, as it is after a low one in the next test.
        assertTrue(RateActivity.isHideFlagSet(menu));
    }

    @Test
    public void lowStarsThankWithoutTheStore() {
        menu.findViewById(com.mobile.bizo.fastmotion.R.id.c8).performClick();
        ShadowLooper.idleMainLooper();
        rate(2);
        // Low stars without a feedback callback must start nothing, neither the store nor another
        // screen.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(menu.getString(com.mobile.bizo.fastmotion.R.string.rate_dialog_message), ShadowToast.getTextOfLatestToast());
        assertTrue(RateActivity.isHideFlagSet(menu));
    }

    @Test
    public void lowStarsFeedbackReachesTheServer() throws Exception {
        // Shown directly instead of through c8, passing false and a feedback callback built from
        // the package name. With that callback, a low rating opens the feedback text dialog.
        menu.showRateAndFeedbackDialog(false, menu.createFeedbackDatabaseCallback(menu.getPackageName(), null));
        ShadowLooper.idleMainLooper();
        rate(1);
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(feedback).getView()).setText("Too slow on my phone");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls at most 100 × 50 ms, draining the looper, until the text appears on StubServer.
        // The send finishes off the main thread.
        for (int i = 0; i < 100 && !StubServer.feedbacks.contains("Too slow on my phone"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(StubServer.feedbacks.contains("Too slow on my phone"));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}

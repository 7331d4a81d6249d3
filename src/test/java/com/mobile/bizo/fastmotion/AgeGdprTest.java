/*
 * Checks the first-run consent order on a menu with no stored answers. The age dialog comes first,
 * and picking its first item and confirming must store 18 and over. A separate consent dialog
 * follows, whose message names its own positive button, and confirming it stores GDPR acceptance.
 * A second menu built afterward must show no dialog at all.
 */
package com.mobile.bizo.fastmotion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start asks the user's age, then GDPR consent; a later start remembers both and asks nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class AgeGdprTest {

    @Test
    public void firstStartAsksAgeThenGdprAndRemembers() throws Exception {
        Host.prepare();
        SlowMotionVideoEditor menu = Robolectric.buildActivity(SlowMotionVideoEditor.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog age = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(age.isShowing());
        ListView list = (ListView) shadowOf(age).getView();
        // The first list item is selected here, and the positive button click that follows must
        // commit it as _18_AND_MORE.
        list.performItemClick(list.getChildAt(0), 0, 0);
        age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AppLibraryActivity.UserAge._18_AND_MORE, AppLibraryActivity.getUserAge(menu));

        AlertDialog gdpr = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(age, gdpr);
        assertTrue(gdpr.isShowing());
        // The message must tell the user to tap the positive button by that button's own label, so
        // the check follows any change to the button text.
        assertTrue(shadowOf(gdpr).getMessage().toString().contains("Tap " + gdpr.getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        gdpr.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppLibraryActivity.isGDPRAccepted(menu));

        // Clears the recorded dialogs, so getLatestDialog stays null unless the second menu shows
        // one.
        ShadowDialog.reset();
        Robolectric.buildActivity(SlowMotionVideoEditor.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}

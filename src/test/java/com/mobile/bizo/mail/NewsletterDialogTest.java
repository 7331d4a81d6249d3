/*
 * Drives the menu's newsletter dialog through Robolectric shadows. showMailDialogIfNotHidden opens
 * the dialog, and the shadow's latest AlertDialog is the one driven. A submit with the field empty
 * must keep the dialog open and raise the invalid-address toast. A second submit with a padded
 * address must close it and, after background work finishes, record the trimmed address in
 * StubServer.newsletterMails.
 */
package com.mobile.bizo.mail;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The newsletter dialog on the menu: an empty address is refused, a valid one reaches the newsletter server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class NewsletterDialogTest {

    @Test
    public void emptyAddressRefusedValidOneSent() throws Exception {
        Application app = Host.prepare();
        // Age and GDPR consent are stored before the menu is built, so the menu reads them during
        // its creation.
        AppLibraryActivity.setUserAge(app, AppLibraryActivity.UserAge._18_AND_MORE);
        AppLibraryActivity.setGDPRAccepted(app, true);
        SlowMotionVideoEditor menu = Robolectric.buildActivity(SlowMotionVideoEditor.class).setup().get();
        // Drains what the menu posted while starting, before the dialog is requested.
        ShadowLooper.idleMainLooper();
        assertTrue(menu.showMailDialogIfNotHidden());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The field is still empty here, so this click must be refused.
        assertEquals(MailActivity.MAIL_DIALOG_INVALID_ADDRESS, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) shadowOf(dialog).getView()).setText(" fan@mail.example ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Polls at most 100 times with 50 ms sleeps (about 5 s) and drains the looper each round,
        // so a toast posted back from background work appears. It stops early once the success
        // toast is the latest.
        for (int i = 0; i < 100 && !MailActivity.MAIL_DIALOG_SUCCESS.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(MailActivity.MAIL_DIALOG_SUCCESS, ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.newsletterMails.contains("fan@mail.example"));
        // After a successful subscription, the menu no longer offers the dialog.
        assertFalse(menu.showMailDialogIfNotHidden());
    }
}

/*
 * Checks that an unlock key typed into the upgrade dialog is refused. The test opens the editor's
 * main activity with the user age and consent already stored. It opens the upgrade dialog from the
 * menu and goes through its neutral button to the key prompt. It then expects an error toast while
 * the app stays out of the full version. openMenu runs before each test. Every dialog step idles
 * the main looper so that posted work has run and the newly shown dialog is the latest one before
 * it is looked up.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;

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


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Upgrade to the full version from the menu: an unlock key is refused (buying is in ProPaywallTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class UpgradeToFullTest {

    private Application app;
    private SlowMotionVideoEditor menu;

    @Before
    public void openMenu() throws Exception {
        app = Host.prepare();
        AppLibraryActivity.setUserAge(app, AppLibraryActivity.UserAge._18_AND_MORE);
        AppLibraryActivity.setGDPRAccepted(app, true);
        menu = Robolectric.buildActivity(SlowMotionVideoEditor.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the dialog most recently shown after the menu action, so it must run before any
     * other dialog appears.
     */
    private AlertDialog openUpgradeDialog() {
        menu.openProDialogFromMenu();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unlockKeyIsRefused() throws Exception {
        openUpgradeDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(unlock).getView()).setText("ABCD-1234-EFGH");
        unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String error = menu.getString(R.string.batch_key_error);
        // The refusal may come only after real time passes. The loop polls up to 100 rounds of a
        // 50 ms sleep and a looper idle, about 5 s, and stops as soon as the error toast shows. If
        // it never shows, the assert below fails.
        for (int i = 0; i < 100 && !error.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertFalse(UsageManager.isFullVersion(app));
    }

}

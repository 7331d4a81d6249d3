package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.util.Base64;
import android.widget.EditText;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.fastmotion.FastMotionApp;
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

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Upgrade to the full version from the menu, with billing on (the app given a billing key from the test): buying ends
 * unpaid, an unlock key is refused, the restore finds nothing owned; only a signed paid answer made here makes the user pro.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpgradeToFullTest.KeyedApp.class, shadows = Host.ManagedDialogs.class)
public class UpgradeToFullTest {

    /** The app with a billing key whose private half only this test holds. */
    public static class KeyedApp extends FastMotionApp {
        static final KeyPair KEYS;

        static {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KEYS = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getBillingEncodedPublicKey() {
            return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
        }
    }

    private Application app;
    private SlowMotionVideoEditor menu;

    @Before
    public void openMenu() throws Exception {
        app = Host.prepare();
        AppLibraryActivity.setUserAge(app, AppLibraryActivity.UserAge._18_AND_MORE);
        AppLibraryActivity.setGDPRAccepted(app, true);
        UsageManager.setFullVersion(app, true);
        menu = Robolectric.buildActivity(SlowMotionVideoEditor.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog openUpgradeDialog() {
        menu.bottomBannerView.performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void restoreFindsNothingOwnedSoProIsRevoked() {
        assertFalse(UsageManager.isFullVersion(app));
    }

    @Test
    public void buyEndsUnpaid() {
        openUpgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(menu.getString(R.string.purchase_launch_error), ShadowToast.getTextOfLatestToast());
        assertFalse(UsageManager.isFullVersion(app));
    }

    @Test
    public void unlockKeyIsRefused() throws Exception {
        openUpgradeDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(unlock).getView()).setText("ABCD-1234-EFGH");
        unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String error = menu.getString(R.string.batch_key_error);
        for (int i = 0; i < 100 && !error.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertFalse(UsageManager.isFullVersion(app));
    }

    @Test
    public void signedPaidAnswerMakesTheUserPro() throws Exception {
        String json = "{\"productId\":\"" + menu.getProSku() + "\",\"purchaseState\":1,\"purchaseToken\":\"token-1\"}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(KeyedApp.KEYS.getPrivate());
        signature.update(json.getBytes());
        Purchase forged = new Purchase(json, Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        Purchase paid = new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();

        menu.onPurchasesUpdated(ok, Collections.singletonList(forged));
        ShadowLooper.idleMainLooper();
        assertFalse(UsageManager.isFullVersion(app));
        menu.onPurchasesUpdated(ok, Collections.singletonList(paid));
        ShadowLooper.idleMainLooper();
        assertTrue(UsageManager.isFullVersion(app));
    }
}

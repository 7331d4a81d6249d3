package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.slowmotion.SlowMotionFrameChooser;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A paid answer, given by test code: Play purchases can't pass the app's signature check without a billing key, so the
 * store that answers is Amazon's (the app's own check of a receipt is its SKU). The first commit names no Amazon SKU,
 * so the menu here is a store build that names one; the stand-in's owned-items answer is filled from the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class ProPurchaseTest {

	public static class AmazonStoreMenu extends SlowMotionVideoEditor {
		@Override
		protected String getAmazonSku() {
			return "pro_amazon";
		}
	}

	@Test
	public void restoreFindsNothingOwnedAndUserStaysUnpaid() throws Exception {
		Application app = Host.prepare();
		Robolectric.buildActivity(AmazonStoreMenu.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertFalse(UsageManager.isFullVersion(app));
	}

	@Test
	public void ownedReceiptMakesUserProHidesAdsUnlocksHd() throws Exception {
		Application app = Host.prepare();
		AmazonStoreMenu menu = Robolectric.buildActivity(AmazonStoreMenu.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, menu.adTextView.getVisibility());

		PurchasingListener store = ReflectionHelpers.getStaticField(PurchasingService.class, "listener");
		store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(), PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
				new UserData("user", "US"), Collections.singletonList(new Receipt("receipt-1", "pro_amazon", null)), false));
		ShadowLooper.idleMainLooper();
		assertTrue(UsageManager.isFullVersion(app));
		assertEquals(View.INVISIBLE, menu.adTextView.getVisibility());
		assertEquals(View.INVISIBLE, menu.adIconView.getVisibility());

		SlowMotionFrameChooser editor = ProPaywallTest.openEditor(app);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		View hd = editor.optionsDialog.findViewById(R.id.options_hd_button);
		hd.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(hd.isSelected());
		assertTrue(editor.optionsData.hdEnabled);
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
	}
}

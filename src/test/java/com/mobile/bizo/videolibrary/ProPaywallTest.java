/*
 * Drives an unpaid user through the paywalls: the menu's upgrade offer and pro dialog, and the
 * editor's locked HD button. In this environment every buy action ends in the
 * billing-not-supported toast. A Play purchase handed to onPurchasesUpdated leaves the
 * full-version flag off. openEditor is shared with ProPurchaseTest, which opens the same editor
 * after an Amazon receipt has made the user pro.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The paywalls of an unpaid user: they open, show what pro gives and its price, buying ends unpaid, closing returns. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class ProPaywallTest {

	/**
	 * Reads the text of a TextView in the dialog. A missing id throws NullPointerException, and a
	 * view of another type throws ClassCastException.
	 */
	static String text(android.app.Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The editor screen with a short clip, as the menu starts it after copying the video, and its options from Save. */
	static SlowMotionFrameChooser openEditor(Application app) throws Exception {
		File clip = new File(app.getCacheDir(), "clip.mp4");
		// Writes a 1-second 160x120 test-pattern clip with the ffmpeg found on the host's PATH. A
		// non-zero exit fails the test before the editor is built on a missing file.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-t", "1", clip.getPath())
				.inheritIO().start().waitFor());
		// The extras describe the clip just written: 1000 ms, 160 by 120.
		Intent intent = new Intent(app, SlowMotionFrameChooser.class).putExtra(FrameChooser.EXTRA_SOURCE_VIDEO_PATH, clip.getPath())
				.putExtra(FrameChooser.EXTRA_VIDEO_DURATION_MS, 1000).putExtra(FrameChooser.EXTRA_VIDEO_WIDTH, 160).putExtra(FrameChooser.EXTRA_VIDEO_HEIGHT, 120);
		SlowMotionFrameChooser editor = Robolectric.buildActivity(SlowMotionFrameChooser.class, intent).setup().get();
		// The video-read permission is granted after the activity is set up but before
		// EditFlow.options brings up the options.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO);
		EditFlow.options(editor, 500);
		return editor;
	}

	@Test
	public void menuPaywallShowsFeaturesAndPriceBuyingEndsUnpaid() throws Exception {
		Application app = Host.prepare();
		// The stored price is what the paywall's details link must start with further down.
		UsageManager.setSubscriptionPrice(app, "$2.99");
		SlowMotionVideoEditor menu = Robolectric.buildActivity(SlowMotionVideoEditor.class).setup().get();
		ShadowLooper.idleMainLooper();

		// The menu's pro action: without the pro dialog key (first commit) it is the upgrade offer.
		menu.openProDialogFromMenu();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.upgrade_to_full_version_title), shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Accepting the offer reaches the billing flow, and that flow ends in this toast rather
		// than a purchase.
		assertEquals(app.getString(R.string.billing_not_supported), ShadowToast.getTextOfLatestToast());

		menu.showProDialog(true);
		ProDialog paywall = menu.proDialog;
		assertTrue(paywall.isShowing());
		assertEquals(app.getString(R.string.f8), text(paywall, R.id.pro_feature1_text));
		assertEquals(app.getString(R.string.pro_buy_free_trial), text(paywall, R.id.pro_buy));
		// Only the prefix is compared, so the wording after the monthly price can change without
		// breaking the test.
		assertTrue(text(paywall, R.id.pro_details_link).startsWith("$2.99 per month"));
		paywall.findViewById(R.id.pro_buy).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.billing_not_supported), ShadowToast.getTextOfLatestToast());

		// A Play purchase the app cannot verify (no billing key in the first commit) unlocks nothing.
		menu.onPurchasesUpdated(BillingResult.newBuilder().build(), Collections.singletonList(
				new Purchase("{\"productId\":\"proversion\",\"purchaseState\":1,\"purchaseToken\":\"t\"}", "c2ln")));
		// The purchase update is handled through the main looper, so the looper is drained before
		// the flag is read.
		ShadowLooper.idleMainLooper();
		assertFalse(UsageManager.isFullVersion(app));

		paywall.findViewById(R.id.pro_close).performClick();
		assertFalse(paywall.isShowing());
		// Closing the paywall returns to the menu, whose f8 view is on screen again.
		assertTrue(menu.findViewById(R.id.f8).isShown());
	}

	@Test
	public void lockedHdOpensTheOfferAndStaysOff() throws Exception {
		Application app = Host.prepare();
		SlowMotionFrameChooser editor = openEditor(app);
		View hd = editor.optionsDialog.findViewById(R.id.options_hd_button);
		// For an unpaid user HD is locked: the click raises the upgrade offer instead of toggling
		// the button.
		hd.performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertEquals(app.getString(R.string.upgrade_to_full_version_title), shadowOf(offer).getTitle().toString());
		// Declining closes only the offer. The options dialog stays open, and HD stays off both in
		// the view and in optionsData.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(offer.isShowing());
		assertTrue(editor.optionsDialog.isShowing());
		assertFalse(hd.isSelected());
		assertFalse(editor.optionsData.hdEnabled);
	}
}

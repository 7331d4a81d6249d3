package com.mobile.bizo.videolibrary;

import android.content.Intent;
import android.widget.TextView;

import com.mobile.bizo.fastmotion.FastMotionApp;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A promotion launched with an end time (the promo push's "promo_sub_duration_hours") counts down on the paywall and
 * ends. The first commit names no promo subscription, so the app here is a store build that names one. The countdown
 * runs on the looper's clock; the promo's end is kept on the wall clock, which Robolectric does not move for app code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PromoCountdownTest.PromoStoreApp.class)
public class PromoCountdownTest {

	public static class PromoStoreApp extends FastMotionApp {
		@Override
		public String getSubscriptionKey(SubscriptionType type) {
			return type == SubscriptionType.PROMO ? "pro_promo_monthly" : "pro_monthly";
		}
	}

	@Test
	public void promoCountsDownAndEnds() throws Exception {
		Host.prepare();
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra(PromoUtils.promoSubDurationKey, "1");
		SlowMotionVideoEditor menu = Robolectric.buildActivity(SlowMotionVideoEditor.class, launch).setup().get();
		ShadowLooper.idleMainLooper();
		menu.showProDialog(true);
		ProDialog paywall = menu.proDialog;
		TextView timer = (TextView) paywall.findViewById(R.id.pro_promo_timer);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(paywall.findViewById(R.id.pro_promo_layout).isShown());
		assertTrue(timer.getText().toString(), timer.getText().toString().matches("00:5[0-9]:[0-5][0-9]"));
		assertEquals("50", ((TextView) paywall.findViewById(R.id.pro_promo_discount)).getText().toString());

		ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
		assertEquals("00:00:00", timer.getText().toString());
		timer.setText("");
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		assertEquals("", timer.getText().toString());
	}
}

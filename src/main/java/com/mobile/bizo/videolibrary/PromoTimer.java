/*
 * Handles the new-user promotional subscription. applyNewUserPromo stores the promo length, taken
 * from the remote "new_user_promo_sub_hours" value, during the first three app launches.
 * startCountdown then shows the time left until the stored end time as HH:MM:SS.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.mobile.bizo.common.FirebaseHelper;

public class PromoTimer {
	public static CountDownTimer startCountdown(final Context context, final TextView textView) {
		long subEndTime = UsageManager.getNewUserPromoSubscriptionEndTime(context);
		long endTimeOffset = subEndTime - System.currentTimeMillis();

		// The countdown runs for at least 1000 ms even when the promo has expired or was never
		// set, and it ticks every 100 ms.
		CountDownTimer timer = new CountDownTimer(Math.max(1000, endTimeOffset), 100) {
			@Override
			public void onTick(long millisUntilFinished) {
				if(textView != null) {
					millisUntilFinished = Math.max(0, millisUntilFinished);
					int seconds = (int) (millisUntilFinished / 1000) % 60 ;
					int minutes = (int) ((millisUntilFinished / (1000*60)) % 60);
					// Hours are not wrapped at 24. For example, 3723000 ms displays as 01:02:03.
					int hours = (int) (millisUntilFinished / (1000*60*60));

					String timerName = String.format("%02d:%02d:%02d", hours, minutes, seconds);

					// Skips setText when the text is unchanged, which is true for most of the 100
					// ms ticks.
					if(!timerName.equals(textView.getText())) {
						textView.setText(timerName);
					}
				}
			}

			@Override
			public void onFinish() {
			}
		};
		timer.start();
		return timer;
	}

	public static void applyNewUserPromo(Context context) {
		if(UsageManager.getAppLaunchCount(context) <= 3) {
			long promoHours = FirebaseHelper.getFCMLong(context, "new_user_promo_sub_hours", 0L);
			// An end time of 0 or less means no promo has been set, so the promo is applied once
			// and a positive remote value is required.
			if(promoHours > 0 && UsageManager.getNewUserPromoSubscriptionEndTime(context) <= 0) {
				// Converts hours to milliseconds, so 24 hours becomes 86400000.
				promoHours *= 60 * 60 * 1000;
				UsageManager.setNewUserPromoSubscriptionEndTime(context, promoHours);
			}
		}
	}
}

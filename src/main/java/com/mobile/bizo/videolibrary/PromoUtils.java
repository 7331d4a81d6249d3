/*
 * Helpers for a timed promotional subscription. They compute a discount percentage, run a
 * countdown to the stored promo end time, and parse a promo duration in hours from an Intent or an
 * FCM message into UsageManager.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.notifications.FcmNotificationHelper;
import com.mobile.bizo.social.AppFirebaseMessagingService;

import java.util.Map;

public class PromoUtils {
    public static final String promoSubDurationKey = "promo_sub_duration_hours";

    /**
     * Percent saved, rounded. For example, normal 1000 and promo 750 gives 25. It returns null for
     * missing prices, a non-positive normal price, or a result of 0 or less or 100 or more, such
     * as a promo price of 0.
     */
    public static Integer discountPercent(Context context, Long normalPrice, Long promoPrice) {
        Integer discount = null;

        if (normalPrice != null && promoPrice != null && normalPrice.longValue() > 0) {
            discount = Integer.valueOf((int) Math.round((1.0d - ((double) promoPrice.longValue() / normalPrice.longValue())) * 100.0d));
            if (discount.intValue() <= 0 || discount.intValue() >= 100) {
                discount = null;
            }
        }

        return discount;
    }

    public static CountDownTimer startPromoCountdown(Context context, final TextView countdownText) {
        long promoEnd = UsageManager.getPromoSubscriptionEndTime(context);
        long timeLeft = promoEnd - System.currentTimeMillis();
        // Clamped to at least one second so an expired promo still starts a timer, which ticks
        // every 100 ms.
        if (timeLeft < 1000) timeLeft = 1000;

        return new CountDownTimer(timeLeft, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (countdownText != null) {
                    long remaining = Math.max(0L, millisUntilFinished);
                    // For example, 3,725,000 ms shows 01:02:05; hours are not wrapped, so 100
                    // hours shows as 100:00:00.
                    int iSeconds = (int) (remaining / 1000) % 60;
                    int iMinutes = (int) ((remaining / (60 * 1000)) % 60);
                    String text = String.format("%02d:%02d:%02d", (int) (remaining / (60 * 60 * 1000)), iMinutes, iSeconds);
                    // Text is set only when it changes, about once per second despite the 100 ms
                    // ticks.
                    if (!text.equals(countdownText.getText())) {
                        countdownText.setText(text);
                    }
                }
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    public static boolean handlePromoIntent(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            String stringExtra = intent.getStringExtra(promoSubDurationKey);
            if (!TextUtils.isEmpty(stringExtra)) {
                try {
                    // The hours are passed on as milliseconds, for example "48" becomes
                    // 172,800,000. Unparsable text throws into the catch, and the method returns
                    // false.
                    UsageManager.setPromoSubscriptionEndTime(context, Long.parseLong(stringExtra) * 60 * 60 * 1000);
                    return true;
                } catch (Exception e) {
                }
            }
        }

        return false;
    }

    public static boolean handlePromoMessage(Context context, RemoteMessage remoteMessage) {
        if (remoteMessage != null && remoteMessage.getData() != null) {
            Map<String, String> data = remoteMessage.getData();
            String str = data.get(promoSubDurationKey);
            if (!TextUtils.isEmpty(str)) {
                try {
                    UsageManager.setPromoSubscriptionEndTime(context, Long.parseLong(str) * 60 * 60 * 1000);
                    // The notification is skipped while the frame chooser is showing, but the
                    // message still counts as handled.
                    if (!((VideoLibraryApp) context.getApplicationContext()).isFrameChooserShowing()) {
                        FcmNotificationHelper.showNotification(context, AppFirebaseMessagingService.NOTIFICATION_ID, remoteMessage);
                    }
                    return true;
                } catch (Exception e) {
                }
            }
        }

        return false;
    }
}

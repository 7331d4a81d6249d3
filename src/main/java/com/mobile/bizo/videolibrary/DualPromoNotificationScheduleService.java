/*
 * Service that cannot be bound, since onBind returns null; it also holds the extra key name for a
 * promo app.
 */
package com.mobile.bizo.videolibrary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DualPromoNotificationScheduleService extends Service {
    public static final String promoAppNameKey = "promoAppName";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

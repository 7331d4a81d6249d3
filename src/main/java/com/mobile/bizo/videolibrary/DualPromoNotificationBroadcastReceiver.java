/*
 * Handles a tap on a promo notification: it reads the PromoApp extra and opens that app if it is
 * installed and launchable. Otherwise it opens its store page through the market scheme, or the
 * web URL when nothing handles market links, and does nothing if neither resolves.
 */
package com.mobile.bizo.videolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mobile.bizo.common.ShareHelper;

public class DualPromoNotificationBroadcastReceiver extends BroadcastReceiver {
    public static final String promoAppKey = "promoApp";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launchIntentForPackage;
        Intent targetIntent;
        AppsSharedPreferences.PromoApp promoApp = null;

        if (intent != null) {
            // A missing intent or extra leaves promoApp null, and the receiver does nothing.
            promoApp = (AppsSharedPreferences.PromoApp) intent.getSerializableExtra(promoAppKey);
        }

        if (promoApp != null) {
            // Installed status comes from the app's own AppsSharedPreferences; a null launch
            // intent falls through to the store links.
            if (((VideoLibraryApp) context.getApplicationContext()).getAppsSharedPreferences().isInstalled(promoApp.appPackage)) {
                launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(promoApp.appPackage);
            } else {
                launchIntentForPackage = null;
            }
            targetIntent = launchIntentForPackage;

            if (targetIntent == null) {
                // The market URI is preferred; the https page is tried only when no activity
                // handles the market one.
                Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + promoApp.appPackage));
                if (!ShareHelper.canResolveActivity(context, marketIntent)) {
                    targetIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + promoApp.appPackage));
                    if (!ShareHelper.canResolveActivity(context, targetIntent)) {
                        targetIntent = null;
                    }
                } else {
                    targetIntent = marketIntent;
                }
            }

            if (targetIntent != null) {
                // Starting an activity from a receiver context needs a new task
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(targetIntent);
            }
        }
    }
}

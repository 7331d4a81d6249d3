/*
 * Shows the app's promotion notification when a broadcast arrives, but only after a fixed chain of
 * guard checks passes. The checks run in this order: the helper exists, notifications are allowed,
 * promotion and notification data exist, it was not shown before, the promotion is active, and it
 * has not ended. Each failed check logs a reason and returns. When every check passes, the
 * notification is shown and the shown state is recorded, which makes the "already shown" check
 * stop later broadcasts for the same promotion.
 */
package com.mobile.bizo.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Log;

public class PromotionNotificationPublisher extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // The cast needs the application class to be AppLibraryApp; any other application class makes
    // it throw ClassCastException.
    AppLibraryApp app = (AppLibraryApp) context.getApplicationContext();
    PromotionContentHelper helper = app.getPromotionContentHelper();
    if(helper == null) {
      Log.i("PromotionNotificationPublisher", "promotion helper null, aborting");
      return;
    }
    
    PromotionData promotion = app.getPromotionData();
    PromotionContentHelper.PromotionNotificationData notificationData = app.getPromotionNotificationData();
    
    if(!app.canShowPromotionNotification()) {
      Log.i("PromotionNotificationPublisher", "promotion notification disabled, aborting");
      return;
    }
    
    if(promotion == null || notificationData == null) {
      Log.i("PromotionNotificationPublisher", "promotion data not found, aborting");
      return;
    }
    
    boolean wasShown = helper.wasNotificationShown(context, promotion);
    if(wasShown) {
      Log.i("PromotionNotificationPublisher", "notification already showed, aborting");
      return;
    }
    
    boolean promotionActive = promotion.isActive();
    if(!promotionActive) {
      Log.i("PromotionNotificationPublisher", "promotion is not active, aborting");
      return;
    }

    // after() is strict, so a current date equal to the end date still counts as running.
    boolean promotionEnded = helper.getCurrentDate(context).after(promotion.getEndDate());
    if(promotionEnded) {
      Log.i("PromotionNotificationPublisher", "promotion ended, aborting");
      return;
    }
    
    helper.showPromotionNotification(context, promotion, notificationData);
    // Recording only after showing means an exception in the show call leaves the promotion
    // unmarked, so a later broadcast can try again.
    helper.updatePromotionShownState(context, promotion, true);
  }
}

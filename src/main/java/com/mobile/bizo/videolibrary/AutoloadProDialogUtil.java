/*
 * Reads the "autoload_pro_dialog" flag, either from a launch Intent's extras or from an FCM data
 * message. Only the trimmed value "1" counts as true.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.notifications.FcmNotificationHelper;
import com.mobile.bizo.social.AppFirebaseMessagingService;

public class AutoloadProDialogUtil {
	public static final String AUTOLOAD_PRO_DIALOG_KEY = "autoload_pro_dialog";
	public static final String TRUE_VALUE = "1";
	
	public static boolean isAutoloadFromIntent(Context context, Intent intent) {
		if(intent == null || intent.getExtras() == null) {
			return false;
		}
		String value = intent.getStringExtra(AUTOLOAD_PRO_DIALOG_KEY);
		if(!TextUtils.isEmpty(value)) {
			try {
				return TRUE_VALUE.equals(value.trim());
			} catch (Exception e) {}
		}
		return false;
	}
	
	public static boolean handleAutoloadMessage(Context context, RemoteMessage message) {
		if(message == null || message.getData() == null) {
			return false;
		}
		String autoload = message.getData().get(AUTOLOAD_PRO_DIALOG_KEY);
		if(!TextUtils.isEmpty(autoload)) {
			try {
				boolean result = TRUE_VALUE.equals(autoload.trim());
				// The notification is shown for any non-empty value, even one that isn't "1". A
				// cast or other exception makes the method return false.
				if(!((VideoLibraryApp) context.getApplicationContext()).isFrameChooserShowing()) {
					FcmNotificationHelper.showNotification(context, AppFirebaseMessagingService.NOTIFICATION_ID, message);
				}
				return result;
			} catch (Exception e) {}
		}
		return false;
	}
}

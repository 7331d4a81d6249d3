/*
 * Receives Firebase Cloud Messaging messages, offers each one to a callback supplied by the
 * application, and logs its payloads. It posts a notification only when the callback did not
 * handle the message and the data asks for one. A callback exists only when the application is an
 * AppLibraryApp; otherwise every message counts as unhandled.
 */
package com.mobile.bizo.social;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.notifications.FcmNotificationHelper;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "AppFirebaseMsgService";

    public static final String SHOW_FOREGROUND_KEY = "showForeground";
    public static final String ALWAYS_VALUE = "always";

    public static final int NOTIFICATION_ID = 1000;

    public interface MessagingCallback {
        boolean handled(RemoteMessage remoteMessage);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        MessagingCallback callback = getMessagingCallback();
        // The callback runs first, before any logging, so it sees every message; a missing
        // callback means the message is not handled.
        boolean handled = callback != null ? callback.handled(remoteMessage) : false;

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // A missing "showForeground" entry gives null, which equalsIgnoreCase rejects, so only an
        // explicit "always", in any letter case, shows a notification.
        if (!handled && ALWAYS_VALUE.equalsIgnoreCase(remoteMessage.getData().get(SHOW_FOREGROUND_KEY))) {
            FcmNotificationHelper.showNotification(getApplicationContext(), NOTIFICATION_ID, remoteMessage);
        }
    }

    protected MessagingCallback getMessagingCallback() {
        if (getApplication() instanceof AppLibraryApp) {
            return ((AppLibraryApp) getApplication()).getFirebaseMessagingCallback();
        } else {
            return null;
        }
    }
}

/*
 * Recognizes push messages that carry a video id under VIDEO_ID_KEY, and reads that id back from
 * an Intent's string extra under the same key.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.notifications.FcmNotificationHelper;
import com.mobile.bizo.social.AppFirebaseMessagingService;

public class VideoPushHelper {
    public static final String VIDEO_ID_KEY = "example_yt_video_id";

    public static String getVideoIdFromIntent(Context context, Intent intent) {
        // An intent with no extras at all yields null here.
        if(intent != null && intent.getExtras() != null) {
            return intent.getStringExtra(VIDEO_ID_KEY);
        }
        return null;
    }

    public static boolean handleRemoteMessage(Context context, RemoteMessage remoteMessage) {
        // Messages without a non-empty video id return false and are left for other handlers.
        if(remoteMessage != null && remoteMessage.getData() != null && !TextUtils.isEmpty(remoteMessage.getData().get(VIDEO_ID_KEY))) {
            try {
                VideoLibraryApp app = (VideoLibraryApp) context.getApplicationContext();
                // While the frame chooser is showing, the message is consumed without a
                // notification and the method still returns true.
                if(!app.isFrameChooserShowing()) {
                    FcmNotificationHelper.showNotification(context, AppFirebaseMessagingService.NOTIFICATION_ID, remoteMessage);
                }
                // Reached only if the cast and the notification call didn't throw; any exception
                // falls through to false.
                return true;
            } catch(Exception e) {
                // treat the message as not handled
            }
        }
        return false;
    }
}

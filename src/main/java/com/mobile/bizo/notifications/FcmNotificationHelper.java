/*
 * Builds and posts a system notification from a Firebase Cloud Messaging message. showNotification
 * is the public entry point: it builds a launch intent that carries the message's data entries as
 * extras, then resolves a channel id and a small icon. It also downloads the message image as a
 * downscaled bitmap and picks a big-picture or big-text style depending on whether that download
 * worked. The private helpers share no state; each reads the package's manifest meta-data on its
 * own and falls back to defaults when values are missing or do not load.
 */
package com.mobile.bizo.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.common.Util;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;


public class FcmNotificationHelper {

    /**
     * Returns null for a null uri, a failed download or a file that cannot be decoded; the
     * temporary cache file gets a random UUID name and is deleted both when the download fails and
     * after decoding.
     */
    private static Bitmap downloadBitmap(Context context, Uri imageUri) {
        if(imageUri == null) {
            return null;
        }

        Bitmap result = null;

        File tmpFile = new File(context.getCacheDir(), UUID.randomUUID().toString());
        try {
            NetHelper.download(context, imageUri, tmpFile);
        } catch (IOException e) {
            tmpFile.delete();
            return null;
        }

        BitmapFactory.Options op = new BitmapFactory.Options();
        // The first pass reads only the image dimensions, so the sample size can be chosen before
        // any pixel memory is allocated.
        op.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), op);
        if(op.outWidth > 0 && op.outHeight > 0) {
            op.inJustDecodeBounds = false;
            // The sample size comes from MaxSizeDownsampler with a limit of 512 * 1024 = 524288,
            // and the second pass decodes the reduced bitmap.
            op.inSampleSize = BitmapHelper.MaxSizeDownsampler.getMaxSizeSampleSize(op.outWidth, op.outHeight, 512L * 1024L);
            result = BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), op);
        }
        tmpFile.delete();

        return result;
    }

    @TargetApi(26)
    private static String resolveChannelId(Context context, String specifiedChannelId) {
        int platformVersionInt = Build.VERSION.SDK_INT;
        if(platformVersionInt < Build.VERSION_CODES.O) {
            return null;
        }

        Bundle metaData = new Bundle();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo.targetSdkVersion < Build.VERSION_CODES.O) {
                return null;
            }
            // metaData is null when the manifest gives the application none; the empty bundle stays then.
            metaData = appInfo.metaData != null ? appInfo.metaData : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        NotificationManager nm = context.getSystemService(NotificationManager.class);

        String result = null;

        if(!TextUtils.isEmpty(specifiedChannelId) && nm.getNotificationChannel(specifiedChannelId) != null) {
            result = specifiedChannelId;
        }
        if(result == null) {
            String metadataChannelId = metaData.getString("com.google.firebase.messaging.default_notification_channel_id");
            if(!TextUtils.isEmpty(metadataChannelId) && nm.getNotificationChannel(metadataChannelId) != null) {
                result = metadataChannelId;
            }
        }
        if(result == null) {
            result = "fcm_fallback_notification_channel";
            if(nm.getNotificationChannel(result) == null) {
                // The channel label is looked up by resource name at runtime instead of through a
                // generated R field.
                int labelStringId = context.getResources().getIdentifier("fcm_fallback_notification_channel_label", "string", context.getPackageName());
                NotificationChannel channel = new NotificationChannel(result, context.getString(labelStringId), NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(channel);
            }
        }

        return result;
    }

    /**
     * Resolves the notification icon: the given name as a drawable or mipmap, then the default icon from meta-data,
     * then the application icon, then the system default icon.
     */
    private static int resolveIcon(Context context, String selectedIcon) {
        Resources res = context.getResources();
        int result = 0;
        String pkgName = context.getPackageName();
        Bundle metadata = new Bundle();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            metadata = appInfo.metaData != null ? appInfo.metaData : metadata;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (!TextUtils.isEmpty(selectedIcon)) {
            result = res.getIdentifier(selectedIcon, "drawable", pkgName);
            // A name that resolves but does not load as a drawable falls through to the mipmap
            // lookup.
            if (result == 0 || !isValidDrawable(res, result)) {
                result = res.getIdentifier(selectedIcon, "mipmap", pkgName);
            }
            // Resetting to 0 lets the manifest default icon be tried next.
            if (result == 0 || !isValidDrawable(res, result)) {
                result = 0;
            }
        }

        if(result == 0) {
            result = metadata.getInt("com.google.firebase.messaging.default_notification_icon", 0);
        }
        // A valid non-zero id is kept; otherwise the application icon replaces it, but only if
        // that icon loads.
        if (isValidDrawable(res, result) && result != 0) {

        } else {
            try {
                int defaultIcon = context.getPackageManager().getApplicationInfo(pkgName, 0).icon;
                if (isValidDrawable(res, defaultIcon)) {
                    result = defaultIcon;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore
            }
        }

        // The system default app icon is the last resort, so the builder always receives a
        // non-zero small icon.
        if (result == 0 || !isValidDrawable(res, result)) {
            result = android.R.drawable.sym_def_app_icon;
        }
        return result;
    }

    /**
     * An id counts as valid when its drawable can be loaded; Resources.NotFoundException means it
     * cannot.
     */
    private static boolean isValidDrawable(Resources res, int resId) {
        try {
            res.getDrawable(resId);
            return true;
        } catch(Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * The caller's notificationId is combined with a time-based tag when posting, so notifications
     * with the same id do not replace each other.
     */
    public static void showNotification(Context context, int notificationId, RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PackageManager pm = context.getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (message.getData() != null) {
            for (Map.Entry<String, String> item : message.getData().entrySet()) {
                i.putExtra(item.getKey(), item.getValue());
            }
        }

        // A random request code gives each message its own PendingIntent, so the extras of an
        // earlier one are not reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), i, PendingIntent.FLAG_ONE_SHOT | Util.getPendingIntentMutabilityFlag(true));

        // On API 26+ this may still be null when the app targets an older SDK, and that value goes
        // straight to the builder.
        String channelId = resolveChannelId(context, notification.getChannelId());
        Bitmap bitmap = downloadBitmap(context, notification.getImageUrl());

        String body = notification.getBody();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(resolveIcon(context, notification.getIcon()))
                .setContentTitle(notification.getTitle())
                .setContentText(body)
                .setLargeIcon(bitmap)
                ;

        NotificationCompat.Style style;
        if(bitmap != null) {
            NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
            style = bigStyle;
            bigStyle.bigPicture(bitmap);
            // The large icon is hidden while expanded, because the big picture already shows the
            // same bitmap.
            bigStyle.bigLargeIcon((Bitmap) null);
        } else {
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            style = bigStyle;
            bigStyle.bigText(body);
        }
        notificationBuilder.setStyle(style);

        notificationBuilder
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is registered with this module's name string under the resolved id
            // before posting.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.notificationChannelName), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The tag is the current time in milliseconds, so two messages posted in the same
        // millisecond with the same id would still replace each other.
        notificationManager.notify(String.valueOf(System.currentTimeMillis()), notificationId, notificationBuilder.build());
    }
}

/*
 * Content helper for downloadable example videos. Its constructor wires the examples manager
 * factory and data listener, and it keeps the downloaded count, the count difference and a dialog
 * flag in private preferences. It also posts notifications that open the editor activity and finds
 * the first example video present on disk. The count and the difference change together through
 * setDownloadedCount.
 */
package com.mobile.bizo.videolibrary;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentHelper;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class ExampleVideosContentHelper extends ContentHelper {
    private static final long DEFAULT_VERSION = 1;
    private static final String PREFS_NAME = "exampleVideosPreferences";
    private static final String PREF_DOWNLOADED_COUNT = "exampleVideosDownloadedCount";
    private static final String PREF_DOWNLOADED_DIFF = "exampleVideosDownloadedDiff";
    private static final String PREF_SHOW_DIALOG = "showExampleVideosDownloadedDialog";
    /**
     * Both notifications share this id, so posting one replaces the other in the status bar.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Also used as the channel name shown in system settings.
     */
    private static final String CHANNEL_ID = "New example";

    public ExampleVideosContentHelper() {
        // The factory supplies the app's examples config, and the listener updates the counters
        // after downloads.
        super(0, new ExampleVideosManagerFactory());
        setDataListener(new ExampleVideosContentDataListener());
    }

    public static int getDownloadedCount(Context context) {
        return getPreferences(context).getInt(PREF_DOWNLOADED_COUNT, 0);
    }

    public static int getDownloadedDiff(Context context) {
        return getPreferences(context).getInt(PREF_DOWNLOADED_DIFF, 0);
    }

    public static boolean shouldShowDownloadedDialog(Context context) {
        return getPreferences(context).getBoolean(PREF_SHOW_DIALOG, false);
    }

    public static void setDownloadedCount(Context context, int value) {
        // The difference is taken from the stored count before it is overwritten, for example 3 to
        // 7 stores 4. commit writes synchronously.
        setDownloadedDiff(context, value - getDownloadedCount(context));
        getPreferences(context).edit().putInt(PREF_DOWNLOADED_COUNT, value).commit();
    }

    public static void setDownloadedDiff(Context context, int value) {
        getPreferences(context).edit().putInt(PREF_DOWNLOADED_DIFF, value).commit();
    }

    public static void setShowDownloadedDialog(Context context, boolean value) {
        getPreferences(context).edit().putBoolean(PREF_SHOW_DIALOG, value).commit();
    }

    public static void showNewVideosNotification(Context context) {
        Intent intent = new Intent(context, ((VideoLibraryApp)context.getApplicationContext()).getEditorActivityClass());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 keeps this PendingIntent apart from the single-video one, which uses 1,
        // because extras do not distinguish PendingIntents. FLAG_UPDATE_CURRENT refreshes an
        // existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Util.getPendingIntentMutabilityFlag(true) | PendingIntent.FLAG_UPDATE_CURRENT);

        int currentapiVersion = Build.VERSION.SDK_INT;

        // Built with no channel; on API 26+ setChannelId supplies it below.
        NotificationCompat.Builder n = new NotificationCompat.Builder(context, (String) null);
        n.setSmallIcon(R.drawable.notificationIcon);
        n.setContentTitle(context.getString(R.string.notificationTitle));
        n.setContentText(context.getString(R.string.newExamplesNotificationText));
        n.setContentIntent(pendingIntent);
        n.setAutoCancel(true);
        n.setPriority(1);
        n.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notificationLargeIcon));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the channel is created before each notify.
        if (currentapiVersion >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            n.setChannelId(CHANNEL_ID);
            nm.createNotificationChannel(channel);
        }

        nm.notify(NOTIFICATION_ID, n.build());
    }

    public static void showExampleVideoNotification(Context context, VideoInfo videoInfo) {
        Intent intent = new Intent(context, ((VideoLibraryApp)context.getApplicationContext()).getEditorActivityClass());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Carries the video path, which the editor reads under this key.
        intent.putExtra("autoloadExampleVideoId", videoInfo.getPath());
        // Starts the editor in a fresh task so the new instance receives the extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent barButtonPendingIntent = PendingIntent.getActivity(context, 1, intent, Util.getPendingIntentMutabilityFlag(true) | PendingIntent.FLAG_UPDATE_CURRENT);

        int currentapiVersion = Build.VERSION.SDK_INT;

        NotificationCompat.Builder n = new NotificationCompat.Builder(context, (String) null);
        n.setSmallIcon(R.drawable.notificationIcon);
        n.setContentTitle(context.getString(R.string.notificationTitle));
        // Shows "label: title" using the default locale.
        n.setContentText(String.format(Locale.getDefault(),"%s: %s", context.getString(R.string.newExampleNotificationText), videoInfo.getTitle()));
        n.setContentIntent(barButtonPendingIntent);
        n.setAutoCancel(true);
        n.setPriority(1);
        n.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notificationLargeIcon));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (currentapiVersion >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            n.setChannelId(CHANNEL_ID);
            nm.createNotificationChannel(channel);
        }

        nm.notify(NOTIFICATION_ID, n.build());
    }

    /**
     * The first downloaded entry whose video file exists, or null.
     */
    public BackgroundMusicSource getMainExampleVideo(Application application) {
        // Scans saved entries in stored order using ExtraTrailersContentHelper keys; entries with
        // no path or a missing file are skipped.
        for (Map<String, String> item : getConfigDataManager(application).fromSharedPreferences()) {
            String path = item.get(ExtraTrailersContentHelper.VIDEO_FILEPATH_KEY);
            if (path != null && new File(path).exists()) {
                return new BackgroundMusicSource(item.get(ExtraTrailersContentHelper.NAME_KEY),
                        item.get(ExtraTrailersContentHelper.LANG_KEY), item.get(ExtraTrailersContentHelper.VIDEO_KEY), path);
            }
        }
        return null;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static final Parcelable.Creator<ExampleVideosContentHelper> CREATOR = new Parcelable.Creator<ExampleVideosContentHelper>() {

        @Override
        public ExampleVideosContentHelper createFromParcel(Parcel parcel) {
            return new ExampleVideosContentHelper(parcel);
        }

        @Override
        public ExampleVideosContentHelper[] newArray(int i) {
            return new ExampleVideosContentHelper[i];
        }
    };

    /**
     * Restores only the superclass state from the parcel.
     */
    public ExampleVideosContentHelper(Parcel parcel) {
        super(parcel);
    }
}

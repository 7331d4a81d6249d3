/*
 * Handles promotion content. The application's promotion manager downloads the config through
 * ManagerFactory. When entries are persisted, PromotionDataListener broadcasts to
 * PromotionNotificationPublisher. getData then picks the first usable stored entry. A per-id flag
 * in a separate preferences file records whether that promotion's notification was shown.
 * showPromotionNotification posts a single replaceable notification that opens the given activity.
 */
package com.mobile.bizo.promotion;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentDataListener;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Downloads the promotion config (the application's promotion manager) in the background. An entry
 * holds "id", "sku", "active" (true/false) and "end" (yyyy-MM-dd HH:mm:ss, UTC).
 */
public class PromotionContentHelper extends ContentHelper {
    /**
     * Kept apart from the downloaded config, so a new download does not erase the shown flags.
     */
    private static final String STATE_PREFERENCES_NAME = "promotionState";
    private static final String SHOWN_KEY_PREFIX = "notificationShown_";
    private static final String CHANNEL_ID = "promotion";
    /**
     * A fixed ID, so each new promotion notification replaces the previous one instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 48912430;

    public PromotionContentHelper(int helperId) {
        super(helperId, new ManagerFactory());
        // Without this listener, a download would never trigger the notification publisher.
        setDataListener(new PromotionDataListener());
    }

    /**
     * @return the first valid promotion downloaded, or null
     */
    public PromotionData getData(Context context) {
        // Reads the entries already stored, not a fresh download, and returns null when none are
        // stored.
        ConfigDataManager manager = getConfigDataManager((Application) context.getApplicationContext());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The end time is parsed as UTC, so it names the same instant whatever the device's time
        // zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Map<String, String> params : manager.fromSharedPreferences()) {
            String id = params.get("id");
            String sku = params.get("sku");
            String end = params.get("end");
            // Entries missing an id, sku or end are skipped instead of being returned half filled.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(sku) || TextUtils.isEmpty(end)) {
                continue;
            }
            try {
                // Boolean.parseBoolean yields true only for "true" in any letter case. A missing
                // or different "active" value makes the promotion inactive.
                return new PromotionData(id, sku, Boolean.parseBoolean(params.get("active")), format.parse(end));
            } catch (ParseException e) {
                // An unparsable end date is logged, and the loop moves on to the next entry.
                Log.e("PromotionContentHelper", "Invalid promotion end date " + end, e);
            }
        }
        return null;
    }

    public Date getCurrentDate(Context context) {
        // Returns the device clock's time; subclasses can override it to supply another time.
        return new Date();
    }

    protected SharedPreferences getStatePreferences(Context context) {
        return context.getSharedPreferences(STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean wasNotificationShown(Context context, PromotionData promotion) {
        // The key is the prefix plus the promotion id, so each promotion has its own flag and a
        // new id starts as not shown.
        return getStatePreferences(context).getBoolean(SHOWN_KEY_PREFIX + promotion.getId(), false);
    }

    public void updatePromotionShownState(Context context, PromotionData promotion, boolean shown) {
        // commit writes synchronously, so the flag is stored before this returns.
        getStatePreferences(context).edit().putBoolean(SHOWN_KEY_PREFIX + promotion.getId(), shown).commit();
    }

    public void showPromotionNotification(Context context, PromotionData promotion, PromotionNotificationData notificationData) {
        Intent intent = new Intent(context, notificationData.activityClass);
        // The MAIN action and LAUNCHER category make the tap start the activity the same way the
        // launcher icon does.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With request code 0 and FLAG_UPDATE_CURRENT, each call reuses the same PendingIntent and
        // updates its contents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Util.getPendingIntentMutabilityFlag(false) | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(notificationData.iconResId);
        builder.setContentTitle(notificationData.title);
        builder.setContentText(notificationData.text);
        builder.setContentIntent(pendingIntent);
        // Tapping the notification also dismisses it.
        builder.setAutoCancel(true);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel. Creating a channel that already exists does
        // not change it, so this is repeated on every call.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * What the promotion notification shows and which activity it opens.
     */
    public static class PromotionNotificationData {
        public final int iconResId;
        public final String title;
        public final String text;
        public final Class<? extends Activity> activityClass;

        public PromotionNotificationData(int iconResId, String title, String text, Class<? extends Activity> activityClass) {
            this.iconResId = iconResId;
            this.title = title;
            this.text = text;
            this.activityClass = activityClass;
        }
    }

    /**
     * A promotion downloaded: the promotion alarm goes off, and PromotionNotificationPublisher decides whether it shows.
     * Stateless, so nothing is parcelled.
     */
    public static class PromotionDataListener implements ContentDataListener {
        /**
         * Builds a fresh instance and reads nothing from the parcel, matching writeToParcel, which
         * writes nothing.
         */
        public static final Parcelable.Creator<PromotionDataListener> CREATOR = new Parcelable.Creator<PromotionDataListener>() {
            @Override
            public PromotionDataListener createFromParcel(Parcel parcel) {
                return new PromotionDataListener();
            }

            @Override
            public PromotionDataListener[] newArray(int size) {
                return new PromotionDataListener[size];
            }
        };

        @Override
        public List<Map<String, String>> onEntriesObtained(Context context, ConfigDataManager manager, List<Map<String, String>> entries) {
            // Passes the downloaded entries through unchanged.
            return entries;
        }

        @Override
        public void onEntriesPersisted(Context context, ConfigDataManager manager, List<Map<String, String>> entries) {
            // An explicit broadcast that only PromotionNotificationPublisher receives, sent after
            // the entries are stored so it can read them.
            context.sendBroadcast(new Intent(context, PromotionNotificationPublisher.class));
        }

        @Override
        public void onDownloadingFailed(Context context, ConfigDataManager manager) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    static class ManagerFactory implements IContentDataManagerFactory {
        private static final long serialVersionUID = 1L;

        @Override
        public ConfigDataManager createConfigDataManager(Application app) {
            // Requires the application to be an AppLibraryApp; any other class throws
            // ClassCastException.
            return ((AppLibraryApp) app).getPromotionManager();
        }
    }
}

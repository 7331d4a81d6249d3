/*
 * Stores the app's usage counters, unlock flags, reminder dates, retention notification records,
 * autoload state and full-version or subscription details in one private SharedPreferences file,
 * through static getters and setters. Each setter writes a single key, most with commit, which
 * writes before returning, and some with apply, which writes in the background. List-like values
 * are kept as one string joined by a separator and split again when read. Some states are stored
 * as exact integer values rather than booleans, so only those values count as set.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static; each method takes a Context only to open the preferences file through
 * getPreferences.
 */
public class UsageManager {
    /**
     * Name of the file that holds every key below; a different name would open an empty file and
     * lose all stored values.
     */
    private static final String preferencesName = "UsagePreferences";

    private static final String processedMoviesCountKey = "processedMoviesCount";
    private static final String appLaunchCountKey = "appLaunchCount";
    private static final String menuReturnCountKey = "menuReturnCount";

    private static final String hdAdUnlockedKey = "hdAdUnlocked";
    private static final String watermarkAdUnlockedKey = "watermarkAdUnlocked";
    private static final String ffmpegDownloadedKey = "ffmpegDownloaded";
    private static final String fullVersionFromQuarterSubscriptionKey = "fullVersionFromQuarterSubscription";
    private static final String quarterSubscriptionPriceKey = "quarterSubscriptionPrice";
    private static final String quarterSubscriptionPriceMicrosKey = "quarterSubscriptionPriceMicros";

    private static final String examplesUnlockedKey = "examplesUnlocked";
    private static final String exampleUnlockedPrefix = "exampleUnlocked_";
    /**
     * Only this exact stored value makes areExamplesUnlocked return true.
     */
    private static final int examplesUnlockedValue = 1084218419;
    /**
     * Read when the key is missing, so a fresh install counts as locked; it is also the only state
     * initExamplesUnlocked acts on.
     */
    private static final int examplesLockedValue = 32189748;
    /**
     * Day-precision pattern shared by formatDate and parseDate; stored reminder dates keep no time
     * of day.
     */
    private static final String dateFormatPattern = "yyyy-MM-dd";
    private static final String lastProVersionReminderDateKey = "lastProVersionReminderDate";

    public static int getAppLaunchCount(Context context) {
        return getPreferences(context).getInt(appLaunchCountKey, 0);
    }

    /**
     * Reads and then writes the same key: a missing count starts at 0, so the first call stores 1.
     * The other counters work the same way.
     */
    public static void incrementAppLaunchCount(Context context) {
        getPreferences(context).edit().putInt(appLaunchCountKey, getAppLaunchCount(context) + 1).commit();
    }

    public static int getMenuReturnCount(Context context) {
        return getPreferences(context).getInt(menuReturnCountKey, 0);
    }

    public static void incrementMenuReturnCount(Context context) {
        getPreferences(context).edit().putInt(menuReturnCountKey, getMenuReturnCount(context) + 1).commit();
    }

    public static int getProcessedMoviesCount(Context context) {
        return getPreferences(context).getInt(processedMoviesCountKey, 0);
    }

    public static void incrementProcessedMoviesCount(Context context) {
        getPreferences(context).edit().putInt(processedMoviesCountKey, getProcessedMoviesCount(context) + 1).commit();
    }

    public static void setHdAdUnlocked(Context context, boolean unlocked) {
        getPreferences(context).edit().putBoolean(hdAdUnlockedKey, unlocked).commit();
    }

    public static boolean isHdAdUnlocked(Context context) {
        return getPreferences(context).getBoolean(hdAdUnlockedKey, false);
    }

    public static void setWatermarkAdUnlocked(Context context, boolean unlocked) {
        getPreferences(context).edit().putBoolean(watermarkAdUnlockedKey, unlocked).commit();
    }

    public static boolean isWatermarkAdUnlocked(Context context) {
        return getPreferences(context).getBoolean(watermarkAdUnlockedKey, false);
    }

    public static boolean isFfmpegDownloaded(Context context) {
        return getPreferences(context).getBoolean(ffmpegDownloadedKey, false);
    }

    public static void setFfmpegDownloaded(Context context, boolean downloaded) {
        getPreferences(context).edit().putBoolean(ffmpegDownloadedKey, downloaded).commit();
    }

    public static boolean isFullVersionFromQuarterSubscription(Context context) {
        return getPreferences(context).getBoolean(fullVersionFromQuarterSubscriptionKey, false);
    }

    public static void setFullVersionFromQuarterSubscription(Context context, boolean fullVersion) {
        // Uses apply, so the new value is visible in memory at once but reaches disk later, unlike
        // the commit-based setters above.
        getPreferences(context).edit().putBoolean(fullVersionFromQuarterSubscriptionKey, fullVersion).apply();
    }

    public static String getQuarterSubscriptionPrice(Context context) {
        return getPreferences(context).getString(quarterSubscriptionPriceKey, null);
    }

    public static void setQuarterSubscriptionPrice(Context context, String price) {
        getPreferences(context).edit().putString(quarterSubscriptionPriceKey, price).apply();
    }

    public static long getQuarterSubscriptionPriceMicros(Context context) {
        return getPreferences(context).getLong(quarterSubscriptionPriceMicrosKey, 0);
    }

    public static void setQuarterSubscriptionPriceMicros(Context context, long price) {
        getPreferences(context).edit().putLong(quarterSubscriptionPriceMicrosKey, price).apply();
    }

    /**
     * Per-example flag stored under exampleUnlocked_ plus the id, false until set; this method and
     * setExampleUnlocked are the only synchronized ones, both locking on the class.
     */
    public static synchronized boolean isExampleUnlocked(Context context, String id) {
        return getPreferences(context).getBoolean(exampleUnlockedPrefix + id, false);
    }

    public static synchronized void setExampleUnlocked(Context context, String id, boolean unlocked) {
        getPreferences(context).edit().putBoolean(exampleUnlockedPrefix + id, unlocked).commit();
    }

    /**
     * A missing key reads as examplesLockedValue; any stored value other than
     * examplesUnlockedValue, including the 1 that initExamplesUnlocked can write, counts as
     * locked.
     */
    public static boolean areExamplesUnlocked(Context context) {
        return getPreferences(context).getInt(examplesUnlockedKey, examplesLockedValue) == examplesUnlockedValue;
    }

    public static void initExamplesUnlocked(Context context) {
        int examplesState = getPreferences(context).getInt(examplesUnlockedKey, examplesLockedValue);
        // Acts only while the stored state equals the locked value or is missing; both values it
        // writes differ from the locked value, so later calls leave the key alone.
        if (examplesState == examplesLockedValue) {
            // Users who already processed a video get the examples unlocked
            examplesState = getProcessedMoviesCount(context) > 0 ? examplesUnlockedValue : 1;
            // Example: with 3 processed movies the unlocked value is committed and
            // areExamplesUnlocked turns true; with 0 the value 1 is stored and areExamplesUnlocked
            // stays false.
            getPreferences(context).edit().putInt(examplesUnlockedKey, examplesState).commit();
        }
    }

    /**
     * Stores today's day as yyyy-MM-dd text, which isProVersionReminderShownToday reads back and
     * compares by day.
     */
    public static void updateLastProVersionReminderDate(Context context) {
        Calendar date = getCurrentCalendar();
        getPreferences(context).edit().putString(lastProVersionReminderDateKey, formatDate(date)).commit();
    }

    /**
     * Returns false when no date is stored or the stored date does not parse. Otherwise only
     * calendar days are compared: a stored day equal to today or later counts as shown today, an
     * earlier day does not.
     */
    public static boolean isProVersionReminderShownToday(Context context) {
        String dateString = getPreferences(context).getString(lastProVersionReminderDateKey, "");
        Calendar saved = parseDate(dateString);
        if (saved == null) {
            return false;
        }

        // Example: a stored day of 5 and a current day of 7 in the same month give 5 - 7 = -2, so
        // false; the same day gives 0, so true.
        return compareCalendarDays(saved, getCurrentCalendar()) >= 0;
    }

    /**
     * Opens the single private preferences file; every accessor in this class goes through here.
     */
    protected static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Current time in the default time zone; both the stored date and the day comparison depend on
     * it.
     */
    protected static Calendar getCurrentCalendar() {
        return Calendar.getInstance();
    }

    protected static String formatDate(Calendar date) {
        // Locale.US keeps the pattern's output the same on any device locale, and a new formatter
        // per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(dateFormatPattern, Locale.US);
        return format.format(date.getTime());
    }

    /**
     * Returns null instead of throwing: an empty, malformed or null string makes the parse fail,
     * which the catch logs and swallows.
     */
    protected static Calendar parseDate(String date) throws IllegalArgumentException {
        SimpleDateFormat format = new SimpleDateFormat(dateFormatPattern, Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(date));
            return calendar;
        } catch (Exception e) {
            Log.i("UsageManager", "dateFromString exception: " + e.getMessage());
        }

        return null;
    }

    /**
     * Negative, zero or positive as day a is before, on or after day b; hours and smaller fields
     * are ignored.
     */
    private static int compareCalendarDays(Calendar a, Calendar b) {
        return new CalendarDateComparator().compare(a, b);
    }

    /**
     * Compares year, then month, then day of month, returning the difference of the first field
     * that differs. Months are zero-based in Calendar, which keeps the order intact: month 0
     * against 11 gives -11.
     */
    private static class CalendarDateComparator implements Comparator<Calendar> {
        @Override
        public int compare(Calendar a, Calendar b) {
            int valA;
            int valB;

            if (a.get(Calendar.YEAR) != b.get(Calendar.YEAR)) {
                valA = a.get(Calendar.YEAR);
                valB = b.get(Calendar.YEAR);
                return valA - valB;
            } else if (a.get(Calendar.MONTH) != b.get(Calendar.MONTH)) {
                valA = a.get(Calendar.MONTH);
                valB = b.get(Calendar.MONTH);
                return valA - valB;
            } else {
                valA = a.get(Calendar.DAY_OF_MONTH);
                valB = b.get(Calendar.DAY_OF_MONTH);
                return valA - valB;
            }
        }
    }

    // Retention notifications

    private static final String retentionTimeElapsedKey = "retentionNotificationsTimeElapsed";
    /**
     * Stored beside the running total under its own key; both read as 0 until set.
     */
    private static final String retentionLastUpdateKey = "retentionNotificationsLastUpdate";
    public static long getRetentionNotificationsTimeElapsed(Context context) {
        return getPreferences(context).getLong(retentionTimeElapsedKey, 0);
    }



    /**
     * Adds to the stored total instead of replacing it: a total of 3000 plus 500 stores 3500.
     */
    public static void addRetentionNotificationsTimeElapsed(Context context, long timeElapsed) {
        getPreferences(context).edit().putLong(retentionTimeElapsedKey, getRetentionNotificationsTimeElapsed(context) + timeElapsed).commit();
    }

    public static long getRetentionNotificationsLastUpdate(Context context) {
        return getPreferences(context).getLong(retentionLastUpdateKey, 0);
    }


    public static void setRetentionNotificationsLastUpdate(Context context, long lastUpdate) {
        getPreferences(context).edit().putLong(retentionLastUpdateKey, lastUpdate).commit();
    }

    /**
     * Reads as 0 until a show is recorded.
     */
    private static final String retentionLastShowKey = "retentionNotificationsLastShow";

    public static long getRetentionNotificationsLastShow(Context context) {
        return getPreferences(context).getLong(retentionLastShowKey, 0);
    }


    public static void setRetentionNotificationsLastShow(Context context, long lastShow) {
        getPreferences(context).edit().putLong(retentionLastShowKey, lastShow).commit();
    }

    private static final String retentionIdsShowedKey = "retentionNotificationsIdsShowed";

    /**
     * Splits the stored ';'-joined text; with nothing stored the list holds one empty string,
     * since splitting an empty string yields a single element. It is copied into a new ArrayList
     * so callers can add or remove entries.
     */
    public static List<String> getRetentionNotificationsIdsShowed(Context context) {
        String value = getPreferences(context).getString(retentionIdsShowedKey, "");
        return new ArrayList<String>(Arrays.asList(value.split(retentionIdSeparator)));
    }

    /**
     * Shared by reading and writing; an id that contains ';' would come back as several entries.
     */
    private static final String retentionIdSeparator = ";";

    /**
     * Keeps each id once and moves the given id to the end, so the stored order runs from least to
     * most recently shown. Example: stored a;b;c plus b saves a;c;b, and plus d saves a;b;c;d.
     */
    public static void addRetentionNotificationIdShowed(Context context, String id) {
        LinkedHashSet<String> ids = new LinkedHashSet<String>(getRetentionNotificationsIdsShowed(context));

        // Removing first is needed because adding an element already in a LinkedHashSet keeps its
        // old position.
        ids.remove(id);
        ids.add(id);

        StringBuilder sb = new StringBuilder();
        for (String s : ids) {
            sb.append(s).append(retentionIdSeparator);
        }

        // Drops the separator appended after the last id.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        getPreferences(context).edit().putString(retentionIdsShowedKey, sb.toString()).commit();
    }

    private static final String examplePrecachePrefix = "menuExamplesPrecacheVideo_";
    /**
     * Defaults to true, so precaching is on for any video never set; the key is the prefix plus
     * the video's id.
     */
    public static boolean isExamplePrecacheEnabled(Context context, VideoEditorExamples.Video video) {
        return getPreferences(context).getBoolean(examplePrecachePrefix + video.id, true);
    }

    public static void setExamplePrecacheEnabled(Context context, VideoEditorExamples.Video video, boolean enabled) {
        getPreferences(context).edit().putBoolean(examplePrecachePrefix + video.id, enabled).commit();
    }
    private static final String menuExamplesTutorialShownKey = "menuExamplesTutorialShowed";
    /**
     * False until setMenuExamplesTutorialShowed stores a value.
     */
    public static boolean isMenuExamplesTutorialShowed(Context context) {
        return getPreferences(context).getBoolean(menuExamplesTutorialShownKey, false);
    }
    public static void setMenuExamplesTutorialShowed(Context context, boolean value) {
        getPreferences(context).edit().putBoolean(menuExamplesTutorialShownKey, value).commit();
    }

    private static final String menuExamplesFeedbackClickedKey = "menuExamplesFeedbackClicked";

    public static boolean isMenuExamplesFeedbackClicked(Context context) {
        return getPreferences(context).getBoolean(menuExamplesFeedbackClickedKey, false);
    }

    public static void setMenuExamplesFeedbackClicked(Context context, boolean value) {
        getPreferences(context).edit().putBoolean(menuExamplesFeedbackClickedKey, value).commit();
    }

    private static final String menuExamplesFeedbackClosedCountKey = "menuExamplesFeedbackClosedCount";

    public static int getMenuExamplesFeedbackClosedCount(Context context) {
        return getPreferences(context).getInt(menuExamplesFeedbackClosedCountKey, 0);
    }

    /**
     * Same read-then-commit pattern as the other counters, starting from 0.
     */
    public static void incrementMenuExamplesFeedbackClosedCount(Context context) {
        getPreferences(context).edit().putInt(menuExamplesFeedbackClosedCountKey, getMenuExamplesFeedbackClosedCount(context) + 1).commit();
    }

    private static final String likedVideosSeparator = ";";
    private static final String menuExamplesLikedVideosKey = "menuExamplesLikedVideos";

    /**
     * Returns the stored ids as strings in saved order with duplicates merged; with nothing stored
     * the set holds one empty string.
     */
    public static LinkedHashSet<String> getMenuExamplesLikedVideos(Context context) {
        String value = getPreferences(context).getString(menuExamplesLikedVideosKey, "");
        return new LinkedHashSet<String>(Arrays.asList(value.split(likedVideosSeparator)));
    }

    /**
     * Takes Video objects but stores only their id fields joined by ';', so
     * getMenuExamplesLikedVideos returns ids, not Video objects. An empty set stores an empty
     * string.
     */
    public static void setMenuExamplesLikedVideos(Context context, LinkedHashSet<VideoEditorExamples.Video> ids) {
        StringBuilder sb = new StringBuilder();
        for (VideoEditorExamples.Video id : ids) {
            sb.append(id.id).append(likedVideosSeparator);
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        getPreferences(context).edit().putString(menuExamplesLikedVideosKey, sb.toString()).commit();
    }

    private static final String autoloadProBuyHandlingNeededKey = "autoloadProBuyHandlingNeeded";
    public static boolean isAutoloadProBuyHandlingNeeded(Context context) {
        return getPreferences(context).getBoolean(autoloadProBuyHandlingNeededKey, false);
    }

    public static void setAutoloadProBuyHandlingNeeded(Context context, boolean required) {
        getPreferences(context).edit().putBoolean(autoloadProBuyHandlingNeededKey, required).commit();
    }

    private static final String autoloadExampleVideoIdKey = "autoloadExampleVideoId";
    public static String getAutoloadExampleVideoId(Context context) {
        return getPreferences(context).getString(autoloadExampleVideoIdKey, null);
    }

    /**
     * Storing null removes the key, so the getter falls back to its null default;
     * clearAutoloadState relies on this.
     */
    public static void setAutoloadExampleVideoId(Context context, String id) {
        getPreferences(context).edit().putString(autoloadExampleVideoIdKey, id).commit();
    }

    private static final String autoloadPageKey = "autoloadPage";
    public static String getAutoloadPage(Context context) {
        return getPreferences(context).getString(autoloadPageKey, null);
    }

    public static void setAutoloadPage(Context context, String id) {
        getPreferences(context).edit().putString(autoloadPageKey, id).commit();
    }

    private static final String autoloadVideoUriKey = "autoloadVideoUri";
    /**
     * Kept as the URI's string form and parsed back on read; null when absent.
     */
    public static Uri getAutoloadVideoUri(Context context) {
        String uriString = getPreferences(context).getString(autoloadVideoUriKey, null);
        return uriString != null ? Uri.parse(uriString) : null;
    }

    public static void setAutoloadVideoUri(Context context, Uri uri) {
        getPreferences(context).edit().putString(autoloadVideoUriKey, uri != null ? uri.toString() : null).commit();
    }

    /**
     * Resets all four autoload keys, each with its own separate commit.
     */
    public static void clearAutoloadState(Context context) {
        setAutoloadProBuyHandlingNeeded(context, false);
        setAutoloadExampleVideoId(context, null);
        setAutoloadVideoUri(context, null);
        setAutoloadPage(context, null);
    }

    private static final String playerFeedbackClickedKey = "playerFeedbackClicked";
    public static boolean isPlayerFeedbackClicked(Context context) {
        return getPreferences(context).getBoolean(playerFeedbackClickedKey, false);
    }

    /**
     * Uses apply rather than commit, unlike the other feedback flags.
     */
    public static void setPlayerFeedbackClicked(Context context, boolean clicked) {
        getPreferences(context).edit().putBoolean(playerFeedbackClickedKey, clicked).apply();
    }

    // Remove watermark ad
    private static final String removeWatermarkAdUnlockedKey = "removeWatermarkAdUnlocked";
    public static boolean isRemoveWatermarkAdUnlocked(Context context) {
        return getPreferences(context).getBoolean(removeWatermarkAdUnlockedKey, false);
    }

    public static void setRemoveWatermarkAdUnlocked(Context context, boolean removeWatermarkAdUnlocked) {
        getPreferences(context).edit().putBoolean(removeWatermarkAdUnlockedKey, removeWatermarkAdUnlocked).commit();
    }

    private static final String removeWatermarkUnlockTimesKey = "lastRemoveWatermarkUnlockTimes";
    /**
     * Parses the comma-joined millisecond values in stored order; empty text gives an empty set,
     * and an entry that fails to parse is skipped silently.
     */
    public static LinkedHashSet<Long> getRemoveWatermarkUnlockTimes(Context context) {
        LinkedHashSet<Long> times = new LinkedHashSet<Long>();
        String timesString = getPreferences(context).getString(removeWatermarkUnlockTimesKey, "");
        if(!TextUtils.isEmpty(timesString)) {
            for(String timeString : timesString.split(",")) {
                try {
                    times.add(Long.parseLong(timeString));
                } catch (Throwable T) {

                }
            }
        }
        return times;
    }

    /**
     * Returns whether timeMillis was absent before the call. At most maxTimesToHold entries are
     * kept, dropping the earliest inserted first; a repeated time keeps its old position. Example:
     * stored 1,2,3 with a limit of 3 and time 4 saves 2,3,4 and returns true, while time 2 saves
     * 1,2,3 and returns false. A limit of 0 empties the set.
     */
    public static boolean recordRemoveWatermarkUnlockTime(Context context, long timeMillis, int maxTimesToHold) {
        LinkedHashSet<Long> times = getRemoveWatermarkUnlockTimes(context);
        boolean newTime = !times.contains(timeMillis);

        times.add(timeMillis);

        while(times.size() > maxTimesToHold) {
            times.remove(times.iterator().next());
        }

        saveRemoveWatermarkUnlockTimes(context, times);

        return newTime;
    }

    protected static void saveRemoveWatermarkUnlockTimes(Context context, LinkedHashSet<Long> times) {
        StringBuilder sb = new StringBuilder();
        // A null or empty set stores an empty string, which getRemoveWatermarkUnlockTimes reads
        // back as an empty set.
        if(times != null && !times.isEmpty()) {
            for(Long time : times) {
                sb.append(time).append(",");
            }
            // Runs only for a non-empty set, so there is always a trailing comma to drop.
            sb.deleteCharAt(sb.length() - 1);
        }

        getPreferences(context).edit().putString(removeWatermarkUnlockTimesKey, sb.toString()).commit();
    }

    // Full version

    private static final String fullVersionKey = "fullVersion";
    /**
     * Two distinct stored values both count as full version; setFullVersion writes the purchased
     * one and setFullVersionIfNotPurchased writes the alternate one.
     */
    private static final int fullVersionPurchasedValue = 475931349;
    private static final int fullVersionAlternateValue = 612379411;
    /**
     * Any other stored value, including the default 0, means not full version.
     */
    public static boolean isFullVersion(Context context) {
        int value = getPreferences(context).getInt(fullVersionKey, 0);
        return value == fullVersionPurchasedValue || value == fullVersionAlternateValue;
    }

    /**
     * False stores 0, which clears either full-version value.
     */
    public static void setFullVersion(Context context, boolean fullVersion) {
        getPreferences(context).edit().putInt(fullVersionKey, fullVersion ? fullVersionPurchasedValue : 0).commit();
    }

    /**
     * Never overwrites a stored purchased value; otherwise writes the alternate value or 0.
     * Example: a stored purchased value with false keeps full version on, while a stored alternate
     * value with false writes 0 and turns it off.
     */
    public static void setFullVersionIfNotPurchased(Context context, boolean alternateTag) {
        if(getPreferences(context).getInt(fullVersionKey, 0) != fullVersionPurchasedValue) {
            getPreferences(context).edit().putInt(fullVersionKey, alternateTag ? fullVersionAlternateValue : 0).commit();
        }
    }

    // Full version purchased via subscription

    private static final String fullVersionFromSubscriptionKey = "fullVersionFromSubscription";
    public static boolean isFullVersionFromSubscription(Context context) {
        return getPreferences(context).getBoolean(fullVersionFromSubscriptionKey, false);
    }

    public static void setFullVersionFromSubscription(Context context, boolean fullVersion) {
        // The subscription flag, free-trial flag and prices below all use apply.
        getPreferences(context).edit().putBoolean(fullVersionFromSubscriptionKey, fullVersion).apply();
    }

    private static final String subscriptionFreeTrialUsedKey = "subscriptionFreeTrialUsed";
    public static boolean isSubscriptionFreeTrialUsed(Context context) {
        return getPreferences(context).getBoolean(subscriptionFreeTrialUsedKey, false);
    }

    public static void setSubscriptionFreeTrialUsed(Context context, boolean value) {
        getPreferences(context).edit().putBoolean(subscriptionFreeTrialUsedKey, value).apply();
    }

    private static final String subscriptionPriceKey = "subscriptionPrice";
    public static String getSubscriptionPrice(Context context) {
        // Price text; null until a price is stored.
        return getPreferences(context).getString(subscriptionPriceKey, null);
    }

    public static void setSubscriptionPrice(Context context, String price) {
        getPreferences(context).edit().putString(subscriptionPriceKey, price).apply();
    }

    private static final String subscriptionPriceMicrosKey = "subscriptionPriceMicros";
    public static long getSubscriptionPriceMicros(Context context) {
        // Reads as 0 until a value is stored.
        return getPreferences(context).getLong(subscriptionPriceMicrosKey, 0);
    }

    public static void setSubscriptionPriceMicros(Context context, long priceMicros) {
        getPreferences(context).edit().putLong(subscriptionPriceMicrosKey, priceMicros).apply();
    }

    // Full version purchased via promo subscription

    private static final String fullVersionFromPromoSubscriptionKey = "fullVersionFromPromoSubscription";
    public static boolean isFullVersionFromPromoSubscription(Context context) {
        return getPreferences(context).getBoolean(fullVersionFromPromoSubscriptionKey, false);
    }

    public static void setFullVersionFromPromoSubscription(Context context, boolean fullVersion) {
        getPreferences(context).edit().putBoolean(fullVersionFromPromoSubscriptionKey, fullVersion).apply();
    }

    private static final String promoSubscriptionPriceKey = "promoSubscriptionPrice";
    public static String getPromoSubscriptionPrice(Context context) {
        return getPreferences(context).getString(promoSubscriptionPriceKey, null);
    }

    public static void setPromoSubscriptionPrice(Context context, String price) {
        getPreferences(context).edit().putString(promoSubscriptionPriceKey, price).apply();
    }

    private static final String promoSubscriptionPriceMicrosKey = "promoSubscriptionPriceMicros";
    public static long getPromoSubscriptionPriceMicros(Context context) {
        return getPreferences(context).getLong(promoSubscriptionPriceMicrosKey, 0);
    }

    public static void setPromoSubscriptionPriceMicros(Context context, long priceMicros) {
        getPreferences(context).edit().putLong(promoSubscriptionPriceMicrosKey, priceMicros).apply();
    }

    private static final String promoSubscriptionEndTimeKey = "promoSubscriptionEndTime";
    /**
     * Active while the current time is at or before the stored end; the default end of 0 makes a
     * promo that was never set read as inactive.
     */
    public static boolean isPromoSubscriptionActive(Context context) {
        return System.currentTimeMillis() <= getPromoSubscriptionEndTime(context);
    }

    /**
     * Takes a duration, not an end time: the end is now plus validForTimeMillis. Example: 86400000
     * keeps the promo active for the next 24 hours, and calling again restarts the window from
     * now.
     */
    public static void setPromoSubscriptionEndTime(Context context, long validForTimeMillis) {
        long endTime = System.currentTimeMillis() + validForTimeMillis;
        getPreferences(context).edit().putLong(promoSubscriptionEndTimeKey, endTime).apply();
    }

    public static long getPromoSubscriptionEndTime(Context context) {
        return getPreferences(context).getLong(promoSubscriptionEndTimeKey, 0);
    }

    // Full version purchased via new user promo subscription

    private static final String fullVersionFromNewUserPromoSubscriptionKey = "fullVersionFromNewUserPromoSubscription";
    public static boolean isFullVersionFromNewUserPromoSubscription(Context context) {
        return getPreferences(context).getBoolean(fullVersionFromNewUserPromoSubscriptionKey, false);
    }

    public static void setFullVersionFromNewUserPromoSubscription(Context context, boolean fullVersion) {
        getPreferences(context).edit().putBoolean(fullVersionFromNewUserPromoSubscriptionKey, fullVersion).apply();
    }

    private static final String newUserPromoPriceKey = "NewUserPromoSubscriptionPrice";
    public static String getNewUserPromoSubscriptionPrice(Context context) {
        return getPreferences(context).getString(newUserPromoPriceKey, null);
    }

    public static void setNewUserPromoSubscriptionPrice(Context context, String price) {
        getPreferences(context).edit().putString(newUserPromoPriceKey, price).apply();
    }

    private static final String newUserPromoPriceMicrosKey = "NewUserPromoSubscriptionPriceMicros";
    public static long getNewUserPromoSubscriptionPriceMicros(Context context) {
        return getPreferences(context).getLong(newUserPromoPriceMicrosKey, 0);
    }

    public static void setNewUserPromoSubscriptionPriceMicros(Context context, long priceMicros) {
        getPreferences(context).edit().putLong(newUserPromoPriceMicrosKey, priceMicros).apply();
    }

    private static final String newUserPromoEndTimeKey = "NewUserPromoSubscriptionEndTime";
    /**
     * Same rule as the promo check above, using its own end-time key.
     */
    public static boolean isNewUserPromoSubscriptionActive(Context context) {
        return System.currentTimeMillis() <= getNewUserPromoSubscriptionEndTime(context);
    }

    /**
     * The end time is stored as now plus the given duration, as for the promo subscription.
     */
    public static void setNewUserPromoSubscriptionEndTime(Context context, long validForTimeMillis) {
        long endTime = System.currentTimeMillis() + validForTimeMillis;
        getPreferences(context).edit().putLong(newUserPromoEndTimeKey, endTime).apply();
    }

    public static long getNewUserPromoSubscriptionEndTime(Context context) {
        return getPreferences(context).getLong(newUserPromoEndTimeKey, 0);
    }

}

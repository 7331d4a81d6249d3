package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.util.List;

/**
 * Per-package record of the last video passed toward another app, kept in SharedPreferences as a
 * uri, a file path and a save time.
 */
public class AppVideoCache {

    /**
     * Static and mutable, so a change applies to every later getUri call in the process.
     */
    public static long expiryMillis = 1000 * 60 * 15; // 15 minutes

    protected static final String PREFS_NAME = "VideoPlayerAppManagerPreferences";

    protected static final String URI_SUFFIX = "_uri";

    protected static final String PATH_SUFFIX = "_path";

    protected static final String TIME_SUFFIX = "_saveTime";

    /**
     * Clears video cache for application
     * 
     * @param context - current application context
     * @param packageName - package name of application to clear video cache
     */
    public static void clear(Context context, String packageName) {
        // commit writes synchronously, so the entry is gone when this returns.
        preferences(context).edit().remove(uriKey(packageName)).remove(pathKey(packageName))
                .remove(saveTimeKey(packageName)).commit();
    }

    protected static String pathKey(String packageName) {
        return packageName + PATH_SUFFIX;
    }

    protected static String saveTimeKey(String packageName) {
        return packageName + TIME_SUFFIX;
    }

    protected static String uriKey(String packageName) {
        return packageName + URI_SUFFIX;
    }

    protected static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * (Get only if it's still fresh)
     * 
     * @param context - current application context
     * @param packageName - package name of application
     * @return uri of last video uri saved for application
     */
    public static Uri getUri(Context context, String packageName) {
        return getUriIfFresh(context, packageName, expiryMillis);
    }

    /**
     * @param context - current application context
     * @param packageName - package name of application
     * @param expiry - time in milliseconds defining how long video cache for application should be
     *            valid
     * @return uri of last video uri saved for application
     */
    public static Uri getUriIfFresh(Context context, String packageName, long expiry) {
        // The stored uri wins, and the file path is used only when the uri is missing or empty.
        String uriStr = preferences(context).getString(uriKey(packageName), null);
        Uri recentUri = TextUtils.isEmpty(uriStr) ? null : Uri.parse(uriStr);

        if (recentUri == null) {
            String recentPath = preferences(context).getString(pathKey(packageName), null);
            recentUri = TextUtils.isEmpty(recentPath) ? null : Uri.fromFile(new File(recentPath));
        }

        if (recentUri != null) {
            // A missing save time reads as 0, so the entry counts as expired for any realistic
            // expiry.
            long saveTime = preferences(context).getLong(saveTimeKey(packageName), 0);
            // expired
            if (System.currentTimeMillis() - saveTime > expiry) {
                recentUri = null;
            }
        }

        return recentUri;
    }

    /**
     * @param activity - current activity
     * @param packageName - package name of application
     * @return true if application identified with packageName is installed on device
     */
    public static boolean isAppInstalled(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        return intent != null;
    }

    /**
     * Launches application (or Google Play if application is not installed) and caches shared video
     * uri
     * 
     * @param activity - current activity
     * @param packageName - package name of application to launch
     * @param uri - uri to share (cache) between applications
     * @param requestCode - request code passed to {@link Activity#startActivityForResult}. It will
     *            be returned in {@link Activity#onActivityResult} function call
     * @return false if the application is not installed and no store page can be opened
     */
    public static boolean launchApp(Activity activity, String packageName, Uri uri, int requestCode) {
        String path = FileHelper.getPathFromUri(activity, uri);

        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // An installed app receives the uri only through this extra, and nothing is cached on
            // this branch.
            intent.putExtra("autoloadVideoUri", uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivityForResult(intent, requestCode);
        } else {
            // Cached before the store lookup, so it is stored even when false is returned below.
            saveRecent(activity, packageName, uri, path);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
            if (list.size() <= 0) {
                return false;
            }
            activity.startActivityForResult(intent, requestCode);
        }
        return true;
    }

    protected static boolean saveRecent(Context context, String packageName, Uri uri, String path) {
        preferences(context).edit()
                .putString(uriKey(packageName), uri.toString())
                .putString(pathKey(packageName), path)
                .putLong(saveTimeKey(packageName), System.currentTimeMillis())
                .commit();
        // Always true; the result of commit is not checked.
        return true;
    }

}

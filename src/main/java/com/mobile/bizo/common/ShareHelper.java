/*
 * Builds ACTION_SEND intents that are each pinned to one app's package. Each intent carries a
 * content URI with read permission granted. createShareIntent does the shared work, and every
 * public getter only picks the target package, MIME type and optional extras.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents sharing a video to one app. Each returns null when that app is not installed, so the caller
 * can open its store page instead.
 */
public class ShareHelper {
    /**
     * Passed to setPackage, so only this app can receive the share.
     */
    public static final String YOUTUBE_PACKAGE = "com.google.android.youtube";
    public static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String TIKTOK_PACKAGE = "com.zhiliaoapp.musically";

    /**
     * False for a null intent as well as for one that no installed activity can handle.
     */
    public static boolean canResolveActivity(Context context, Intent intent) {
        return intent != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    protected static Intent createShareIntent(Context context, String packageName, Uri uri, String title, String text, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // A non-null title goes into both the title and the subject extras, so a receiver reading
        // either one finds it. A null title or text adds no extra at all.
        if (title != null) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return canResolveActivity(context, intent) ? intent : null;
    }

    public static Intent getShareToYoutube(Context context, Uri uri, String text, String title) {
        return createShareIntent(context, YOUTUBE_PACKAGE, uri, title, text, "video/*");
    }

    public static Intent getShareToInstagram(Context context, Uri uri, String title, String text, String mimeType) {
        return createShareIntent(context, INSTAGRAM_PACKAGE, uri, title, text, mimeType);
    }

    public static Intent getShareToFacebook(Context context, Uri uri, String title, String text, String mimeType) {
        return createShareIntent(context, FACEBOOK_PACKAGE, uri, title, text, mimeType);
    }

    /**
     * Sends the stream only, with no title or text.
     */
    public static Intent getShareToTikTok(Context context, Uri uri) {
        return createShareIntent(context, TIKTOK_PACKAGE, uri, null, null, "video/*");
    }
}

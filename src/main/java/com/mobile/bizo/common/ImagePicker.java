package com.mobile.bizo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Class for intents used to pick an image.
 */
public class ImagePicker {
    /**
     * Returns all possible intents for picking image - both from all gallery apps and from camera.
     * @param context - context needed to resolve installed apps
     * @return intents for picking images - both from all gallery apps and from camera
     */
    public static Intent[] getPickImageIntents(Context context) {
        // Insertion order matters: gallery intents come first and camera intents last.
        // getPickImageChooserIntent uses the last element as the chooser's main target.
        Set<Intent> intents = new LinkedHashSet<Intent>();

        Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhotoIntent.setType("image/*");

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to the shared temp file, and getImageUriFromResult reads back the same
        // path.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(context)));
        takePhotoIntent.putExtra("return-data", true);

        addIntentsToSet(context, intents, pickPhotoIntent);
        addIntentsToSet(context, intents, takePhotoIntent);

        return intents.toArray(new Intent[]{});
    }

    private static void addIntentsToSet(Context context, Set<Intent> intentsSet, Intent intent) {
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            // A copy per app keeps the action, type and extras, and pins one package.
            Intent intentForApp = new Intent(intent);
            intentForApp.setPackage(packageName);

            intentsSet.add(intentForApp);
        }
    }

    /**
     * Used to retrieve image from intent.
     * @param previousIntentResultCode resulting code from intent of all available gallery apps and camera
     * @param result resulting intent from intent of all available gallery apps and camera
     * @return - image from intent
     */
    public static Uri getImageUriFromResult(Context context, int previousIntentResultCode, Intent result) {
        Uri bitmapUri = null;
        final File tempFile = getTempFile(context);

        // Any result other than RESULT_OK yields null.
        if (previousIntentResultCode == Activity.RESULT_OK) {
            // Treated as a camera result when no data URI came back or the URI points at the temp
            // file. Otherwise the gallery's URI is returned.
            boolean isCamera = (result == null || result.getData() == null || result.getData().toString().contains(tempFile.toString()));
            if (isCamera)
                bitmapUri = Uri.fromFile(tempFile);
            else
                bitmapUri = result.getData();
        }

        return bitmapUri;
    }

    /**
     * Constructs {@link android.content.Intent#createChooser(Intent, String)} intent to choose from all available
     * gallery apps and camera to get image from.
     * @param chooserTitleStringResId string resource id of the title for chooser
     * @return intent to choose from all available gallery apps and camera
     */
    public static Intent getPickImageChooserIntent(Context context, int chooserTitleStringResId) {
        return getPickImageChooserIntent(context, context.getString(chooserTitleStringResId));
    }

    /**
     * Constructs {@link android.content.Intent#createChooser(Intent, String)} intent to choose from all available
     * gallery apps and camera to get image from.
     * @param chooserTitle title for chooser
     * @return intent to choose from all available gallery apps and camera
     */
    public static Intent getPickImageChooserIntent(Context context, String chooserTitle) {
        Intent chooserIntent = null;

        Intent[] recentActivityIntents = getPickImageIntents(context);

        if (recentActivityIntents.length > 0) {
            // The last intent becomes the main choice and the rest become initial intents; with
            // one app the extra array is empty. Returns null when no app handles either intent.
            chooserIntent = Intent.createChooser(recentActivityIntents[recentActivityIntents.length - 1], chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, Arrays.copyOfRange(recentActivityIntents, 0, recentActivityIntents.length - 1));
        }

        return chooserIntent;
    }


    /**
     * Get temporary file for storing camera output
     */
    private static File getTempFile(Context context) {
        // External cache can be null, for example when storage is unavailable, so the internal
        // cache is used.
        File imageDir = context.getExternalCacheDir();

        if (imageDir == null) {
            imageDir = context.getCacheDir();
        }

        // Fixed name: every capture overwrites the previous one.
        File file = new File(imageDir, "imagePickerTemp");
        file.getParentFile().mkdirs();

        return file;
    }


    /**
     * The authority must match a FileProvider that covers the cache path. If it does not,
     * getUriForFile throws and only gallery intents are returned.
     */
    public static Intent[] getPickImageIntents(Context context, String authority) {
        Set<Intent> intents = new LinkedHashSet<Intent>();

        Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhotoIntent.setType("image/*");
        addIntentsToSet(context, intents, pickPhotoIntent);

        try {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final Uri uri = FileProvider.getUriForFile(context, authority, getTempFile(context));
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            takePhotoIntent.putExtra("return-data", true);

            addIntentsToSet(context, intents, takePhotoIntent);
        } catch (IllegalArgumentException e) {
            Log.w("ImagePicker", "Failed to add camera intents", e);
        }

        return intents.toArray(new Intent[]{});
    }

}

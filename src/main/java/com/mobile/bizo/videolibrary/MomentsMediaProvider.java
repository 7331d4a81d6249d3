/*
 * Serves files from the app's assets under moments/ through content URIs, mapping a URI's last
 * path segment to an asset file descriptor. The data methods are stubs that return null or zero,
 * so the provider only answers file opens.
 */
package com.mobile.bizo.videolibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MomentsMediaProvider extends ContentProvider {

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Reports false as the load result; openAssetFile needs only getContext(), not any state
        // set up here.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
    CancellationSignal cancellationSignal){
        // ContentProvider's default for this overload calls the five-argument query above, so it
        // also yields null.
        return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {

        Log.d("Content Provider","Content Provider");
        AssetManager assetManager = getContext().getAssets();
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment == null) throw new FileNotFoundException();
        // Example: a URI ending in /clip.mp4 opens moments/clip.mp4, while a URI with no path
        // segments is rejected by the null check above.
        String filePath = "moments/"+lastPathSegment;
        AssetFileDescriptor assetFileDescriptor = null;
        // openFd works only for assets stored uncompressed. An IOException is printed and reported
        // as a FileNotFoundException.
        try {
            assetFileDescriptor = assetManager.openFd(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            throw new FileNotFoundException(e.getMessage());
        }
        return assetFileDescriptor;
    }
}

/*
 * Tries each Uri kind in turn: file Uris give their path, document Uris are handled by provider
 * authority, and other content Uris are asked for their data column. All provider queries go
 * through getDataColumn, which reads only the first row.
 */
package com.mobile.bizo.videolibrary;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Resolves the file path behind a Uri returned by a content chooser.
 */
public class UriPaths {

	/**
	 * Handles file Uris, the external storage, downloads and media document providers, and
	 * content Uris whose provider has a data column. Returns null when no path is known.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String authority = uri.getAuthority();
			String docId = DocumentsContract.getDocumentId(uri);
			if ("com.android.externalstorage.documents".equals(authority)) {
				// The limit of 2 keeps any later colons in the path part. For example,
				// "primary:DCIM/a.mp4" becomes DCIM/a.mp4 under external storage, while other
				// volumes give null.
				String[] split = docId.split(":", 2);
				if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
					return new File(Environment.getExternalStorageDirectory(), split[1]).getAbsolutePath();
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				// A "raw:" id carries the path itself after the prefix.
				if (docId.startsWith("raw:")) {
					return docId.substring("raw:".length());
				}
				long id;
				try {
					// An id that is neither raw nor numeric can't be appended to the downloads
					// Uri, so null is returned.
					id = Long.parseLong(docId);
				} catch (NumberFormatException e) {
					return null;
				}
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id);
				return getDataColumn(context, contentUri, null, null);
			} else if ("com.android.providers.media.documents".equals(authority)) {
				String[] split = docId.split(":", 2);
				Uri contentUri = null;
				if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri != null && split.length == 2) {
					// For example, "video:42" queries the video table for the row whose _ID is 42.
					return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
				}
			}
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
			// An empty result or a null cursor gives null.
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				return index >= 0 ? cursor.getString(index) : null;
			}
			return null;
		} finally {
			// Closing in finally releases the cursor on every return and on a query exception.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}

/*
 * Tests GalleryActivity both with saved videos and with none. Saved videos are listed by the date
 * in their names, newest first, and tapping one starts FastMotionVideoPlayer for a result. The
 * player gets the video's URI, its thumbnail path and the fromGallery flag. With nothing saved,
 * the gallery shows the formatted empty-gallery toast and finishes. EmptyMediaStore answers
 * queries under MediaStore.AUTHORITY, and itemAt unwraps the adapter's items into GalleryItems.
 */
package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.mobile.bizo.fastmotion.FastMotionVideoPlayer;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.fastmotion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** The device's media store, which holds no row for the saved files yet. */
    public static class EmptyMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The cursor has the requested columns but no rows, so every media-store lookup finds
         * nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The adapter holds wrapped items; getUserItemFromAdapterItem returns the GalleryItem inside,
     * whose file is the thumbnail.
     */
    private static GalleryActivity.GalleryItem itemAt(GalleryActivity gallery, int position) {
        return (GalleryActivity.GalleryItem) gallery.adapter.getUserItemFromAdapterItem(gallery.adapter.getItem(position));
    }

    @Test
    public void listsNewestFirstAndOpensOne() throws Exception {
        Application app = Host.prepare();
        // written in the other order: the gallery goes by the date in the name
        SavedVideo newer = new SavedVideo(app, "2026-12-02T09.00.00");
        SavedVideo older = new SavedVideo(app, "2026-12-01T10.00.00");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // Registering the empty provider under the real authority lets the gallery's media-store
        // query succeed with zero rows.
        Robolectric.setupContentProvider(EmptyMediaStore.class, MediaStore.AUTHORITY);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(app, GalleryActivity.class)).setup().get();
        assertFalse(gallery.isFinishing());
        assertEquals(newer.thumb, itemAt(gallery, 0).file);
        assertEquals(older.thumb, itemAt(gallery, 1).file);

        // Position 0 is the newest video, so the player must receive the newer video's URI and
        // thumbnail.
        gallery.gridView.performItemClick(null, 0, 0);
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(FastMotionVideoPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(newer.video), intent.getParcelableExtra("videoUri"));
        assertEquals(newer.thumb.getAbsolutePath(), intent.getStringExtra("thumbPath"));
        assertTrue(intent.getBooleanExtra("fromGallery", false));
    }

    @Test
    public void emptyGallerySaysSoAndCloses() throws Exception {
        Application app = Host.prepare();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(app, GalleryActivity.class)).setup().get();
        // No SavedVideo exists in this test, so the activity finishes during setup.
        assertTrue(gallery.isFinishing());
        assertEquals(app.getString(R.string.gallery_empty_format, app.getString(R.string.gallery_empty_first_arg), app.getString(R.string.gallery_empty_second_arg)),
                ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Lists the thumbnail files in the thumbs directory, newest first by the date text left after a
 * known name prefix, and shows them in a grid with native ads through VideoGridAdapter.
 * reloadGallery rebuilds the list, adapter and footer on create, on return from the player and
 * after a thumbnail is deleted, and it closes the activity when nothing is left. Tapping a
 * thumbnail finds the .mp4 with the same base name, through MediaStore on Android Q and later and
 * otherwise by searching the folders from getThumbnailDirs, then starts the player. If no video is
 * found, a dialog offers to delete the thumbnail. A static BitmapLoader is shared by every
 * instance, sized from the memory class, and caches the decoded thumbnails.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.mobile.bizo.ads.NativeAdsComposer;
import com.mobile.bizo.ads.NativeAdsManager;
import com.mobile.bizo.ads.NativeExpressAdapter;
import com.mobile.bizo.common.Util;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.mobile.bizo.widget.TextFitGroup;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The grid's scroll position is kept in scrollPosition across recreation and trips to the player,
 * and is reapplied on each reload.
 */
public class GalleryActivity extends BaseMusicActivity {

    /**
     * Request code for the player; onActivityResult reloads the gallery for it whatever the result
     * code is, so deleted or new videos show up.
     */
    protected static final int REQUEST_REFRESH = 1;

    /**
     * Dialog id for the missing-video prompt; THUMB_KEY carries the thumbnail path from openVideo
     * into onPrepareDialog through the dialog's Bundle.
     */
    protected static final int DIALOG_DELETE_THUMB = 11;
    protected static final String THUMB_KEY = "thumb";

    protected static final String SCROLL_POSITION_KEY = "listScrollPosition";

    /**
     * Returned by getThumbnailCount and used only to split the bitmap cache budget per thumbnail
     * when choosing a sample size.
     */
    protected static final int DEFAULT_THUMB_COUNT = 14;
    /**
     * Column count in portrait; landscape uses one more.
     */
    protected static final int COLUMNS_WIDE = 2;

    /**
     * Static, so it outlives the activity and is created only by the first onCreate that finds it
     * null; its sample-size provider keeps the thumb width and per-thumb budget computed at that
     * moment.
     */
    protected static BitmapLoader thumbnailCache;

    protected ViewGroup rootView;
    /**
     * Refilled and sorted in place by sortFilesByDate; buildItemList turns it into grid items in
     * this order.
     */
    protected File[] files;
    protected GridViewWithHeaderAndFooter gridView;
    protected VideoGridAdapter adapter;
    protected View footerView;
    /**
     * First visible grid position, saved before the player opens or restored from saved state;
     * reloadGallery applies it only if it is below the item count.
     */
    protected int scrollPosition;

    protected LinearLayout bannerLayout;
    protected AdView adView2;

    protected ThumbFileInfoExtractor infoExtractor;

    /**
     * True when the thumbs directory is missing, unreadable or has no entries, because
     * getVideoFiles returns an empty array in each of these cases.
     */
    public static boolean isGalleryEmpty(Context context) {
        File[] files = getVideoFiles(context);
        return files.length == 0;
    }

    /**
     * Never returns null: File.listFiles gives null for a missing or unreadable directory, and
     * that becomes an empty array. Entries aren't filtered by name or type.
     */
    protected static File[] getVideoFiles(Context context) {
        File thumbsDir = StoragePaths.getThumbsDir(context);
        File[] files = thumbsDir != null ? thumbsDir.listFiles() : null;
        if(files == null) {
            files = new File[] {};
        }

        return files;
    }

    /**
     * Hook for subclasses; the default passes the activity's shared infoExtractor so that sorting
     * and the date labels strip prefixes the same way.
     */
    protected VideoGridAdapter createAdapter(Point itemSize, List<? extends GalleryItem> items, NativeExpressAdapter.NativeAdsConfig adsConfig, NativeAdsManager adsManager, NativeAdsComposer adsComposer) {
        VideoGridAdapter adapter = new VideoGridAdapter<>(this, itemSize, items, adsConfig, adsManager, adsComposer, infoExtractor);
        return adapter;
    }

    /**
     * One item per file, in the current order of files; the items hold files only, and no native
     * ad entries are added here.
     */
    protected List<? extends GalleryItem> buildItemList() {
        List<GalleryItem> items = new ArrayList<GalleryItem>(files.length);
        for(File file : files) {
            items.add(new GalleryItem(file));
        }

        return items;
    }

    protected ThumbFileInfoExtractor createInfoExtractor() {
        return new ThumbFileInfoExtractor();
    }

    /**
     * Rereads the directory, then sorts the array itself, since Arrays.asList is a fixed-size view
     * that writes through to it. The names are compared after prefix stripping, with null entries
     * counting as empty text.
     */
    protected void sortFilesByDate() {
        files = getVideoFiles(this);
        List<File> list = Arrays.asList(files);
        Collections.sort(list, new Comparator<File>() {

            public int compare(File path1, File path2) {
                String date1 = "";
                if(path1 != null) {
                    date1 = infoExtractor.stripKnownPrefix(getVideoLibraryApp(), path1);
                }

                String date2 = "";
                if(path2 != null) {
                    date2 = infoExtractor.stripKnownPrefix(getVideoLibraryApp(), path2);
                }

                // Operands reversed for descending order: "video_2021-05-03.jpg" becomes
                // "2021-05-03.jpg", which is greater than "2020-12-01.jpg", so the compare is
                // negative and the 2021 file comes first.
                return date2.compareTo(date1);
            }

        });
    }

    /**
     * Returns whether an adapter existed to release; reloadGallery calls this before replacing the
     * adapter, and onDestroy calls it too.
     */
    protected boolean destroyAds() {
        if(adapter != null) {
            adapter.destroyAds();
            return true;
        }

        return false;
    }

    /**
     * Folders that openVideo searches, in this order, for the video matching a thumbnail when
     * MediaStore yields no URI; the first folder holding the file wins.
     */
    protected File[] getThumbnailDirs() {
        return new File[] {
                StoragePaths.getLibraryDir(getApplicationContext()),
                StoragePaths.getAppStorageDir(getApplicationContext()), StoragePaths.getMoviesDir()
        };
    }

    protected int getColumnCount() {
        return isPortrait() ? COLUMNS_WIDE : COLUMNS_WIDE + 1;
    }

    /**
     * Width is 85% of the display width shared by the columns, and height is three quarters of it:
     * on a 1080 px wide display with 2 columns, width is (int)(0.425 × 1080) = 459 and height is
     * (int)(344.25) = 344.
     */
    protected Point computeThumbSize() {
        Display display = getWindowManager().getDefaultDisplay();
        int thumbWidth = (int) (0.85f / getColumnCount() * display.getWidth());
        int thumbHeight = (int) (thumbWidth * 0.75f);

        return new Point(thumbWidth, thumbHeight);
    }

    /**
     * The pixel size is converted to dp so the ad slots get the same size as the thumbnails. The
     * new adapter is attached to the grid and returned, and the caller stores it in the adapter
     * field.
     */
    protected VideoGridAdapter setupAdapter(List<? extends GalleryItem> items, int promoCodePositions) {
        Point itemSize = computeThumbSize();

        int thumbWidthDp = (int) Util.dpFromPx(getApplicationContext(), itemSize.x);
        int thumbHeightDp = (int) Util.dpFromPx(getApplicationContext(), itemSize.y);

        AdSize adSize = new AdSize(thumbWidthDp, thumbHeightDp);
        VideoGridAdapter adapter = createAdapter(itemSize, items, new NativeExpressAdapter.NativeAdsConfig(getColumnCount(), 6, promoCodePositions, adSize, getVideoLibraryApp().getPromoCode()), getVideoLibraryApp().getNativeAdsManager(), new NativeAdsComposer());

        gridView.setAdapter(adapter);
        return adapter;
    }

    @SuppressLint("NewApi")
    protected boolean reloadGallery() {
        destroyAds();

        sortFilesByDate();

        List<? extends GalleryItem> items = buildItemList();

        if(items.size() <= 0) {
            showNoVideosToast();
            finish();
            return false;
        }

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gallery_grid);

        // Columns are set on every reload, so a change of orientation after recreation gets the
        // right count.
        gridView.setNumColumns(getColumnCount());

        // Vertical gap is a tenth of the thumb height, e.g. (int)(344 × 0.1) = 34 px.
        int vSpace = (int) (computeThumbSize().y * 0.1f);
        gridView.setVerticalSpacing(vSpace);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Adapter positions may include ad entries, so the row is mapped back to the user
                // item first; the listener reads the adapter field at click time and so uses the
                // adapter from the latest reload. openVideo ignores a null item or an item with no
                // file.
                GalleryItem item = (GalleryItem) adapter.getUserItemFromAdapterItem(adapter
                        .getItem(position));
                openVideo(item);
            }

        });

        // The footer is built and added only once, because footerView survives reloads; adding it
        // again would put a second footer in the grid.
        if(footerView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            footerView = layoutInflater.inflate(R.layout.gallery_footer, null);

            footerView.findViewById(R.id.gallery_footer_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareApp();
                }
            });

            View goProView = footerView.findViewById(R.id.gallery_footer_go_pro);
            setGoProView(goProView);
            TextFitTextView topTextView = (TextFitTextView) footerView.findViewById(R.id.gallery_footer_top_text);
            TextFitTextView bottomTextView = (TextFitTextView) footerView.findViewById(R.id.gallery_footer_bottom_text);
            TextFitGroup check = new TextFitGroup(50.0f);
            check.addViews(topTextView, bottomTextView);
            // Added with no data and as not selectable, so taps on the footer don't reach the item
            // click listener.
            gridView.addFooterView(footerView, null, false);
        }

        // Three promo-code positions are requested only for the free version when the app has a
        // promo code; otherwise none are requested.
        adapter = setupAdapter(items, !UsageManager.isFullVersion(this) && getVideoLibraryApp().hasPromoCode() ? 3 : 0);
        // Called after the footer exists so its visibility can follow the go-pro view.
        updateGoProViewVisibility();
        if(scrollPosition < items.size()) {
            gridView.setSelection(scrollPosition);
        }

        return true;
    }

    protected int getScrollPosition() {
        return gridView != null ? gridView.getFirstVisiblePosition() : 0;
    }

    /**
     * The video name comes from replacing the last four characters of the thumbnail name with
     * ".mp4": "video_2021-05-03.jpg" becomes "video_2021-05-03.mp4". Names of four characters or
     * fewer are ignored.
     */
    protected void openVideo(GalleryItem item) {
        if(item == null || item.file == null) {
            return;
        }

        File thumbnail = item.file;
        Uri uri;
        if(thumbnail.getName().length() > 4) {
            String videoName = thumbnail.getName().substring(0, thumbnail.getName().length() - 4)+".mp4";
            String videoFile = null;

            // On Q and later, rows are matched by display name and kept only if the relative path
            // starts with the movies path or the rebuilt path lies under the app storage folder;
            // when several rows match, the last one wins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // We need to query MediaStore for given file name
                String[] projection = new String[] {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.RELATIVE_PATH,
                };
                String selection = MediaStore.Video.Media.DISPLAY_NAME + " LIKE ?";
                String[] selectionArgs = new String[] { videoName };

                Cursor c = getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null
                );

                int idColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                int displayNameCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                int relativePathCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.RELATIVE_PATH);
                uri = null;
                while (c.moveToNext()) {
                    long id = c.getLong(idColumn);
                    String displayName = c.getString(displayNameCol);
                    String relativePath = c.getString(relativePathCol);
                    if (!TextUtils.isEmpty(relativePath)) {
                        String p = new File(Environment.getExternalStorageDirectory(), new File(relativePath, displayName).getAbsolutePath()).getAbsolutePath();

                        if (relativePath.startsWith(getVideoLibraryApp().getMoviesPath()) || p.startsWith(StoragePaths.getAppStorageDir(getApplicationContext()).getAbsolutePath())) {
                            uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                        }
                    }
                }
                c.close();
            } else
                uri = null;

            // Fallback when MediaStore found nothing or wasn't queried: the first existing file
            // across getThumbnailDirs is played. If none exists, the delete dialog opens with this
            // thumbnail's path and the player isn't started.
            if (uri == null) {
                for(File dir : getThumbnailDirs()) {
                    File thumbVideo = new File(dir, videoName);
                    if(thumbVideo.exists()) {
                        videoFile = thumbVideo.getAbsolutePath();
                        break;
                    }
                }

                if(videoFile == null) {
                    Bundle b = new Bundle();
                    b.putString(THUMB_KEY, thumbnail.getAbsolutePath());
                    showDialog(GalleryActivity.DIALOG_DELETE_THUMB, b);
                    return;
                }

                File videoFileToPlay = new File(videoFile);
                uri = Uri.fromFile(videoFileToPlay);
            }

            // Stored now so the reload that follows the REQUEST_REFRESH result can return the grid
            // to the same place.
            scrollPosition = getScrollPosition();

            final Uri fUri = uri;
            // The same runnable is passed as both arguments of the permission request, so it runs
            // on either outcome of the request.
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    VideoLibraryApp app = (VideoLibraryApp) getApplication();
                    Intent intent = app.createPlayerIntent();
                    VideoPlayer.fillIntent(intent, fUri, false, item.file.getAbsolutePath(), true);
                    // Started with REQUEST_REFRESH so onActivityResult reloads the gallery when
                    // the player closes.
                    startActivityForResultKeepMusic(intent, REQUEST_REFRESH, false);
                    getVideoLibraryApp().sendEvent("opened_VideoPlayer_gallery");
                }
            };
            requestWriteExternalPermissionOrRun(run, run);
        }
    }

    protected void showNoVideosToast() {
        // The message is a format string filled with two other string resources.
        String format = getString(R.string.gallery_empty_format, getString(R.string.gallery_empty_first_arg), getString(R.string.gallery_empty_second_arg));
        Toast.makeText(getApplicationContext(), format, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void initViews() {
        VideoLibraryApp app = (VideoLibraryApp) getApplication();
        app.trackRecentView(rootView, R.drawable.gallery_background);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads before the base class handles the result.
        if(requestCode == REQUEST_REFRESH)
            reloadGallery();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and rootView are set before super.onCreate, so they already exist if the base
        // onCreate reaches initViews, which reads rootView.
        setContentView(R.layout.activity_gallery);
        rootView = (ViewGroup) findViewById(R.id.gallery_root);

        super.onCreate(savedInstanceState);

        infoExtractor = createInfoExtractor();

        // Cache budget is an eighth of the memory class in MB, but at least 9 MB: a class of 128
        // gives 16 MB, and a class of 48 gives 6, raised to 9.
        int originalCacheMb = Math.max(9, ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / 8);
        int cacheByteSize = originalCacheMb * 1024 * 1024;
        if(thumbnailCache == null) {
            thumbnailCache = new BitmapLoader(this, cacheByteSize);

            final int thumbWidth = computeThumbSize().x;
            // Budget per thumbnail divides the cache by the thumbnail count plus one: 16 MB =
            // 16777216 bytes over 15 gives about 1118481 bytes.
            final float bytesPerThumb = (cacheByteSize * 1.0f) / (getThumbnailCount() + 1);
            thumbnailCache.setSampleSizeProvider(new BitmapLoader.SampleSizeProvider() {

                private double log2(double a) {
                    return Math.log(a) / Math.log(2);
                }

                // Returns the larger of two powers of two. One brings the width near the thumb
                // width, using integer division; the other keeps 4 bytes per pixel within the
                // per-thumb budget. For 4000×3000 with thumb width 459: 4000/459 = 8 gives 8;
                // √(48000000/1118481) ≈ 6.55, and log2 ≈ 2.71 rounds up to 3, giving 8; the result
                // is 8. A picture narrower than the thumb gives log2(0) = −∞, pow gives 0, and the
                // minimum of 1 applies.
                public int getSampleSize(int picWidth, int picHeight) {
                    int s1 = Math.max(1, (int) Math.pow(2, Math.ceil(log2(picWidth / thumbWidth))));
                    int s2 = Math.max(1, (int) Math.pow(2,
                            Math.ceil(log2(Math.sqrt(4 * picWidth * picHeight / bytesPerThumb)))));
                    return Math.max(s1, s2);
                }

            });
        }

        if(savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
        }

        // The banner stays hidden; nothing here shows it again.
        bannerLayout = (LinearLayout) findViewById(R.id.gallery_banner);
        bannerLayout.setVisibility(View.GONE);
        reloadGallery();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == GalleryActivity.DIALOG_DELETE_THUMB) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.gallery_missing_video_title)
                    .setMessage(R.string.gallery_missing_video_message)
                    .setPositiveButton(android.R.string.yes, null)
                    .setNegativeButton(android.R.string.no, null);
            AlertDialog alert = builder.create();
            return alert;
        }

        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        // Releases the grid adapter's ads and then the second banner ad before the activity is
        // torn down.
        destroyAds();
        if (adView2 != null) {
            adView2.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView2 != null) {
            adView2.pause();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == DIALOG_DELETE_THUMB) {
            final String thumbPath = args.getString(THUMB_KEY);
            AlertDialog alertDialog = (AlertDialog) dialog;
            alertDialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // delete thumbnail
                    File file = new File(thumbPath);
                    // The thumbnail file is deleted and the gallery reloaded; if it was the last
                    // one, the reload shows the toast and finishes the activity.
                    file.delete();
                    reloadGallery();
                }
            });
        } else {
            super.onPrepareDialog(id, dialog, args);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (adView2 != null) {
            adView2.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(gridView != null) {
            outState.putInt(SCROLL_POSITION_KEY, getScrollPosition());
        }
    }

    @Override
    protected void updateGoProViewVisibility() {
        super.updateGoProViewVisibility();

        if(goProView != null && gridView != null && footerView != null) {
            View footer = footerView;
            footer.setVisibility(goProView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hook for subclasses; it only affects the cache budget per thumbnail.
     */
    protected int getThumbnailCount() {
        return DEFAULT_THUMB_COUNT;
    }

    /**
     * Holds either a thumbnail file or a native ad, never both, because the two-argument
     * constructor is private and each public constructor sets the other field to null.
     */
    protected static class GalleryItem {

        public final File file;
        public final NativeAd nativeAd;

        public GalleryItem(File file) {
            this(file, null);
        }

        public GalleryItem(NativeAd nativeAd) {
            this(null, nativeAd);
        }

        private GalleryItem(File file, NativeAd nativeAd) {
            this.file = file;
            this.nativeAd = nativeAd;
        }

    }

    protected static class ThumbFileInfoExtractor {

        /**
         * After prefix stripping, the digits at positions 0–4, 5–7 and 8–10 are read as year,
         * month and day, and the separator characters aren't checked: "2021-05-03_10-00.jpg" gives
         * "2021-05-03". Names shorter than 10 characters give null, and so do non-numeric parts,
         * which are also logged.
         */
        public String getCreationDate(VideoLibraryApp app, File file) {
            String name = stripKnownPrefix(app, file);

            Integer year = null;
            Integer month = null;
            Integer day = null;

            if(name.length() >= 10) {
                try {
                    year = Integer.parseInt(name.substring(0, 4));
                    month = Integer.parseInt(name.substring(5, 7));
                    day = Integer.parseInt(name.substring(8, 10));

                } catch(NumberFormatException e) {
                    year = month = day = null;
                    Log.e("ThumbFileInfoExtractor", "Failed to get creation date from file " + file.getAbsolutePath());
                }
            }

            if(year != null && month != null && day != null) {
                return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
            }

            return null;
        }

        /**
         * Only the first matching prefix, in getPrefixes order, is removed; a name with no known
         * prefix is returned whole.
         */
        public String stripKnownPrefix(VideoLibraryApp app, File file) {
            String fileName = file.getName();

            for(String prefix : getPrefixes(app)) {
                if(fileName.startsWith(prefix)) {
                    return fileName.substring(prefix.length());
                }
            }

            return fileName;
        }

        protected String[] getPrefixes(VideoLibraryApp app) {
            // Two prefixes: "video_" and the movies folder name followed by an underscore.
            return new String[] { "video_", app.getMoviesFolderName() + "_" };
        }

    }

    /**
     * Binds each non-ad item to a thumbnail view with a date label, using the shared static cache
     * and loading missing bitmaps asynchronously.
     */
    protected static class VideoGridAdapter<T extends GalleryItem> extends NativeExpressAdapter<T> {

        protected Activity activity;
        protected LayoutInflater inflater;

        protected Point itemSize;

        protected ThumbFileInfoExtractor infoExtractor;

        public VideoGridAdapter(Activity activity, Point itemSize, List<T> items, NativeAdsConfig adsConfig, NativeAdsManager adsManager, NativeAdsComposer adsComposer, ThumbFileInfoExtractor infoExtractor) {
            super(activity, items, adsConfig, adsManager, adsComposer);
            this.activity = activity;
            this.itemSize = itemSize;
            this.inflater = LayoutInflater.from(activity);

            this.infoExtractor = infoExtractor;
        }

        protected int getItemLayoutId(GalleryItem item) {
            return R.layout.gallery_item;
        }

        /**
         * Computes the date label from the file, then binds using the file both as the cache key
         * and as the load source.
         */
        protected View getItemView(int position, GalleryItem item, File file, View convertView) {

            String date = infoExtractor.getCreationDate((VideoLibraryApp) activity.getApplication(), file);

            return bindView(position, item, date, file, convertView);
        }

        @Override
        public View getNonAdItemView(GalleryItem item, int position, View convertView, ViewGroup parent) {
            return getItemView(position, item, item.file, convertView);
        }

        /**
         * A view is inflated and tagged with a ViewHolder only when there is no reusable tagged
         * view. The holder's position is updated on every bind so pending loads for an earlier row
         * can tell they are stale.
         */
        protected View bindView(final int position, GalleryItem item, String date, Object data, View convertView) {
            final ViewHolder holder;

            final GalleryImageView thumbImage;
            TextView dateView;

            if(convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(getItemLayoutId(item), null);
                thumbImage = (GalleryImageView) convertView
                        .findViewById(R.id.gallery_item_thumb);
                dateView = (TextView) convertView.findViewById(R.id.gallery_item_date);

                holder = new ViewHolder(thumbImage, dateView, position);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                thumbImage = holder.thumbView;
                dateView = holder.titleView;
            }

            // Fixed pixel size from computeThumbSize, applied on every bind, including reused
            // views.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemSize.x, itemSize.y);
            convertView.setLayoutParams(params);

            holder.setPosition(position);

            dateView.setText(date);
            // INVISIBLE rather than GONE keeps the label's space, so a missing date doesn't shift
            // the layout.
            dateView.setVisibility(date != null ? View.VISIBLE : View.INVISIBLE);

            Bitmap bitmap = thumbnailCache.getCached(data);

            if(bitmap != null) {
                thumbImage.setThumbBitmap(bitmap);
            }
            else {
                // Clears a reused view right away so it doesn't show the previous row's bitmap
                // while the new one loads.
                thumbImage.setThumbBitmap(null);

                BitmapLoader.LoadCallback callback = new BitmapLoader.LoadCallback() {

                    private boolean isStale() {
                        // Stale once the holder has been rebound to another row since this bind.
                        return holder.getPosition() != position;
                    }

                    @Override
                    public boolean shouldLoad(Object data) {
                        return !isStale();
                    }

                    @Override
                    public void onLoaded(Object data, final Bitmap bitmap) {
                        // The bitmap is set on the UI thread, where views may be changed;
                        // staleness is checked again there because the view may have been rebound
                        // in the meantime.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if(!isStale()) {
                                    holder.thumbView.setThumbBitmap(bitmap);
                                }
                            }

                        });
                    }

                    @Override
                    public void onError(Object data, Exception e) {
                        // Ignore
                    }

                };

                // Only File and Uri data start a load; any other type leaves the view blank.
                if(data instanceof File) {
                    thumbnailCache.loadFile((File) data, callback);
                } else if(data instanceof Uri) {
                    thumbnailCache.loadUri((Uri) data, callback);
                }
            }

            return convertView;
        }

        /**
         * Caches the two child views and tracks which row the recycled view now shows.
         */
        protected static class ViewHolder {

            public final GalleryImageView thumbView;
            public final TextView titleView;

            private int position;

            public ViewHolder(GalleryImageView thumbView, TextView titleView, int position) {
                super();
                this.thumbView = thumbView;
                this.titleView = titleView;
                this.position = position;
            }

            public int getPosition() {
                return position;
            }

            public void setPosition(int position) {
                this.position = position;
            }

        }

    }

}

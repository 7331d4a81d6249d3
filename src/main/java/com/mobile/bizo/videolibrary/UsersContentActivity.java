/*
 * Shows a sortable grid of example videos loaded from the content database, or from the app's
 * promo items when the database gives none, with native ads mixed in by ContentAdapter. The videos
 * list is sorted or shuffled in place, filtered by the selected ContentType, wrapped in
 * ContentItem objects and handed to a freshly built adapter by init; sort, type and lifecycle
 * changes all funnel through that method. Tapping a video either opens the in-app YouTube player
 * or, for a locked example, offers an upgrade or a rewarded ad that unlocks it. Scroll position,
 * sort index, content type and the last opened video id survive recreation through the saved
 * instance state.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.formats.NativeAd;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdmobRewardedAdManager;
import com.mobile.bizo.ads.EventLoggingAdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.ads.NativeAdsComposer;
import com.mobile.bizo.ads.NativeAdsManager;
import com.mobile.bizo.ads.NativeExpressAdapter;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ShareHelper;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitButtonGroup;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsersContentActivity extends BaseMusicActivity {
    
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    protected static final String KEY_LIST_SCROLL_POSITION = "listScrollPosition";
    protected static final String KEY_SORT_ORDER_INDEX = "sortOrderIndex";
    
    protected static final String KEY_CONTENT_TYPE_NAME = "contentTypeName";
    
    /**
     * Used both as the grid's column count in portrait and as the column count passed to the
     * native ad configuration.
     */
    protected static final int PORTRAIT_COLUMNS = 2;

    /**
     * Only a result arriving with this code and a non-OK result triggers the fallback in
     * onActivityResult.
     */
    protected static final int REQUEST_CODE_YOUTUBE = 4213;
    
    protected static final String KEY_LAST_YOUTUBE_VIDEO_ID = "lastYoutubeVideoId";
    
    protected ViewGroup rootView;
    
    protected GridView gridView;
    
    protected Spinner sortSpinner;
    
    protected LinearLayout adContainer;
    
    protected LinearLayout typeSelectorLayout;
    
    protected TextFitButton exampleButton, trickButton;
    
    /**
     * Full list of loaded videos, shared by all content types; sorting and shuffling reorder it in
     * place, and filtering copies out of it.
     */
    protected List<VideoInfo> videos;

    protected SortOrder[] sortOrders;

    /**
     * scrollPosition is only the restored first visible position applied once in onCreate;
     * sortOrderIndex indexes sortOrders and mirrors the spinner selection.
     */
    protected int scrollPosition, sortOrderIndex;

    protected ContentAdapter contentAdapter;
    
    protected Bitmap defaultThumb;
    
    protected String lastYoutubeVideoId;
    
    /**
     * Stays EXAMPLE unless restored from state, changed by a selector button, or forced by
     * detectContentType.
     */
    protected ContentType contentType = ContentType.EXAMPLE;
    
    /**
     * The spinner lists these in declaration order, so a saved sortOrderIndex of 1 means
     * MOST_RECENT.
     */
    private enum SortOrder {
        MOST_POPULAR(R.string.sort_most_popular),
        MOST_RECENT(R.string.sort_most_recent),
        RANDOM_ORDER(R.string.sort_random_order);

        private SortOrder(int nameStringRes) {
            this.nameStringRes = nameStringRes;
        }
        
        public final int nameStringRes;
        /**
         * Filled from nameStringRes in onCreate; because enum constants are shared, the last
         * loaded string is what every instance sees.
         */
        private String displayName;

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        /**
         * ArrayAdapter uses toString for the spinner text, which is why displayName must be set
         * before the adapter is created.
         */
        @Override
        public String toString() {
            return displayName;
        }
        
        /**
         * Negative means lhs goes first. MOST_POPULAR puts featured videos first, then higher
         * likes: lhs with 10 likes and rhs with 5 gives 5 compared to 10, which is -1, so lhs
         * leads. MOST_RECENT ignores the featured flag and sorts newest first. RANDOM_ORDER is
         * never compared here because sortVideos shuffles instead.
         */
        public int compare(VideoInfo lhs, VideoInfo rhs) {
            int flagDiff = compareFlagged(lhs, rhs);
            switch (this) {
            case MOST_POPULAR:
                return flagDiff == 0 ? Integer.valueOf(rhs.getLikesCount()).compareTo(lhs.getLikesCount()) : flagDiff;
            case MOST_RECENT:
                return rhs.getPublishDatetime().compareTo(lhs.getPublishDatetime());
            }
            return 0;
        }
        
        // Flagged videos go first
        protected int compareFlagged(VideoInfo lhs, VideoInfo rhs) {
            // Example: rhs featured and lhs not gives 1 - 0 = 1, so rhs sorts before lhs; equal
            // flags give 0 and let the next rule decide.
            return (rhs.isFeatured() ? 1 : 0) - (lhs.isFeatured() ? 1 : 0);
        }
    }
    
    /**
     * Each video belongs to exactly one type, since the two matches methods are exact opposites on
     * isTrick.
     */
    private enum ContentType {
        
        EXAMPLE {
            @Override
            public boolean matches(VideoInfo item) {
                return !item.isTrick();
            }
        },
        TRICK {
            @Override
            public boolean matches(VideoInfo item) {
                return item.isTrick();
            }
        };

        public abstract boolean matches(VideoInfo item);
        
    }
    
    protected List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // rootView is looked up before super.onCreate so it is already set if the base onCreate
        // calls back into overridden methods such as initViews, which reads it.
        setContentView(R.layout.allexamples);
        rootView = (ViewGroup) findViewById(R.id.all_videos_root);
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt(KEY_LIST_SCROLL_POSITION, 0);
            sortOrderIndex = savedInstanceState.getInt(KEY_SORT_ORDER_INDEX, 0);
            
            lastYoutubeVideoId = savedInstanceState.getString(KEY_LAST_YOUTUBE_VIDEO_ID);

            // A missing key yields an empty string, which valueOf rejects with an exception, so
            // the catch below leaves the default type in place.
            String typeName = savedInstanceState.getString(KEY_CONTENT_TYPE_NAME, "");
            try {
                contentType = ContentType.valueOf(typeName);
            } catch (Exception e) {
                // Keep the default content type
            }
        }
        
        typeSelectorLayout = (LinearLayout) findViewById(R.id.type_selector_layout);

        exampleButton = (TextFitButton) findViewById(R.id.content_example_button);
        exampleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the already selected button does nothing, avoiding a needless adapter
                // rebuild.
                if (contentType != ContentType.EXAMPLE) {
                    contentType = ContentType.EXAMPLE;
                    updateTypeSelection();
                }
            }
        });

        trickButton = (TextFitButton) findViewById(R.id.content_trick_button);
        trickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentType != ContentType.TRICK) {
                    contentType = ContentType.TRICK;
                    updateTypeSelection();
                }
            }
        });

        // The group keeps the two buttons' fitted text consistent with each other.
        new TextFitButtonGroup().addButtons(exampleButton, trickButton);
        
        // Captured once so getSortOrder can map spinner positions back to enum values.
        sortOrders = SortOrder.values();
        
        sortSpinner = (Spinner) findViewById(R.id.sort_spinner);
        for (SortOrder order : SortOrder.values()) {
            order.setDisplayName(getString(order.nameStringRes));
        }
        // Items render through SortOrder.toString, i.e. the localized display names set just
        // above.
        ArrayAdapter<SortOrder> adapter = new ArrayAdapter<SortOrder>(this, android.R.layout.simple_spinner_item, sortOrders) {
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The saved index is selected after the adapter is attached. A later selection callback
        // with the same index does nothing unless the order is random.
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (sortOrderIndex != position || getSortOrder() == SortOrder.RANDOM_ORDER) {
                    sortOrderIndex = position;
                    sortVideos(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        sortSpinner.setAdapter(adapter);
        // Must run after setAdapter, because a selection on a spinner without an adapter has no
        // item to select.
        sortSpinner.setSelection(sortOrderIndex);
        
        gridView = (GridView)findViewById(R.id.list);
        gridView.setNumColumns(getColumnCount());
        // Spacing is ten percent of the thumb height, for example 34 px for a 344 px tall thumb.
        gridView.setVerticalSpacing((int) (getThumbSize().y * 0.10f));
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
                // The adapter position may hold an ad, in which case no user item (or one without
                // a video) comes back and the click is ignored.
                ContentItem item = contentAdapter.getUserItemFromAdapterItem(parentView.getItemAtPosition(position));
                if (item != null && item.isVideo()) {
                    if (isExampleLocked(UsersContentActivity.this, item.video)) {
                        onLockedVideoClicked(item.video.getPath());
                    } else if (!isOnline()) {
                        Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    } else {
                        // Remembered so onActivityResult can retry the same video externally and
                        // so it survives recreation.
                        lastYoutubeVideoId = item.video.getPath();
                        openYoutubePlayer(UsersContentActivity.this, lastYoutubeVideoId);
                    }
                }
            }
        });
        
        defaultThumb = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb);

        // Order matters: videos must be loaded before detectContentType inspects them, and
        // updateTypeSelection calls init, which creates contentAdapter, before its count is read
        // below.
        videos = loadVideos();

        detectContentType();
        
        updateTypeSelection();
        
        // The restored position is applied only if the rebuilt list is still long enough, since
        // the data may have shrunk since it was saved.
        if (scrollPosition < contentAdapter.getCount()) {
            gridView.setSelection(scrollPosition);
        }
        
        adContainer = (LinearLayout) findViewById(R.id.all_videos_ad_container);
        
        ExampleVideosContentHelper.setShowDownloadedDialog(this, false);
    }
    
    /**
     * If every video matches one type, that type is forced and the selector is hidden, since the
     * other tab would be empty. Example: with no tricks, EXAMPLE matches all and is chosen. An
     * empty list matches the first type, EXAMPLE, because 0 equals 0.
     */
    protected void detectContentType() {
        for (ContentType type : ContentType.values()) {
            final List<VideoInfo> filtered = filterByType(videos, type);
            if (filtered.size() == videos.size()) {
                contentType = type;
                typeSelectorLayout.setVisibility(View.GONE);
                break;
            }
        }
    }
    
    /**
     * True once detectContentType has hidden the selector; refreshBillingState uses it to decide
     * on the bottom banner.
     */
    protected boolean isOptionsHidden() {
        return typeSelectorLayout.getVisibility() == View.GONE;
    }
    
    /**
     * Falls back to the promo items when there is no database manager, the query fails, or it
     * returns null or nothing.
     */
    protected List<VideoInfo> loadVideos() {
        VideoDatabase contentDbManager = ((VideoLibraryApp) getApplication()).getContentDbManager();
        if (contentDbManager != null) {
            try {
                final List<VideoInfo> tmp = contentDbManager.getVisibleVideos(false, false);
                if (tmp != null && !tmp.isEmpty()) {
                    return tmp;
                }
            } catch (SQLiteException e) {
                com.mobile.bizo.common.Log.e("UsersContentActivity", "Error creating data", e);
            }
        }
        return getVideoLibraryApp().getPromoItems();
    }
    
    @Override
    protected void refreshBillingState() {
        // Banner on bottom in portrait or when the type selector is hidden
        if (adContainer != null && (isPortrait() || isOptionsHidden())) {
            String adaptiveUnitId = null;
            if (isAdaptiveBannersEnabled()) {
                adaptiveUnitId = getVideoLibraryApp().getDebugKey();
            }
            if (!TextUtils.isEmpty(adaptiveUnitId)) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                // The anchored adaptive size is computed from the screen width converted from
                // pixels to dp.
                int adaptiveAdWidth = (int) Util.dpFromPx(this, displayMetrics.widthPixels);
                AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adaptiveAdWidth);
                loadBanner(adaptiveUnitId, adSize, adContainer, true);
            } else {
                loadBanner(getVideoLibraryApp().getSecondaryUrl(), AdSize.BANNER, adContainer, true);
            }
        }
        
        // Ad managers are only rebuilt when the app has no secondary key; otherwise the current
        // list, empty at start, is kept.
        if (!getVideoLibraryApp().hasSecondaryKey()) {
            adManagers = createAdManagers();
        }
            
        super.refreshBillingState();
    }
    
    /**
     * Returns an empty list when no rewarded URL is configured, so callers see no ready ad and
     * show the dialog without a reward option.
     */
    protected List<AbstractAdManager> createAdManagers() {
        List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();
        
        // Video rewards
        final String rewardedVideosUrl = ((VideoLibraryApp)getApplication()).getLegalUrl();        
        final AdmobRewardedAdManager rewardedManager;
        if (!TextUtils.isEmpty(rewardedVideosUrl)) { 
            rewardedManager = new AdmobRewardedAdManager(this, rewardedVideosUrl);
            adManagers.add(rewardedManager);
        }
        
        return adManagers;
    }
    
    @Override
    public void onBackPressed() {
        // If the base back handling throws either exception, it is logged and the activity is
        // finished directly so back still closes the screen.
        try {
            super.onBackPressed();
        } catch (IllegalArgumentException e) {
            Log.e("UsersContentActivity", "onBackPressed exception", e);
            finish();
        } catch (IllegalStateException e) {
            Log.e("UsersContentActivity", "onBackPressed exception", e);
            finish();
        }
    }
    
    @Override
    protected void initViews() {
        VideoLibraryApp vlApp = (VideoLibraryApp) getApplication();
        vlApp.trackRecentView(rootView, R.drawable.users_content_background);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A non-OK result from the player falls back to opening the video in an external viewer.
        if(requestCode == REQUEST_CODE_YOUTUBE && resultCode != RESULT_OK) {
            openYoutubeVideo(this, lastYoutubeVideoId);
            return;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Each value written here is read back at the top of onCreate.
        if (outState != null) {
            outState.putString(KEY_LAST_YOUTUBE_VIDEO_ID, lastYoutubeVideoId);
            outState.putString(KEY_CONTENT_TYPE_NAME, contentType.name());
            // Stores the current first visible grid position rather than the field, which only
            // held the restored one.
            outState.putInt(KEY_LIST_SCROLL_POSITION, getScrollPosition());
            outState.putInt(KEY_SORT_ORDER_INDEX, sortOrderIndex);
        }
    }
    
    @Override
    protected void onProLocked() {
        super.onProLocked();
        
        if(gridView != null) {
            // Redraws rows so lock icons reflect the new state without rebuilding the adapter.
            gridView.invalidateViews();
        }
    }
    
    @Override
    protected void onProUnlocked(boolean restored, boolean requiresReorder) {
        super.onProUnlocked(restored, requiresReorder);
        
        // The refresh is posted to the UI thread, so the grid is touched there whichever thread
        // delivers this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(gridView != null) {
                    gridView.invalidateViews();
                }
            }
        });
    }
    
    /**
     * Rebuilds the whole grid from videos: sort, filter by contentType, wrap, then replace the
     * adapter. Passing false to sortVideos stops it from calling back into init.
     */
    protected void init() {
        sortVideos(false);

        ArrayList<ContentItem> contentItems;
        
        List<VideoInfo> filtered = filterByType(videos, contentType);
        contentItems = new ArrayList<ContentItem>(filtered.size());
        for (VideoInfo video : filtered) {
            contentItems.add(new ContentItem(video));
        }
        
        Point thumbSize = getThumbSize();
        // The native ad size is the thumb size converted to dp, so ads occupy the same cell size
        // as videos.
        int adWidth = (int) Util.dpFromPx(getApplicationContext(), thumbSize.x);
        int adHeight = (int) Util.dpFromPx(getApplicationContext(), thumbSize.y);
        AdSize adSize = new AdSize(adWidth, adHeight);
        
        NativeExpressAdapter.NativeAdsConfig nativeAdsConfig = new NativeExpressAdapter.NativeAdsConfig(PORTRAIT_COLUMNS, 
                6, 
                getFirstAdPosition(), 
                adSize, 
                getVideoLibraryApp().getPromoCode());
        
        // The old adapter's thumbs and ads are released before it is replaced, so repeated
        // rebuilds do not keep them alive.
        destroyAdapter(contentAdapter);
        contentAdapter = new ContentAdapter(this, thumbSize, defaultThumb, getVideoLibraryApp().getPicasso(), contentItems,
                nativeAdsConfig, getVideoLibraryApp().getNativeAdsManager(), new NativeAdsComposer());

        gridView.setAdapter(contentAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Pause, resume and destroy are forwarded to every current ad manager in step with the
        // activity lifecycle.
        for (AbstractAdManager adManager : adManagers) {
            adManager.onPause();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        for (AbstractAdManager adManager : adManagers) {
            adManager.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        destroyAdapter(contentAdapter);
        
        // The decoded default bitmap is recycled only after the adapter has dropped its
        // thumbnails, and the field is nulled so it is not used again.
        if (defaultThumb != null) {
            defaultThumb.recycle();
            defaultThumb = null;
        }
        
        for (AbstractAdManager adManager : adManagers) {
            adManager.onDestroy();
        }
    }

    /**
     * Returns whether there was an adapter to release; a null adapter, as before the first init,
     * is a no-op.
     */
    protected boolean destroyAdapter(ContentAdapter adapter) {
        if (adapter != null) {
            adapter.releaseThumbs();
            adapter.destroyAds();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Builds a new list in the input's order and leaves the input unchanged.
     */
    protected List<VideoInfo> filterByType(List<VideoInfo> items, ContentType type) {
        List<VideoInfo> result = new ArrayList<VideoInfo>();
        for (VideoInfo videoInfo : items) {
            if (type.matches(videoInfo)) {
                result.add(videoInfo);
            }
        }
        return result;
    }
    
    /**
     * An out of range index, for example a restored 5 with three orders, falls back to
     * MOST_POPULAR.
     */
    protected SortOrder getSortOrder() {
        if (sortOrderIndex < 0 || sortOrderIndex >= sortOrders.length) {
            return SortOrder.MOST_POPULAR;
        }
        return sortOrders[sortOrderIndex];
    }
    
    protected void sortVideos(boolean refresh) {
        final SortOrder order = getSortOrder();
        // Shuffling reorders the shared list, so every call with random order, including the one
        // inside init, gives a new order.
        if (order == SortOrder.RANDOM_ORDER) {
            Collections.shuffle(videos);
        } else {
            // Collections.sort is stable, so videos that compare equal keep their previous
            // relative order.
            Collections.sort(videos, new Comparator<VideoInfo>() {
                @Override
                public int compare(VideoInfo lhs, VideoInfo rhs) {
                    return order.compare(lhs, rhs);
                }
            });
        }
        // With refresh true, init runs and calls sortVideos(false), so the list is sorted or
        // shuffled once more before the adapter is rebuilt.
        if (refresh) {
            init();
        }
    }
    
    /**
     * Renders video cells for the non-ad positions of a NativeExpressAdapter and tracks every
     * thumbnail view it creates so they can be cleared later.
     */
    protected static class ContentAdapter extends NativeExpressAdapter<ContentItem> {

        protected LayoutInflater inflater;
        protected Picasso picasso;
        protected Bitmap defaultThumb;
        protected Activity activity;
        protected Point thumbSize;
        /**
         * Holds every thumb view created so releaseThumbs can clear them, including views no
         * longer on screen.
         */
        protected Set<YoutubeThumbImageView> thumbViews = new HashSet<YoutubeThumbImageView>();

        public ContentAdapter(Activity activity, Point thumbSize, Bitmap defaultThumb, Picasso picasso, 
                List<ContentItem> items, NativeExpressAdapter.NativeAdsConfig nativeAdsConfig, NativeAdsManager nativeAdsManager, NativeAdsComposer nativeAdsComposer) {
            super(activity, items, nativeAdsConfig, nativeAdsManager, nativeAdsComposer);

            this.activity = activity;
            this.thumbSize = thumbSize;
            this.defaultThumb = defaultThumb;
            this.picasso = picasso;
            
            inflater = LayoutInflater.from(activity);
        }
        
        @Override
        public View getNonAdItemView(ContentItem itemObject, int position, View convertView, ViewGroup parent) {
            return getVideoItemView(position, itemObject.video, convertView, parent);
        }

        protected View getVideoItemView(int position, VideoInfo video, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A recycled view is reused only if it carries a ViewHolder tag; otherwise a fresh
            // cell is inflated and its thumb is registered in thumbViews.
            if (convertView != null && convertView.getTag() != null) {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            } else {
                view = inflater.inflate(R.layout.user_video_item, null);

                holder = new ViewHolder((YoutubeThumbImageView) view.findViewById(R.id.video_thumb), 
                        (ImageView) view.findViewById(R.id.video_lock_imageview),
                        (TextView) view.findViewById(R.id.video_title_textview),
                        (TextView) view.findViewById(R.id.video_format_textview),
                        (TextView) view.findViewById(R.id.video_duration_textview),
                        (ImageView) view.findViewById(R.id.video_flag_imageview),
                        view.findViewById(R.id.video_badge_new));
                view.setTag(holder);
                
                thumbViews.add(holder.thumb);
            }

            // Layout params are applied on every bind so reused cells take the current thumb size.
            view.setLayoutParams(new AbsListView.LayoutParams(thumbSize.x, thumbSize.y));
            holder.lockIcon.setImageResource(isExampleLocked(activity, video) ? R.drawable.example_locked_icon : R.drawable.example_unlocked_icon);
            
            // Strip the app name suffix from the title
            String title = video.getTitle();
            if (title != null) {
                int reverseMovieFxIndex = title.indexOf("- Reverse Movie FX");
                if (reverseMovieFxIndex < 0) {
                    reverseMovieFxIndex = title.indexOf("- Magic Video");
                }
                if (reverseMovieFxIndex < 0) {
                    reverseMovieFxIndex = title.indexOf("- Android App");
                }

                // The index must be above zero, so a title that begins with one of the suffixes is
                // kept whole; only the first suffix found in the order checked is cut.
                if (reverseMovieFxIndex > 0) {
                    title = title.substring(0, reverseMovieFxIndex);
                }
            }
            holder.titleView.setText(title);
            // Text size is in pixels and scales with the cell: a 344 px tall thumb gives about 31
            // px text.
            holder.titleView.setTextSize(0, thumbSize.y * 0.09f);
            // formatView shows the publish date and durationView shows the likes count.
            holder.formatView.setText(video.getPublishDate());
            holder.durationView.setText(String.valueOf(video.getLikesCount()));
            
            boolean featured = video.isFeatured();
            // Featured videos show the flag and hide the badge; all others show the badge.
            holder.flagIcon.setVisibility(featured ? View.VISIBLE : View.GONE);
            holder.badge.setVisibility(featured ? View.GONE : View.VISIBLE);

            holder.thumb.setDefaultThumbBitmap(defaultThumb);
            
            String thumbLink = video.getThumbLink();
            if (thumbLink != null && thumbLink.length() > 0) {
                picasso.load(video.getThumbLink()).into(holder.thumb);
            } else {
                // With no thumbnail link any pending load for this reused view is cancelled, so an
                // earlier item's image cannot land in it, and the image is cleared.
                picasso.cancelRequest(holder.thumb);
                holder.thumb.setImageBitmap(null);
            }
            
            return view;
        }
        
        /**
         * Drops the images of every tracked thumb view; the views stay in the set.
         */
        public void releaseThumbs() {
            for (YoutubeThumbImageView thumb : thumbViews) {
                thumb.setImageDrawable(null);
            }
        }
        
        protected static class ViewHolder {
            public final YoutubeThumbImageView thumb;
            public final TextView titleView;
            public final TextView formatView;
            public final TextView durationView;
            public final ImageView lockIcon;
            public final ImageView flagIcon;
            public final View badge;
            public ViewHolder(YoutubeThumbImageView thumb, ImageView lockIcon, TextView titleView, TextView formatView, 
                    TextView durationView, ImageView flagIcon, View badge) {
                this.thumb = thumb;
                this.lockIcon = lockIcon;
                this.titleView = titleView;
                this.formatView = formatView;
                this.durationView = durationView;
                this.flagIcon = flagIcon;
                this.badge = badge;
            }
        }
    }
    
    /**
     * Holds either a video or a native ad; the private constructor lets each public one fill only
     * one side.
     */
    protected static class ContentItem {
        public final VideoInfo video;
        public final NativeAd ad;
        
        public ContentItem(VideoInfo video) {
            this(video, null);
        }
        
        public ContentItem(NativeAd ad) {
            this(null, ad);
        }
        
        private ContentItem(VideoInfo video, NativeAd ad) {
            this.video = video;
            this.ad = ad;
        }
        
        public boolean isVideo() {
            return video != null;
        }
    }
    
    /**
     * Passed to the native ad configuration as the position of the first ad.
     */
    protected int getFirstAdPosition() {
        return 0;
    }
    
    /**
     * Each cell width is 85 percent of the screen width divided by the column count, and its
     * height is three quarters of that. Example: 1080 px wide portrait with 2 columns gives 459 by
     * 344; 1920 px landscape with 3 columns gives 544 by 408.
     */
    protected Point getThumbSize() {
        Point result = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        int defaultListItemWidth = (int) (0.85f / getColumnCount() * display.getWidth());
        result.x = defaultListItemWidth;
        result.y = (int) (defaultListItemWidth * 0.75f);
        return result;
    }
    
    protected int getColumnCount() {
        return isPortrait() ? PORTRAIT_COLUMNS : 3;
    }
    
    /**
     * Returns 0 when the grid has not been created yet.
     */
    protected int getScrollPosition() {
        return gridView != null ? gridView.getFirstVisiblePosition() : 0;
    }
    
    /**
     * Without the secondary key an upgrade dialog is shown, with a reward option only when some ad
     * manager already has an ad ready; with the key the pro dialog opens and an event is logged.
     */
    protected void onLockedVideoClicked(final String youtubeVideoUrl) {
        if (!getVideoLibraryApp().hasSecondaryKey()) {
            boolean hasReadyAd = false;
            for (AbstractAdManager manager : adManagers) {
                if (manager.isAdReady()) {
                    hasReadyAd = true;
                    break;
                }
            }
            
            // These stay null when no ad is ready, so the dialog gets no reward message, button or
            // listener.
            String rewardDialogMessage = null;
            String rewardDialogPositiveText = null;
            DialogInterface.OnClickListener rewardDialogListener = null;
            
            if (hasReadyAd) {
                rewardDialogMessage = getString(R.string.reward_dialog_message);
                rewardDialogPositiveText = getString(R.string.reward_dialog_positive);
                rewardDialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRewardedAd(youtubeVideoUrl);
                    }
                };
            }
            
            showUpgradeDialog(rewardDialogMessage, rewardDialogPositiveText, rewardDialogListener);
        } else {
            showProDialog(true);
            getVideoLibraryApp().sendEvent("opened_prodialog_examplelocked");
        }
    }
    
    /**
     * Shows the first available ad among the current managers; only a granted reward unlocks the
     * video.
     */
    protected void showRewardedAd(final String youtubeVideoId) {
        AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(getApplicationContext(), "example") {
            @Override
            public void onRewardGranted(IAdManager manager) {
                onVideoUnlocked(youtubeVideoId);
            }
        }, adManagers.toArray( new AbstractAdManager[0] ));
    }
    
    protected void onVideoUnlocked(String videoPath) {
        // The unlock is persisted, so isExampleLocked returns false for this path from now on.
        UsageManager.setExampleUnlocked(this, videoPath, true);
        Toast.makeText(getApplicationContext(), R.string.example_unlocked, Toast.LENGTH_SHORT).show();
        
        // Need to refresh grid
        if (gridView != null) {
            gridView.invalidateViews();
        }
    }
    
    /**
     * A video is locked only if it is marked and none of these hold: full version, all examples
     * unlocked, or this video unlocked individually.
     */
    protected static boolean isExampleLocked(Context context, VideoInfo video) {
        return video.isMarked() && !UsageManager.isFullVersion(context)
                && !UsageManager.areExamplesUnlocked(context)
                && !UsageManager.isExampleUnlocked(context, video.getPath());
    }

    /**
     * Updates both buttons' selected state and rebuilds the grid through init for the new type.
     */
    protected void updateTypeSelection() {
        exampleButton.setSelected(contentType == ContentType.EXAMPLE);
        trickButton.setSelected(contentType == ContentType.TRICK);
        
        init();
    }
    
    private static void openYoutubeVideo(Activity activity, String youtubeVideoId) {
        // A null id skips the attempt and goes straight to the failure toast.
        boolean openedInYoutubeApp = youtubeVideoId != null ? tryOpenYoutube(activity, youtubeVideoId) : false;
        if (!openedInYoutubeApp) {
            Toast.makeText(activity, R.string.youtube_open_failed, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Returns false when no activity can handle the view intent, or when starting it throws a
     * SecurityException, which also shows its own toast before the caller's failure toast.
     */
    private static boolean tryOpenYoutube(Activity activity, String youtubeVideoId) {
        Uri uri = Uri.parse("http://www.youtube.com/watch?v=" + youtubeVideoId);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        if (ShareHelper.canResolveActivity(activity, intent)) {
            try {
                activity.startActivity(intent);
                return true;
            } catch (SecurityException e) {
                Toast.makeText(activity, R.string.youtube_security_error, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * Opens this screen with the given example video playing on top of it.
     */
    public static void show(Activity activity, String youtubeVideoId) {
        // This screen is started first, so the player started next lands above it.
        activity.startActivity(new Intent(activity, UsersContentActivity.class));
        openYoutubePlayer(activity, youtubeVideoId);
    }

    /**
     * Started with startActivity, so the player returns no result to the caller.
     */
    public static void openYoutubePlayer(final Activity activity, String youtubeVideoId) {
        activity.startActivity(YoutubePlayerActivity.newIntent(activity, youtubeVideoId));
    }
}

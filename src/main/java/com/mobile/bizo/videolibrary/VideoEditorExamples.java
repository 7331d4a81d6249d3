/*
 * Shows a screen of example videos: a horizontal pager of category pages, each holding a vertical
 * pager that repeats its videos, with tabs above and a row of action buttons. restoreCategories
 * builds or restores the category list and the liked set, and setupRecycler hands them to a
 * CategoryAdapter that creates one VideoAdapter per bound page. Snap listeners on both pagers pass
 * position changes down: the outer pager activates one page's VideoAdapter, and that adapter
 * starts an ExoPlayer for its snapped item through the shared VideoCacheManager. Each new player
 * replaces the one whose view the VideoCacheManager holds. Window focus, dialogs, copy progress
 * and keep state all feed updatePlaybackState, which pauses or resumes the active page. Each new
 * player start also queues neighbouring videos for preloading and counts toward showing the
 * feedback bar.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.math.MathUtils;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitGroup;
import com.mobile.bizo.widget.TextFitTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class VideoEditorExamples extends VideoEditor {
    public static final int CATEGORY_COLUMNS = 4;
    public static final int VIDEO_COLUMNS = 3;

    protected RecyclerView recyclerView;
    protected TabLayout tabLayout;
    protected ViewGroup listContainer;
    protected ViewGroup firstButton;
    protected ViewGroup secondButton;
    protected ViewGroup thirdButton;
    protected ViewGroup galleryButton;
    protected ViewGroup rateButton;

    protected CategoryAdapter categoryAdapter;
    protected TabbedListMediator tabbedListMediator;

    /**
     * Order after restoreCategories: the shuffled all-videos category first, then the created
     * categories, then currentCategory if there is one, and the liked category last. An index into
     * this list is both the outer pager position and the tab index, and the preload code relies on
     * that.
     */
    protected List<Category> categories;
    /**
     * The liked category. Its video list is not edited directly; CategoryAdapter.updateVideos
     * replaces its contents from selectedVideos.
     */
    protected Category selectedCategory;
    /**
     * Optional category from createCurrentCategory. When it is null, every video hides the button
     * that jumps to its tab.
     */
    protected Category currentCategory;

    /**
     * Liked videos in the order they were added. Video defines no equals or hashCode of its own,
     * so the set compares instances, which is why a restore maps every id to one shared Video
     * before filling it.
     */
    protected LinkedHashSet<Video> selectedVideos;

    /**
     * True when the examples tutorial had not been shown at the time the categories were first
     * built; it is saved and restored with the rest of the state.
     */
    protected boolean savedFlag;

    public static final String EXAMPLES_SAVE_KEY = "examplesSave";

    /**
     * Whole screen state stored in the saved Bundle under EXAMPLES_SAVE_KEY. Categories are
     * parcelled together with their videos, while the selected and current categories are stored
     * as indexes into that list, -1 when absent, and resolved back to list entries on restore.
     */
    protected static class ExamplesSave implements Parcelable {

        public ExamplesSave(List<Category> categories, int selectedIndex, int currentIndex, List<Video> selectedVideos,
                            boolean savedFlag, CategoryAdapter.CategoryAdapterSave adapterSave) {
            this.categories = categories;
            this.selectedIndex = selectedIndex;
            this.currentIndex = currentIndex;
            this.selectedVideos = selectedVideos;
            this.savedFlag = savedFlag;
            this.adapterSave = adapterSave;
        }

        protected List<Category> categories;
        protected int selectedIndex;
        protected int currentIndex;
        protected List<Video> selectedVideos;
        protected boolean savedFlag;
        protected CategoryAdapter.CategoryAdapterSave adapterSave;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeToParcel and the Parcel constructor must handle the same fields in the same
            // order; a new field has to be added to both at the same place or every later read
            // shifts.
            dest.writeTypedList(this.categories);
            dest.writeInt(this.selectedIndex);
            dest.writeInt(this.currentIndex);
            dest.writeTypedList(this.selectedVideos);
            dest.writeByte((byte) (this.savedFlag ? 1 : 0));
            dest.writeParcelable(this.adapterSave, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        protected ExamplesSave(Parcel in) {
            // Parcelled videos come back as new objects, one per occurrence, so a video listed in
            // two categories becomes two instances until restoreCategories merges them by id.
            this.categories = in.createTypedArrayList(Category.CREATOR);
            this.selectedIndex = in.readInt();
            this.currentIndex = in.readInt();
            this.selectedVideos = in.createTypedArrayList(Video.CREATOR);
            this.savedFlag = in.readByte() != 0;
            this.adapterSave = in.readParcelable(CategoryAdapter.CategoryAdapterSave.class.getClassLoader());
        }

        public static final Creator<ExamplesSave> CREATOR = new Creator<ExamplesSave>() {
            @Override
            public ExamplesSave createFromParcel(Parcel source) {
                return new ExamplesSave(source);
            }

            @Override
            public ExamplesSave[] newArray(int size) {
                return new ExamplesSave[size];
            }
        };
    }

    /**
     * A titled list of videos shown as one outer page and one tab. descriptionResId is loaded as a
     * drawable in setupTabs and becomes the tab icon.
     */
    protected static class Category implements Parcelable {
        protected int titleResId;
        protected int descriptionResId;
        protected List<Video> videos;

        public Category(int titleResId, List<Video> videos) {
            // The two-argument form uses the default category drawable as that icon.
            this(titleResId, R.drawable.examples_category_default, videos);
        }

        public Category(int titleResId, int descriptionResId, List<Video> videos) {
            this.titleResId = titleResId;
            this.descriptionResId = descriptionResId;
            // The list is stored as given, not copied, so the all-videos and liked categories can
            // be changed through the list the caller still holds.
            this.videos = videos;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.titleResId);
            dest.writeInt(this.descriptionResId);
            dest.writeTypedList(this.videos);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        protected Category(Parcel in) {
            this.titleResId = in.readInt();
            this.descriptionResId = in.readInt();
            this.videos = in.createTypedArrayList(Video.CREATOR);
        }

        public static final Creator<Category> CREATOR = new Creator<Category>() {
            @Override
            public Category createFromParcel(Parcel source) {
                return new Category(source);
            }

            @Override
            public Category[] newArray(int size) {
                return new Category[size];
            }
        };
    }

    /**
     * One example clip. url is the media the player loads first, coverUrl is the media tried once
     * after a playback error, and shortUrl and longUrl are the thumbnails tried in that order.
     * Likes are stored and matched by id.
     */
    protected static class Video implements Parcelable {
        protected String id;
        protected String title;
        protected String url;
        protected String coverUrl;
        protected String shortUrl;
        protected String longUrl;
        /**
         * When true, the button that opens the current category's tab is hidden for this video.
         */
        protected boolean locked;

        public Video(String id, String title, String url, String coverUrl, String shortUrl, String longUrl) {
            this.id = id;
            this.title = title;
            this.url = url;
            this.coverUrl = coverUrl;
            this.shortUrl = shortUrl;
            this.longUrl = longUrl;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order must match the Parcel constructor below. writeString accepts null, so a
            // missing URL survives the round trip as null.
            dest.writeString(this.id);
            dest.writeString(this.title);
            dest.writeString(this.url);
            dest.writeString(this.coverUrl);
            dest.writeString(this.shortUrl);
            dest.writeString(this.longUrl);
            dest.writeByte((byte) (this.locked ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        protected Video(Parcel in) {
            this.id = in.readString();
            this.title = in.readString();
            this.url = in.readString();
            this.coverUrl = in.readString();
            this.shortUrl = in.readString();
            this.longUrl = in.readString();
            this.locked = in.readByte() != 0;
        }

        public static final Creator<Video> CREATOR = new Creator<Video>() {
            @Override
            public Video createFromParcel(Parcel source) {
                return new Video(source);
            }

            @Override
            public Video[] newArray(int size) {
                return new Video[size];
            }
        };
    }

    /**
     * Adapter of the outer horizontal pager, one page per category. Each bind builds a fresh
     * VideoAdapter, layout manager, snap helper and snap listener for the page's inner
     * RecyclerView, all kept in maps keyed by adapter position. releaseHolder tears them down and
     * records the inner pager's position in savedAdapterStates, so a page bound again reopens at
     * the same video.
     */
    protected static class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DefaultLifecycleObserver, TabbedListMediator.PositionProvider {
        protected VideoEditorExamples activity;
        protected List<Category> categoryList;
        protected Category selectedCategory;
        protected VideoCacheManager playerFactory;
        protected Map<Integer, VideoAdapter> videoAdapters;
        protected Map<Integer, CategoryHolder> categoryHolders;
        protected Map<Integer, SnapHelper> snapHelpers;
        protected Map<Integer, RecyclerViewSnapScrollListener> snapListeners;
        protected Map<Integer, VideoAdapter.VideoAdapterSave> savedAdapterStates;
        /**
         * Outer page whose VideoAdapter is active. It starts at the saved position, or 0 without a
         * save, and changes only in onPositionChanged.
         */
        protected int currentPosition;
        /**
         * Set from updatePlaybackState. The current page is told at once; other pages read it when
         * they are bound or become current.
         */
        protected boolean playbackEnabled;

        public CategoryAdapter(VideoEditorExamples activity, List<Category> categories, Category selectedCategory, VideoCacheManager playerFactory, CategoryAdapterSave adapterSave) {
            this.activity = activity;
            this.categoryList = categories;
            this.selectedCategory = selectedCategory;
            this.playerFactory = playerFactory;
            this.videoAdapters = new HashMap<>();
            this.categoryHolders = new HashMap<>();
            this.snapHelpers = new HashMap<>();
            this.snapListeners = new HashMap<>();
            // The restored map is used as is, so later releases write into the same map that the
            // next saveState starts from.
            this.savedAdapterStates = adapterSave != null ? adapterSave.videoStates : new HashMap<>();
            this.currentPosition = adapterSave != null ? adapterSave.position : 0;
        }

        public void destroy() {
            // Iterates over a copy because releaseHolder removes entries from categoryHolders
            // while the loop runs.
            for (CategoryHolder holder : new ArrayList<>(categoryHolders.values())) {
                releaseHolder(holder, holder.getLayoutPosition());
            }
            // Cleared only after the loop, because releaseHolder still needs the activity to
            // unregister each VideoAdapter from its lifecycle.
            activity = null;
        }

        @Override
        public int getCurrentPosition() {
            return currentPosition;
        }

        @Override
        public int getItemCount() {
            return categoryList.size();
        }

        /**
         * Requires a layout manager on the pager. Released pages contribute their stored states,
         * and each live page overwrites its entry with the current position. Live pages pass null,
         * so only a position, not a layout state, is kept for them.
         */
        public CategoryAdapterSave saveState(RecyclerView recyclerView) {
            Parcelable layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
            Map<Integer, VideoAdapter.VideoAdapterSave> videoStates = new HashMap<>(savedAdapterStates);
            for (Map.Entry<Integer, VideoAdapter> entry : videoAdapters.entrySet()) {
                videoStates.put(entry.getKey(), entry.getValue().saveState(null));
            }
            return new CategoryAdapterSave(layoutState, currentPosition, videoStates);
        }

        /**
         * The inner pager state is saved before anything is detached, because saveState reads the
         * layout manager that the following lines clear.
         */
        protected void releaseHolder(CategoryHolder holder, int position) {
            RecyclerView recyclerView = holder.videoList;
            if (recyclerView.getAdapter() != null) {
                savedAdapterStates.put(position, ((VideoAdapter) recyclerView.getAdapter()).saveState(recyclerView));
            }
            recyclerView.setAdapter(null);
            recyclerView.setLayoutManager(null);
            SnapHelper snapHelper = snapHelpers.remove(position);
            if (snapHelper != null) {
                snapHelper.attachToRecyclerView(null);
            }
            RecyclerViewSnapScrollListener listener = snapListeners.remove(position);
            if (listener != null) {
                recyclerView.removeOnScrollListener(listener);
            }
            VideoAdapter videoAdapter = videoAdapters.remove(position);
            if (videoAdapter != null) {
                // destroy stops every player and clears the Glide loads of this page before the
                // adapter stops observing the activity lifecycle, so no later onStart or onResume
                // can restart a player on it.
                videoAdapter.destroy();
                activity.getLifecycle().removeObserver(videoAdapter);
            }
            categoryHolders.remove(position);
        }

        /**
         * Reads the category at currentPosition, the outer page now shown, not the
         * selectedCategory field; it returns null when that position is outside the list.
         */
        public Category getSelectedCategory() {
            if (currentPosition >= 0 && currentPosition < categoryList.size()) {
                return categoryList.get(currentPosition);
            } else {
                return null;
            }
        }

        /**
         * Gives a category's inner pager position: the live VideoAdapter's position if the page is
         * bound, else the saved one, else 0. With wrapped set, the repeated pager position becomes
         * a list index, e.g. 1000 with 3 videos gives 1. A category not in the list gives -1, and
         * a live adapter that has not snapped yet also reports -1, which wrapPosition leaves
         * unchanged.
         */
        public int getPositionFor(Category category, boolean wrapped) {
            int index = categoryList.indexOf(category);
            if (index < 0) return -1;
            int rv = 0;
            VideoAdapter videoAdapter = videoAdapters.get(index);
            if (videoAdapter != null) {
                rv = videoAdapter.currentPosition;
            } else {
                VideoAdapter.VideoAdapterSave adapterSave = savedAdapterStates.get(index);
                if (adapterSave != null) {
                    rv = adapterSave.position;
                }
            }
            if (wrapped) {
                rv = VideoAdapter.wrapPosition(rv, category.videos.size());
            }
            return rv;
        }

        /**
         * Only the current page is told directly. A page that is not bound gets the flag later
         * through onBindViewHolder or onPositionChanged.
         */
        public void setPlaybackEnabled(boolean enabled) {
            this.playbackEnabled = enabled;
            VideoAdapter videoAdapter = videoAdapters.get(currentPosition);
            if (videoAdapter != null) {
                videoAdapter.setPausedByApp(!enabled);
            }
        }

        /**
         * Replaces the liked category's videos while keeping the shown video in view: when the id
         * of the video now shown appears in the new list, its index becomes the target, otherwise
         * the target is 0. E.g. showing index 1 of [a, b] and receiving [c, a, b] gives target 2.
         */
        public void updateVideos(List<Video> videos) {
            if (selectedCategory == null) return;
            int position = getPositionFor(selectedCategory, true);
            int targetIndex = 0;
            if (position >= 0 && position < selectedCategory.videos.size()) {
                Video currentVideo = selectedCategory.videos.get(position);
                for (int i = 0; i < videos.size(); i++) {
                    if (currentVideo.id.equals(videos.get(i).id)) {
                        targetIndex = i;
                        break;
                    }
                }
            }
            // The list is cleared and refilled in place, so the VideoAdapter bound to this page,
            // which holds the same Category object, sees the new contents.
            selectedCategory.videos.clear();
            selectedCategory.videos.addAll(videos);
            int categoryIndex = categoryList.indexOf(selectedCategory);
            if (categoryIndex < 0) return;
            VideoAdapter.VideoAdapterSave adapterSave = savedAdapterStates.get(categoryIndex);
            if (adapterSave != null) {
                adapterSave.position = targetIndex;
                // Dropping the layout state makes the next bind scroll to targetIndex instead of
                // restoring an old scroll offset.
                adapterSave.parcelableState = null;
            }
            VideoAdapter videoAdapter = videoAdapters.get(categoryIndex);
            if (videoAdapter == null) return;
            // The repeated pager position is reset to the plain index, so the page restarts at the
            // first pass of the repeated list.
            videoAdapter.currentPosition = targetIndex;
            videoAdapter.notifyDataSetChanged();
            CategoryHolder categoryHolder = categoryHolders.get(categoryIndex);
            if (categoryHolder != null) {
                categoryHolder.videoList.scrollToPosition(targetIndex);
            }
        }

        /**
         * Builds a new inner pager for the page: a VideoAdapter, a vertical layout manager
         * restored from any saved state, a PagerSnapHelper and a snap listener that forwards each
         * snapped position to the VideoAdapter. Every object is stored under position so that
         * releaseHolder can undo each step.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            Category category = categoryList.get(position);
            CategoryHolder categoryHolder = (CategoryHolder) holder;
            VideoAdapter.VideoAdapterSave adapterSave;
            SnapHelper snapHelper;
            RecyclerViewSnapScrollListener snapListener;
            VideoAdapter videoAdapter = new VideoAdapter(activity, category, playerFactory);
            // Keeps up to two detached video rows for quick reuse before they go to the recycled
            // pool.
            categoryHolder.videoList.setItemViewCacheSize(2);
            categoryHolder.videoList.setAdapter(videoAdapter);
            videoAdapters.put(position, videoAdapter);
            categoryHolders.put(position, categoryHolder);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, androidx.recyclerview.widget.RecyclerView.VERTICAL, false);
            adapterSave = savedAdapterStates.get(position);
            // A save read back from a Parcel has no layout state, so only its position is used, by
            // scrolling straight to it.
            if (adapterSave != null) {
                if (adapterSave.parcelableState != null) {
                    layoutManager.onRestoreInstanceState(adapterSave.parcelableState);
                } else {
                    layoutManager.scrollToPosition(adapterSave.position);
                }
            }
            categoryHolder.videoList.setLayoutManager(layoutManager);
            snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(categoryHolder.videoList);
            snapHelpers.put(position, snapHelper);
            snapListener = new RecyclerViewSnapScrollListener(snapHelper, RecyclerViewSnapScrollListener.Behavior.NOTIFY_ON_SCROLL,
                    snapPosition -> videoAdapter.onPositionChanged(snapPosition, categoryHolder.videoList)
            );
            snapListeners.put(position, snapListener);
            categoryHolder.videoList.addOnScrollListener(snapListener);
            // Only the current outer page starts playing. The other pages stay inactive until
            // onPositionChanged makes them current.
            if (currentPosition == position) {
                videoAdapter.setActive(true, false);
                videoAdapter.setPausedByApp(!playbackEnabled);
            }
            // Only the liked category shows the header text; every other page hides it.
            if (category == selectedCategory) {
                categoryHolder.headerText.setText(R.string.examples_liked_header);
                categoryHolder.headerText.setVisibility(View.VISIBLE);
            } else {
                categoryHolder.headerText.setVisibility(View.GONE);
            }
            // Registering makes the VideoAdapter follow the activity's start and stop, or resume
            // and pause; releaseHolder removes it again.
            activity.getLifecycle().addObserver(videoAdapter);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.examples_category_item, parent, false);
            return new CategoryHolder(view);
        }

        /**
         * Moves playback to a newly snapped page. The old page's VideoAdapter releases all its
         * players, and the new one becomes active only if playback is enabled. byScroll is true
         * here, so the new page starts even after the user paused it. A page that is not bound yet
         * is skipped and picks up the state in onBindViewHolder.
         */
        public void onPositionChanged(int position, RecyclerView recyclerView) {
            if (currentPosition != position) {
                VideoAdapter videoAdapter = videoAdapters.get(currentPosition);
                if (videoAdapter != null) {
                    videoAdapter.setActive(false, false);
                }
                videoAdapter = videoAdapters.get(position);
                if (videoAdapter != null) {
                    videoAdapter.setActive(playbackEnabled, true);
                }
                currentPosition = position;
            }
        }

        /**
         * All lifecycle callbacks here are empty; each page's VideoAdapter is registered as its
         * own observer and does the work.
         */
        @Override
        public void onStart(LifecycleOwner owner) {
        }

        @Override
        public void onPause(LifecycleOwner owner) {
        }

        @Override
        public void onResume(LifecycleOwner owner) {
        }

        @Override
        public void onCreate(LifecycleOwner owner) {
        }

        @Override
        public void onStop(LifecycleOwner owner) {
        }

        @Override
        public void onDestroy(LifecycleOwner owner) {

        }

        /**
         * Shows the cover over the current video of a page leaving the screen. When that page is
         * the liked one, its list is rebuilt from selectedVideos, so likes changed while it was
         * visible appear when it comes back.
         */
        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            VideoAdapter videoAdapter = videoAdapters.get(holder.getLayoutPosition());
            if (videoAdapter != null) {
                videoAdapter.showCover();
            }
            if (categoryList.get(holder.getLayoutPosition()) == selectedCategory) {
                activity.refreshSelectedVideos();
            }
            super.onViewDetachedFromWindow(holder);
        }

        /**
         * Recycling a page releases its inner pager and players; its position is kept in
         * savedAdapterStates for the next bind.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            int position = holder.getLayoutPosition();
            releaseHolder((CategoryHolder) holder, position);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        protected static class CategoryHolder extends RecyclerView.ViewHolder {
            protected final RecyclerView videoList;
            protected final TextView headerText;

            public CategoryHolder(View itemView) {
                super(itemView);
                videoList = itemView.findViewById(R.id.examples_category_list);
                headerText = itemView.findViewById(R.id.examples_category_header);
            }
        }

        /**
         * Outer pager state. Only position and the per-page VideoAdapterSave map are written to a
         * Parcel; layoutState lives only in memory and is null after reading from a Parcel.
         */
        public static class CategoryAdapterSave implements Parcelable {
            public CategoryAdapterSave(Parcelable layoutState, int position, Map<Integer, VideoAdapter.VideoAdapterSave> videoStates) {
                this.layoutState = layoutState;
                this.position = position;
                this.videoStates = videoStates;
            }

            public Parcelable layoutState;
            public int position;
            public Map<Integer, VideoAdapter.VideoAdapterSave> videoStates;

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.position);
                // The count goes first, then key and value pairs, which the Parcel constructor
                // reads back in the same order.
                dest.writeInt(this.videoStates.size());
                for (Map.Entry<Integer, VideoAdapter.VideoAdapterSave> entry : videoStates.entrySet()) {
                    dest.writeInt(entry.getKey());
                    dest.writeParcelable(entry.getValue(), flags);
                }
            }

            protected CategoryAdapterSave(Parcel in) {
                this.position = in.readInt();
                this.videoStates = new HashMap<>();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    int position = in.readInt();
                    VideoAdapter.VideoAdapterSave adapterSave = in.readParcelable(VideoAdapter.VideoAdapterSave.class.getClassLoader());
                    this.videoStates.put(position, adapterSave);
                }
            }

            public static final Creator<CategoryAdapterSave> CREATOR = new Creator<CategoryAdapterSave>() {
                @Override
                public CategoryAdapterSave createFromParcel(Parcel source) {
                    return new CategoryAdapterSave(source);
                }

                @Override
                public CategoryAdapterSave[] newArray(int size) {
                    return new CategoryAdapterSave[size];
                }
            };
        }
    }

    /**
     * Adapter of one category's vertical pager. The category's videos repeat so the list has no
     * end in practice, and holders are kept by repeated adapter position. Only the holder at
     * currentPosition plays, and only while active. pausedByUser and pausedByApp record why
     * playback is held and are cleared whenever a start is forced.
     */
    protected static class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DefaultLifecycleObserver {
        /**
         * How long buffering must last before the loading icon appears; it is also the delay of
         * the re-check posted when buffering starts.
         */
        public static final long SETTLE_DELAY_MS = 750;

        /**
         * Stays -1 until the first snap reports a position, so no holder matches it and nothing
         * plays before then.
         */
        protected int currentPosition = -1;
        protected VideoEditorExamples activity;
        protected Category category;
        protected VideoCacheManager playerFactory;
        protected Map<Integer, VideoHolder> holders;
        protected boolean active;
        /**
         * Set by tapping a playing video; cleared by tapping it again or by any start that plays
         * at once.
         */
        protected boolean pausedByUser;

        /**
         * Set through setPausedByApp when the activity turns playback off.
         */
        protected boolean pausedByApp;

        public VideoAdapter(VideoEditorExamples activity, Category category, VideoCacheManager playerFactory) {
            this.activity = activity;
            this.category = category;
            this.playerFactory = playerFactory;
            this.holders = new HashMap<>();
        }

        public void destroy() {
            // Iterates over a copy because unbindHolder removes each holder from the map.
            for (VideoHolder holder : new ArrayList<>(holders.values())) {
                unbindHolder(holder);
            }
            activity = null;
            this.playerFactory = null;
        }

        /**
         * A category with 0 or 1 videos is shown as is. Otherwise the count is the largest
         * multiple of the size below Integer.MAX_VALUE, so every video repeats the same number of
         * times; for 3 videos that is 2147483646, and the last position maps to index 2.
         */
        @Override
        public int getItemCount() {
            int size = category.videos.size();
            if (size <= 1) return size;
            return (Integer.MAX_VALUE - 1) / size * size;
        }

        /**
         * Reduces an adapter position to a list index, e.g. 7 with 3 videos gives 1. A negative
         * position and an empty list come back unchanged, so callers still check the range before
         * indexing.
         */
        public static int wrapPosition(int position, int max) {
            if (position < 0 || max == 0) return position;
            return position % max;
        }

        protected int wrapIndex(int pos) {
            return wrapPosition(pos, category.videos.size());
        }

        protected boolean isBuffering(VideoHolder holder) {
            PlayerView playerView = holder.playerView;
            Player player = playerView.getPlayer();
            // 2 = buffering state
            return player != null && player.getPlaybackState() == 2;
        }

        /**
         * Returns true when the attached player reports an error, and false when there is no
         * player. updateState and the play area click both treat true as the error case.
         */
        protected boolean hasVideoFrame(VideoHolder holder) {
            PlayerView playerView = holder.playerView;
            Player player = playerView.getPlayer();
            return (player != null ? player.getPlayerError() : null) != null;
        }

        /**
         * Binds one repeated copy of a video: text and listeners first, then the cover thumbnail,
         * then a player only if this is the active current position. The click listeners read the
         * activity field at click time, so they do nothing after destroy has cleared it.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            int index = wrapIndex(position);
            Video video = category.videos.get(index);
            VideoHolder videoHolder = (VideoHolder) holder;
            holders.put(position, videoHolder);
            videoHolder.playerView.setShutterBackgroundColor(Color.TRANSPARENT);
            videoHolder.durationView.setOutlineEnabled(true);
            videoHolder.titleView.setText(video.title);
            videoHolder.titleView.setOutlineEnabled(true);
            // setChecked in updateChecked below fires this listener whenever the state changes.
            // The value then equals isVideoSelected for this same video, so the add or remove
            // leaves the set unchanged.
            videoHolder.checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
                VideoEditorExamples activity = this.activity;
                if (activity != null) {
                    activity.setVideoSelected(video, category, checked);
                }
            });
            videoHolder.shareButton.setOnClickListener(view -> {
                if (this.activity != null) {
                    this.activity.shareApp();
                }
            });
            videoHolder.currentCategoryButton.setOnClickListener(view -> {
                VideoEditorExamples activity = this.activity;
                if (activity != null) {
                    activity.openCurrentCategoryTab(video, category);
                }
            });
            // The jump button appears only when a current category exists and the video is not
            // locked.
            videoHolder.currentCategoryButton.setVisibility(activity != null && activity.hasCurrentCategory() && !video.locked ? View.VISIBLE : View.GONE);
            videoHolder.infoArea.setOnClickListener(view -> {
                VideoEditorExamples activity = this.activity;
                if (activity != null) {
                    activity.onVideoInfoClicked(video, category);
                }
            });
            videoHolder.playArea.setOnClickListener(view -> {
                // Taps act only on the current position of an active page. After an error the
                // player is rebuilt from scratch; otherwise a paused video resumes, creating a
                // player if none is attached, and a running one becomes paused by the user.
                if (active && currentPosition == position) {
                    if (hasVideoFrame(videoHolder)) {
                        stopPlayer(videoHolder);
                        startPlayer(videoHolder, video, true);
                    } else {
                        Player player = videoHolder.playerView.getPlayer();
                        if (pausedByUser || pausedByApp) {
                            if (player != null) {
                                player.setPlayWhenReady(true);
                            } else {
                                startPlayer(videoHolder, video, true);
                            }
                            pausedByUser = pausedByApp = false;
                        } else {
                            if (player != null) {
                                player.setPlayWhenReady(false);
                            }
                            pausedByUser = true;
                        }
                    }
                    updateState(videoHolder);
                }
            });
            if (this.activity != null) {
                // Cancels any earlier thumbnail load into this reused view, so its result cannot
                // replace the new cover.
                Glide.with(activity).clear(videoHolder.coverView);
            }
            // The cover stays visible until the player reports the ready state and hides it.
            videoHolder.coverView.setVisibility(View.VISIBLE);
            bindThumbnails(video, videoHolder, position);
            // -1 marks that no buffering has started for this binding.
            videoHolder.loadStartMillis = -1;
            if (active && currentPosition == position) {
                // Plays at once unless the app has paused playback; a user pause alone does not
                // block the start, and startPlayer clears it.
                startPlayer(videoHolder, video, !pausedByApp);
            }
            updateDuration(videoHolder);
            updateState(videoHolder);
            updateChecked(videoHolder, video);
        }

        /**
         * Loads the short thumbnail and falls back to the long one when it fails. Glide cannot
         * start a request for a destroyed activity, hence the early return.
         */
        protected void bindThumbnails(Video video, VideoHolder videoHolder, int position) {
            if (this.activity == null || this.activity.isDestroyed()) return;
            loadThumbnail(video, videoHolder, position, false)
                    .error(loadThumbnail(video, videoHolder, position, true))
                    .into(videoHolder.coverView);
        }

        protected RequestBuilder<Drawable> loadThumbnail(Video video, VideoHolder videoHolder, int position, boolean portrait) {
            // The thumbnail height is 40% of the display height clamped to 320..1024 px, and the
            // width follows a 9:16 shape. E.g. 1920 px gives 768 by 432; 600 px gives 240, raised
            // to 320, so 320 by 180.
            int size = (int) MathUtils.clamp(activity.getResources().getDisplayMetrics().heightPixels * .4f, 320f, 1024f);
            int width = (int) (size * 9f / 16f);
            int height = size;
            String url = portrait ? video.longUrl : video.shortUrl;
            return Glide.with(this.activity)
                    .asDrawable().load(url)
                    .override(width, height)
                    .centerCrop()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning true stops Glide from setting the image, which drops a
                            // result that arrives after the holder was rebound to another
                            // position.
                            return videoHolder.getLayoutPosition() != position;
                        }
                    });
        }

        /**
         * Reuses a player already on this view and only resumes it when startAtOnce. Otherwise it
         * releases the player on the view held by the VideoCacheManager, builds a new ExoPlayer
         * with short buffers, attaches it, records the view in the VideoCacheManager and asks the
         * activity to preload the neighbours.
         */
        protected void startPlayer(VideoHolder holder, Video video, boolean startAtOnce) {
            if (this.activity == null) return;
            if (holder.playerView.getPlayer() != null) {
                if (startAtOnce) {
                    holder.playerView.getPlayer().setPlayWhenReady(true);
                    pausedByUser = pausedByApp = false;
                    updateState(holder);
                }
                return;
            }
            PlayerView existingPlayerView = playerFactory.getPlayerView();
            // The VideoCacheManager tracks a single player view, so a new player first releases
            // the previous one.
            if (existingPlayerView != null) {
                releasePlayer(existingPlayerView);
            }
            System.currentTimeMillis();
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            loadControlBuilder.setAllocator(new DefaultAllocator(true, 16));
            // The arguments are the minimum and maximum buffer, the buffer needed to start playing
            // and the buffer needed to restart after a stall, all in milliseconds.
            loadControlBuilder.setBufferDurationsMs(2000, 5000, 1500, 2000);
            loadControlBuilder.setTargetBufferBytes(-1);
            // When the time and byte thresholds disagree, the time thresholds decide whether to
            // keep loading.
            loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
            DefaultLoadControl loadControl = loadControlBuilder.build();
            SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(this.activity);
            playerBuilder.setLoadControl(loadControl);
            SimpleExoPlayer player = playerBuilder.build();
            Uri videoUri = Uri.parse(video.url);
            // The media is read through a cache data source made by the VideoCacheManager; both
            // cache callbacks are left empty.
            ProgressiveMediaSource mediaSource = playerFactory.createMediaSourceFactory(playerFactory.context, new CacheDataSource.EventListener() {
                @Override
                public void onCacheIgnored(int percentDownloaded) {
                }

                @Override
                public void onCachedBytesRead(long bytesCached, long bitrateEstimate) {
                }
            }).createMediaSource(videoUri);
            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                }

                @Override
                public void onRenderedFirstFrame() {
                    // The listener removes itself after the first rendered frame, so it runs once
                    // per player.
                    player.removeVideoListener(this);
                }
            });
            player.addListener(new Player.EventListener() {
                boolean retried;

                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {
                    Player.EventListener.super.onTimelineChanged(timeline, reason);
                }

                @Override
                @Deprecated
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // 3 = ready
                    if (playbackState == 3) {
                        // Ready hides the cover, fills in the now known duration and ends any
                        // buffering timer.
                        holder.coverView.setVisibility(View.INVISIBLE);
                        updateDuration(holder);
                        holder.loadStartMillis = -1;
                        // Cancels the pending loading re-check posted during buffering, since the
                        // video is now ready.
                        holder.releaseSecondary(false);
                    }
                    // 2 = buffering
                    if (playbackState == 2) {
                        // Only the first buffering event keeps its start time, so repeated
                        // buffering callbacks do not push the icon's delay further out.
                        if (holder.loadStartMillis <= 0) {
                            holder.loadStartMillis = System.currentTimeMillis();
                        }
                        // Re-runs updateState after SETTLE_DELAY_MS, so the loading icon appears
                        // if buffering is still going on by then. E.g. buffering from t=1000 can
                        // show the icon at t=1750 at the earliest; a shorter stall ends first and
                        // shows none.
                        holder.getSecondaryHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateState(holder);
                            }
                        }, SETTLE_DELAY_MS);
                    }
                    updateState(holder);
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                @Override
                public void onPlayerError(ExoPlaybackException exception) {
                    // Errors from a player whose holder is no longer at the current position are
                    // ignored.
                    if (currentPosition == holder.getLayoutPosition()) {
                        // The first error retries once on the same player with coverUrl as the
                        // media source. A second error, or one after destroy has cleared the
                        // VideoCacheManager, shows the error state instead.
                        if (!retried && playerFactory != null) {
                            retried = true;
                            Uri videoUri = Uri.parse(video.coverUrl);
                            ProgressiveMediaSource mediaSource = playerFactory.createMediaSourceFactory(playerFactory.context, new CacheDataSource.EventListener() {
                                @Override
                                public void onCacheIgnored(int percentDownloaded) {
                                }

                                @Override
                                public void onCachedBytesRead(long bytesCached, long bitrateEstimate) {
                                }
                            }).createMediaSource(videoUri);
                            player.prepare(mediaSource);
                        } else {
                            updateState(holder);
                        }
                    }
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {

                }

                @Override
                public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });
            // 0 = fit resize mode
            holder.playerView.setResizeMode(0);
            holder.playerView.setPlayer(player);
            // Records this view so the next startPlayer, on any page sharing the
            // VideoCacheManager, releases this player first.
            playerFactory.setPlayerView(holder.playerView);
            // 2 = repeat all
            player.setRepeatMode(2);
            // Seeks land on the nearest sync frame.
            player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
            player.prepare(mediaSource);
            // With startAtOnce false the player prepares but stays paused until a later
            // setPlayWhenReady(true).
            player.setPlayWhenReady(startAtOnce);
            if (startAtOnce) pausedByUser = false;
            updateState(holder);
            // preloadAround also counts this start as one video open for the feedback bar.
            activity.preloadAround(video, category);
        }

        protected void stopPlayer(VideoHolder holder) {
            PlayerView playerView = holder.playerView;
            releasePlayer(playerView);
        }

        /**
         * Releases the player, detaches it from the view and clears the view recorded in the
         * VideoCacheManager.
         */
        protected void releasePlayer(PlayerView playerView) {
            Player player = playerView.getPlayer();
            if (player != null) {
                player.release();
                playerView.setPlayer(null);
            }
            if (playerFactory != null) {
                playerFactory.setPlayerView(null);
            }
        }

        /**
         * Above API 23 the player is resumed from onStart and stopped from onStop. At 23 and below,
         * onResume and onPause do it instead, so only one pair ever acts.
         */
        @Override
        public void onStart(LifecycleOwner owner) {
            if (Build.VERSION.SDK_INT > 23) {
                resume();
            }
        }

        /**
         * Restarts only the current item of an active page. It plays at once only if neither pause
         * flag is set.
         */
        protected void resume() {
            if (active) {
                VideoHolder holder = holders.get(currentPosition);
                int index = wrapIndex(currentPosition);
                Video video = index >= 0 && index < category.videos.size() ? category.videos.get(index) : null;
                if (holder != null && video != null) {
                    startPlayer(holder, video, !pausedByUser && !pausedByApp);
                }
            }
        }

        /**
         * Paired with onResume below for API 23 and lower; onStop does the same on newer versions.
         */
        @Override
        public void onPause(LifecycleOwner owner) {
            if (Build.VERSION.SDK_INT <= 23) {
                stop();
            }
        }

        @Override
        public void onResume(LifecycleOwner owner) {
            if (Build.VERSION.SDK_INT <= 23) {
                resume();
            }
        }

        @Override
        public void onCreate(LifecycleOwner owner) {

        }

        @Override
        public void onStop(LifecycleOwner owner) {
            if (Build.VERSION.SDK_INT > 23) {
                stop();
            }
        }

        @Override
        public void onDestroy(LifecycleOwner owner) {

        }

        /**
         * Does nothing when the state is unchanged. Deactivating releases the players of every
         * bound holder; activating starts the current item, and byScroll makes it play even over a
         * user or app pause.
         */
        public void setActive(boolean active, boolean byScroll) {
            if (this.active == active) return;
            if (!active) {
                for (VideoHolder holder : holders.values()) {
                    stopPlayer(holder);
                }
            } else {
                VideoHolder holder = holders.get(currentPosition);
                int index = wrapIndex(currentPosition);
                if (holder != null && index >= 0 && index < category.videos.size()) {
                    Video video = category.videos.get(index);
                    startPlayer(holder, video, (!pausedByUser && !pausedByApp) || byScroll);
                    updateChecked(holder, video);
                }
            }
            this.active = active;
        }

        /**
         * The flag is stored even when the page is inactive or the holder is not bound, so a later
         * bind or activation uses it. Resuming keeps a user pause by passing !pausedByUser.
         */
        public void setPausedByApp(boolean paused) {
            pausedByApp = paused;
            VideoHolder holder = holders.get(currentPosition);
            int index = wrapIndex(currentPosition);
            if (holder != null && active) {
                if (paused) {
                    Player player = holder.playerView.getPlayer();
                    if (player != null) {
                        player.setPlayWhenReady(false);
                    }
                } else {
                    Video video = index >= 0 && index < category.videos.size() ? category.videos.get(index) : null;
                    if (video != null) {
                        startPlayer(holder, video, !pausedByUser);
                    }
                }
                updateState(holder);
            }
        }

        /**
         * Called when another video snaps into place: the old item's player is stopped behind its
         * cover, and on an active page the new item starts unless a pause flag is set.
         */
        public void onPositionChanged(int position, RecyclerView recyclerView) {
            // Only a real change of position acts; repeated reports of the same position are
            // ignored.
            if (currentPosition != position) {
                VideoHolder holder = holders.get(currentPosition);
                if (holder != null) {
                    // The cover is shown before the player is released, so the thumbnail covers
                    // the view while it has no player.
                    showCover(holder);
                    stopPlayer(holder);
                    updateState(holder);
                }
                // currentPosition moves before startPlayer, so the new player's error handler and
                // the play area checks both match the new item.
                currentPosition = position;
                holder = holders.get(position);
                int index = wrapIndex(position);
                if (active && holder != null && index >= 0 && index < category.videos.size()) {
                    startPlayer(holder, category.videos.get(index), !pausedByUser && !pausedByApp);
                }
            }
        }

        public void showCover() {
            showCover(holders.get(currentPosition));
        }

        public void showCover(VideoHolder holder) {
            if (holder != null) {
                holder.coverView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Releases only the current item's player. The pause flags are kept, so resume restores
         * the same paused or playing state.
         */
        protected void stop() {
            VideoHolder holder = holders.get(currentPosition);
            if (holder != null) {
                stopPlayer(holder);
            }
        }

        /**
         * Fully detaches a holder: its player is released, its Glide load cleared, the checkbox,
         * info and play listeners removed, and both handlers cancelled and dropped. The holder is
         * then removed from the map under its current layout position.
         */
        protected void unbindHolder(VideoHolder holder) {
            stopPlayer(holder);
            if (this.activity != null && !this.activity.isDestroyed()) {
                Glide.with(activity).clear(holder.coverView);
            }
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.infoArea.setOnClickListener(null);
            holder.playArea.setOnClickListener(null);
            holder.releasePrimary(true);
            holder.releaseSecondary(true);
            int position = holder.getLayoutPosition();
            holders.remove(position);
        }

        /**
         * Formats the player's duration as minutes and seconds, e.g. 125000 ms gives "02:05" and
         * 3700000 ms gives "61:40". Without a player, or before the duration is known, the value
         * is 0 or negative and the text gets an empty string.
         */
        protected void updateDuration(VideoHolder holder) {
            if (activity == null) return;
            PlayerView playerView = holder.playerView;
            Player player = playerView.getPlayer();
            long duration = player != null ? player.getDuration() : -1L;
            String durationStr;
            if (duration > 0) {
                durationStr = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) % 60);
            } else {
                durationStr = "";
            }
            holder.durationView.setText(activity.getString(R.string.examples_video_duration, durationStr));
        }

        /**
         * Picks one state to show, by priority: an error shows icon and text, then either pause
         * flag shows the paused icon, then buffering shows the loading icon once it has lasted
         * SETTLE_DELAY_MS. E.g. buffering since t=1000 checked at t=1300 shows nothing, and at
         * t=1750 shows the icon.
         */
        protected void updateState(VideoHolder holder) {
            if (this.activity == null) return;
            boolean showText = false;
            boolean icon = false;
            if (hasVideoFrame(holder)) {
                icon = true;
                showText = true;
                holder.stateIcon.setImageResource(R.drawable.examples_video_error);
                holder.stateText.setText(activity.getString(R.string.examples_video_error) + "\n" + activity.getString(R.string.examples_video_error_hint));
            } else if (pausedByUser || pausedByApp) {
                icon = true;
                holder.stateIcon.setImageResource(R.drawable.examples_video_paused);
            } else if (isBuffering(holder)) {
                long now = System.currentTimeMillis();
                if (now - holder.loadStartMillis >= SETTLE_DELAY_MS) {
                    icon = true;
                    holder.stateIcon.setImageResource(R.drawable.examples_video_loading);
                }
            }
            holder.stateIcon.setVisibility(icon ? View.VISIBLE : View.INVISIBLE);
            holder.stateText.setVisibility(showText ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.examples_video_item, parent, false);
            return new VideoHolder(view);
        }

        protected void updateChecked(VideoHolder holder, Video video) {
            if (activity == null) return;
            holder.checkBox.setChecked(activity.isVideoSelected(video));
        }

        /**
         * Starts the progress loop when the view appears; onViewDetachedFromWindow cancels it.
         */
        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            VideoHolder videoHolder = (VideoHolder) holder;
            Handler handler = videoHolder.getPrimaryHandler();
            handler.post(new ProgressUpdater(videoHolder));
            // Uses the wrapped index to refresh the like checkbox, since likes may have changed
            // while the view was off screen.
            int pos = wrapIndex(holder.getLayoutPosition());
            if (pos >= 0 && pos < category.videos.size()) {
                updateChecked(videoHolder, category.videos.get(pos));
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            // Cancels the progress loop and any buffering re-check but keeps the handlers for the
            // next attach.
            VideoHolder videoHolder = (VideoHolder) holder;
            videoHolder.releasePrimary(false);
            videoHolder.releaseSecondary(false);
            showCover(videoHolder);
            super.onViewDetachedFromWindow(holder);
        }

        /**
         * Runs every 40 ms on the holder's primary handler until that handler's callbacks are
         * removed. It holds the holder weakly, so a pending post does not keep a dropped holder
         * alive.
         */
        public static class ProgressUpdater implements Runnable {
            final WeakReference<VideoHolder> holderRef;

            public ProgressUpdater(VideoHolder holder) {
                holderRef = new WeakReference<>(holder);
            }

            @Override
            public void run() {
                VideoHolder holder = holderRef.get();
                if (holder != null) {
                    Player player = holder.playerView.getPlayer();
                    // The divisor is at least 1, so there is no division by zero, and the result
                    // is clamped to 0..1. E.g. 3000 of 12000 ms is 0.25, which with a bar maximum
                    // of 100 gives 25.
                    float progress = player != null ? MathUtils.clamp((float) player.getCurrentPosition() / Math.max(1, player.getDuration()), 0, 1) : 0f;
                    holder.progressBar.setProgress((int)(progress * holder.progressBar.getMax()));
                    holder.getPrimaryHandler().postDelayed(this, 40);
                }
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            unbindHolder((VideoHolder) holder);
        }

        /**
         * Passing null stores no layout state, only the position; CategoryAdapter does this for
         * live pages.
         */
        public VideoAdapterSave saveState(RecyclerView recyclerView) {
            Parcelable layoutState = recyclerView != null && recyclerView.getLayoutManager() != null ? recyclerView.getLayoutManager().onSaveInstanceState() : null;
            return new VideoAdapterSave(layoutState, currentPosition);
        }

        /**
         * Inner pager state. Only position is written to a Parcel, so parcelableState is null
         * after reading back, and the bind then scrolls to position instead.
         */
        public static class VideoAdapterSave implements Parcelable {
            public VideoAdapterSave(Parcelable parcelableState, int position) {
                this.parcelableState = parcelableState;
                this.position = position;
            }

            public Parcelable parcelableState;
            public int position;

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.position);
            }

            protected VideoAdapterSave(Parcel in) {
                this.position = in.readInt();
            }

            public static final Creator<VideoAdapterSave> CREATOR = new Creator<VideoAdapterSave>() {
                @Override
                public VideoAdapterSave createFromParcel(Parcel source) {
                    return new VideoAdapterSave(source);
                }

                @Override
                public VideoAdapterSave[] newArray(int size) {
                    return new VideoAdapterSave[size];
                }
            };
        }

        protected static class VideoHolder extends RecyclerView.ViewHolder {
            protected final PlayerView playerView;
            protected final View playArea;
            protected final ImageView coverView;
            protected final TextFitTextView durationView;
            protected final ProgressBar progressBar;
            protected final TextFitTextView titleView;
            protected final CheckBox checkBox;
            protected final ImageButton shareButton;
            protected final ImageView stateIcon;
            protected final TextFitTextView stateText;
            protected final ImageButton currentCategoryButton;
            protected final View infoArea;
            /**
             * The progress loop runs on primaryHandler and the buffering re-checks on
             * secondaryHandler, so either one can be cancelled without the other.
             */
            protected Handler primaryHandler;
            protected Handler secondaryHandler;
            /**
             * Wall time when buffering began, or -1 when no buffering is being timed.
             */
            protected long loadStartMillis;

            public VideoHolder(View itemView) {
                super(itemView);
                playerView = itemView.findViewById(R.id.examples_video_player);
                playArea = itemView.findViewById(R.id.examples_video_play_area);
                coverView = itemView.findViewById(R.id.examples_video_cover);
                durationView = itemView.findViewById(R.id.examples_video_duration);
                progressBar = itemView.findViewById(R.id.examples_video_progress);
                titleView = itemView.findViewById(R.id.examples_video_title);
                checkBox = itemView.findViewById(R.id.examples_video_like);
                shareButton = itemView.findViewById(R.id.examples_video_share);
                stateIcon = itemView.findViewById(R.id.examples_video_state_icon);
                stateText = itemView.findViewById(R.id.examples_video_state_text);
                currentCategoryButton = itemView.findViewById(R.id.examples_video_current_category);
                infoArea = itemView.findViewById(R.id.examples_video_info);
            }

            /**
             * Cancels every pending post. With unsetHandler true the handler is also dropped, and
             * the next getter call creates a new one.
             */
            public void releaseSecondary(boolean unsetHandler) {
                if (secondaryHandler != null) {
                    secondaryHandler.removeCallbacksAndMessages(null);
                    if (unsetHandler) {
                        secondaryHandler = null;
                    }
                }
            }

            public void releasePrimary(boolean unsetHandler) {
                if (primaryHandler != null) {
                    primaryHandler.removeCallbacksAndMessages(null);
                    if (unsetHandler) {
                        primaryHandler = null;
                    }
                }
            }

            /**
             * Created lazily with new Handler(), which binds to the looper of the calling thread.
             */
            public Handler getSecondaryHandler() {
                if (secondaryHandler == null) {
                    secondaryHandler = new Handler();
                }
                return secondaryHandler;
            }

            public Handler getPrimaryHandler() {
                if (primaryHandler == null) {
                    primaryHandler = new Handler();
                }
                return primaryHandler;
            }
        }
    }

    /**
     * These overrides have empty bodies, so any base class call to them sets nothing up here; this
     * screen builds its views in onCreate instead.
     */
    @Override
    protected void initViews() {
    }

    /**
     * Adds a trailing slash when one is missing, e.g. "abc" becomes "abc/". A null or empty value
     * is returned unchanged.
     */
    protected String getFirstUrl() {
        String url = getVideoLibraryApp().getFirstExamplesUrl();
        if (!TextUtils.isEmpty(url) && !url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    /**
     * Same trailing slash rule as getFirstUrl, for the second examples address.
     */
    protected String getSecondUrl() {
        String url = getVideoLibraryApp().getSecondExamplesUrl();
        if (!TextUtils.isEmpty(url) && !url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    @Override
    protected void setupTitleView() {
    }

    @Override
    protected void setupImageView(ImageView imageView) {

    }

    @Override
    protected void setupTitleClicks() {

    }

    @Override
    protected void setupAdTextAnimation() {

    }

    @Override
    protected void setupExampleVideo(VideoView exampleVideoView) {

    }

    @Override
    protected void setupAdButtons() {

    }

    @Override
    protected void setupMainButtons() {
    }

    /**
     * Each button setup finds its view, upper-cases its label and adds that label to the shared
     * buttonFitter group before wiring the click.
     */
    protected void setupRateButton(TextFitGroup buttonFitter) {
        this.rateButton = findViewById(R.id.examples_rate_button);
        TextFitTextView text = findViewById(R.id.examples_rate_text);
        Util.toUpperCase(text);
        buttonFitter.add(text);
        this.rateButton.setOnClickListener(v -> openAboutOrMoreApps(true, false));
    }

    protected void setupGalleryButton(TextFitGroup buttonFitter) {
        this.galleryButton = findViewById(R.id.examples_gallery_button);
        TextFitTextView text = findViewById(R.id.examples_gallery_text);
        Util.toUpperCase(text);
        buttonFitter.add(text);
        this.galleryButton.setOnClickListener(v -> {
            // The empty-gallery message is built from the third button's label text, so
            // thirdButton must be set up before this click can run, which layoutCategoryButtons
            // does.
            if (GalleryActivity.isGalleryEmpty(this)) {
                TextView textView = thirdButton.findViewById(R.id.examples_third_text);
                String source = textView.getText().toString();
                String message = getString(R.string.examples_gallery_empty_message, source);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else {
                openGalleryPick();
            }
        });
    }

    protected void setupThirdButton(TextFitGroup buttonFitter) {
        this.thirdButton = findViewById(R.id.examples_third_button);
        TextFitTextView text = findViewById(R.id.examples_third_text);
        Util.toUpperCase(text);
        buttonFitter.add(text);
        this.thirdButton.setOnClickListener(v -> {
            showVideoSourceChooser();
        });
    }

    protected void setupSecondButton(TextFitGroup buttonFitter) {
        this.secondButton = findViewById(R.id.examples_second_button);
        TextFitTextView text = findViewById(R.id.examples_second_text);
        Util.toUpperCase(text);
        buttonFitter.add(text);
        this.secondButton.setOnClickListener(v -> openProDialogFromMenu());
    }

    protected void setupFirstButton(TextFitGroup buttonFitter) {
        this.firstButton = findViewById(R.id.examples_first_button);
        TextFitTextView text = findViewById(R.id.examples_first_text);
        Util.toUpperCase(text);
        buttonFitter.add(text);
        this.firstButton.setOnClickListener(v -> openProDialog(true));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.video_editor_examples;
    }

    /**
     * Adds one tab per category in list order, so a tab index equals an outer page position.
     * Labels get a shadow and 2 dp of extra side padding. The tab at the saved outer position is
     * selected, and a TabbedListMediator is built over the pager and the tabs with one divider
     * index per tab.
     */
    protected void setupTabs(ExamplesSave saved) {
        tabLayout = findViewById(R.id.examples_tabs);
        List<Integer> dividerIndexes = new ArrayList<>();
        int tabIndex = 0;
        for (Category category : categories) {
            TabLayout.Tab tab = tabLayout.newTab();
            HorizontalScrollView tabParent = tab.parent;
            // tab.parent is the TabLayout that created the tab; resources and context are taken
            // from it, so it is checked before each use.
            if (tabParent == null) {
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            }
            tab.setText(tabParent.getResources().getText(category.titleResId));
            tabParent = tab.parent;
            if (tabParent == null) {
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            }
            // The category's descriptionResId is loaded as the tab icon.
            tab.setIcon(AppCompatResources.getDrawable(tabParent.getContext(), category.descriptionResId));
            tabLayout.addTab(tab);
            dividerIndexes.add(tabIndex);
            // Add a text shadow and extra horizontal padding to the tab labels
            for (int i = 0; i < tab.view.getChildCount(); i++) {
                if (tab.view.getChildAt(i) instanceof TextView) {
                    TextView t = (TextView) tab.view.getChildAt(i);
                    t.setShadowLayer(5f, 0f, 0f, Color.BLACK);
                    int padDp = (int) Util.pxFromDp(this, 2f);
                    t.setPadding(t.getPaddingLeft() + padDp, t.getPaddingTop(), t.getPaddingRight() + padDp, t.getPaddingBottom());
                }
            }
            // Only a restore selects a tab here; on a first run the TabLayout keeps its default
            // selection.
            if (saved != null && saved.adapterSave != null && saved.adapterSave.position == tabIndex) {
                tabLayout.selectTab(tab, true);
            }
            tabIndex++;
        }
        tabbedListMediator = new TabbedListMediator(recyclerView, tabLayout, dividerIndexes);
        tabbedListMediator.attach();
    }

    /**
     * Adds or removes the video and persists the whole liked set. A change made on another page
     * refreshes the liked page at once; a change made on the liked page itself is applied when
     * that page leaves the screen, through CategoryAdapter.onViewDetachedFromWindow, so its
     * visible list stays as it is until then.
     */
    protected void setVideoSelected(Video video, Category category, boolean added) {
        if (added) {
            selectedVideos.add(video);
        } else {
            selectedVideos.remove(video);
        }
        if (category != selectedCategory) {
            refreshSelectedVideos();
        }
        UsageManager.setMenuExamplesLikedVideos(this, selectedVideos);
    }

    protected void refreshSelectedVideos() {
        List<Video> videos = new ArrayList<>(selectedVideos);
        // Posted, so the update runs after the current event or layout pass. The list is copied
        // now, so changes made after this call wait for the next refresh.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                categoryAdapter.updateVideos(videos);
            }
        });
    }

    protected boolean isVideoSelected(Video video) {
        return selectedVideos.contains(video);
    }

    protected boolean hasCurrentCategory() {
        return currentCategory != null;
    }

    /**
     * Both arguments are ignored; any info tap opens the video source chooser.
     */
    protected void onVideoInfoClicked(Video video, Category category) {
        showVideoSourceChooser();
    }

    /**
     * Clicks the tab view itself, so the move goes through the same path as a user tap.
     */
    protected void openCurrentCategoryTab(Video video, Category category) {
        if (currentCategory != null) {
            int tabIndex = categories.indexOf(currentCategory);
            if (tabIndex >= 0 && tabIndex < tabLayout.getTabCount()) {
                TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
                tab.view.performClick();
            }
        }
    }

    /**
     * Setup order matters: categories and the liked set must exist before the adapter is built,
     * and the pager must exist before the tabs are linked to it. The saved state, if any, is
     * passed to each step.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // When the install-source check fails and the Play Core split check disables the app, an
        // event is sent and no setup of this screen runs.
        if (!Util.isAppInstalledFromGooglePlay(this)
                && MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) {
            getVideoLibraryApp().sendEvent("missing_splits");
            return;
        }
        super.onCreate(savedInstanceState);
        ExamplesSave saved = savedInstanceState != null ? savedInstanceState.getParcelable(EXAMPLES_SAVE_KEY) : null;
        // Set Glide to low memory mode
        Glide.get(this).setMemoryCategory(MemoryCategory.LOW);
        restoreCategories(saved);
        setupRecycler(saved);
        setupTabs(saved);
        layoutCategoryButtons();
        setupFeedbackViews();
    }

    /**
     * Returns an empty list here; restoreCategories still adds the all-videos and liked categories
     * around whatever it returns.
     */
    protected List<Category> createCategories() {
        return new ArrayList<>();
    }

    /**
     * Null here means there is no current category and no jump button.
     */
    protected Category createCurrentCategory() {
        return null;
    }

    @Override
    protected void onDestroy() {
        // The adapter is taken off the pager, then it stops observing the lifecycle and releases
        // every page and player, and the preload queue is cleared last.
        super.onDestroy();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (categoryAdapter != null) {
            this.getLifecycle().removeObserver(categoryAdapter);
            categoryAdapter.destroy();
        }
        if (tabbedListMediator != null) {
            tabbedListMediator.detach();
        }
        getVideoLibraryApp().getVideoCacheManager().clearQueue();
    }

    /**
     * Sets up the outer horizontal pager: a CategoryAdapter over the categories, a layout manager
     * restored from the save when there is one, and a PagerSnapHelper whose listener passes each
     * snapped page to the adapter.
     */
    protected void setupRecycler(ExamplesSave saved) {
        recyclerView = findViewById(R.id.examples_recycler);
        recyclerView.setBackgroundColor(Color.BLACK);
        recyclerView.setItemViewCacheSize(2);
        CategoryAdapter.CategoryAdapterSave adapterSave = saved != null ? saved.adapterSave : null;
        categoryAdapter = new CategoryAdapter(this, categories, selectedCategory, getVideoLibraryApp().getVideoCacheManager(), adapterSave);
        // The playback flag is set before the adapter is attached, so the first page bound already
        // knows whether it may play.
        updatePlaybackState();
        // Fills the liked category from selectedVideos once this setup has returned.
        refreshSelectedVideos();
        this.getLifecycle().addObserver(categoryAdapter);
        recyclerView.setAdapter(categoryAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // A save read back from a Parcel has no layoutState, so the pager then scrolls straight to
        // the saved position.
        if (adapterSave != null) {
            if (adapterSave.layoutState != null) {
                layoutManager.onRestoreInstanceState(adapterSave.layoutState);
            } else {
                layoutManager.scrollToPosition(adapterSave.position);
            }
        }
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        RecyclerViewSnapScrollListener snapScrollListener = new RecyclerViewSnapScrollListener(snapHelper,
                RecyclerViewSnapScrollListener.Behavior.NOTIFY_ON_SCROLL, new RecyclerViewSnapScrollListener.SnapPositionListener() {

            @Override
            public void onSnapPositionChange(int position) {
                categoryAdapter.onPositionChanged(position, recyclerView);
            }
        });

        recyclerView.addOnScrollListener(snapScrollListener);
    }

    @Override
    protected void onGDPRAccepted() {
        super.onGDPRAccepted();
        getVideoLibraryApp().sendEvent("closed_AgeTermsDialog");
    }

    /**
     * Categories are saved whole, so a restore does not call createCategories again. indexOf gives
     * -1 for a null or missing category, which restoreCategories turns back into null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int selectedCategoryIndex = categories.indexOf(selectedCategory);
        int currentCategoryIndex = categories.indexOf(currentCategory);
        List<Video> selected = new ArrayList<>(selectedVideos);
        CategoryAdapter.CategoryAdapterSave adapterSave = null;
        if (categoryAdapter != null) {
            adapterSave = categoryAdapter.saveState(recyclerView);
        }
        ExamplesSave saved = new ExamplesSave(categories, selectedCategoryIndex, currentCategoryIndex,
                selected, savedFlag, adapterSave);
        outState.putParcelable(EXAMPLES_SAVE_KEY, saved);
    }

    /**
     * Without a save it builds the category list from scratch: the created categories, a shuffled
     * all-videos category in front, the current category if any, and an empty liked category at
     * the end, and loads the liked set from stored ids. With a save it takes the parcelled lists
     * and merges duplicate video copies by id.
     */
    protected void restoreCategories(ExamplesSave saved) {
        if (saved == null) {
            categories = createCategories();

            // Add a category with all videos from all categories, shuffled
            List<Video> selectedVideos = new ArrayList<>();
            // The all-videos list holds the same Video instances as their own categories, so a
            // like applies to both.
            for (Category c : categories) {
                selectedVideos.addAll(c.videos);
            }
            Collections.shuffle(selectedVideos);
            // Snapshot used to resolve liked ids, taken before any tutorial video is added and
            // then extended with the current category's videos.
            Set<Video> otherVideos = new LinkedHashSet<>(selectedVideos);
            Category selectedCategory = new Category(R.string.examples_category_all, R.drawable.examples_category_all, selectedVideos);
            categories.add(0, selectedCategory);

            // Add current category if available
            savedFlag = !UsageManager.isMenuExamplesTutorialShowed(this);
            // savedFlag is true only while the tutorial has not been shown.
            currentCategory = createCurrentCategory();
            if (currentCategory != null) {
                // On that first run the current category's first video goes to the front of the
                // all-videos list, and the tutorial is marked shown, so later runs skip this.
                if (!currentCategory.videos.isEmpty() && savedFlag) {
                    selectedVideos.add(0, currentCategory.videos.get(0));
                    UsageManager.setMenuExamplesTutorialShowed(this, true);
                }
                otherVideos.addAll(currentCategory.videos);
                categories.add(currentCategory);
            }

            // Restore liked videos
            restoreSelectedVideos(otherVideos);

            // Add category of liked videos
            this.selectedCategory = new Category(R.string.examples_category_liked, R.drawable.examples_category_liked, new ArrayList<>());
            // Added empty; the posted refresh from setupRecycler fills it from selectedVideos.
            categories.add(this.selectedCategory);
        } else {
            categories = saved.categories;
            selectedCategory = saved.selectedIndex >= 0 && saved.selectedIndex < categories.size() ? categories.get(saved.selectedIndex) : null;
            currentCategory = saved.currentIndex >= 0 && saved.currentIndex < categories.size() ? categories.get(saved.currentIndex) : null;
            // Parcelled videos are separate copies, so each id is mapped to one shared instance.
            Map<String, Video> videoMap = new HashMap<>();
            // The liked category is skipped, since its videos are replaced from selectedVideos
            // when the posted refresh runs. The first instance seen for an id wins, and the
            // all-videos category is first, so videos in later categories point at its copies.
            for (Category c : categories) {
                if (c == selectedCategory) continue;
                for (int i = 0; i < c.videos.size(); i++) {
                    Video known = videoMap.get(c.videos.get(i).id);
                    if (known != null) {
                        c.videos.set(i, known);
                    } else {
                        videoMap.put(c.videos.get(i).id, c.videos.get(i));
                    }
                }
            }
            selectedVideos = new LinkedHashSet<>();
            // A liked id found in no other category keeps its parcelled copy.
            for (Video video : saved.selectedVideos) {
                Video known = videoMap.get(video.id);
                selectedVideos.add(known != null ? known : video);
            }
            savedFlag = saved.savedFlag;
        }
    }

    /**
     * Rebuilds the liked set from the stored ids in their stored order, keeping only ids found in
     * videos. If two videos share an id, the one given last is used.
     */
    protected void restoreSelectedVideos(Collection<Video> videos) {
        selectedVideos = new LinkedHashSet<>();
        Map<String, Video> videoMap = new HashMap<>();
        for (Video video : videos) {
            videoMap.put(video.id, video);
        }
        for (String videoId : UsageManager.getMenuExamplesLikedVideos(this)) {
            Video video = videoMap.get(videoId);
            if (video != null) {
                selectedVideos.add(video);
            }
        }
    }

    protected void setupFeedbackViews() {
        ViewGroup blocker = feedbackLayout = findViewById(R.id.examples_feedback_layout);
        // The empty listener makes the feedback bar take taps, so they do not reach the views
        // behind it.
        blocker.setOnClickListener(v -> {
            // Clicks eater
        });
        View closeButton = blocker.findViewById(R.id.examples_feedback_close);
        closeButton.setOnClickListener(v -> {
            // feedbackGiven hides the bar for the rest of this activity, while the closed count is
            // stored; from the third close on it stays hidden.
            feedbackGiven = true;
            UsageManager.incrementMenuExamplesFeedbackClosedCount(getApplicationContext());
            updateFeedbackLayout();
        });
        setupFeedbackButton(R.id.examples_feedback_bad, "BAD");
        setupFeedbackButton(R.id.examples_feedback_neutral, "NEUTRAL");
        setupFeedbackButton(R.id.examples_feedback_good, "GOOD");
    }

    /**
     * Each feedback button sends its label as an event, stores that feedback was given and hides
     * the bar for good.
     */
    protected View setupFeedbackButton(int viewId, String feedback) {
        View rv = feedbackLayout.findViewById(viewId);
        rv.setOnClickListener(v -> {
            getVideoLibraryApp().sendEvent("main3_feedback_" + feedback);
            UsageManager.setMenuExamplesFeedbackClicked(getApplicationContext(), true);
            updateFeedbackLayout();
            Toast.makeText(getApplicationContext(), R.string.examples_feedback_thanks, Toast.LENGTH_SHORT).show();
        });
        return rv;
    }

    /**
     * Sizes the row of five buttons. Each button's width follows from the container's height and
     * its dimensionRatio; if the five widths fit the screen, the spare width becomes equal side
     * margins, otherwise the container's height share is scaled down so the row fits.
     */
    protected void layoutCategoryButtons() {
        TextFitGroup buttonFitter = new TextFitGroup();
        listContainer = findViewById(R.id.examples_buttons_container);
        // The empty listener makes the button container take taps that miss the buttons.
        listContainer.setOnClickListener(v -> {
            // Clicks eater
        });

        setupFirstButton(buttonFitter);
        setupSecondButton(buttonFitter);
        setupThirdButton(buttonFitter);
        setupGalleryButton(buttonFitter);
        setupRateButton(buttonFitter);

        ConstraintLayout.LayoutParams containerLp = (ConstraintLayout.LayoutParams) listContainer
                .getLayoutParams();
        // containerHeight is containerLp.matchConstraintPercentHeight times the display height.
        int containerHeight = (int) (containerLp.matchConstraintPercentHeight * getResources().getDisplayMetrics().heightPixels);
        // The sum below is compared against the full display width.
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        View[] holders = new View[]{
                firstButton,
                secondButton,
                thirdButton,
                galleryButton,
                rateButton
        };
        int minWidth = 0;
        for (int i = 0; i < 5; i++) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) holders[i].getLayoutParams();
            // dimensionRatio must read "w:h" with plain numbers; e.g. "1:1" with a 176 px tall
            // container gives a 176 px wide button.
            String ratio[] = lp.dimensionRatio.split(":");
            int oneWidth = (int) (1f * containerHeight / Float.valueOf(ratio[1]) * Float.valueOf(ratio[0]));
            minWidth += oneWidth;
        }
        // If the buttons fit, e.g. 1080 - 880 = 200, padding is 20 per side. Otherwise matchConstraintPercentHeight is scaled
        // by displayWidth / minWidth, e.g. 1080 / 1200 = 0.9.
        if (minWidth <= displayWidth) {
            // Divided by 10 because each of the five buttons gets the same left and right margin.
            int padding = (displayWidth - minWidth) / 10;
            for (View holder : holders) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) holder.getLayoutParams();
                lp.leftMargin = lp.rightMargin = padding;
                holder.setLayoutParams(lp);
            }
        } else {
            // A smaller height share makes every ratio-bound button narrower by the same factor,
            // e.g. 0.9 turns a 1200 px row into 1080 px.
            containerLp.matchConstraintPercentHeight *= 1f * displayWidth / minWidth;
            listContainer.setLayoutParams(containerLp);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Playback is re-evaluated after the base class has handled the focus change.
        super.onWindowFocusChanged(hasFocus);
        updatePlaybackState();
    }

    protected boolean feedbackGiven;
    protected ViewGroup feedbackLayout;
    /**
     * Incremented once for each new player started; the feedback bar needs at least four.
     */
    protected int videoOpenCount;

    /**
     * Called on every new player start. It clears the preload queue and refills it around the
     * video: e.g. video 2 of category 3 first queues videos 3 and 1 of category 3 and the current
     * videos of categories 4 and 2 at priority 1, then further neighbours at priority 2.
     */
    protected void preloadAround(Video video, Category category) {
        videoOpenCount++;
        updateFeedbackLayout();
        int categoryIndex = categories.indexOf(category);
        if (categoryIndex < 0) return;
        int videoIndex = category.videos.indexOf(video);
        if (videoIndex < 0) return;
        getVideoLibraryApp().getVideoCacheManager().clearQueue();
        updatePreloadAt(categoryIndex, videoIndex, 1);
        updatePreloadAt(categoryIndex, videoIndex + 1, 2);
        updatePreloadAt(categoryIndex + 1, null, 2);
        updatePreloadAt(categoryIndex - 1, null, 2);
        updatePreloadAt(categoryIndex, videoIndex - 1, 2);
    }

    /**
     * Queues up to four videos at one priority: the next and previous video of the category, and
     * the current videos of the next and previous categories. A null videoIndex means the
     * category's current position. Indexes do not wrap, so at either end of a list the missing
     * neighbour is skipped.
     */
    protected void updatePreloadAt(int categoryIndex, Integer videoIndex, int priority) {
        if (categoryIndex < 0 || categoryIndex >= categories.size()) return;
        Category category = categories.get(categoryIndex);
        VideoCacheManager playerFactory = getVideoLibraryApp().getVideoCacheManager();
        if (videoIndex == null) {
            videoIndex = categoryAdapter.getPositionFor(category, true);
        }
        // With videoIndex -1 from an adapter that has not snapped yet, this queues video 0.
        if (videoIndex + 1 >= 0 && videoIndex + 1 < category.videos.size()) {
            playerFactory.enqueue(category.videos.get(videoIndex + 1), priority);
        }
        if (categoryIndex + 1 < categories.size()) {
            Category nextCategory = categories.get(categoryIndex + 1);
            int nextIndex = categoryAdapter.getPositionFor(nextCategory, true);
            if (nextIndex >= 0 && nextIndex < nextCategory.videos.size()) {
                playerFactory.enqueue(nextCategory.videos.get(nextIndex), priority);
            }
        }
        if (videoIndex - 1 >= 0 && videoIndex - 1 < category.videos.size()) {
            playerFactory.enqueue(category.videos.get(videoIndex - 1), priority);
        }
        if (categoryIndex > 0) {
            Category previousCategory = categories.get(categoryIndex - 1);
            int previousIndex = categoryAdapter.getPositionFor(previousCategory, true);
            if (previousIndex >= 0 && previousIndex < previousCategory.videos.size()) {
                playerFactory.enqueue(previousCategory.videos.get(previousIndex), priority);
            }
        }
    }

    /**
     * Shown only while feedback was neither given nor clicked, closed fewer than 3 times, and at
     * least 4 players have started; e.g. the fourth new player start shows it.
     */
    protected void updateFeedbackLayout() {
        if (feedbackLayout == null) return;
        boolean feedbackVisible = !feedbackGiven
                && !UsageManager.isMenuExamplesFeedbackClicked(this)
                && UsageManager.getMenuExamplesFeedbackClosedCount(this) < 3
                && videoOpenCount >= 4;
        feedbackLayout.setVisibility(feedbackVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setKeepState(boolean state) {
        super.setKeepState(state);
        updatePlaybackState();
    }

    @Override
    protected void setCopyInProgress(boolean inProgress) {
        super.setCopyInProgress(inProgress);
        updatePlaybackState();
    }

    /**
     * Called from onCreate setup, focus changes, keep state and copy progress changes, and the
     * startup flow, so any change in those inputs updates the active page.
     */
    protected void updatePlaybackState() {
        AppLibraryActivity.UserAge userAge = AppLibraryActivity.getUserAge(this);
        // Playback needs a user age, GDPR consent when required, windowFocused, no copy in
        // progress and keepState unset.
        boolean enabled = userAge != null && (!AppLibraryActivity.isGDPRRequired(this) || AppLibraryActivity.isGDPRAccepted(this));
        if (categoryAdapter != null) {
            categoryAdapter.setPlaybackEnabled(enabled && windowFocused && !copyInProgress && !keepState);
        }
    }

    @Override
    protected void runStartupFlow() {
        super.runStartupFlow();
        updatePlaybackState();
    }

    /**
     * When the age and terms dialog is shown an event is sent; otherwise pendingStartAd is set
     * instead.
     */
    @Override
    protected void showStartupDialogs2() {
        if (showAgeTermsDialogIfNecessary()) {
            getVideoLibraryApp().sendEvent("opened_AgeTermsDialog");
        } else {
            pendingStartAd = true;
        }
    }
}

/*
 * A video editor screen that shows short "moment" clips in a grid; tapping a clip scrolls to it
 * and plays it, and tapping the clip already playing opens the video source chooser. The grid
 * items come from base moment names plus the moments of any on-demand feature modules that are
 * already installed. onCreate restores the install flag, creates the SplitInstallManager, requests
 * missing modules and only then builds the list. A registered listener rebuilds the items when an
 * install finishes and unregisters itself on a final status. onStart and onStop resume and pause
 * playback, and onDestroy unregisters the listener and releases the video.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VideoEditorMoments extends VideoEditor {
    /**
     * Never thrown; an instance is only recorded to Crashlytics when a module install asks for
     * user confirmation.
     */
    public static class MomentsInstallConfirmationRequiredException extends RuntimeException {
    }

    /**
     * Bundle key that carries installationInProgress across activity recreation, so a recreated
     * screen does not start a second install.
     */
    protected static final String INSTALLATION_IN_PROGRESS_KEY = "momentsInstallationInProgress";

    protected RecyclerView recyclerView;
    protected MomentsAdapter adapter;

    protected SplitInstallManager splitInstallManager;
    /**
     * Set when startInstall is called and cleared by the listener on INSTALLED,
     * REQUIRES_USER_CONFIRMATION, CANCELED or FAILED.
     */
    protected boolean installationInProgress;
    /**
     * Kept so onDestroy can unregister it if no final status arrived first.
     */
    private SplitInstallStateUpdatedListener installListener;

    @Override
    protected void setupImageView(ImageView imageView) {
        Glide.with(this).asDrawable().load(R.raw.editor_image).into(imageView);
    }

    @Override
    protected void setupAdTextAnimation() {
        // do nothing
    }

    @Override
    protected void setupTitleView() {
        // Do nothing.
    }

    @Override
    protected void setupTitleClicks() {
        // Do nothing.
    }

    @Override
    protected void setupExampleVideo(VideoView videoView) {
        videoView.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.video_editor_moments;
    }

    /**
     * Sizes the preview as fractions of the display read from float dimens, e.g. 0.5 and 0.4 on a
     * 1080x1920 display give 540x768.
     */
    @Override
    protected Point getScreenSize() {
        float relLeft = ResourcesCompat.getFloat(getResources(), R.dimen.moments_screen_rel_width);
        float relTop = ResourcesCompat.getFloat(getResources(), R.dimen.moments_screen_rel_height);

        return new Point((int) (relLeft * getResources().getDisplayMetrics().widthPixels), (int) (relTop * getResources().getDisplayMetrics().heightPixels));
    }

    /**
     * Needs splitInstallManager to be created first. Base moments come first, then on-demand
     * moments in the map's iteration order; modules not yet installed add nothing until the
     * listener rebuilds the list.
     */
    protected List<MomentItem> buildItems() {
        List<MomentItem> items = new ArrayList<>();

        for (String momentName : getBaseModuleNames()) {
            items.add(new MomentItem(this, momentName));
        }

        Map<String, List<String>> onDemandModules = getOnDemandModules();
        for (Map.Entry<String, List<String>> moduleEntry : onDemandModules.entrySet()) {
            if (splitInstallManager.getInstalledModules().contains(moduleEntry.getKey())) {
                for (String momentName : moduleEntry.getValue()) {
                    items.add(new MomentItem(this, momentName));
                }
            }
        }

        return items;
    }

    /**
     * Hook returning moment names that ship with the app; empty here.
     */
    protected List<String> getBaseModuleNames() {
        return new ArrayList<>();
    }

    /**
     * Hook mapping each on-demand module name to the moment names it provides; a LinkedHashMap
     * keeps the grid order stable.
     */
    protected Map<String, List<String>> getOnDemandModules() {
        return new LinkedHashMap<>();
    }

    protected void setupRecyclerView() {
        recyclerView = findViewById(R.id.moments_list);

        float relRecyclerWidth = ResourcesCompat.getFloat(getResources(), R.dimen.moments_list_rel_width);
        // The 0.99 factor leaves a little slack; e.g. a 0.9 fraction on a 1080 px wide display
        // gives 962 px, and the 16:9 item height below becomes 541 px.
        int recyclerWidth = (int) (relRecyclerWidth * 0.99f * getResources().getDisplayMetrics().widthPixels);

        adapter = new MomentsAdapter(getApplicationContext(), buildItems(), new Point(recyclerWidth, (int) (recyclerWidth * 9 / 16f)));
        adapter.setOnMomentClickListener(new MomentsAdapter.OnMomentClickListener() {
            @Override
            public void onMomentClick(MomentItem item) {
                // Identity check: only a second tap on the moment already playing opens the
                // chooser.
                if (item == adapter.getCurrentMoment()) {
                    showVideoSourceChooser();
                } else {
                    adapter.scrollToMoment(item);
                    adapter.playMoment(item);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        GridLayoutManager layoutManager = adapter.createLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // adapter is set to null in onDestroy, so late scroll events are dropped.
                if (adapter != null) {
                    adapter.onScrollEvent(dx, dy);
                }
            }
        });
    }

    /**
     * Builds one request with only the on-demand modules not yet installed; if all are present, no
     * listener is registered and nothing is started.
     */
    protected void requestModuleInstall() {
        int downloadCandidates = 0;
        SplitInstallRequest.Builder requestBuilder = SplitInstallRequest.newBuilder();
        Map<String, List<String>> onDemandModuleMap = getOnDemandModules();
        for (String onDemandModule : onDemandModuleMap.keySet()) {
            if (!splitInstallManager.getInstalledModules().contains(onDemandModule)) {
                requestBuilder.addModule(onDemandModule);
                downloadCandidates++;
            }
        }
        if (downloadCandidates > 0) {
            installListener = new SplitInstallStateUpdatedListener() {
                @Override
                public void onStateUpdate(SplitInstallSessionState state) {
                    if (isFinishing()) {
                        // Activity is finishing, ignore the update
                        return;
                    }

                    // The listener receives updates for every install session, so sessions that
                    // touch none of these modules are skipped.
                    if (!isRelevantUpdate(state)) {
                        return;
                    }

                    boolean shouldStopListening = false;
                    if (state.status() == SplitInstallSessionStatus.INSTALLED) {
                        // Updates can arrive before setupRecyclerView creates the adapter, because
                        // onCreate requests the install first.
                        if (adapter != null) {
                            adapter.setMoments(buildItems());
                        }
                        shouldStopListening = true;
                    } else if (state.status() == SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION) {
                        if (getVideoLibraryApp().isFirebaseCrashlyticsEnabled()) {
                            FirebaseCrashlytics.getInstance().recordException(new MomentsInstallConfirmationRequiredException());
                        }
                        shouldStopListening = true;
                    } else if (state.status() == SplitInstallSessionStatus.CANCELED || state.status() == SplitInstallSessionStatus.FAILED) {
                        shouldStopListening = true;
                    }

                    if (shouldStopListening) {
                        installationInProgress = false;
                        splitInstallManager.unregisterListener(this);
                    }
                }

                // Relevant when the session names at least one on-demand module key; a null or
                // empty name list never matches.
                protected boolean isRelevantUpdate(SplitInstallSessionState state) {
                    List<String> moduleNames = state.moduleNames();
                    if (moduleNames == null || moduleNames.isEmpty()) {
                        return false;
                    }

                    Set<String> installationCandidates = getOnDemandModules().keySet();
                    for (String candidate : installationCandidates) {
                        if (moduleNames.contains(candidate)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
            // The listener is registered even when a restored flag says an install is running, so
            // a recreated screen still hears about the session the previous instance started,
            // while startInstall is skipped to avoid a duplicate request.
            splitInstallManager.registerListener(installListener);
            if (!installationInProgress) {
                splitInstallManager.startInstall(requestBuilder.build());
                installationInProgress = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView hintTextView = findViewById(R.id.moments_hint);
        hintTextView.setText(getString(R.string.moments_hint_start) + " " + getString(R.string.moments_hint_end));

        if (savedInstanceState != null) {
            installationInProgress = savedInstanceState.getBoolean(INSTALLATION_IN_PROGRESS_KEY, false);
        }
        // The manager must exist before requestModuleInstall and setupRecyclerView, both of which
        // query installed modules.
        splitInstallManager = SplitInstallManagerFactory.create(this);

        requestModuleInstall();

        setupRecyclerView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters a listener that has not yet removed itself, so updates stop reaching this
        // destroyed activity.
        if (splitInstallManager != null && installListener != null) {
            splitInstallManager.unregisterListener(installListener);
            installListener = null;
        }

        if (recyclerView != null) {
            // Detaches the adapter from the list before its video is released.
            recyclerView.setAdapter(null);
        }

        if (adapter != null) {
            adapter.releaseVideo();
            adapter = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(INSTALLATION_IN_PROGRESS_KEY, installationInProgress);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (adapter != null) {
            adapter.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (adapter != null) {
            adapter.pause();
        }
    }

    public static class MomentItem {
        private String videoFileName;
        private String imageFileName;

        public final String videoUri;
        public final String imageUri;

        public MomentItem(Context context, String momentName) {
            this.videoFileName = momentName + ".mp4";
            this.imageFileName = momentName + ".jpg";

            String momentsBaseUri = "content://" + context.getApplicationInfo().packageName + ".MomentMedia/";

            this.videoUri = momentsBaseUri + this.videoFileName;
            this.imageUri = momentsBaseUri + this.imageFileName;
        }
    }
}

/*
 * Plays one video, given by URI extras, in an ExoPlayer view with a PlayerControllerView whose
 * transport callbacks are reused as delete, share and app-launch actions. onCreate reads the
 * extras or the restored Save, binds the views, builds the player in setupPlayer and reattaches
 * any static SaveInternalVideoTask still running from an earlier instance. onPause and onResume
 * record and restore the position and play state. When playback ends or the user presses back, a
 * ready interstitial from the list built by createAdManagers may be shown, either after a short
 * countdown dialog or straight away. onAdFinished then either finishes the activity or resets the
 * controls. An optional feedback panel and a banner ad take screen space, and setVideoAreaOffset
 * shrinks the video area to make room.
 */
package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.arch.core.util.Function;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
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
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoListener;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.EventLoggingAdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.ShareHelper;
import com.mobile.bizo.key.CopyVideoOutcome;
import com.mobile.bizo.key.TaskCallback;
import com.mobile.bizo.key.TaskProgressManager;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;
import com.mobile.bizo.widget.TextSizeSynchronizer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the PlayerControl for controllerView, which reads position and duration from it and
 * sends play, pause and seek requests back to the single exoPlayer.
 */
public class VideoPlayer extends BaseActivity implements PlayerControllerView.PlayerControl {
    public static final String RECHOOSING_KEY = "frame_rechoosing";
    protected static final String YOUTUBE_PACKAGE = "com.google.android.youtube";
    /**
     * Incremented on each fresh start of the player, kept across state restores.
     */
    protected static int playerInstanceCount = -1;

    /**
     * Static so that a running save outlives activity recreation; while it is non-null, no second
     * save starts and the pro dialog counts as not closed. It is cleared in the task callback when
     * the save finishes.
     */
    protected static SaveInternalVideoTask saveTask = null;

    protected enum FeedbackType {
        GOOD, NEUTRAL, BAD
    }

    /**
     * Serialized into the instance-state bundle under SAVE_STATE_KEY by onSaveInstanceState and
     * read back field by field in onCreate.
     */
    private static class Save implements Serializable {
        private static final long serialVersionUID = 1L;

        private boolean isMoviePlaying;
        private int moviePosition;
        /**
         * Holds playerInstanceCount, so a restore keeps the counter instead of incrementing it.
         */
        private int entries;
        private boolean adShowed;
        private String lastPlayerAppPackage;
        private boolean controllerShowing;
        private boolean controllerMoreOpened;
        private boolean feedbackClosed;
    }

    /**
     * Intent extra keys written by fillIntent and read back in onCreate; callers should build
     * intents through createIntent or fillIntent so the keys match.
     */
    private final static String VIDEO_URI_EXTRA = "videoUri";
    private final static String THUMB_PATH_EXTRA = "thumbPath";
    private final static String INTERNAL_VIDEO_EXTRA = "internalVideo";
    private final static String FROM_GALLERY_EXTRA = "fromGallery";
    protected final static String SAVE_STATE_KEY = "videoPlayerSave";

    /**
     * Ids for the legacy showDialog mechanism; onCreateDialog builds each one, and onPrepareDialog
     * rewires the positive button of DIALOG_APP_NOT_FOUND.
     */
    protected final static int DIALOG_INFO = 914;
    protected final static int DIALOG_DELETE_CONFIRM = 915;
    protected final static int DIALOG_APP_NOT_FOUND = 916;

    /**
     * Request codes checked in onActivityResult; only REQUEST_SEND_VIDEO gets special handling
     * there, for internal videos.
     */
    protected final static int REQUEST_SEND_VIDEO = 297;
    protected final static int REQUEST_APP_INSTALL = 298;
    protected final static int REQUEST_SHARE_YOUTUBE = 317;

    protected final static int REQUEST_CODE_DEFAULT = 2;

    protected ViewGroup topContainer;
    protected ViewGroup videoContainer;

    protected FrameLayout controllerAnchor;

    protected TextFitButton playButton;
    protected TextFitButton shareButton;

    protected ViewGroup saveContainer;
    protected TextFitButton saveButton;

    protected View placeholderView;

    protected AlertDialog progressDialog;

    protected ViewGroup feedbackContainer;
    protected TextView feedbackHint;
    protected ViewGroup goodButton, neutralButton, badButton;
    protected TextFitTextView neutralLabel, badLabel, goodLabel;
    protected TextView feedbackMessage;
    protected Button feedbackActionButton;
    protected ImageView feedbackCloseButton;
    /**
     * Set when the close icon is pressed; saved and restored, and isFeedbackEnabled returns false
     * while it is set, so the panel stays hidden after rotation.
     */
    protected boolean feedbackClosed;

    protected AdView bannerAdView;

    /**
     * Drives the once-per-second poll that preloads interstitials near the end of the video.
     */
    protected Handler handler2;

    protected PlayerControllerView controllerView;

    protected PlayerView playerView;
    protected SimpleExoPlayer exoPlayer;
    protected Uri videoUri;
    protected ViewGroup toolbarContainer;
    protected String thumbPath;
    protected boolean internalVideo;
    protected boolean fromGallery;
    // for saving instance state
    protected boolean wasMoviePlaying;
    /**
     * Position in ms taken in onPause and used for seeking in onResume; it is 0 when playback had
     * ended.
     */
    protected int moviePosition;
    /**
     * True once an interstitial has been shown; canShowAd then blocks any further ad for this
     * instance and any restored copy.
     */
    protected boolean adShowed;
    protected ViewGroup adContainer;
    /**
     * Set when the player reaches the ended state and cleared by seekTo and start; while set,
     * getCurrentPosition reports the full duration and isPlaying reports false.
     */
    protected boolean playbackEnded;
    /**
     * Set on any player error and never cleared, which keeps ads off for the rest of this
     * instance.
     */
    protected boolean playerError;
    protected List<AbstractAdManager> adManagers = new ArrayList<>();
    /**
     * Orientation put back by restoreOrientation after the countdown; lockOrientation fills it
     * with the orientation declared for FrameChooser, not the current one.
     */
    protected int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Package of the app last launched with the video; onActivityResult clears that app's video
     * cache and resets this to null, and the not-found dialog relaunches it.
     */
    protected String lastPlayerAppPackage;
    protected TaskProgressManager taskRunner;

    /**
     * Builds an explicit intent for the given player subclass with all four extras set;
     * fromGallery is false here.
     */
    public static Intent createIntent(Context context, Class<? extends VideoPlayer> playerClass, Uri videoUri, boolean internalVideo, String thumbPath) {
        Intent intent = new Intent(context, playerClass);
        fillIntent(intent, videoUri, internalVideo, thumbPath);
        return intent;
    }

    public static void fillIntent(Intent intent, Uri videoUri, boolean internalVideo, String thumbPath) {
        fillIntent(intent, videoUri, internalVideo, thumbPath, false);
    }

    /**
     * Writes the extras onCreate reads; fromGallery selects the gallery ad placements in
     * createAdManagers and tryShowAdBeforeExit.
     */
    public static void fillIntent(Intent intent, Uri videoUri, boolean internalVideo, String thumbPath, boolean fromGallery) {
        intent.putExtra(VIDEO_URI_EXTRA, videoUri);
        intent.putExtra(THUMB_PATH_EXTRA, thumbPath);
        intent.putExtra(INTERNAL_VIDEO_EXTRA, internalVideo);
        intent.putExtra(FROM_GALLERY_EXTRA, fromGallery);
    }

    // ACTIVITY SETUP AND LIFECYCLE

    @Override
    public boolean isProDialogClosed() {
        // A running save or a visible countdown dialog counts as an open dialog, so callers see it
        // as not closed.
        if (saveTask != null)
            return false;
        if (progressDialog != null && progressDialog.isShowing())
            return false;

        // When the base dialog is closed, playback is stopped and wasMoviePlaying cleared, so the
        // next onResume does not restart the video.
        boolean result = super.isProDialogClosed();
        if (result) {
            wasMoviePlaying = false;
            pause();
        }
        return result;
    }

    /**
     * Reads the screenOrientation declared for FrameChooser in the manifest; if the activity
     * cannot be found, UNSPECIFIED is returned, which lets the system choose.
     */
    protected int getFrameChooserOrientation() {
        // try to detect FrameChooser current orientation
        try {
            ComponentName cn = new ComponentName(VideoPlayer.this, FrameChooser.class);
            ActivityInfo info;
            info = getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
            return info.screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    @Override
    protected void refreshBillingState() {
        // Rebuilds the ad manager list before the base refresh runs, so billing changes, such as
        // becoming full version, are seen by the new managers.
        adManagers = createAdManagers();
        super.refreshBillingState();
    }

    protected String getShareText() {
        return getString(R.string.player_share_text);
    }

    protected void openMarketPage(String packageName) {
        // Opens the store page for the package; if no app can handle the market URI, nothing
        // happens.
        Uri uri = Uri.parse("market://details?id="+packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {}
    }

    protected void dismissProgressDialog() {
        // Any failure while dismissing is swallowed, so this can be called from onDestroy and from
        // ad callbacks without extra checks.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
        }
    }

    protected void setupFeedbackViews() {
        feedbackContainer = (ViewGroup) findViewById(R.id.player_feedback_container);
        if(feedbackContainer == null) {
            return;
        }

        // Shown only when remote config turns feedback on, the user has not pressed a feedback
        // action before and the video is not an internal one.
        boolean feedbackVisible = isFeedbackEnabled() && !UsageManager.isPlayerFeedbackClicked(this) && !internalVideo;

        feedbackContainer.setVisibility(feedbackVisible ? View.VISIBLE : View.GONE);
        // Reserves the smaller of half the screen height and 71% of the width, e.g. on a 1080x1920
        // screen min(960, 766.8) gives 766 px taken from the video area.
        setVideoAreaOffset(feedbackVisible ? (int) Math.min(0.5f * getResources().getDisplayMetrics().heightPixels, 0.71f * getResources().getDisplayMetrics().widthPixels) : 0);

        if (!feedbackVisible) {
            return;
        }

        feedbackHint = (TextView) findViewById(R.id.player_feedback_hint);
        badButton = (ViewGroup) findViewById(R.id.player_feedback_bad);
        neutralButton = (ViewGroup) findViewById(R.id.player_feedback_neutral);
        goodButton = (ViewGroup) findViewById(R.id.player_feedback_good);
        goodLabel = (TextFitTextView) findViewById(R.id.player_feedback_good_label);
        badLabel = (TextFitTextView) findViewById(R.id.player_feedback_bad_label);
        neutralLabel = (TextFitTextView) findViewById(R.id.player_feedback_neutral_label);
        feedbackMessage = (TextView) findViewById(R.id.player_feedback_message);
        feedbackActionButton = (Button) findViewById(R.id.player_feedback_action);
        feedbackCloseButton = (ImageView) findViewById(R.id.player_feedback_close);

        // Gives the three labels one common text size so the rating buttons look alike.
        new TextSizeSynchronizer().synchronize(goodLabel, badLabel, neutralLabel);

        goodButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFeedback(FeedbackType.GOOD);
            }
        });
        neutralButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFeedback(FeedbackType.NEUTRAL);
            }
        });
        badButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFeedback(FeedbackType.BAD);
            }
        });
        feedbackCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing hides the panel and gives its space back to the video; feedbackClosed
                // keeps it closed across state restores but does not mark feedback as clicked.
                feedbackClosed = true;
                feedbackContainer.setVisibility(View.GONE);
                setVideoAreaOffset(0);
            }
        });
    }

    protected boolean isFeedbackEnabled() {
        // All three conditions must hold; the remote flag defaults to false, so feedback stays off
        // when the value is missing.
        return getVideoLibraryApp().isFirebaseRemoteConfigEnabled() && !feedbackClosed && (boolean) FirebaseHelper.getFCMBoolean(VideoPlayer.this, "player_feedback_enabled", false);
    }

    @Override
    protected void initViews() {
    }

    protected void initPlayer() {
        setupPlayer(false, false);
    }

    /**
     * showControls and openMore come from the saved controller state; they are applied only once
     * the player first becomes ready, because the controller is wired up at that point.
     */
    protected void setupPlayer(final boolean showControls, final boolean openMore) {
        playerView = (PlayerView) findViewById(R.id.player_view);

        // create a simple player
        exoPlayer = new SimpleExoPlayer.Builder(this).build();
        // Each reported video size change resizes the PlayerView through fitVideoToView, keeping
        // the aspect ratio.
        exoPlayer.addVideoListener(new VideoListener() {
            @Override
            public void onRenderedFirstFrame() {
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                VideoPlayer.this.fitVideoToView(width, height);
            }
        });
        // The listener holds its own started and ended flags, so the controller is wired once and
        // the end-of-video handling runs once per time the end is reached.
        exoPlayer.addListener(new Player.EventListener() {
            // Guards the one-time setup on the first READY state; later READY states after seeks
            // skip it.
            boolean started = false;
            boolean ended = false;

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {}

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // 3 = ready, 4 = ended
                if (playbackState == 3 && !started) {
                    // The controller is attached only after the first frame is ready, so
                    // getDuration is known by the time it first queries the player.
                    controllerView.setMediaPlayer(VideoPlayer.this);
                    controllerView.setAnchorView(controllerAnchor);
                    setGoProView(controllerView.getGoProButton());
                    if(openMore) {
                        controllerView.setMoreOpened(true);
                    }
                    if(showControls) {
                        controllerView.show();
                    }
                    // preload AdMob ads near the end of the video
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            // Stops the poll once the activity is going away, so no ad loads after
                            // finish.
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            // Loads AdMob managers once the position is within 8 s of the end;
                            // e.g. for a 30000 ms video the load happens at the first poll at
                            // 22000 ms or later, otherwise the check repeats every second.
                            if (getCurrentPosition() + 8000 >= getDuration()) {
                                for (IAdManager adManager : adManagers) {
                                    if (adManager instanceof AdManager) {
                                        adManager.loadAd();
                                    }
                                }
                            } else {
                                handler2.postDelayed(this, 1000);
                            }
                        }
                    });
                    started = true;
                }
                // Returning to READY, for example after seeking back from the end, re-arms the end
                // handling.
                if (playbackState == 3) {
                    ended = false;
                }
                // The ended guard stops repeated ENDED callbacks from firing onPlaybackEnded, and
                // so the countdown, more than once.
                if (playbackState == 4 && !ended) {
                    ended = true;
                    pause();
                    playbackEnded = true;
                    controllerView.showForTimeout(0);
                    onPlaybackEnded();
                }

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The error only blocks ads through canShowAd; playback state is not touched here.
                playerError = true;
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        // Plays the URI as a single progressive file; the data source factory resolves content,
        // file and other schemes.
        DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(this,"-");
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(videoUri);
        // Repeat mode 0 is off, so the player reaches ENDED instead of looping, which the end
        // handling above depends on.
        exoPlayer.setRepeatMode(0);
        // Seeks snap to the nearest sync frame, trading exact position for faster seeks.
        exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);

        // Preparing before attaching the view starts loading right away; playWhenReady is left off
        // until start is called.
        exoPlayer.prepare(mediaSource);
        playerView.setPlayer(exoPlayer);
    }

    protected String getShareTitle() {
        return "";
    }

    /**
     * The leave ad is off unless remote config is enabled and its flag is true; when on, ads are
     * shown on back instead of after playback ends.
     */
    protected boolean shouldShowLeaveAd() {
        if (!getVideoLibraryApp().isFirebaseRemoteConfigEnabled()) {
            return false;
        }
        return (boolean) FirebaseHelper.getFCMBoolean(this, "player_ad_on_exit", false);
    }

    /**
     * No ad once one has been shown, after a player error, or for full-version users.
     */
    protected boolean canShowAd() {
        return !adShowed && !playerError && !UsageManager.isFullVersion(this);
    }

    protected boolean shouldShowAppButtons() {
        return true;
    }

    protected boolean canShowFeedbackRating() {
        return true;
    }

    protected boolean isFrameChooserEnabled() {
        return false;
    }

    /**
     * True as soon as any manager reports a loaded ad; the order of the list does not matter here.
     */
    protected boolean hasReadyAd() {
        for (AbstractAdManager adManager : adManagers) {
            if (adManager.isAdReady()) {
                return true;
            }
        }
        return false;
    }

    protected boolean isYoutubeInstalled() {
        try {
            getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * A null app does nothing and returns false. Otherwise playback pauses and the package is
     * remembered so onActivityResult can clear the cache for it.
     */
    protected boolean launchPlayerApp(PlayerControllerView.PlayerApp pa) {
        if (pa == null) {
            return false;
        }

        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }

        lastPlayerAppPackage = pa.packageName;
        // If the app is missing, the not-found dialog is shown and true is still returned, because
        // the request was handled.
        if(AppVideoCache.isAppInstalled(this, pa.packageName)) {
            return AppVideoCache.launchApp(this, pa.packageName, videoUri, REQUEST_APP_INSTALL);
        } else {
            showDialog(DIALOG_APP_NOT_FOUND);
            return true;
        }
    }

    /**
     * Locks the current orientation while the countdown dialog is shown, so a rotation cannot
     * recreate the activity mid-countdown; it returns true in every case.
     */
    protected boolean lockOrientation() {
        savedOrientation = getFrameChooserOrientation();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        return true;
    }

    /**
     * Ad callbacks may arrive off the main thread, so all view work is posted to the UI thread.
     */
    protected void onAdFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With the leave ad configured, the ad was shown on back, so closing it ends the
                // activity.
                if (!isFinishing() && shouldShowLeaveAd()) {
                    finish();
                } else if (!isFinishing()) {
                    if(controllerView != null) {
                        try {
                            // Resets the controller to its visible end state and dismisses the
                            // countdown dialog; a NullPointerException from views already torn
                            // down is ignored.
                            controllerView.hide();
                            controllerView.showForTimeout(0);
                            setControlsVisible(false);
                            dismissProgressDialog();
                        } catch (NullPointerException e) {
                            // ignore
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops playback first so the file is no longer in use, then tries a direct file delete and
     * falls back to the content resolver.
     */
    protected void deleteVideo() {
        if (exoPlayer != null) {
            exoPlayer.stop(false);
        }

        boolean success = false;
        String path = null;

        try {
            // Resolves the URI to a file path; an empty path skips the direct delete and goes to
            // the resolver fallback.
            path = FileHelper.getPathFromUri(this, videoUri);
            if (!TextUtils.isEmpty(path)) {
                File f = new File(path);
                success = f.delete();
            }

            if (success) {
                // Try to scan file
                try {
                    // Rescans the deleted path so the media store drops its entry; scan failures
                    // are ignored because the file itself is already gone.
                    MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"video/*"}, null);
                } catch (Exception ex) {
                    // ignore
                }
            }
        } catch (Exception e) {
        }

        if (!success) {
            // Fall back to delete using content provider
            try {
                // Succeeds only if exactly one row was deleted; 0 rows or more than one count as
                // failure.
                success = getContentResolver().delete(videoUri, null, null) == 1;
            } catch (RuntimeException e) {
                // A runtime failure from the resolver closes the player with a delete-failed toast
                // instead of leaving it on a broken video.
                finish();
                Toast.makeText(getApplicationContext(), R.string.delete_failed, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // When both attempts fail without throwing, the activity stays open and nothing is shown.
        if (success) {
            getActivityLogger().log("VideoPlayer videoDeleted, uri=" + videoUri);

            controllerView.hide();

            // The thumbnail is removed only after the video itself was deleted; an empty thumbPath
            // skips it.
            File thumbFile = TextUtils.isEmpty(thumbPath) ? null : new File(thumbPath);
            if (thumbFile != null) {
                thumbFile.delete();
            }

            finish();
        }
    }

    /**
     * Fills the panel's message and action for the chosen rating and logs it. The user is marked
     * as having given feedback only when they press the action button, which hides the panel on
     * later launches.
     */
    protected void handleFeedback(final FeedbackType feedback) {
        View.OnClickListener clickListenerMail = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getVideoLibraryApp().getContactEmail() });
                intent.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(getApplicationInfo().labelRes) + "] " + getString(R.string.feedback_email_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_email_text));

                try {
                    startActivity(Intent.createChooser(intent, "Send e-mail..."));
                } catch (ActivityNotFoundException e) {
                }

                // Marks feedback as done and logs an event such as "feedback_rate_BAD", whether or
                // not a mail app was found.
                UsageManager.setPlayerFeedbackClicked(getApplicationContext(), true);
                getVideoLibraryApp().sendEvent("feedback_rate_" + feedback.name());
            }
        };

        // GOOD leads to the rating flow, while BAD and NEUTRAL share the mail listener and differ
        // only in their texts.
        if (feedback == FeedbackType.GOOD) {
            feedbackMessage.setText(R.string.feedback_good_message);
            feedbackActionButton.setText(R.string.feedback_rate_button);
            feedbackActionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateApp(null);
                    UsageManager.setPlayerFeedbackClicked(getApplicationContext(), true);
                    getVideoLibraryApp().sendEvent("feedback_rate_" + feedback.name());
                }
            });
        } else if (feedback == FeedbackType.BAD){
            feedbackMessage.setText(R.string.feedback_bad_message);
            feedbackActionButton.setText(R.string.feedback_bad_button);
            feedbackActionButton.setOnClickListener(clickListenerMail);
        } else {
            feedbackMessage.setText(R.string.feedback_neutral_message);
            feedbackActionButton.setText(R.string.feedback_neutral_button);
            feedbackActionButton.setOnClickListener(clickListenerMail);
        }

        // Logged on every tap of a rating button, e.g. "feedback_NEUTRAL"; a user who taps twice
        // logs twice.
        getVideoLibraryApp().sendEvent("feedback_" + feedback.name());

        // When rating is not allowed to branch, the action becomes the rating flow for every
        // choice, overriding the mail action set above.
        if (!canShowFeedbackRating()) {
            feedbackActionButton.setText(R.string.feedback_rate_button);
            feedbackActionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateApp(null);
                    UsageManager.setPlayerFeedbackClicked(getApplicationContext(), true);
                    getVideoLibraryApp().sendEvent("feedback_rate_" + feedback.name());
                }
            });
        }
        feedbackHint.setVisibility(View.GONE);
        goodButton.setSelected(feedback == FeedbackType.GOOD);
        badButton.setSelected(feedback == FeedbackType.BAD);
        neutralButton.setSelected(feedback == FeedbackType.NEUTRAL);
        // The startup helper's rating prompt runs only if it has finished preparing; otherwise the
        // tap just updates the panel.
        if(startupHelper.isPrepared()) {
            startupHelper.launchRating(this);
        }
    }

    /**
     * Called once per end of the video from the player listener; it leaves the controller visible
     * so the user can replay or share.
     */
    protected void onPlaybackEnded() {
        controllerView.showForTimeout(0);
        setControlsVisible(false);
        // The countdown is skipped while another dialog is showing, when no ad is allowed or
        // ready, or when the leave ad will be used on back instead.
        if (((progressDialog == null) || !progressDialog.isShowing()) && canShowAd() && hasReadyAd() && !shouldShowLeaveAd()) {
            showCountdownDialog();
        }
    }

    /**
     * Starts at most one save across instances, via the static saveTask, and only for internal
     * videos with a resolvable path; taskRunner reports the result to the callback set up in
     * onCreate.
     */
    protected void startSaveInternalVideo() {
        if(saveTask == null && internalVideo) {
            String filePath = FileHelper.getPathFromUri(this, videoUri);
            if (!TextUtils.isEmpty(filePath)) {
                saveTask = new SaveInternalVideoTask(VideoPlayer.this, getString(R.string.saving_video), filePath);
                taskRunner.execute(saveTask);
            }
        }
    }

    /**
     * Both app buttons are shown only for non-internal videos when the subclass allows them;
     * INVISIBLE keeps their layout space.
     */
    protected void updateAppButtons() {
        if (controllerView != null) {
            controllerView.setApp0Visibility(!internalVideo && shouldShowAppButtons() ? View.VISIBLE : View.INVISIBLE);
            controllerView.setApp1Visibility(internalVideo || !shouldShowAppButtons() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void rewind() {
        // The rewind control is used as delete: playback pauses and the confirmation dialog runs
        // deleteVideo on "yes".
        pause();
        // Rewind - Action Delete
        showDialog(DIALOG_DELETE_CONFIRM);
    }

    /**
     * Generic share with a system chooser; the URI passed to the intent comes from shareVideoWith.
     */
    protected void shareVideo(final String mimeType) {
        shareVideoWith(mimeType, new Function<Uri, Intent>() {
            @Override
            public Intent apply(Uri uri) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, getShareText());
                return Intent.createChooser(intent, getString(R.string.share_chooser_title));
            }
        });
    }

    /**
     * The fast-forward control is used as the generic share action.
     */
    @Override
    public void fastForward() {
        shareVideo("video/*");
    }

    /**
     * The converter turns the final URI into the intent to launch; returning null cancels the
     * launch, which the app-specific shares use when the target app is missing.
     */
    protected void shareVideoWith(final String mimeType, final Function<Uri, Intent> converter) {
        String filePath = FileHelper.getPathFromUri(this, videoUri);
        if (!TextUtils.isEmpty(filePath)) {
            // Scanning first gives a media-store URI that other apps can read; the launch happens
            // in the scan callback, so it is delayed until the scan completes.
            MediaScannerConnection.scanFile(this, new String[] { filePath }, new String[]{mimeType}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String filePath, Uri uri) {
                    if (uri == null) {
                        // When the scan returns no URI, a FileProvider URI under
                        // "<package>.shareprovider" is used; that authority must match the
                        // provider declared in the manifest.
                        uri = FileProvider.getUriForFile(VideoPlayer.this, getPackageName() + ".shareprovider", new File(filePath));
                    }
                    Intent intent = converter.apply(uri);
                    if (intent != null) {
                        startActivityForResult(intent, REQUEST_SEND_VIDEO);
                    }
                }
            });
        } else {
            // Without a file path, for example for a content URI that does not resolve to a path,
            // the original URI is shared as is.
            Intent intent = converter.apply(videoUri);
            if (intent != null) {
                startActivityForResult(intent, REQUEST_SEND_VIDEO);
            }
        }
    }

    @Override
    public void skipPrevious() {
        shareVideoWith("video/*", new Function<Uri, Intent>() {
            @Override
            public Intent apply(Uri uri) {
                Intent intent = ShareHelper.getShareToYoutube(getApplicationContext(), uri, getShareText(), null);
                // A null intent means the target app cannot take the video, so its store page
                // opens and the share is skipped.
                if(intent == null) {
                    openMarketPage(YOUTUBE_PACKAGE);
                }
                return intent;
            }
        });
    }

    /**
     * Targets the YouTube package directly instead of a chooser, and launches only if some
     * activity can resolve the intent, so nothing happens when it is absent.
     */
    protected void shareToYoutube() {
        Function<Uri, Intent> converter = new Function<Uri, Intent>() {
            @Override
            public Intent apply(Uri uri) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/*");
                intent.setPackage(YOUTUBE_PACKAGE);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TITLE, getShareTitle());
                intent.putExtra(Intent.EXTRA_SUBJECT, getShareTitle() + "  " + getString(R.string.player_share_text));
                intent.putExtra(Intent.EXTRA_TEXT, getShareTitle());
                return intent;
            }
        };

        String filePath = FileHelper.getPathFromUri(this, videoUri);
        // Only internal videos are scanned here; other videos are shared by their original URI.
        if (internalVideo && !TextUtils.isEmpty(filePath)) {
            MediaScannerConnection.scanFile(this, new String[]{filePath}, new String[]{ "video/*" }, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String filePath, Uri uri) {
                    if(uri == null) {
                        // Falls back to a plain file URI, unlike shareVideoWith, which uses the
                        // FileProvider.
                        uri = Uri.fromFile(new File(filePath));
                    }
                    Intent intent = converter.apply(uri);
                    if (ShareHelper.canResolveActivity(VideoPlayer.this, intent)) {
                        startActivityForResult(intent, REQUEST_SHARE_YOUTUBE);
                    }
                }
            });
        } else {
            Intent intent = converter.apply(videoUri);
            if (ShareHelper.canResolveActivity(this, intent)) {
                startActivityForResult(intent, REQUEST_SHARE_YOUTUBE);
            }
        }
    }

    /**
     * The step-forward control is used as another app-specific share; the store page opens if the
     * helper returns no intent.
     */
    @Override
    public void stepForward() {
        shareVideoWith("video/*", new Function<Uri, Intent>() {
            @Override
            public Intent apply(Uri uri) {
                Intent intent = ShareHelper.getShareToInstagram(getApplicationContext(), uri, null, getShareText(), "video/*");
                if(intent == null) {
                    openMarketPage("com.instagram.android");
                }
                return intent;
            }
        });
    }

    /**
     * Shows the first available ad in list order, so the order from createAdManagers decides which
     * network is tried first.
     */
    protected boolean tryShowAdBeforeExit() {
        if (canShowAd()) {
            // The placement name used for event logging depends on whether the player was opened
            // from the gallery.
            String placement = fromGallery ? "playerGallery" : "playerSave";
            adShowed = AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(getApplicationContext(), placement) {
                @Override
                public void onAdClosed(IAdManager manager) {
                    super.onAdClosed(manager);
                    onAdFinished();
                }

            }, adManagers.toArray(new AbstractAdManager[0]));
            // A false result tells callers no ad was shown, so they must continue, for example by
            // finishing or resetting controls.
            return adShowed;
        }
        return false;
    }

    /**
     * Shows a non-cancelable counter dialog, then tries an ad and restores orientation. The dialog
     * is stored in progressDialog, which blocks onPlaybackEnded and isProDialogClosed until
     * onAdFinished dismisses it.
     */
    protected void showCountdownDialog() {
        // Single-element array so the Runnable can change the count; ticks are 0.5 s.
        final Float[] seconds = new Float[]{1.5f};

        // Orientation stays locked until the countdown ends, so a rotation cannot recreate the
        // activity and lose the dialog.
        lockOrientation();

        final TextView counterView = new TextView(this);
        counterView.setText(String.valueOf(Math.round(seconds[0])));
        counterView.setTextColor(Color.WHITE);
        counterView.setGravity(Gravity.CENTER);
        // Text size is 10% of the shorter screen side, e.g. 108 px on a 1080x1920 screen.
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.10f * Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));

        // setCancelable(false) means only onAdFinished closes this dialog, through
        // dismissProgressDialog.
        progressDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.ad_countdown_title)).setView(counterView).setCancelable(false).show();

        final Handler counterHandler = new Handler();

        counterHandler.post(new Runnable() {
            public void run() {
                if(!isFinishing() && !isDestroyed()) {
                    counterView.setText(String.valueOf(Math.round(seconds[0])));

                    // Trace: the values 1.5, 1.0, 0.5, 0.0 and -0.5 display 2, 1, 1, 0 and 0, and
                    // the ad is tried on the fifth tick, about 2 s after the start.
                    if (seconds[0] < 0) {
                        if (!tryShowAdBeforeExit()) {
                            onAdFinished();
                        } else {
                            // If an ad did show, onAdFinished also runs after 2 s as a fallback,
                            // in case the ad's close callback does not come.
                            counterHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onAdFinished();
                                }
                            }, 2000);
                        }
                        // Runs once the countdown is done, whether or not an ad was shown.
                        restoreOrientation();
                    } else {
                        counterHandler.postDelayed(this, 500);
                    }
                    // Decremented after the check, so the displayed value and the test use the
                    // same count.
                    seconds[0] = seconds[0] - 0.5f;
                }
            }
        });
    }

    /**
     * Puts back the orientation saved by lockOrientation, which is FrameChooser's declared one.
     */
    protected void restoreOrientation() {
        setRequestedOrientation(savedOrientation);
    }

    /**
     * The step-back control is used as another app-specific share; the store page opens when the
     * helper returns no intent.
     */
    @Override
    public void stepBack() {
        shareVideoWith("video/*", new Function<Uri, Intent>() {
            @Override
            public Intent apply(Uri uri) {
                Intent intent = ShareHelper.getShareToFacebook(getApplicationContext(), uri, null, getShareText(), "video/*");
                if(intent == null) {
                    openMarketPage("com.facebook.katana");
                }
                return intent;
            }
        });
    }

    @Override
    public int getCurrentPosition() {
        // After the end, reporting the duration keeps the controller's progress bar at full
        // instead of at the player's last position.
        if (playbackEnded)
            return getDuration();
        return (int) exoPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return (int) exoPlayer.getDuration();
    }

    protected void updateSaveButtonVisibility() {
        if (saveContainer != null) {
            saveContainer.setVisibility(internalVideo ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void launchFirstApp(PlayerControllerView.PlayerApp pa) {
        launchPlayerApp(pa);
    }

    @Override
    public void launchSecondApp(PlayerControllerView.PlayerApp pa) {
        launchPlayerApp(pa);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Reports the requested play state rather than actual rendering, so buffering still counts as
     * playing.
     */
    @Override
    public boolean isPlaying() {
        if (playbackEnded)
            return false;
        return exoPlayer.getPlayWhenReady();
    }

    /**
     * Pausing shows the large play button through setControlsVisible(false).
     */
    @Override
    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }

        setControlsVisible(false);
    }

    @Override
    public void seekTo(int pos) {
        // Any seek leaves the ended state, so position and play state come from the player again.
        playbackEnded = false;
        exoPlayer.seekTo(pos);
    }

    /**
     * If the player already ended, it restarts from 0; otherwise it resumes from the current
     * position.
     */
    @Override
    public void start() {
        playbackEnded = false;
        // 4 = ended
        if (exoPlayer.getPlaybackState() == 4)
            exoPlayer.seekTo(0);
        exoPlayer.setPlayWhenReady(true);

        controllerView.show();
        setControlsVisible(true);
    }

    /**
     * The skip-next control is used as another app-specific share; the store page opens when the
     * helper returns no intent.
     */
    @Override
    public void skipNext() {
        shareVideoWith("video/*", new Function<Uri, Intent>() {
            @Override
            public Intent apply(Uri uri) {
                Intent intent = ShareHelper.getShareToTikTok(getApplicationContext(), uri);
                if(intent == null) {
                    openMarketPage("com.zhiliaoapp.musically");
                }
                return intent;
            }
        });
    }

    /**
     * Hides the play button while playing and shows it when paused; the share button stays GONE in
     * both states.
     */
    protected void setControlsVisible(boolean visible) {
        if (playButton != null && shareButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shrinks the video container by offset from the full screen height and adjusts the result
     * container's weight to match.
     */
    protected void setVideoAreaOffset(int offset) {
        ViewGroup.LayoutParams videoParams = videoContainer.getLayoutParams();
        videoParams.height = getResources().getDisplayMetrics().heightPixels - offset;

        videoContainer.setLayoutParams(videoParams);

        final LinearLayout resultContainer = (LinearLayout) findViewById(R.id.player_result_container);

        if (resultContainer != null ) {
            LinearLayout.LayoutParams resultParams = (LinearLayout.LayoutParams) resultContainer.getLayoutParams();
            // Weight is 120 scaled by full height over the remaining height; e.g. 120*1920/1154
            // gives about 199.7, and with an offset of 0 it stays 120.
            resultParams.weight = 120.0f * getResources().getDisplayMetrics().heightPixels / (getResources().getDisplayMetrics().heightPixels - offset);
            resultContainer.setLayoutParams(resultParams);
        }
    }

    /**
     * Every result returns here; after sharing an internal video a toast gives the share info
     * text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SEND_VIDEO && internalVideo) {
            Toast.makeText(this, R.string.internal_video_share_info, Toast.LENGTH_LONG).show();
        }

        // Clears the cache for the app launched by launchPlayerApp, whatever the request code.
        if(lastPlayerAppPackage != null) {
            AppVideoCache.clear(this, lastPlayerAppPackage);
            lastPlayerAppPackage = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With the leave ad configured, back only closes the screen when no ad was shown; otherwise
     * onAdFinished finishes the activity after the ad.
     */
    @Override
    public void onBackPressed() {
        boolean result = true;
         if (shouldShowLeaveAd()) {
             result = !tryShowAdBeforeExit();
         }

        if (result) {
            super.onBackPressed();
            exoPlayer.release();
        }
    }

    /**
     * Order matters: the layout and containers are bound before super.onCreate, the player is
     * built before the save task reattaches, and the banner is added last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and containers are set before super.onCreate, so they are already non-null
        // while the base class sets up.
        setContentView(R.layout.video_player);
        topContainer = (ViewGroup) findViewById(R.id.player_top_container);
        videoContainer = (ViewGroup) findViewById(R.id.player_video_container);
        controllerAnchor = (FrameLayout) findViewById(R.id.player_controller_anchor);
        toolbarContainer = (ViewGroup) findViewById(R.id.player_toolbar_container);
        adContainer = (ViewGroup) findViewById(R.id.player_ad_container);
        super.onCreate(savedInstanceState);
        handler2 = new Handler();

        // init
        Bundle extras = getIntent().getExtras();
        videoUri = extras.getParcelable(VIDEO_URI_EXTRA);
        thumbPath = extras.getString(THUMB_PATH_EXTRA);
        internalVideo = extras.getBoolean(INTERNAL_VIDEO_EXTRA, false);
        fromGallery = extras.getBoolean(FROM_GALLERY_EXTRA, false);

        boolean showControls = false;
        boolean openMore = false;
        // A restore takes every value from the Save; a fresh start resets position and ad state
        // and increments playerInstanceCount.
        if (savedInstanceState != null) {
            Save save = (Save) savedInstanceState.getSerializable(SAVE_STATE_KEY);
            wasMoviePlaying = save.isMoviePlaying;
            moviePosition = save.moviePosition;
            playerInstanceCount = save.entries;
            adShowed = save.adShowed;
            lastPlayerAppPackage = save.lastPlayerAppPackage;
            showControls = save.controllerShowing;
            openMore = save.controllerMoreOpened;
            feedbackClosed = save.feedbackClosed;
        } else {
            // On a fresh start the video autoplays only when no save task from an earlier instance
            // is still running.
            wasMoviePlaying = (saveTask == null);
            moviePosition = 0;
            // The counter starts at -1, so the first fresh start makes it 0.
            playerInstanceCount++;
            adShowed = false;
        }

        playButton = (TextFitButton) findViewById(R.id.player_play_button);
        if (playButton != null) {
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoPlayer.this.start();
                }
            });
        }

        shareButton = (TextFitButton) findViewById(R.id.player_share_button);
        if (shareButton != null) {
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoPlayer.this.shareToYoutube();
                }
            });
        }

        setupFeedbackViews();

        // create player controller
        controllerView = new PlayerControllerView(this);
        // Must run after controllerView exists, since it returns early while the controller is
        // null.
        updateAppButtons();

        // Each touch toggles the controller; returning false lets the event reach other handlers.
        videoContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (controllerView != null) {
                    if (controllerView.isShowing()) {
                        controllerView.hide();
                    } else {
                        controllerView.show();
                    }
                }
                return false;
            }
        });
        bindGoProView(R.id.go_pro_button);

        // The restored controller state is passed on so the player listener can reopen it at the
        // first READY.
        setupPlayer(showControls, openMore);
        setControlsVisible(false);

        saveContainer = (ViewGroup) findViewById(R.id.player_save_container);
        saveButton = (TextFitButton) findViewById(R.id.player_save_button);
        if(saveButton != null) {
            saveButton.setMaxLines(3);
            saveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For internal videos without write permission, the permission is requested
                    // again if a rationale should be shown; otherwise the app settings screen
                    // opens. The save starts in onResume once permission is granted.
                    if (internalVideo && !isWriteExternalPermissionGranted()) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(VideoPlayer.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            requestWriteExternalPermissionOrRun(null, null);
                        } else {
                            startAppSettingsActivity();
                        }
                    } else if (internalVideo && isWriteExternalPermissionGranted()) {
                        // With permission already granted the save starts at once;
                        // startSaveInternalVideo ignores the tap while a save is running.
                        startSaveInternalVideo();
                    }
                }
            });
        }
        updateSaveButtonVisibility();

        // reattach a save that may still be running
        taskRunner = new TaskProgressManager(this, new TaskCallback() {

                    @Override
                    public void onTaskStarted() {
                    }

                    @Override
                    public void onTaskProgress(String path, Integer result) {
                    }

                    @Override
                    public void onTaskFinished(CopyVideoOutcome result) {
                        // On success the player switches to the saved copy's URI and stops
                        // treating the video as internal, which hides the save button and shows
                        // the app buttons.
                        if (result != null && result.isSuccessful()) {
                            SaveInternalVideoTask.SaveInternalVideoResult r = (SaveInternalVideoTask.SaveInternalVideoResult) result.getResult();
                            videoUri = r.videoUri;
                            internalVideo = false;
                            updateSaveButtonVisibility();
                            updateAppButtons();
                        } else {
                            Toast.makeText(VideoPlayer.this, R.string.save_failed, Toast.LENGTH_LONG).show();
                        }
                        // Cleared on success and on failure, so a later tap can start a new save.
                        saveTask = null;
                    }
                });
        // Reattaches whatever save is still running from an earlier instance, which may be null.
        // onTaskFinished then clears saveTask, allowing another save.
        taskRunner.attach(saveTask);

        String bannerUnitId = getVideoLibraryApp().getFacebookBannerId();
        // The banner is added only for non-internal videos with a banner id, adult users and
        // Facebook ads enabled; the container stays as laid out until load or error changes it.
        if(adContainer != null && !internalVideo && !TextUtils.isEmpty(bannerUnitId) && AppLibraryActivity.isUserAdult(this) && getVideoLibraryApp().isFacebookAdsEnabled()) {
            bannerAdView = new AdView(this, bannerUnitId, AdSize.BANNER_HEIGHT_50);

            AdView.AdViewLoadConfig loadConfig = bannerAdView.buildLoadAdConfig().withAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // A failed load hides the whole container, so no empty space remains.
                    adContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    adContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            }).build();

            // Index 0 puts the banner before any other children of the container.
            adContainer.addView(bannerAdView, 0);
            bannerAdView.loadAd(loadConfig);
        }
    }

    /**
     * Builds the three player dialogs and leaves any other id to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        if (id == DIALOG_INFO) {
            dialog = new AlertDialog.Builder(this).setTitle(R.string.info_dialog_title).setMessage(R.string.info_dialog_message)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == DIALOG_DELETE_CONFIRM) {
            dialog = new AlertDialog.Builder(this).setMessage(R.string.delete_confirm_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VideoPlayer.this.deleteVideo();
                        }
                    }).setNegativeButton(android.R.string.no, null).create();
        }
        else if (id == DIALOG_APP_NOT_FOUND) {
            dialog = new AlertDialog.Builder(this).setMessage(R.string.player_app_install_message).setPositiveButton(android.R.string.yes, null).setNegativeButton(android.R.string.no, null).create();
        }

        // Ids not handled here fall through to the base activity's dialogs.
        if (dialog == null) {
            dialog = super.onCreateDialog(id, args);
        }

        return dialog;
    }

    /**
     * The player is released and the controller detached before the base teardown; the static
     * saveTask is not cancelled, so a running save can be reattached by the next instance.
     */
    @Override
    protected void onDestroy() {
        exoPlayer.release();
        controllerView.setMediaPlayer(null);
        controllerView.setAnchorView(null);
        controllerView = null;
        goProView = null;
        for(AbstractAdManager adManager : adManagers) {
            if(adManager != null) {
                adManager.onDestroy();
            }
        }
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }

        // Releases only this instance's link to the task runner.
        if(taskRunner != null) {
            taskRunner.release();
        }
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Playback state is captured before super.onPause so onResume and onSaveInstanceState see it.
     */
    @Override
    protected void onPause() {
        for(AbstractAdManager adManager : adManagers) {
            if(adManager != null) {
                adManager.onPause();
            }
        }
        if (exoPlayer != null) {
            if (exoPlayer.isPlaying()) {
                exoPlayer.setPlayWhenReady(false);
                wasMoviePlaying = true;
            } else {
                wasMoviePlaying = false;
            }
            // An ended video stores position 0, so it restarts from the beginning on resume.
            moviePosition = (int) (!playbackEnded ? exoPlayer.getCurrentPosition() : 0);
        }

        super.onPause();
    }

    /**
     * The positive button's listener is replaced at each showing so it uses the current
     * lastPlayerAppPackage and can dismiss the dialog itself.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog, Bundle args) {
        if (id == DIALOG_APP_NOT_FOUND) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launches the remembered app through AppVideoCache with the same request code
                    // as launchPlayerApp, so onActivityResult clears its cache afterwards.
                    AppVideoCache.launchApp(VideoPlayer.this, lastPlayerAppPackage, videoUri, REQUEST_APP_INSTALL);
                    dialog.dismiss();
                }
            });
        }
        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Ad managers resume first; then either a pending internal save starts or playback resumes.
     */
    @Override
    protected void onResume() {
        for(AbstractAdManager adManager : adManagers) {
            if(adManager != null) {
                adManager.onResume();
            }
        }

        // play video if it was playing
        if (internalVideo && isWriteExternalPermissionGranted()) {
            // An internal video with write permission starts its save here instead of resuming
            // playback; the save is skipped if one is already running.
            startSaveInternalVideo();
        } else if (exoPlayer != null){
            // Seeks to the position recorded in onPause or restored from the Save, and restarts
            // playback only if it was playing.
            exoPlayer.seekTo(moviePosition);
            if (wasMoviePlaying) {
                start();
            }
        }

        super.onResume();
    }

    /**
     * Stores the fields captured in onPause plus the controller's current state in one Save
     * object.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // call super
        super.onSaveInstanceState(outState);

        // save movie position
        Save save = new Save();
        save.isMoviePlaying = wasMoviePlaying;
        save.moviePosition = moviePosition;
        save.entries = playerInstanceCount;
        save.adShowed = adShowed;
        save.lastPlayerAppPackage = lastPlayerAppPackage;
        // The controller may already be null during teardown, in which case both controller flags
        // stay false.
        if(controllerView != null) {
            save.controllerShowing = controllerView.isShowing();
            save.controllerMoreOpened = controllerView.isMoreOpen();
        }
        save.feedbackClosed = feedbackClosed;
        outState.putSerializable(SAVE_STATE_KEY, save);
    }

    /**
     * Scales the video to fit inside the PlayerView's parent with the aspect ratio kept, and
     * returns false when any size is unknown or zero.
     */
    protected boolean fitVideoToView(int videoWidth, int videoHeight) {
        int w = ((View)playerView.getParent()).getWidth();
        int h = ((View)playerView.getParent()).getHeight();
        // Before the parent is laid out its size is 0, so nothing is changed and a later size
        // callback has to retry.
        if (videoWidth <= 0 || videoHeight <= 0 || w <= 0 || h <= 0) {
            return false;
        }

        float wScale = ((float) w) / videoWidth;
        float hScale = ((float) h) / videoHeight;

        // The smaller scale is used so both sides fit; e.g. a 1920x1080 video in a 1080x1920
        // parent uses 0.5625 and becomes 1080x607.
        float videoScale = Math.min(wScale, hScale);
        ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
        layoutParams.width = (int) (videoScale * videoWidth);
        layoutParams.height = (int) (videoScale * videoHeight);
        playerView.setLayoutParams(layoutParams);
        return true;
    }

    /**
     * Builds the interstitial managers whose ids are configured, orders them by remote config, and
     * appends the rest in insertion order.
     */
    protected List<AbstractAdManager> createAdManagers() {
        List<AbstractAdManager> result = new ArrayList<AbstractAdManager>();
        // The remote flag defaults to true; when it is false, an empty list means no player ads at
        // all.
        if (!(boolean) FirebaseHelper.getFCMBoolean(this, "video_player_ads_enabled", true)) {
            return result;
        }

        // Insertion order, fb, admob, unity then vungle, is kept for managers that the remote list
        // does not name.
        final Map<String, AbstractAdManager> managers = new LinkedHashMap<String, AbstractAdManager>();

        if(AppLibraryActivity.isUserAdult(this) && getVideoLibraryApp().isFacebookAdsEnabled()) {
            // FB ad manager
            String facebookPlacementId = fromGallery ? getVideoLibraryApp().getFacebookGalleryInterstitialId() : getVideoLibraryApp().getFacebookSaveInterstitialId();
            // Each manager turns itself off for full-version users by overriding isAdsEnabled.
            managers.put("fb", new FacebookInterstitialAdManager(this, facebookPlacementId) {

                @Override
                protected boolean isAdsEnabled() {
                    return !UsageManager.isFullVersion(VideoPlayer.this);
                }
            });
        }

        // AdMob ad manager
        boolean historyAds = true;
        String admobInterId = getVideoLibraryApp().getAdmobPlayerInterstitialId();

        // From the gallery, the delayed id is used when delayed ads are on, with the history flag
        // false; otherwise the gallery id is used with the flag true.
        if (fromGallery) {
            admobInterId = isDelayedAdsEnabled() ? getVideoLibraryApp().getAdmobDelayedInterstitialId() : null;
            if (TextUtils.isEmpty(admobInterId)) {
                admobInterId = getVideoLibraryApp().getAdmobGalleryInterstitialId();
                historyAds = true;
            } else {
                historyAds = false;
            }
        }
        // An empty id after this selection means no AdMob manager is added.
        if (!TextUtils.isEmpty(admobInterId)) {
            final boolean finalHistoryAds = historyAds;
            managers.put("admob", new AdManager(this, admobInterId, null, finalHistoryAds) {

                @Override
                protected boolean isAdsEnabled() {
                    return !UsageManager.isFullVersion(VideoPlayer.this);
                }
            });
        }

        // The Unity manager is added only when a game id is configured; the placement depends on
        // fromGallery.
        if (!TextUtils.isEmpty(getVideoLibraryApp().getUnityGameId())) {
            String id = fromGallery ? getVideoLibraryApp().getUnityGalleryPlacementId() : getVideoLibraryApp().getUnitySavePlacementId();

            managers.put("unity", new UnityAdManager(this, id) {
                @Override
                protected boolean isAdsEnabled() {
                    return !UsageManager.isFullVersion(VideoPlayer.this);
                }
            });
        }

        // The Vungle manager needs both an app id and a placement id.
        if (!TextUtils.isEmpty(getVideoLibraryApp().getVungleAppId())) {
            String id = getVideoLibraryApp().getVunglePlacementId();
            if (!TextUtils.isEmpty(id)) {
                managers.put("vungle", new VungleAdManager(this, id) {
                    @Override
                    protected boolean isAdsEnabled() {
                        return !UsageManager.isFullVersion(VideoPlayer.this);
                    }
                });
            }
        }

        // add manager to result in order returned by remote config
        if (getVideoLibraryApp().isFirebaseRemoteConfigEnabled()) {
            // The order string is a comma-separated list of keys, e.g. "unity, fb", which puts
            // unity then fb first; an empty or missing value keeps insertion order.
            String orderStr = FirebaseHelper.getFCMString(this, "video_player_ads", null);
            String[] order = !TextUtils.isEmpty(orderStr) ? orderStr.split(",") : new String[0];
            for(String pageId : order) {
                // Removing from the map means an unknown key or a repeated key finds nothing and
                // is skipped, so no manager is added twice.
                AbstractAdManager adManager = managers.remove(pageId.trim());
                if(adManager != null) {
                    result.add(adManager);
                }
            }
        }

        // add managers that didn't come from remote config so we don't lose them
        result.addAll(managers.values());
        // E.g. with all four managers built and the order "unity,fb", the result is unity, fb,
        // admob, vungle.
        return result;
    }
}

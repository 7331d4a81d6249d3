/*
 * Lets the user trim a source video to a start and end time, previews the chosen frame, and
 * exports that range through an EditorTask with options such as HD, filter and music. onCreate
 * reads the source path, size, rotation and duration from the intent extras, or from a serialized
 * Save after recreation, then builds the preview (ExoPlayer, or MediaMetadataRetriever bitmaps)
 * and a RangeSeekBar whose handles drive showFrame. Pressing save goes through the storage
 * permission request and, when a purchase is required, the options dialog to startSaveTask.
 * startSaveTask swaps the editor for a saving screen with a looping example video and rotating
 * hints. The running task is kept in a static field so it outlives activity recreation, and on
 * success launchVideoPlayer opens the result or defers it to onStart while the app is in the
 * background. Rewarded-ad managers can unlock HD or remove the watermark for a single save.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.google.android.exoplayer2.BasePlayer;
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
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdmobRewardedAdManager;
import com.mobile.bizo.ads.EventLoggingAdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.FileLogObserver;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.eula.EulaVerifier;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FrameChooser extends BaseMusicActivity {
	// path of the video file to edit
	public static final String EXTRA_SOURCE_VIDEO_PATH = "source_video_filepath";
	
	/**
	 * Original source path; when it is set and differs from EXTRA_SOURCE_VIDEO_PATH, onCreate also
	 * watches this file and logs its events under "orgSourceVideo".
	 */
	public static final String EXTRA_ORG_SOURCE_VIDEO_PATH = "org_source_video_filepath";
	
	/**
	 * Read in onCreate only when no positive duration was restored from a Save; zero or less makes
	 * the activity show the playback error and finish.
	 */
	public static final String EXTRA_VIDEO_DURATION_MS = "video_duration_ms";
	public static final String EXTRA_VIDEO_WIDTH = "video_width";
	public static final String EXTRA_VIDEO_HEIGHT = "video_height";
	public static final String EXTRA_VIDEO_ROTATION = "video_rotation";
	/**
	 * Set to true on the intent that launchVideoPlayer sends to the player activity.
	 */
	public static final String EXTRA_ALLOW_FRAME_CHOOSING = "allowframechoosing";
	
	/**
	 * Ids of the managed dialogs built in onCreateDialog; showDialog with one of them creates that
	 * dialog on first use and reuses it afterwards.
	 */
	protected static final int DIALOG_STORAGE_RATIONALE = 98723;
	protected static final int DIALOG_OPTIONS = 38221;
	protected static final int DIALOG_EDITOR_OPTIONS = 38222;
	protected static final int DIALOG_FILTER = 38223;
	protected static final int DIALOG_WATERMARK = 38224;
	protected static final int DIALOG_EPIDEMIC_MUSIC = 39222;

	/**
	 * Request codes routed by onActivityResult; REQUEST_PICK_MUSIC_FILE and REQUEST_MUSIC_PURCHASE
	 * both end in musicDialogHelper.handleChosenMusic.
	 */
	protected static final int REQUEST_PICK_MUSIC_FILE = 9291;
	
	protected static final int REQUEST_EPIDEMIC_BROWSE = 9391;
	protected static final int REQUEST_EPIDEMIC_DOWNLOAD = 9392;
	protected static final int REQUEST_MUSIC_PURCHASE = 9393;
	
	/**
	 * Returned by getMaxSourceDurationMs, which subclasses can override.
	 */
	protected static final int DEFAULT_MAX_DURATION_MS = 60000;
	
	/**
	 * Delay between hint rotations that hintHandler posts while saving.
	 */
	protected static final int HINT_INTERVAL_MS = 8000;
	
	protected static final int DEFAULT_INT_VALUE = 0;
	
	/**
	 * Id given to the RangeSeekBar, which is created in code rather than inflated.
	 */
	protected static final int SEEK_BAR_ID = 123456;
	
	/**
	 * Bundle key under which onSaveInstanceState stores the Save snapshot and onCreate reads it
	 * back.
	 */
	protected static final String SAVE_STATE_KEY = "frameChooserSave";
	
	/**
	 * onActivityResult and launchVideoPlayer use the literal 928, which equals this value.
	 */
	protected static final int REQUEST_VIDEO_PLAYER = 928;
	
	// static so that a running save task outlives activity recreation
	protected static EditorTask activeEditorTask = null;
	
	/**
	 * Result of a save that finished while the app was in the background; static so it survives
	 * recreation, and onStart consumes it, clears it and opens the player.
	 */
	protected static RunVideoPlayerData pendingVideoPlayerData = null;
	
	/**
	 * Selected trim range in milliseconds, updated by the range bar listener and passed to
	 * createEditorTask; a fresh start selects 0 to durationMs.
	 */
	protected int startTimeMs;
	protected int endTimeMs;
	
	/**
	 * Length of the source video in ms; -1 until it is set from a Save or from the intent extras.
	 */
	protected int durationMs;
	
	protected String sourceVideoPath;
	
	protected String orgSourceVideoPath;
	
	protected Point sourceVideoResolution;
	
	protected int sourceVideoRotation;
	
	/**
	 * Set to true by onPlayerReady; once true, onPlayerError2 no longer shows the error toast or
	 * finishes, so only errors before the first ready state end the screen.
	 */
	protected boolean playerErrorOccurred;
	
	/**
	 * Time of the frame last requested through showFrame; onPlayerReady shows it again and
	 * onSaveInstanceState keeps it across recreation.
	 */
	protected int showedFrameTimeMs;
	
	protected MusicLibraryDialog epidemicMusicDialog;
	
	protected FileLogObserver sourceFileObserver;
	
	protected FileLogObserver orgSourceFileObserver;
	
	protected OptionsDialog.OptionsData optionsData;
	
	protected MusicListManager musicDialogHelper;
	
	protected Handler uiHandler = new Handler();
	
	protected ViewGroup editorContainer;
	protected ViewGroup proWatermarkContainer;
	
	protected ViewGroup savingContainer;
	
	protected ImageView framePreview;
	protected PlayerView exoPlayerView;
	protected SimpleExoPlayer exoPlayer;
	protected RangeSeekBar<Integer> frameRangeBar;
	
	protected OutlineTextView outlineLabel;
	
	protected VideoView exampleVideoView;
	/**
	 * Set in onCreate when the screen is on and cleared by screenOffReceiver; onPause and onStart
	 * only touch the example video while it is true.
	 */
	protected boolean screenWasOn;
	/**
	 * Playback position of the example video, stored in onPause and used as the seek target by
	 * startExamplePlayback.
	 */
	protected int moviePosition;
	/**
	 * Rewarded-ad managers for the HD and watermark unlocks; they start empty, refreshBillingState
	 * rebuilds them, and the lifecycle callbacks are forwarded to each entry.
	 */
	protected List<AbstractAdManager> hdAdManagers = new ArrayList<AbstractAdManager>();
	protected List<AbstractAdManager> watermarkAdManagers = new ArrayList<AbstractAdManager>();

	protected AlertDialog cancelDialog;
	
	protected OptionsDialog optionsDialog;
	protected FilterListAdapter filterAdapter;
	
	protected ViewGroup watermarkLayout;
	protected ImageView watermarkIcon;
	protected TextView watermarkText;
	
	protected TextSwitcher hintSwitcher;
	
	protected ProgressBar saveProgressBar = null;
	
	protected ImageView saveButton = null;
	
	/**
	 * Read only by showFrameBitmap, which runs when usesExoPlayer returns false; released in
	 * onDestroy when non-null.
	 */
	protected MediaMetadataRetriever frameRetriever;
	
	/**
	 * Orientation that restoreOrientation requests again after a save ends; lockOrientation fills
	 * it just before locking.
	 */
	protected int savedScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	
	/**
	 * Index into hintTexts of the hint that hintHandler shows next.
	 */
	protected int nextHintIndex;
	
	protected AdAlertDialog goToMenuHelper;
	
	/**
	 * Set when the watermark prompt opens the pro dialog, so that onProDialogClosed can then offer
	 * a rewarded ad; cleared on every close.
	 */
	protected boolean watermarkRequested;
	
	/**
	 * Chooses the preview backend; a subclass returning false from usesExoPlayer gets decoded
	 * bitmaps in framePreview instead of a player.
	 */
	protected void showPreview() {
        if (usesExoPlayer()) {
            initExoPlayer();
        } else {
            showImagePreview();
        }
	}
	
	/**
	 * Rebuilds the ad manager lists only while their prompts can appear, before the base class
	 * refreshes billing. HD ads also need the app to lack a secondary key, because with one the
	 * upgrade path in createOptionsListener opens the pro dialog instead of offering ads.
	 */
	@Override
	protected void refreshBillingState() {
		if(shouldShowHdPrompt() && !getVideoLibraryApp().hasSecondaryKey()) {
			hdAdManagers = createHdAdManagers();
		}
		
		if (isWatermarkPromptEnabled()) {
			watermarkAdManagers = createWatermarkAdManagers();
		}
		
		super.refreshBillingState();
	}

	/**
	 * The first image comes from showFrame with showedFrameTimeMs, so that field must be set
	 * before this runs.
	 */
	protected void showImagePreview() {
		framePreview = findViewById(R.id.framePreview);
		framePreview.setVisibility(View.VISIBLE);

        showFrame(showedFrameTimeMs);
	}

	/**
	 * Builds a muted, paused player for the local source file, so each seek shows a still frame
	 * instead of playback. CLOSEST_SYNC makes a seek land on the nearest sync frame, which can be
	 * near the requested time rather than exactly on it.
	 */
	protected void initExoPlayer() {
		exoPlayerView = findViewById(R.id.exoplayer_previewView);
		exoPlayerView.setVisibility(View.VISIBLE);

		exoPlayer = new SimpleExoPlayer.Builder(this)
				.build();

		exoPlayer.addListener(new Player.EventListener() {
			// Makes onPlayerReady run only on the first switch to the ready state, not after every
			// seek that buffers again.
			boolean rendered = false;

			@Override
			public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

			@Override
			public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

			@Override
			public void onLoadingChanged(boolean isLoading) {}

			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				// 3 is the ready state
				if (playbackState == 3 && !rendered) {
					onPlayerReady(null);
					rendered = true;
				}
			}

			@Override
			public void onRepeatModeChanged(int repeatMode) {}

			@Override
			public void onShuffleModeEnabledChanged(boolean shuffleModeActive) {}

			@Override
			public void onPlayerError(ExoPlaybackException e) {
				Log.e("FrameChooser", "ExoPlayer error, ignore=" + playerErrorOccurred, e);
				onPlayerError2(-1, -1);
			}

			@Override
			public void onPositionDiscontinuity(int reason) {}

			@Override
			public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

			@Override
			public void onIsPlayingChanged(boolean isPlaying) {}

			@Override
			public void onSeekProcessed() {}

			@Override
			public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}
		});

		// The local file is wrapped as a file URI and read as a progressive media source.
		Uri videoUri = Uri.fromFile(new File(sourceVideoPath));
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "-");
		ProgressiveMediaSource mediaSource = new ProgressiveMediaSource
				.Factory(dataSourceFactory)
				.createMediaSource(videoUri);
		// No repeat, zero volume and no play-when-ready: after prepare the view holds a frame, and
		// the listener then calls onPlayerReady, which seeks to showedFrameTimeMs.
		exoPlayer.setRepeatMode(0);
		exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
		exoPlayer.setVolume(0);
		exoPlayer.setPlayWhenReady(false);
		exoPlayer.prepare(mediaSource);
		exoPlayerView.setPlayer(exoPlayer);
	}

	/**
	 * Sets up the watermark prompt and starts watermarkToggler on uiHandler; the toggler reposts
	 * itself until onDestroy removes it.
	 */
	protected void initWatermarkView() {
		watermarkLayout = (ViewGroup)findViewById(R.id.watermarkLayout);
		watermarkIcon = (ImageView) findViewById(R.id.watermarkIcon);

		watermarkText = (TextView)findViewById(R.id.watermarkText);
		Util.adjustTextSize(watermarkText, 0.33f);

		updateWatermarkView();

		uiHandler.post(watermarkToggler);

		watermarkLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a secondary key the pro dialog opens and watermarkRequested makes
				// onProDialogClosed offer the rewarded ad afterwards; without one the plain
				// upgrade dialog opens.
				if(getVideoLibraryApp().hasSecondaryKey()) {
					watermarkRequested = true;

					showProDialog(true);
					getVideoLibraryApp().sendEvent("opened_prodialog_watermark");
				} else {
					showUpgradeDialog(false /*onlyGoPro*/);
				}
			}
		});
	}
	
	/**
	 * Returning false skips both the options dialog before saving (onSaveClicked) and HD ads
	 * (shouldShowHdPrompt); subclasses override it to turn them on.
	 */
	protected boolean isPurchaseRequired() {
		return false;
	}
	
	/**
	 * True only when a purchase is required and neither the full version nor a one-save HD ad
	 * unlock is active.
	 */
	protected boolean shouldShowHdPrompt() {
		return isPurchaseRequired() && !UsageManager.isFullVersion(this) && !UsageManager.isHdAdUnlocked(this);
	}
	
	protected int getMaxSourceDurationMs() {
		return DEFAULT_MAX_DURATION_MS;
	}
	
	protected boolean usesExoPlayer() {
		return true;
	}
	
	protected boolean isWatermarkEnabled() {
		return false;
	}

	/**
	 * Registers the pro watermark and saving containers with the app's recent-view tracking,
	 * picking the portrait or landscape drawable; both fields are assigned in onCreate before
	 * super.onCreate.
	 */
	@Override
	protected void initViews() {
		final boolean portrait = isPortrait();

		VideoLibraryApp app = (VideoLibraryApp) getApplication();
		{
			app.trackRecentView(proWatermarkContainer, portrait ? R.drawable.pg_recent_go_pro_portrait : R.drawable.pg_recent_go_pro);
		}

		app.trackRecentView(savingContainer, portrait ? R.drawable.pg_recent_frame_chooser_pg_saving_progress_portrait : R.drawable.pg_recent_frame_chooser_pg_saving_progress);
	}

	/**
	 * The same value decides both whether the prompt is visible and, in createEditorTask, whether
	 * the task's watermark is enabled; a pending rewarded unlock turns both off.
	 */
	protected boolean isWatermarkPromptEnabled() {
		return isWatermarkEnabled()
				&& !UsageManager.isFullVersion(this)
				&& !UsageManager.isWatermarkAdUnlocked(this);
	}
	
	/**
	 * Returns false for an empty list, for example when the rate key is empty and
	 * createWatermarkAdManagers added nothing.
	 */
	protected boolean isAnyWatermarkAdReady() {
		for (AbstractAdManager manager : watermarkAdManagers) {
			if (manager.isAdReady()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Offers the watermark reward dialog only after a pro dialog opened from the watermark prompt,
	 * and only if an ad is already loaded.
	 */
	@Override
	protected void onProDialogClosed(ProDialog dialog) {
		super.onProDialogClosed(dialog);
		
		if(watermarkRequested && isWatermarkPromptEnabled() && isAnyWatermarkAdReady()) {
			showDialog(DIALOG_WATERMARK);
		}
		watermarkRequested = false;
	}
	
	/**
	 * Remembers the manifest orientation for restoreOrientation, then locks the current
	 * orientation while saving.
	 */
	protected boolean lockOrientation() {
		this.savedScreenOrientation = getActivityScreenOrientation();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		return true;
	}
	
	/**
	 * Static so any instance, or the cancel dialog, can stop the task that outlives a single
	 * activity; a failing cancel is only logged.
	 */
	public static void cancelEditorTask() {
		if(isEditorTaskRunning()) {
			try {
				activeEditorTask.cancel2();
			} catch(Exception e) {
				Log.e("FrameChooser", "cancel failed", e);
			}	
		}
	}
	
	/**
	 * A task counts as running from startSaveTask until onSaveTaskFinished clears the static
	 * field, even once cancel2 has stopped it; onCreate additionally checks isStopped.
	 */
	public static boolean isEditorTaskRunning() {
		return activeEditorTask != null;
	}
	
	/**
	 * Captures the trim range and options at the moment saving starts; the watermark flag is read
	 * before startSaveTask clears the one-save rewarded unlock.
	 */
	protected EditorTask createEditorTask() {
		EditorTask task = new EditorTask(this, new File(sourceVideoPath), startTimeMs, endTimeMs, durationMs, sourceVideoResolution, sourceVideoRotation, optionsData.hdEnabled, optionsData.filter, optionsData.includeMovieAudio, optionsData.getMusicFile());
		task.setWatermarkEnabled(isWatermarkPromptEnabled());
		return task;
	}
	
	/**
	 * Leaving is refused while a save is running.
	 */
	@Override
	protected boolean canExit() {
		if(isEditorTaskRunning()) {
			return false;
		}
		return super.canExit();
	}
	
	/**
	 * Yields an empty list when the app has no player ad unit, so the upgrade dialog then has no
	 * watch-ad choice.
	 */
	protected List<AbstractAdManager> createHdAdManagers() {
		List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();
		
        String playerAdUnit = ((VideoLibraryApp)getApplication()).getPlayerAdUnit();
        if(!TextUtils.isEmpty(playerAdUnit)) {
        	adManagers.add(new AdmobRewardedAdManager(this, playerAdUnit));
        }
        
        return adManagers;
	}
	
	/**
	 * HD starts switched on only for the full version.
	 */
	protected OptionsDialog.OptionsData createDefaultOptions() {
		OptionsDialog.OptionsData optionsData = new OptionsDialog.OptionsData();
		optionsData.hdEnabled = UsageManager.isFullVersion(this);
		return optionsData;
	}
	
	protected OptionsDialog createOptionsDialog() {
		return new OptionsDialog(this, createOptionsListener(), optionsData);
	}
	
	protected OptionsDialog.OptionsListener createOptionsListener() {
		return new OptionsDialog.OptionsListener() {
			
			// With a secondary key the pro dialog opens. Otherwise the upgrade dialog gets the HD
			// prompt texts and a watch-ad button only if the HD prompt applies and at least one HD
			// ad is loaded; in every other case title, message and listener are passed as null.
			@Override
			public void onUpgradeRequested() {
				if(getVideoLibraryApp().hasSecondaryKey()) {
					showProDialog(true);
					getVideoLibraryApp().sendEvent("opened_prodialog_options");
				} else {
					boolean customAdsReady = false;
					if(shouldShowHdPrompt()) {
						for(AbstractAdManager adManager : hdAdManagers) {
							if(adManager.isAdReady()) {
								customAdsReady = true;
								break;
							}
						}
					}
					
					String title = null;
					String message = null;
					DialogInterface.OnClickListener onWatchAdClick = null;
					if (customAdsReady) {
						title = getString(R.string.go_pro_prompt);
						message = getString(R.string.go_pro_prompt_hd);
						onWatchAdClick = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showHdRewardAds();
							}
						};
					}

					showUpgradeDialog(title, message, onWatchAdClick);
				}
			}
			
			@Override
			public void onFilterRequested() {
				showDialog(DIALOG_FILTER);
			}
			
			// With an app id the music library dialog opens; without one, the local music options
			// dialog does.
			@Override
			public void onMusicRequested() {
				if(getVideoLibraryApp().hasAppId()) {
					showDialog(DIALOG_EPIDEMIC_MUSIC);
				} else {
					showDialog(DIALOG_EDITOR_OPTIONS);
				}
			}
			
			// Upgrade actions are blocked while a purchase flow runs.
			@Override
			public boolean isUpgradeBlocked() {
				return isPurchaseFlowInProgress();
			}
			
			// Closing the options dialog starts the save, so when a purchase is required this
			// dialog is the last step before export.
			@Override
			public void onDismissed() {
				startSaveTask();
			}
		};
	}

	/**
	 * Any failure is ignored, so both save completion and onDestroy can call this whatever state
	 * the dialog is in.
	 */
	protected void dismissCancelDialog() {
		try {
			cancelDialog.dismiss();
		} catch(Throwable t) {
			// ignore
		}
	}

	/**
	 * Reads the orientation declared for the FrameChooser component itself; if that lookup throws
	 * NameNotFoundException, UNSPECIFIED is returned.
	 */
	protected int getActivityScreenOrientation() {
		try {
			ActivityInfo ai = getPackageManager().getActivityInfo(new ComponentName(this, FrameChooser.class), PackageManager.GET_META_DATA);
			return ai.screenOrientation;
		} catch (PackageManager.NameNotFoundException e) {
			return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}
	
	// alternates the watermark icon and text every 4 seconds
	protected Runnable watermarkToggler = new Runnable() {
		
		@Override
		public void run() {
			// Visible text means the icon is shown and the text hidden next time; any other state
			// shows the text and hides the icon.
			boolean showingIcon = watermarkText.getVisibility() == View.VISIBLE;
			watermarkIcon.setVisibility(showingIcon ? View.VISIBLE : View.GONE);
			watermarkText.setVisibility(showingIcon ? View.GONE : View.VISIBLE);
			
			uiHandler.postDelayed(this, 4 * 1000);
		}
	};
	
	/**
	 * Only clears screenWasOn; registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			FrameChooser.this.screenWasOn = false;
		}
	};
	
	protected Handler hintHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// hintTexts must hold at least one entry; initHintTexts adds one. The index wraps
			// modulo the size, so with three hints index 2 is followed by 0.
			String nextHint = hintTexts.get(nextHintIndex);
			
			// With several hints, or before the switcher has a child, setText animates to the next
			// hint; a single hint already on screen is set without animation.
			if(hintTexts.size() > 1 || hintSwitcher.getChildCount() == 0) {
				hintSwitcher.setText(nextHint);
			} else {
				hintSwitcher.setCurrentText(nextHint);
			}
			nextHintIndex = (nextHintIndex + 1) % hintTexts.size();
			
			// Reposts itself every HINT_INTERVAL_MS until removeMessages(0) in onSaveTaskFinished
			// or onDestroy.
			sendEmptyMessageDelayed(0, HINT_INTERVAL_MS);
		}
	};
	protected List<String> hintTexts = new ArrayList<String>();
	
	/**
	 * Loops the example video by seeking to 0 and restarting on each completion.
	 */
	protected MediaPlayer.OnCompletionListener createCompletionListener(final VideoView videoView) {
		return new MediaPlayer.OnCompletionListener() {
	
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.seekTo(0);
				videoView.start();
			}
		};
	}
	
	protected MediaPlayer.OnErrorListener createErrorListener(final VideoView videoView) {
		return new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// swallow playback errors so that no error dialog is shown
				return true;
			}
		};
	}
	
	/**
	 * Uses the bundled raw "trailer" resource unless the app has subscription ids and the extra
	 * trailer helper picks an existing trailer.
	 */
	protected String getExampleVideoUri() {
		String uri = "android.resource://" + getApplicationInfo().packageName + "/raw/"
				+ "trailer";
		if (getVideoLibraryApp().hasSubscriptionIds()) {
			BackgroundMusicSource extraTrailer = getVideoLibraryApp().getExtraTrailersHelper().pickRandomExistingTrailer(getApplication());
			if (extraTrailer != null) {
				uri = extraTrailer.getUri();
			}
		}
		return uri;
	}
	
	/**
	 * Must match the backend chosen in showPreview, since setSavingState shows and hides this
	 * view.
	 */
	protected View getPreviewView() {
        return usesExoPlayer() ? exoPlayerView : framePreview;
	}

	/**
	 * Subclasses can add more hints; hintHandler cycles through every entry.
	 */
	protected void initHintTexts() {
		hintTexts.clear();
		
		hintTexts.add(getString(R.string.trim_hint) + "\n" + getString(R.string.right_handle_to_freeze));
	}
	
	/**
	 * Clearing the static task lets save clicks and normal back handling work again; the hint
	 * rotation stops and will start again from the first hint.
	 */
	public void onSaveTaskFinished() {
		getVideoLibraryApp().sendEvent("finished_saveTask");
		activeEditorTask = null;
		dismissCancelDialog();
		
		hintHandler.removeMessages(0);
		nextHintIndex = 0;
	}
	
	/**
	 * If the dialog cannot be shown, the activity finishes instead.
	 */
	protected void showSaveError(Object errorData) {
		AlertDialog dialog = createErrorDialog(errorData);
		
		try {
			dialog.show();
		} catch (Exception e) {
			finish();
		}
	}
	
	/**
	 * Marks HD unlocked until the next save, which clears the flag in startSaveTask, and ticks HD
	 * in an open options dialog.
	 */
	protected void enableHdAfterReward() {
		UsageManager.setHdAdUnlocked(this, true);
		
		if(optionsDialog != null) {
			optionsDialog.setHdEnabled(true);
		}
	}
	
	/**
	 * eulaVerified holds when the app came from Google Play or FFmpegManager reports a working
	 * binary. Unverified: a license message with a store button opening the page of the package
	 * name EulaVerifier returns, plus cancel. Verified: a generic failure with OK. The dialog
	 * cannot be cancelled and every button finishes the activity.
	 */
	protected AlertDialog createErrorDialog(Object errorData) {
		boolean eulaVerified = Util.isAppInstalledFromGooglePlay(this) || FFmpegManager.isBinaryWorking(this);
		
		String message;
		if(!eulaVerified) {
			message = getString(R.string.invalid_license) + "\n\n" + getString(R.string.go_to_store, getString(R.string.go_pro_button));
		} else {
			message = getString(R.string.cannot_save_video);
		}
		
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.setTitle(R.string.video_save_failed);
		dialog.setMessage(message);
		if(!eulaVerified) {
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.go_pro_button), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Integer[] additionalIssuers = ((VideoLibraryApp)getVideoLibraryApp()).getEulaVersions();
	    			String packageName = new EulaVerifier(additionalIssuers).decode(additionalIssuers);
	    			
    				NetHelper.showPage(FrameChooser.this, "market://details?id=" + packageName);
    				finish();
				}
			});
			
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
		
		return dialog;
	}
	
	/**
	 * Returns true so the error counts as handled; the toast and finish happen at most once and
	 * are skipped after the player became ready or while finishing.
	 */
	protected boolean onPlayerError2(int what, int extra) {
		if(!playerErrorOccurred && !isFinishing()) {
			showVideoErrorAndFinish();
		}
		
		return true;
	}
	
	/**
	 * Shows the frame chosen before the player was ready, such as one restored from a Save.
	 */
	protected void onPlayerReady(MediaPlayer mp) {
		playerErrorOccurred = true;
		showFrame(showedFrameTimeMs);
	}
	
	/**
	 * Uses the rate key as the ad unit; an empty key gives an empty list, so isAnyWatermarkAdReady
	 * stays false.
	 */
	protected List<AbstractAdManager> createWatermarkAdManagers() {
		List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();
		
        VideoLibraryApp vla = (VideoLibraryApp)getApplication();
        String rateKey = vla.getRateKey();
        
        if(!TextUtils.isEmpty(rateKey)) {
        	adManagers.add(new AdmobRewardedAdManager(this, rateKey));
        }
        
        return adManagers;
	}
	
	/**
	 * The same action is passed as both callbacks of requestWriteExternalPermissionOrRun, so the
	 * result of the request does not change what runs; with isPurchaseRequired the options dialog
	 * comes first, otherwise saving starts at once.
	 */
	protected void onSaveClicked() {
		if(!isEditorTaskRunning()) {
			Runnable action = new Runnable() {
				
				@Override
				public void run() {
					if(isPurchaseRequired()) {
						showDialog(DIALOG_OPTIONS);
					} else {
						startSaveTask();
					}
				}
			};
			
			requestWriteExternalPermissionOrRun(action, action);
		}
	}
	
	protected void showVideoErrorAndFinish() {
		Toast.makeText(this, R.string.cannot_play_video, Toast.LENGTH_LONG).show();
		finish();
	}
	
	protected void showSourceMissingAndFinish() {
		Toast.makeText(this, R.string.input_video_missing, Toast.LENGTH_LONG).show();
		finish();
	}
	
	/**
	 * Removes the watermark for the next save and hides the prompt.
	 */
	protected void onWatermarkRewardGranted() {
		UsageManager.setWatermarkAdUnlocked(this, true);
		
		updateWatermarkView();
	}
	
	/**
	 * View and options updates go through runOnUiThread. A pending enableHDWhenProPurchased
	 * request switches HD on once and is then cleared.
	 */
	@Override
	protected void onProUnlocked(boolean purchaseVerified, boolean purchaseStateChanged) {
		super.onProUnlocked(purchaseVerified, purchaseStateChanged);
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(optionsData.enableHDWhenProPurchased) {
					optionsData.hdEnabled = true;
					optionsData.enableHDWhenProPurchased = false;
					
					if(optionsDialog != null) {
						optionsDialog.refreshHd();
					}
				}
				
				if(filterAdapter != null) {
					filterAdapter.notifyDataSetChanged();
				}
				
				updateWatermarkView();
			}
		});
	}
	
	/**
	 * Returns false and logs when setting up playback throws; seeking to moviePosition resumes the
	 * clip where onPause left it.
	 */
	protected boolean startExamplePlayback() {
		// start example clip during exporting - it uses exampleVideoView
		try {
			exampleVideoView.setVideoPath(getExampleVideoUri());

			exampleVideoView.seekTo(moviePosition);
			exampleVideoView.setOnErrorListener(createErrorListener(exampleVideoView));
			exampleVideoView.setOnCompletionListener(createCompletionListener(exampleVideoView));
			exampleVideoView.start();
			return true;
		} catch(Exception e) {
			Log.e("FrameChooser", "Playing example video has failed", e);
		}
		return false;
	}
	
	/**
	 * Serializable snapshot stored in the instance-state Bundle. Width and height are boxed so a
	 * missing resolution comes back as null, and onCreate then falls back to the intent extras.
	 */
	private static class Save implements Serializable {
		private int moviePosition;
		private int showedFrameTimeMs;
		private int startTimeMs;
		private int endTimeMs;
		private boolean videoValidated;
		private RunVideoPlayerData videoPlayerData;
		private Integer sourceVideoResolutionWidth;
		private Integer sourceVideoResolutionHeight;
		private int sourceVideoRotation;
		private int durationMs;
		private int savedScreenOrientation;
		private int nextHintIndex;
		private OptionsDialog.OptionsData optionsData;
		private boolean goToMenuDialogShowing;
	}
	
	/**
	 * Keeps the output URI as a string because android.net.Uri is Parcelable, not Serializable.
	 */
	private static class RunVideoPlayerData implements Serializable {

		String outputVideoUriString;
		boolean internalVideo;
		File thumbFile;
		Object customData;

		public RunVideoPlayerData(String outputVideoUriString, boolean internalVideo, File thumbFile, Object customData) {
			this.outputVideoUriString = outputVideoUriString;
			this.internalVideo = internalVideo;
			this.thumbFile = thumbFile;
			this.customData = customData;
		}
	}
	
	/**
	 * Order matters: the containers read by initViews are looked up before super.onCreate, the
	 * duration must be known before the range bar is built, and setSavingState runs after
	 * showPreview because getPreviewView needs the preview view assigned.
	 */
	@Override
	@SuppressLint("ShowToast")
	public void onCreate(Bundle savedInstanceState) {
		Log.d("FrameChooser", "onCreate started");
		setContentView(R.layout.frame_chooser);
		
		editorContainer = (ViewGroup) findViewById(R.id.editorContainer);
		proWatermarkContainer = (ViewGroup) findViewById(R.id.proWatermarkContainer);
		savingContainer = (ViewGroup) findViewById(R.id.savingContainer);
		saveProgressBar = (ProgressBar) findViewById(R.id.progress);
		exampleVideoView = (VideoView) findViewById(R.id.examplePreviewView);
		outlineLabel = findViewById(R.id.outline_label);

		super.onCreate(savedInstanceState);
		
		VideoLibraryApp vla = (VideoLibraryApp) getApplication();
		
		// register screen state (it should be unregistered in onDestroy)
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
		// screenWasOn starts true only when the screen is on at creation; after that only
		// screenOffReceiver changes it.
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		if(pm.isScreenOn()) {
			screenWasOn = true;
		}
		
		musicDialogHelper = new MusicListManager();
		OptionsDialog.OptionsData defOptsData = createDefaultOptions();
		this.optionsData = defOptsData;
		
		// getExtras() is used without a check, so the launching intent must carry extras.
		sourceVideoPath = getIntent().getExtras().getString(EXTRA_SOURCE_VIDEO_PATH);
		
		if(!TextUtils.isEmpty(sourceVideoPath)) {
			sourceFileObserver = new FileLogObserver(sourceVideoPath, FileLogObserver.MASK_ALL_EXCEPT_ACCESS, new FileLogObserver.EventCallback[] {new FileLogObserver.LoggerSPEventCallback(getActivityLogger(), "sourceVideo")});
			sourceFileObserver.startWatching();
		}

		orgSourceVideoPath = getIntent().getExtras().getString(EXTRA_ORG_SOURCE_VIDEO_PATH);
		// The original file gets its own observer only when it differs from the working copy.
		if(!TextUtils.isEmpty(orgSourceVideoPath) && !sourceVideoPath.equals(orgSourceVideoPath)) {
			orgSourceFileObserver = new FileLogObserver(orgSourceVideoPath, FileLogObserver.MASK_ALL_EXCEPT_ACCESS, new FileLogObserver.EventCallback[] {new FileLogObserver.LoggerSPEventCallback(getActivityLogger(), "orgSourceVideo")});
			orgSourceFileObserver.startWatching();
		}
		
		// resume progress updating if it was in progress
		if(activeEditorTask != null) {
			activeEditorTask.setProgressBar(saveProgressBar);
		}
		
		Save save = null;
		if(savedInstanceState != null) {
			save = (Save)savedInstanceState.getSerializable(SAVE_STATE_KEY);
		}
		if(save != null) {
			this.moviePosition = save.moviePosition;
			this.durationMs = save.durationMs;
			this.startTimeMs = save.startTimeMs;
			this.endTimeMs = save.endTimeMs;
			this.showedFrameTimeMs = save.showedFrameTimeMs;
			// The resolution is restored only when both dimensions were saved; otherwise it counts
			// as missing.
			this.sourceVideoResolution = (Point)(save.sourceVideoResolutionWidth != null && save.sourceVideoResolutionHeight != null ? new Point(save.sourceVideoResolutionWidth, save.sourceVideoResolutionHeight) : null);
			this.sourceVideoRotation = save.sourceVideoRotation;
			this.savedScreenOrientation = save.savedScreenOrientation;
			this.nextHintIndex = save.nextHintIndex;
			
			if(save.optionsData != null) {
				this.optionsData = save.optionsData;
			}
		} else {
			this.moviePosition = DEFAULT_INT_VALUE;
			this.startTimeMs = DEFAULT_INT_VALUE;
			this.showedFrameTimeMs = DEFAULT_INT_VALUE;
			this.durationMs = -1;
			this.nextHintIndex = 0;
		}
		
		// Resolution and rotation come from the extras only when no saved resolution exists; the
		// rotation is read together with them.
		if(this.sourceVideoResolution == null) {
			int sourceWidth = getIntent().getExtras().getInt(EXTRA_VIDEO_WIDTH);
			int sourceHeight = getIntent().getExtras().getInt(EXTRA_VIDEO_HEIGHT);
			this.sourceVideoResolution = new Point(sourceWidth, sourceHeight);
			this.sourceVideoRotation = getIntent().getExtras().getInt(EXTRA_VIDEO_ROTATION);
		}
		
		// A saved duration of 0 or less also falls back to the extra, so a restored -1 does not
		// stick.
		if(this.durationMs <= 0) {
			this.durationMs =  getIntent().getExtras().getInt(EXTRA_VIDEO_DURATION_MS);
		}
		
		// this code has to be just after this.durationMs initialization
		this.endTimeMs = save != null && this.endTimeMs > 0 ? save.endTimeMs : this.durationMs;
		
		// finish() does not return from onCreate, so setup goes on; the Math.max divisor guard
		// below keeps the seek bar setup from dividing by zero.
		if(durationMs <= 0) {
			showVideoErrorAndFinish();
		}
		
        // Full-version users get no promo label.
        String promoLabel = UsageManager.isFullVersion(this) ? null : getVideoLibraryApp().getPromoLabel();
		goToMenuHelper = new AdAlertDialog(this, promoLabel);

		showPreview();
		
		// init seek bar
		frameRangeBar = new RangeSeekBar<Integer>(0, durationMs, this);
		frameRangeBar.setId(SEEK_BAR_ID);
		
		frameRangeBar.setNotifyWhileDragging(true);
		int minDragValueWide = 950;
		// The handles cannot come closer than 950 ms, given as a fraction of the duration: for
		// 10000 ms that is 950 / 10000 = 0.095.
		frameRangeBar.setNormalizedMinDifference((float)minDragValueWide / (float)Math.max(1, durationMs));
		frameRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			private long lastToastTime;
			private Toast toast = Toast.makeText(FrameChooser.this, R.string.min_trim_step_hint, Toast.LENGTH_SHORT);
			
			@Override
			public void onRangeSeekBarValuesChanged(final RangeSeekBar<?> bar, Integer min, Integer max, boolean final_) {
				if (min != startTimeMs)
					showFrame(min); // start dragging
				else if (max != endTimeMs)
					showFrame(max); // end dragging
				startTimeMs = min;
				endTimeMs = max;

				if (!final_) {
					// check diff & show error
					if (endTimeMs - startTimeMs < 1000) {
						if (toast != null && System.currentTimeMillis() - lastToastTime > 2000) {
							lastToastTime = System.currentTimeMillis();
							toast.show();
						}
					}
				}
			}
		});
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.buttonsLayout);
		
		// Width 0 with weight 740 makes the bar take its share of the row by weight.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 740f);
		layout.addView(frameRangeBar, params);
		
		saveButton = (ImageView)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks are ignored while a save is running.
				if(!isEditorTaskRunning()) {
					onSaveClicked();
				}
			}
		});

		initWatermarkView();
		
		hintSwitcher = (TextSwitcher)findViewById(R.id.editorSwitchingText);
		
		initHintTexts();
		
		hintSwitcher.setInAnimation(this, android.R.anim.slide_in_left);
		hintSwitcher.setOutAnimation(this, android.R.anim.slide_out_right);
		
		// Each switcher child is a full-size, centred, white 16sp TextView.
		hintSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			
			@Override
			public View makeView() {
				TextView myText = new TextView(FrameChooser.this);
				
				FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				myText.setLayoutParams(params2);
				
				myText.setGravity(Gravity.CENTER);
				myText.setTextColor(Color.WHITE);
				myText.setTextSize(16);
				
				return myText;
			}
		});
		
		// Tapping shows the next hint at once and restarts the interval.
		hintSwitcher.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hintHandler.removeMessages(0);
				hintHandler.sendEmptyMessage(0);
			}
		});
		
		// Yes stops the running task through cancelEditorTask; No just closes the dialog.
		cancelDialog = new AlertDialog.Builder(this)
		.setMessage(R.string.cancel_saving_clip_question)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelEditorTask();
			}
		})
		.setNegativeButton(android.R.string.no, null)
		.create();
		
		// A task that exists but is already stopped does not count, so the editor is shown again.
		boolean isEditorTaskRunning = isEditorTaskRunning() && activeEditorTask != null && !activeEditorTask.isStopped();
		setSavingState(isEditorTaskRunning);
		
		// Reopens a go-to-menu dialog that was showing before recreation, unless a save is in
		// progress.
		if(save != null && save.goToMenuDialogShowing && !isEditorTaskRunning) {
			showGoToMenuDialog(isPortrait());
		}
	}
	
	/**
	 * Hides the prompt with INVISIBLE, not GONE, so the layout keeps its space.
	 */
	protected void updateWatermarkView() {
		if(watermarkLayout != null) {
			watermarkLayout.setVisibility(isWatermarkPromptEnabled() ? View.VISIBLE : View.INVISIBLE);
		}

		updateGoProViewVisibility();
	}

	/**
	 * While saving, the automatic pro dialog is suppressed and its pending autoload flag cleared.
	 */
	@Override
	protected boolean autoShowProDialog() {
		if(isEditorTaskRunning()) {
			UsageManager.setAutoloadProBuyHandlingNeeded(this, false);
			return false;
		}

		return super.autoShowProDialog();
	}
	
	/**
	 * When the watermark feature is on, the go-pro view is hidden after the base class update.
	 */
	@Override
	protected void updateGoProViewVisibility() {
		super.updateGoProViewVisibility();

		if (goProView != null && isWatermarkEnabled()) {
			goProView.setVisibility(View.GONE);
		}
	}

	/**
	 * Reward ads are offered only in portrait and only without the full version.
	 */
	protected void showGoToMenuDialog(boolean isPortrait) {
		boolean showRewardAds = !UsageManager.isFullVersion(this) && isPortrait;
		goToMenuHelper.showDialog(showRewardAds);
	}

	/**
	 * Shows the first available HD ad; the reward enables HD for one save.
	 */
	protected void showHdRewardAds() {
		AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(getApplicationContext(), "hd") {
			@Override
			public void onRewardGranted(IAdManager adManager) {
				enableHdAfterReward();
			}
		}, hdAdManagers.toArray(new AbstractAdManager[0]));
	}

	protected void showWatermarkRewardAds() {
		AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(getApplicationContext(), "watermark") {
			@Override
			public void onRewardGranted(IAdManager adManager) {
				onWatermarkRewardGranted();
			}
		}, watermarkAdManagers.toArray(new AbstractAdManager[0]));
	}

	/**
	 * Clamps to 1100 ms before the end, with a floor of 0: for a 5000 ms video a request for 4500
	 * becomes 3900. getFrameAtTime takes microseconds, hence the factor 1000. Out of memory gives
	 * a null frame, which clears the image.
	 */
	protected void showFrameBitmap(int currentPosition) {
		// stay at least 1100 ms before the end of the video
		int okEndTimeMs = Math.max(durationMs - 1100, 0);
		currentPosition = Math.min(currentPosition, okEndTimeMs);
		Bitmap frame = null;

		try {
			frame = frameRetriever.getFrameAtTime(currentPosition * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
		} catch (OutOfMemoryError e) {
			frame = null;
		}
		// Rotates by the source rotation; createBitmap can return the same bitmap, which must then
		// not be recycled.
		if (frame != null && this.sourceVideoRotation != 0) {
			Matrix rotationToLandsacpeMatrix = new Matrix();
			rotationToLandsacpeMatrix.postRotate(sourceVideoRotation);
			Bitmap rotatedFrame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), rotationToLandsacpeMatrix, true);
			if (frame != rotatedFrame) {
				frame.recycle();
				frame = rotatedFrame;
			}

		}
		framePreview.setImageBitmap(frame);
	}

	/**
	 * Does nothing when no player exists, for example after releaseExoPlayer.
	 */
	protected void seekExoPlayer(int positionMs) {
		BasePlayer player = exoPlayer;
		if (player != null) {
			player.seekTo(positionMs);
		}
	}

	/**
	 * Saving hides the editor and preview, shows the progress screen with the example video and
	 * starts the hint rotation; leaving saving mode brings the editor back.
	 */
	protected void setSavingState(boolean isSaving) {
		View playerView = getPreviewView();
		
		if(isSaving) {
			editorContainer.setVisibility(View.GONE);
			playerView.setVisibility(View.INVISIBLE);
			savingContainer.setVisibility(View.VISIBLE);
			exampleVideoView.setVisibility(View.VISIBLE);
			
			hintHandler.sendEmptyMessage(0);
		} else {
			editorContainer.setVisibility(View.VISIBLE);
			playerView.setVisibility(View.VISIBLE);
			savingContainer.setVisibility(View.GONE);
			exampleVideoView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Stores the time first so onPlayerReady and onSaveInstanceState use the latest choice even
	 * before the player is ready.
	 */
	protected void showFrame(int time) {
		showedFrameTimeMs = time;

		if (usesExoPlayer()) {
            seekExoPlayer(time);
		} else {
            showFrameBitmap(time);
		}
	}
	
	protected void releaseExoPlayer() {
		if (exoPlayer != null) {
			exoPlayer.release();
			exoPlayer = null;
		}
	}

	protected void stopPlayback() {
		if (exoPlayer != null) {
			exoPlayer.setPlayWhenReady(false);
		}
	}
	
	/**
	 * The UI switches to saving and the preview stops before the task starts. The task is created
	 * before the HD and watermark unlocks are cleared at the end, so this save still uses them and
	 * the next one does not. An open options dialog unticks HD when HD came only from the ad.
	 */
	protected void startSaveTask() {
		getVideoLibraryApp().sendEvent("started_saveTask");
		saveProgressBar.setProgress(0);
		setSavingState(true);
		
		stopPlayback();
		
		activeEditorTask = createEditorTask();

		// start editing
		activeEditorTask.setListener(new EditorTask.ResultListener() {

			@Override
			public void onFinished(Uri outputVideoUri, boolean internalVideo, File thumbFile, Object customData) {
				launchVideoPlayer(outputVideoUri, internalVideo, thumbFile, customData);
				
				onSaveTaskFinished();
				
				restoreOrientation();
			}

			@Override
			public void onFailed(Object errorData) {
				// Read before onSaveTaskFinished nulls the static task. A stopped task, as after
				// cancelEditorTask, returns to the editor; any other failure shows the error
				// dialog.
				boolean stopped = activeEditorTask != null ? activeEditorTask.isStopped() : false;
				
				onSaveTaskFinished();
				
				if(stopped) {
					restoreOrientation();
					try {
						exampleVideoView.stopPlayback();
					} catch(Exception e) {
						// ignore exceptions
					}
					setSavingState(false);
				} else {
					showSaveError(errorData);
				}
			}
		});
		activeEditorTask.setProgressBar(saveProgressBar);
		activeEditorTask.execute();
		
		// start example video playback and set orientation lock
		startExamplePlayback();
		lockOrientation();
		
		UsageManager.incrementProcessedMoviesCount(this);
		if(optionsDialog != null && optionsData.hdEnabled && UsageManager.isHdAdUnlocked(this)) {
			optionsDialog.setHdEnabled(false);
		}
		UsageManager.setHdAdUnlocked(this, false);
		UsageManager.setWatermarkAdUnlocked(this, false);
	}
	
	/**
	 * Applies the orientation saved by lockOrientation.
	 */
	protected void restoreOrientation() {
		setRequestedOrientation(savedScreenOrientation);
	}
	
	/**
	 * Returning from the player re-evaluates the saving UI and the watermark, and may open the
	 * rate dialog. A successful pick under REQUEST_MUSIC_PURCHASE makes the music library dialog
	 * show the newest local track.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 928) {
			setSavingState(activeEditorTask == null ? false : true);
			updateWatermarkView();
			
			//show first rate dialog if enabled
			if(isRateIntervalPassed()) {
				openRateDialog(true);
			}
		} else if(requestCode == REQUEST_PICK_MUSIC_FILE) {
			musicDialogHelper.handleChosenMusic(this, resultCode, data);
		} else if (requestCode == REQUEST_EPIDEMIC_BROWSE) {
			getVideoLibraryApp().getEpidemicSoundHelper().handleAuthResponse(data);
		} else if (requestCode == REQUEST_EPIDEMIC_DOWNLOAD) {
			getVideoLibraryApp().getEpidemicSoundHelper().onResumeLogin(data);
		} else if (requestCode == REQUEST_MUSIC_PURCHASE) {
			if (musicDialogHelper.handleChosenMusic(this, resultCode, data)) {
				if (epidemicMusicDialog != null) {
					epidemicMusicDialog.showLatestLocalTrack();
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * During a save, back opens the cancel dialog unless the task is stopped; otherwise back opens
	 * the go-to-menu dialog, and the base handling runs only when that dialog is already showing
	 * or absent.
	 */
	@Override
	public void onBackPressed() {
		if(isEditorTaskRunning()) {
			try {
				if(!activeEditorTask.isStopped()) {
					cancelDialog.show();
					Util.fixAlertDialogButtonsPosition(cancelDialog);
				}
			} catch(Exception e) {
				Log.e("FrameChooser", "showing cancel dialog failed", e);
			}
		} else if(goToMenuHelper != null && !goToMenuHelper.isDialogShowing()) {
			showGoToMenuDialog(isPortrait());
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		// The rationale dialog's allow button starts the save directly.
		if(id == DIALOG_STORAGE_RATIONALE) {
			return createDontShowAgainDialog(id, getString(R.string.storage_access_rationale), getString(R.string.allow_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startSaveTask();
				}
			}, true);
		} else if(id == DIALOG_OPTIONS) {
			// The created dialog is also kept in optionsDialog so other handlers can update its
			// HD, filter and music settings.
			return optionsDialog = createOptionsDialog();
		} else if(id == DIALOG_EDITOR_OPTIONS) {
			Dialog musicDlg = musicDialogHelper.createOptionsDialog(this, optionsDialog);
			return musicDlg;
		} else if (id == DIALOG_EPIDEMIC_MUSIC) {
			epidemicMusicDialog = new MusicLibraryDialog(this, getVideoLibraryApp().getEpidemicSoundHelper(), new MusicLibraryDialog.MusicLibraryDialogListener() {
				@Override
				public void onLaunchIntent(MusicLibraryDialog dialog, Intent intent) {
					startActivityForResult(intent, REQUEST_EPIDEMIC_BROWSE);
				}
				
				@Override
				public void onSearchRequested(MusicLibraryDialog dialog) {
					musicDialogHelper.requestMusicChooser(FrameChooser.this, REQUEST_MUSIC_PURCHASE);
				}
				
				@Override
				public void onDownloadFinished(MusicLibraryDialog dialog, EpidemicTrack track, File musicFile) {
					if (optionsDialog != null) {
						MusicFileEntry musicEntry = track != null && musicFile != null ? new MusicFileEntry(track.title, musicFile) : null;
						optionsDialog.setMusicFileEntry(musicEntry);
					}
				}
				
				@Override
				public void onLoginIntent(MusicLibraryDialog dialog, Intent intent) {
					startActivityForResult(intent, REQUEST_EPIDEMIC_DOWNLOAD);
				}
				
				@Override
				public void onClosed(MusicLibraryDialog dialog) {
				}
			});
			return epidemicMusicDialog;
		} else if (id == DIALOG_FILTER) {
			// The adapter lists Filter.values() in declaration order, so a filter's ordinal is its
			// list position; setSelectedPosition below relies on that.
			filterAdapter = new FilterListAdapter(this, Arrays.asList(FFmpegManager.Filter.values()));
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setSingleChoiceItems(filterAdapter, 0, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A locked filter keeps the dialog open and starts the upgrade flow instead.
					ListView listView = ((AlertDialog)dialog).getListView();
					int pos = listView.getCheckedItemPosition();
					FFmpegManager.Filter filter = (FFmpegManager.Filter)listView.getItemAtPosition(pos);
					
					if(FilterListAdapter.isFilterUnlocked(FrameChooser.this, filter)) {
						if(optionsDialog != null) {
							optionsDialog.setFilter(filter);
						}
						
						filterAdapter.setSelectedPosition(pos);
						dialog.dismiss();
					} else if(optionsDialog != null) {
						optionsDialog.getListener().onUpgradeRequested();
					}
				}
			})
			.create();
			if (optionsData != null) {
				// A null filter preselects NONE.
				FFmpegManager.Filter filter = optionsData.filter == null ? FFmpegManager.Filter.NONE : optionsData.filter;
				filterAdapter.setSelectedPosition(filter.ordinal());
			}

			
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			dialog.getListView().setDivider(new ColorDrawable(Color.WHITE));
			// The divider is one dp high and at least 1 pixel.
			dialog.getListView().setDividerHeight((int)Math.max(1,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics())));
				
			return dialog;
		} else if (id == DIALOG_WATERMARK) {
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.rewarded_ad_dialog_title)
			.setMessage(R.string.rewarded_ad_dialog_message)
			.setPositiveButton(R.string.rewarded_ad_dialog_accept_button, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showWatermarkRewardAds();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();

			return dialog;
		} else {
			return super.onCreateDialog(id, bundle);
		}
	}
	
	/**
	 * During a save the back key opens the cancel dialog and is not passed to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(isEditorTaskRunning() && keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if(!activeEditorTask.isStopped()) {
					cancelDialog.show();
					Util.fixAlertDialogButtonsPosition(cancelDialog);
				}
			} catch(Exception e) {
				Log.e("FrameChooser", "showing cancel dialog failed", e);
			}
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops both self-reposting handlers first, then releases the decoder, receiver, player, file
	 * observers, music player, dialogs and ad managers.
	 */
	@Override
	protected void onDestroy() {
		uiHandler.removeCallbacks(watermarkToggler);
		hintHandler.removeMessages(0);
		
		if(frameRetriever != null) {
			try {
				frameRetriever.release();
			} catch(IOException e) {
				// ignore
			}
		}
		
		unregisterReceiver(screenOffReceiver);
		
		if(framePreview != null) {
			framePreview.setImageBitmap(null);
		}
		
		releaseExoPlayer();
		
		if(sourceFileObserver != null) {
			sourceFileObserver.stopWatching();
		}
		
		if(orgSourceFileObserver != null) {
			orgSourceFileObserver.stopWatching();
		}
		
		if(musicDialogHelper != null) {
			musicDialogHelper.releasePlayer();
		}
		
		if(optionsDialog != null) {
			optionsDialog.reset();
			optionsDialog = null;
		}
		
		for(AbstractAdManager adManager : hdAdManagers) {
			adManager.onDestroy();
		}
		
		for(AbstractAdManager adManager : watermarkAdManagers) {
			adManager.onDestroy();
		}
		
		if (goToMenuHelper != null) {
			goToMenuHelper.destroy();
			goToMenuHelper = null;
		}

		if (epidemicMusicDialog != null) {
			epidemicMusicDialog.release();
			epidemicMusicDialog = null;
		}

		dismissCancelDialog();

		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Only while screenWasOn: stores the example video position for startExamplePlayback and
		// stops the music preview.
		if(screenWasOn) {
			if (exampleVideoView.isPlaying()) {
				exampleVideoView.pause();
			}
			
			moviePosition = exampleVideoView.getCurrentPosition();
			
			// If player will be paused and video will map to end, reset it to start
			if(moviePosition >= exampleVideoView.getDuration()) {
				moviePosition = 0;
			}
			
			if(musicDialogHelper != null) {
				musicDialogHelper.stopPlayer();
			}
		}
		
		for(AbstractAdManager adManager : hdAdManagers) {
			adManager.onPause();
		}
		
		for(AbstractAdManager adManager: watermarkAdManagers) {
			adManager.onPause();
		}

		if (goToMenuHelper != null) {
			goToMenuHelper.pauseAd();
		}
		
		super.onPause();
		Log.d("FrameChooser", "onPause ended");
	}
	
	/**
	 * The music dialog buttons are set up again on each show, using REQUEST_PICK_MUSIC_FILE.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if(id == DIALOG_EDITOR_OPTIONS) {
			musicDialogHelper.setupDialogButtons(this, REQUEST_PICK_MUSIC_FILE);
		} else if(id == DIALOG_STORAGE_RATIONALE) {
			Util.fixAlertDialogMaterialSpacings((AlertDialog)dialog);
		}
		
		super.onPrepareDialog(id, dialog, args);
	}
	
	/**
	 * Resume is forwarded to every ad manager and to the go-to-menu dialog's ad.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		for(AbstractAdManager adManager : hdAdManagers) {
			adManager.onResume();
		}
		
		for(AbstractAdManager adManager: watermarkAdManagers) {
			adManager.onResume();
		}

		if (goToMenuHelper != null) {
			goToMenuHelper.resumeAd();
		}
	}
	
    /**
     * Snapshots the editor state into a Save, including whether the go-to-menu dialog is showing
     * so onCreate can reopen it.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	Save save = new Save();
    	save.moviePosition = moviePosition;
    	save.startTimeMs = startTimeMs;
    	save.endTimeMs = endTimeMs;
    	save.showedFrameTimeMs = showedFrameTimeMs;
    	save.sourceVideoResolutionWidth = sourceVideoResolution != null ? sourceVideoResolution.x : null;
    	save.sourceVideoResolutionHeight = sourceVideoResolution != null ? sourceVideoResolution.y : null;
    	save.sourceVideoRotation = sourceVideoRotation;
    	save.durationMs = durationMs;
    	save.savedScreenOrientation = savedScreenOrientation;
    	save.nextHintIndex = nextHintIndex;
    	save.optionsData = optionsData;
    	save.goToMenuDialogShowing = goToMenuHelper != null ? goToMenuHelper.isDialogShowing() : false;
    	
        outState.putSerializable(SAVE_STATE_KEY, save);
    }
	
	/**
	 * With no save running, an empty path or a missing source file ends the activity. A running
	 * save restarts the example video. Then a deferred player launch is replayed, with
	 * setSkipAdOnce(true) set first.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if(!isEditorTaskRunning()) {
			boolean sourceVideoExists = !TextUtils.isEmpty(sourceVideoPath) ? new File(sourceVideoPath).exists() : false;
			getActivityLogger().log("FrameChooser onStart sourceVideoExists=" + sourceVideoExists);
			if(!sourceVideoExists) {
				showSourceMissingAndFinish();
			}
		}
		
		if(isEditorTaskRunning() && screenWasOn) {
			startExamplePlayback();
		}
		
		if (exoPlayer != null) {
			exoPlayer.setPlayWhenReady(false);
		}

		if (epidemicMusicDialog != null) {
			epidemicMusicDialog.onStart();
		}
		
		if(pendingVideoPlayerData != null) {
			getVideoLibraryApp().setSkipAdOnce(true);
			// The static field is cleared before launching, so the launch, which can store fresh
			// pending data if the app is still in the background, is not replayed twice.
			RunVideoPlayerData data = pendingVideoPlayerData;
			pendingVideoPlayerData = null;
			
			launchVideoPlayer(Uri.parse(data.outputVideoUriString), data.internalVideo, data.thumbFile, data.customData);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (epidemicMusicDialog != null) {
			epidemicMusicDialog.onStop();
		}
	}
	
	/**
	 * Copies this activity's extras, clears activities above the player and adds the output
	 * details; thumbFile must not be null because its path is read.
	 */
	public void launchVideoPlayer(Uri outputVideoUri, boolean internalVideo, File thumbFile, Object customData) {
		VideoLibraryApp vla = (VideoLibraryApp)getApplication();
		Intent intent = vla.createPlayerIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		intent.putExtras(getIntent());
		VideoPlayer.fillIntent(intent, outputVideoUri, internalVideo, thumbFile.getAbsolutePath());
		
		intent.putExtra(FrameChooser.EXTRA_ALLOW_FRAME_CHOOSING, true);
		
		if(Util.isAppInForeground()) {
			startActivityForResult(intent, 928);
			getVideoLibraryApp().sendEvent("opened_VideoPlayer_processing");
		} else {
			// launched from onStart once the activity comes back to the foreground
			pendingVideoPlayerData = new RunVideoPlayerData(outputVideoUri.toString(), internalVideo, thumbFile, customData);
		}
	}
}

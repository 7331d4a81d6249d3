/*
 * Plays a source video in a muted preview on a SurfaceView, lets the user shape a tempo curve
 * (TempoData) drawn by TempoView, and keeps a separate AudioPlayer in step with the video. Once
 * the surface exists, the player is prepared asynchronously; each display frame, a Choreographer
 * callback copies the player position into videoCurrentTime and moves the tempo seek marker,
 * except while a seek is still settling. The flags videoPlayerReady, videoPlayerPreparing and
 * videoPlayerError guard almost every player call, so calls made before preparation or after an
 * error do nothing to the video. Saving releases the player and hands the curve, the options and
 * the video geometry to a SaveEditorTask run through a TaskProgressManager. The running task is
 * held in a static field, so an activity recreated during a save attaches to it again instead of
 * starting a new one.
 */
package com.mobile.bizo.slowmotion;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.viewpager.widget.ViewPager;

import com.mobile.bizo.ads.AdmobRewardedAdManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.fastmotion.R;
import com.mobile.bizo.fastmotion.SaveEditorTask;
import com.mobile.bizo.fastmotion.TempoData;
import com.mobile.bizo.videolibrary.BaseActivity;
import com.mobile.bizo.videolibrary.FFmpegManager;
import com.mobile.bizo.videolibrary.FilterListAdapter;
import com.mobile.bizo.videolibrary.FilterOptionsCallbacks;
import com.mobile.bizo.videolibrary.FilterOptionsDialog;
import com.mobile.bizo.videolibrary.LibraryPreferences;
import com.mobile.bizo.videolibrary.MusicFileEntry;
import com.mobile.bizo.videolibrary.OptionsDialog;
import com.mobile.bizo.videolibrary.ResultDialogHelper;
import com.mobile.bizo.videolibrary.UsageManager;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import me.relex.circleindicator.CircleIndicator;

import net.protyposis.android.mediaplayer.FileSource;
import net.protyposis.android.mediaplayer.MediaPlayer;
import net.protyposis.android.mediaplayer.MediaPlayer.SeekMode;

import org.acra.ACRA;

@SuppressLint("NewApi")
@SuppressWarnings({ "unused", "deprecation" })
public class FilterActivity extends BaseActivity {
	private static final String LOG_TAG = "FilterActivity";

	// Intent extra holding the audio track path; onCreate uses it to build the AudioPlayer, and
	// startSaveTask passes it to the save task.
	public static final String EXTRA_SOURCE_AUDIO_FILEPATH = "source_audio_filepath";

	// Bundle keys written together in onSaveInstanceState and read back in onCreate, so recreation
	// restores position, playback intent, filter, curve, seek mode and options.
	private static final String KEY_VIDEO_CURRENT_TIME = "videoCurrentTime";
	private static final String KEY_RESUME_VIDEO_PLAYING = "resumeVideoPlaying";
	private static final String KEY_CURRENT_FILTER_INDEX = "currentFilterIndex";
	private static final String KEY_TEMPO_DATA = "tempoData";
	private static final String KEY_SEEK_EXACT_MODE = "seekExactModeRequired";
	private static final String KEY_OPTIONS_DATA = "optionsData";

	// Dialog ids used with showDialog and removeDialog and dispatched in onCreateDialog and
	// onPrepareDialog.
	protected static final int DIALOG_FILTER_OPTIONS = 38221;
	protected static final int DIALOG_PROGRESS = 38222;
	protected static final int DIALOG_FILTER_CHOICE = 38223;

	// Only results carrying this request code are forwarded to resultHelper, which receives the
	// same code in onPrepareDialog.
	protected static final int REQUEST_CODE_ACTIVITY = 9291;

	// Static, so it outlives any single activity instance; clearState resets it to null.
	static SurfaceHolder surfaceHolder;

	protected String videoFilePath;
	protected SurfaceView surfaceView;

	protected MediaPlayer videoPlayer;
	// Kept across recreation under KEY_SEEK_EXACT_MODE.
	protected boolean seekExactModeRequired;

	protected ViewGroup adContainer;

	// Registered in onCreate and unregistered in onDestroy. Turning the screen off pauses with
	// resumeOnResume false, so onResume does not restart the preview by itself.
	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logDebug("screenOffReceiver, onReceive");
			pauseVideo(false);
		}
	};

	/**
	 * Flag marking if the video player was fully initialized
	 */
	protected boolean videoPlayerReady;
	/**
	 * Flag marking if the video player is being initialized
	 */
	protected boolean videoPlayerPreparing;
	/**
	 * Flag marking if there was an fatal error while setting up video player
	 */
	protected boolean videoPlayerError;

	// Treated as milliseconds by formatTime, syncAudioPosition and the frame callback, which
	// divides the position by it to get the marker fraction.
	protected long videoDuration;
	// Last known player position in milliseconds. The frame callback and surfaceDestroyed write
	// it, updateInfo and syncAudioPosition read it, and it survives recreation through the saved
	// Bundle.
	protected AtomicLong videoCurrentTime = new AtomicLong();
	/**
	 * Determines if the application is playing the preview.
	 */
	protected boolean previewPlaying;
	/**
	 * Determines if the video should start playing when the activity is resumed.
	 */
	protected boolean resumeVideoOnResume = true;

	protected boolean previewLock;

	protected boolean screenWasOn;
	
	protected PreviewState previewState = new PreviewState();

	/**
	 * True if the activity is in portrait orientation
	 */
	protected boolean portrait;

    protected VideoInfo videoInfo;

	// When true, updateInfo hides the play overlay even though the preview is not playing.
	protected boolean pausedByUser;

	/**
	 * Options data
	 */
	protected OptionsDialog.OptionsData editOptions = new OptionsDialog.OptionsData();
	// Persisted across recreation and written to the log when a save starts.
	protected int currentFilterIndex;
	protected FilterOptionsDialog filterDialog;

	protected ResultDialogHelper resultHelper;

	// Non-null means a save is running, as isSaveTaskRunning reports. Being static, it is shared
	// by every instance, so onCreate can reattach it through unlockManager.attach.
	protected static SaveEditorTask saveTask;

	protected AudioPlayer audioPlayer;

	protected AdmobRewardedAdManager rewardedAdManager;

	// Seek bookkeeping read by the frame callback. While seekInProgress or seekPending is set, the
	// seek marker is not moved from the player position. seekInProgress clears once the position
	// comes within 500 ms of lastSeekTime.
	protected long lastSeekTime;
	protected boolean seekInProgress;
	protected boolean seekPending;
	protected long lastPositionMs;
	protected boolean playerSeekPending;

	protected long lastFrameTime;
	// While non-null, the frame callback posts itself again every frame, and onResume re-posts it
	// after onPause removed it.
	ChoreographerHook choreographerHook;
	protected TextView fpsText;

	protected PreviewRenderer previewRenderer;

	protected LinearLayout tempoContainer;
	protected TempoView tempoView;
	protected TextFitButton removePointButton;
	protected TextFitButton addPointButton;
	protected View tutorialButton;
	protected View saveButton;
	protected ViewGroup tutorialContainer;
	protected ViewPager tutorialPager;
	protected ViewGroup tutorialUpperBar;
	protected CircleIndicator tutorialIndicator;
	protected View tutorialCloseButton;
	protected View tutorialNextButton;
	protected TextFitTextView infoText;
	protected String speedInfoLabel;
	protected float playbackSpeed;
	protected Button actionButton;
	protected boolean tempoChanged;

	protected float touchOffset;
	// Pixel rectangle of the tempo strip, computed in updateLayout; positionButton places the
	// point buttons relative to it.
	protected Rect videoRect = new Rect();

	protected TempoData tempoData;
	
	// Touched curve point used to place the remove button; hideRemovePointButton clears it, and
	// positionRemoveButton then falls back to the seek position.
	protected PointF touchPoint;
	
	protected int pointCount = 0;

	protected ImageView previewPlayIcon;

	protected com.mobile.bizo.key.TaskProgressManager unlockManager;
	
	// Jumps to the first page without animation and pauses with resumeOnResume false, so the
	// preview stays stopped behind the tutorial.
	protected void showTutorial() {
		tutorialPager.setCurrentItem(0, false);
		tutorialContainer.setVisibility(View.VISIBLE);
		pauseVideo(false);
	}

	protected void hideTutorial() {
		tutorialContainer.setVisibility(View.GONE);
	}

	protected boolean shouldShowAds() {
		return (!(LibraryPreferences.isAdsRemoved(this) || UsageManager.isFullVersion(this)));
	}

	// Shows the tutorial only while the stored flag is unset and sets it at once, so it appears on
	// a single run; returns whether it was shown.
	protected boolean showTutorialIfFirstRun() {
		if(!(AppPreferences.isTutorialShown(this))) {
			showTutorial();
			AppPreferences.setTutorialShown(this, true);
			return true;
		}
		return false;
	}

	// Writes to the platform log and to the application logger, with the tag prefixed on the
	// latter.
	protected void logDebug(String msg) {
		Log.i(LOG_TAG, msg);
		getVideoLibraryApp().getLogger().log(LOG_TAG + ": "+ msg);
	}

	// The application logger gets only the exception's string form; msg goes only to the platform
	// log.
	protected void logError(String msg, Throwable e) {
		Log.e(LOG_TAG, msg, e);
		getVideoLibraryApp().getLogger().log(String.valueOf(e));
	}

	// fps arrives in thousandths of a frame per second: 29970 becomes "29.97".
	protected void updateFpsText(int fps) {
		String text = String.format(Locale.US, "%.2f", fps / 1000f);
		fpsText.setText(text);
	}

	protected FilterOptionsDialog createFilterDialog() {
		return new FilterOptionsDialog(this, createFilterCallbacks(), editOptions);
	}

	protected FilterOptionsCallbacks createFilterCallbacks() {
		return new FilterDialogCallbacks(this);
	}

	// Builds the curve used when no saved curve exists. For a 10000 ms clip, 250/10000 = 0.025 is
	// clamped up to 0.04; floor(1/0.04)+1 = 26 is capped at 10, giving 10 points. For a 1000 ms
	// clip, speed 0.25 gives floor(4)+1 = 5 points. For 200 ms, 1.25 clamps to 1 and gives 2
	// points.
	protected TempoData createDefaultTempoData() {
		int duration = getIntent().getIntExtra("video_duration_ms", 10000); // 10s as a fallback

		// start speed is 250 ms per video duration, limited to the range 0.04 - 1
		float startSpeed = Math.max(0.04f, Math.min(250f / duration, 1f));
		// number of points that fit between 0 and startSpeed, with limit of 10 points in total
		int additionalPoints = Math.min((int)Math.floor(1f / startSpeed) + 1, 10);
		// at least 2 points
		int minValues =  Math.max(2, additionalPoints);
		// create new TempoData
		return new TempoData(startSpeed, minValues);
	}

	// Wires the screen: it finds views, attaches listeners, restores saved state, creates the
	// audio player and the save-progress manager, and hooks the surface so that the player is
	// prepared once the surface exists.
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filter_activity);
		// Subclass hook, run after the layout is inflated and before any view lookup below.
		initViews();

		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if(pm.isScreenOn()) {
			screenWasOn = true;
		}

		resultHelper = new ResultDialogHelper();

		// The extras are read without a null check, so the launching intent must carry them.
		Bundle extras = getIntent().getExtras();
		videoFilePath = extras.getString("source_video_filepath");

		if(savedInstanceState != null) {
			videoCurrentTime.set(savedInstanceState.getLong(KEY_VIDEO_CURRENT_TIME, 0));
			resumeVideoOnResume = savedInstanceState.getBoolean(KEY_RESUME_VIDEO_PLAYING, false);
			currentFilterIndex = savedInstanceState.getInt(KEY_CURRENT_FILTER_INDEX, 0);
			tempoData = (TempoData)savedInstanceState.getParcelable(KEY_TEMPO_DATA);
			seekExactModeRequired = savedInstanceState.getBoolean(KEY_SEEK_EXACT_MODE);

			// Saved options replace the defaults only when present; otherwise the field's initial
			// OptionsData stays.
			OptionsDialog.OptionsData options = (OptionsDialog.OptionsData)savedInstanceState.getSerializable(KEY_OPTIONS_DATA);
			if(options != null) {
				editOptions = options;
			}
		}

		// rewardedAdManager stays null when ads are off, and every later use of it checks for
		// null.
		if(shouldShowAds()) {
			rewardedAdManager = new AdmobRewardedAdManager(this, getVideoLibraryApp().getLegalUrl());
		}

        String audioFilePath = getIntent().getExtras().getString(EXTRA_SOURCE_AUDIO_FILEPATH);
        audioPlayer = new AudioPlayer(this, audioFilePath);
		
		adContainer = (ViewGroup) findViewById(R.id.filter_ad_container);
		infoText = (TextFitTextView) findViewById(R.id.filter_infoText);
		infoText.setMaxLines(1);
		infoText.setOnTouchListener(new InfoTextTouchListener(this));
		speedInfoLabel = getString(R.string.info_speed);
		previewPlayIcon = (ImageView) findViewById(R.id.filter_preview_play);
		fpsText = (TextView) findViewById(R.id.filter_fps);

		removePointButton = (TextFitButton) findViewById(R.id.filter_point_remove);
		removePointButton.setMaxLines(2);
		// Both point buttons start hidden; showing one always hides the other.
		hideRemovePointButton();
		removePointButton.setOnClickListener(new RemovePointClickListener(this));
		
		addPointButton = (TextFitButton) findViewById(R.id.filter_point_add);
		addPointButton.setMaxLines(2);
		hideAddPointButton();
		addPointButton.setOnClickListener(new AddPointClickListener(this));

		// A restored curve is kept, so edits survive rotation; only a fresh start builds the
		// default curve.
		if(tempoData == null) {
			tempoData = createDefaultTempoData();
		}
		
		tempoContainer = (LinearLayout) findViewById(R.id.filter_tempo_container);
		tempoContainer.setOnTouchListener(new TempoSeekListener(this));
		
		tempoView = (TempoView) findViewById(R.id.filter_tempo);
		tempoView.setData(tempoData);
		tempoView.setRemovePointListener(new RemovePointListener(this));
		tempoView.setSeekListener(new SeekPositionListener(this));
		
		// Attaching the static saveTask lets a save started by an earlier instance keep reporting
		// progress to this one.
		unlockManager = new com.mobile.bizo.key.TaskProgressManager(this, new SaveTaskListener(this), 100, true);
		unlockManager.attach(saveTask);

		saveButton = findViewById(R.id.filter_save);
		saveButton.setOnClickListener(new SaveClickListener(this));
		
		tutorialButton = findViewById(R.id.filter_tutorial);
		tutorialButton.setOnClickListener(new TutorialClickListener(this));

		tutorialContainer = (ViewGroup) findViewById(R.id.filter_tutorialContainer);
		tutorialContainer.setOnTouchListener(new TutorialContainerTouchListener(this));
		tutorialPager = (ViewPager) findViewById(R.id.filter_tutorialPager);
		tutorialPager.setAdapter(new TutorialPagerAdapter(getApplicationContext()));
		tutorialUpperBar = (ViewGroup) findViewById(R.id.filter_tutorialUpperBarContainer);
		tutorialIndicator = (CircleIndicator) findViewById(R.id.filter_tutorialIndicator);
		tutorialIndicator.setViewPager(tutorialPager);
		tutorialCloseButton = findViewById(R.id.filter_tutorialClose);
		tutorialCloseButton.setOnClickListener(new TutorialCloseClickListener(this));
		tutorialNextButton = findViewById(R.id.filter_tutorialNext);
		tutorialNextButton.setOnClickListener(new TutorialNextClickListener(this));
		// Hidden here so that showTutorialIfFirstRun, at the end of onCreate, is the only thing
		// that makes it visible.
		hideTutorial();

		portrait = isPortrait();
		surfaceView = (SurfaceView) findViewById(R.id.filter_surface);
		// Player preparation starts from this callback, not from onCreate, because it needs a
		// valid Surface.
		surfaceView.getHolder().addCallback(surfaceCallback);

		final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(this, new SurfaceGestureListener(this));
		
		surfaceView.setOnTouchListener(new SurfaceTouchListener(this, gestureDetector));

		surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new SurfaceLayoutListener(this));

		// updateLayout needs every view found above, and it computes videoRect, which button
		// placement later relies on.
		updateInfo();
		updateLayout(getResources().getConfiguration());
		showTutorialIfFirstRun();
	}

	// Returns false only on API level 19 or lower when the upper-cased model name contains one of
	// the listed substrings; every other device returns true.
	public static boolean isManyUniformsSupported() {
		String model = android.os.Build.MODEL;
		if(model != null && android.os.Build.VERSION.SDK_INT <= 19) {
			model = model.toUpperCase(Locale.US);
			if(model.contains("SM-J100") || model.contains("SM-J110") || model.contains("SM-T210") || model.contains("SM-T211") ||
					model.contains("SM-T230")||model.contains("SM-T230") || model.contains("SM-T231") ||model.contains("SM-T239") ||
					model.contains("SGH-T999")|| model.contains("SGH-I747")||model.contains("SCH-I535") || model.contains("SPH-L710")||
					model.contains("IRIS SELFIE50") || model.contains("ASUS K00C") || model.contains("XT907") || model.contains("LG-F200K")) {
				return false;
			}
		}
		return true;
	}

	// Left empty; ad container visibility is set by orientation in updateLayout instead.
	@Override
	protected void updateAdViewVisibility() {
	}

	// Only logs; the value of isManyUniformsSupported is added to the message.
	protected void logGlesInfo(int maxUniforms, int vertexUniforms, String extensions) {
		logDebug("GLES version: " + maxUniforms + ", fragmentShaderHighFloatPrecision: " + vertexUniforms + ", manyUniformsSupported: " + isManyUniformsSupported() + ", extensions: " + extensions);
	}

	public static boolean isSaveTaskRunning() {
		return saveTask != null;
	}

	// Returns 0 while the player is unprepared or has failed, so callers never touch a missing or
	// broken player.
	protected long getCurrentVideoPosition() {
		return videoPlayerReady && !videoPlayerError ? videoPlayer.getCurrentPosition() : 0;
	}

	// Both flags are ignored. Posting to the UI thread lets the audio side call this from any
	// thread.
	protected void onAudioProblem(boolean incorrectSavedAudio, boolean noAudioStream) {
		runOnUiThread(new AudioErrorRunnable(this));
	}

	// Also clears touchPoint, so a later positionRemoveButton uses the seek position.
	protected void hideRemovePointButton() {
		touchPoint = null;
		removePointButton.setVisibility(View.INVISIBLE);
	}

	protected void hideAddPointButton() {
		addPointButton.setVisibility(View.INVISIBLE);
	}
	
	protected void showRemovePointButton() {
		hideAddPointButton();
		removePointButton.setVisibility(View.VISIBLE);
	}
	
	protected void showAddPointButton() {
		hideRemovePointButton();
		addPointButton.setVisibility(View.VISIBLE);
	}

	// pos is a 0..1 fraction along the drawable width of the strip. With left 32, width 1016,
	// padding 20, pos 0.5 and a 189 px button: 32+20+0.5*976-94 = 446, clamped to stay on screen.
	// The bottom margin works out to h - top - 0.55*buttonHeight, so the button overlaps the
	// strip's top edge by 55% of its height.
	private void positionButton(View b, float pos) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)b.getLayoutParams();
		int w = getResources().getDisplayMetrics().widthPixels;
		int h = getResources().getDisplayMetrics().heightPixels;
		lp.bottomMargin = (int)((h - videoRect.bottom) + videoRect.height() - (lp.height * 0.55f));
		lp.leftMargin = (int)(videoRect.left + tempoView.getHorizontalDrawPadding() + pos * (videoRect.width() - 2 * tempoView.getHorizontalDrawPadding()) - lp.width / 2);
		lp.leftMargin = Math.max(0, Math.min(lp.leftMargin, w - lp.width));
		b.setLayoutParams(lp);
	}

	protected void positionAddButton() {
		positionButton(addPointButton, tempoView.getSeekPos());
	}

	protected void positionRemoveButton() {
		// touchPoint.x is used as the same 0..1 fraction that positionButton expects.
		float xtouch = touchPoint != null ? touchPoint.x : tempoView.getSeekPos();
		positionButton(removePointButton, xtouch);
	}

	// Splits milliseconds into minutes and seconds: 125400 gives 02:05. Minutes do not wrap into
	// hours, so 3725000 gives 62:05.
	protected String formatTime(long value) {
		int s = (int)(value / 1000) % 60;
		int m = ((int)(value / 1000) - s) / 60;
		return String.format(Locale.US, "%02d:%02d", m, s);
	}

	// Locks the text size after changing the text; updateLayout unlocks it so it can refit after a
	// layout change. The save button shows only once the player is ready.
	protected void updateInfo() {
		infoText.setText(String.format(Locale.US, "%s / %s     %s: %.2f",
				formatTime(videoCurrentTime.get()), formatTime(videoDuration), speedInfoLabel, playbackSpeed));
		infoText.setSizeLocked(true);
		previewPlayIcon.setImageResource(previewPlaying || pausedByUser ? 0 : R.drawable.filter_preview_play);
		saveButton.setVisibility(videoPlayerReady ? View.VISIBLE : View.INVISIBLE);
	}

	// seekPos is a 0..1 fraction of the player duration: 0.25 of 8000 ms seeks to 2000 ms. It does
	// nothing while the player is unprepared or failed.
	protected void seekVideo(float seekPos, SeekMode seekMode) {
		if(videoPlayerReady && !videoPlayerError) {
			int newPos = (int)(seekPos * videoPlayer.getDuration());
			videoPlayer.setSeekMode(seekMode);
			videoPlayer.seekTo(newPos);
		}
	}

	// The audio speed is set even when the video player is not ready.
	protected void setPlaybackSpeed(float speed) {
		if(videoPlayerReady && !videoPlayerError) {
			videoPlayer.setPlaybackSpeed(speed);
		}

		audioPlayer.setSpeed(speed);
	}

	// Clearing resumeVideoOnResume keeps onResume from starting playback a second time. Audio
	// starts even if the video player is not ready yet.
	protected void startPlayback() {
		hideRemovePointButton();
		hideAddPointButton();
		if(videoPlayerReady && !videoPlayerError) {
			videoPlayer.start();
			previewPlaying = true;
			resumeVideoOnResume = false;
		}
		audioPlayer.start();
	}

	// resumeOnResume records whether onResume should restart playback; onPause passes
	// previewPlaying so a running preview comes back. Audio is paused whatever the video state.
	protected void pauseVideo(boolean resumeOnResume) {
		if(videoPlayerReady && !videoPlayerError && previewPlaying) {
			if(videoPlayer.isPlaying()) {
				videoPlayer.pause();
			}
			previewPlaying = false;
		}
		audioPlayer.pause();
		
		resumeVideoOnResume = resumeOnResume;
	}

	protected void setEditingLock() {
		LibraryPreferences.setEditingLocked(this, true);
		if(filterDialog != null) {
			filterDialog.setEditingLocked(true);
		}
	}

	// The player is released before the task is created, and onSurfaceReady skips preparation
	// while saveTask is set, so the preview stays stopped during the save. videoInfo must already
	// be set, since its size and rotation go to the task.
	protected void startSaveTask() {
		logDebug("startSaveTask, currentFilterIndex=" + currentFilterIndex);

		hideRemovePointButton();
		hideAddPointButton();

		pauseVideo(false);
		releaseVideoPlayer();
		updateInfo();

		Bundle extras = getIntent().getExtras();
		String sourceAudioFilePath = extras.getString(EXTRA_SOURCE_AUDIO_FILEPATH);
		File movieAudioFile = null;
		if(editOptions.musicFileEntry != null) {
			MusicFileEntry movieAudioEntry = editOptions.musicFileEntry;
			movieAudioFile = movieAudioEntry.getMusicFile();
		}
        saveTask = new SaveEditorTask(this, new File(videoFilePath), (int)videoDuration, new Point(videoInfo.width, videoInfo.height), 
        		videoInfo.rotation, tempoData, sourceAudioFilePath,
				editOptions.hdEnabled, editOptions.filter, editOptions.includeMovieAudio, movieAudioFile);
        unlockManager.execute(saveTask);
        
        // The dialog is unlocked only for an HD save by a full-version user, while the stored
        // editing lock is always cleared afterwards.
        if(filterDialog != null) {
        	if(editOptions.hdEnabled && UsageManager.isFullVersion(this)) {
        		filterDialog.setEditingLocked(false);
			}
        }
        
        LibraryPreferences.setEditingLocked(this, false);
	}

	// A visible tutorial takes the back press first; the activity closes only when it is hidden.
	@Override
	public void onBackPressed() {
		logDebug("onBackPressed");
		if(tutorialContainer.getVisibility() == View.VISIBLE) {
			hideTutorial();
		} else {
			super.onBackPressed();
		}
	}

	// Exit is refused while a save runs, and the stored leave confirmation is reset, so a later
	// exit must be confirmed again.
	@Override
	protected boolean canExit() {
		if(isSaveTaskRunning()) {
			LibraryPreferences.setLeaveConfirmed(this, false);
			return false;
		} else {
			return super.canExit();
		}
	}

	// The surface view becomes visible again before super.onStart; onStop hid it, and a
	// SurfaceView that is shown again gets a new surface, which makes surfaceCreated prepare a new
	// player. Progress UI for a running save is shown again.
	@Override
	protected void onStart() {
		if(surfaceView != null) {
			surfaceView.setVisibility(View.VISIBLE);
		}

		super.onStart();
		if(unlockManager != null && unlockManager.isTaskRunning()) {
			unlockManager.showProgress(null, null);
		}
	}

	// Releases the player and hides progress UI; the save task itself keeps running.
	@Override
	protected void onStop() {
		super.onStop();

		if(surfaceView != null) {
			surfaceView.setVisibility(View.GONE);
		}

		releaseVideoPlayer();
		if(unlockManager != null && unlockManager.isTaskRunning()) {
			unlockManager.hideProgress();
		}
	}

	@Override
	protected void showUnlockConfirmation() {
		Toast.makeText(this, R.string.unlock_confirmation, Toast.LENGTH_LONG).show();
	}

	// Only the result for REQUEST_CODE_ACTIVITY goes to resultHelper; super still receives every
	// result.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_ACTIVITY) {
			resultHelper.onActivityResult(this, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Passing previewPlaying makes onResume restart a preview that was running. The frame callback
	// is removed so the position stops being polled in the background.
	@Override
	protected void onPause() {
		super.onPause();
		logDebug("onPause");

		pauseVideo(previewPlaying);
		hideRemovePointButton();
		hideAddPointButton();
		Choreographer.getInstance().removeFrameCallback(frameCallback);

		if(resultHelper != null) {
			resultHelper.onPause();
		}
		if(rewardedAdManager != null) {
			rewardedAdManager.onPause();
		}
	}

	// The frame callback is posted again only if a hook was installed, matching its removal in
	// onPause.
	@Override
	protected void onResume() {
		super.onResume();
		logDebug("onResume");

		if(resumeVideoOnResume) {
			startPlayback();
		}
		if(choreographerHook != null) {
			logDebug("onResume re-hooking choreographer");
			Choreographer.getInstance().postFrameCallback(frameCallback);
		}
		if(rewardedAdManager != null) {
			rewardedAdManager.onResume();
		}
	}

	// Writes the same keys that onCreate reads back on recreation.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(KEY_VIDEO_CURRENT_TIME, videoCurrentTime.get());
		outState.putBoolean(KEY_RESUME_VIDEO_PLAYING, resumeVideoOnResume);
		outState.putInt(KEY_CURRENT_FILTER_INDEX, currentFilterIndex);
		outState.putParcelable(KEY_TEMPO_DATA, tempoData);
		outState.putBoolean(KEY_SEEK_EXACT_MODE, seekExactModeRequired);
		outState.putSerializable(KEY_OPTIONS_DATA, editOptions);
	}

	// Progress UI and the manager go first, then the receiver, audio and video players and
	// helpers, and super.onDestroy runs last.
	@Override
	protected void onDestroy() {
		unlockManager.hideProgress();
		unlockManager.release();

		unregisterReceiver(screenOffReceiver);

		audioPlayer.release();

		releaseVideoPlayer();

		if(resultHelper != null) {
			resultHelper.onDestroy();
		}

		if(rewardedAdManager != null) {
			rewardedAdManager.onDestroy();
		}
		
		super.onDestroy();
	}

	// Releases only a player that is prepared or being prepared; otherwise only the flags change.
	// OR-ing previewPlaying into resumeVideoOnResume remembers a running preview so it can restart
	// later. videoPlayerError is not reset here.
	protected void releaseVideoPlayer() {
		logDebug("releaseVideoPlayer");
		if(videoPlayerReady || videoPlayerPreparing) {
			videoPlayer.release();
			videoPlayerReady = false;
			videoPlayerPreparing = false;
		}

		resumeVideoOnResume = previewPlaying || resumeVideoOnResume;
		previewPlaying = false;
	}

	// Does nothing and returns true while a player is already preparing or ready. Returns false
	// only when setup throws, after handleVideoPlayerError has handled it.
	protected boolean prepareVideoPlayer(Surface surface) {
		if(!videoPlayerPreparing && !videoPlayerReady) {
			releaseVideoPlayer();

			videoPlayerPreparing = true;

			logDebug("prepareVideoPlayer, surfaceValid=" + (surface != null ? surface.isValid() : false));

			videoPlayer = new MediaPlayer();
			// The listeners hold this activity and report preparation, completion, errors and
			// seeks back to it.
			videoPlayer.setOnPreparedListener(new PlayerPreparedListener(this));
			videoPlayer.setOnCompletionListener(new PlayerCompletionListener(this));
			videoPlayer.setOnErrorListener(new PlayerErrorListener(this));
			videoPlayer.setOnSeekListener(new PlayerSeekListener(this));
			videoPlayer.setOnSeekCompleteListener(new PlayerSeekCompleteListener(this));

			try {
				videoPlayer.setSurface(surface);
				videoPlayer.setDataSource(new FileSource(new File(videoFilePath)), -2, -1);
				videoPlayer.setSeekMode(SeekMode.FAST_TO_CLOSEST_SYNC);
				videoPlayer.setScreenOnWhilePlaying(true);
				// The preview player is video-only and muted; sound comes from audioPlayer, kept
				// aligned by syncAudioPosition.
				videoPlayer.setVideoOnly(true);
				videoPlayer.setPreviewFrameOnSeek(true);
				videoPlayer.setVolume(0f, 0f);
				// Preparation completes asynchronously and is reported through the prepared
				// listener set above.
				videoPlayer.prepareAsync();
			} catch (Exception ioe) {
				handleVideoPlayerError(ioe);
				return false;
			}
		}

		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		logDebug("onConfigurationChanged, orientation=" + newConfig.orientation);

		// Layout is redone before portrait is updated, so updateLayout must read orientation from
		// newConfig, not from the field.
		updateLayout(newConfig);

		portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	// Sizes views from the screen size in dp converted to pixels. In portrait at 1080x1920, the
	// tempo container is 0.15*1920 = 288 px, its bottom margin 5 px (5.76 truncated), so the tempo
	// view is 283 px. With a 32 px side margin and a 48 px info bar, videoRect becomes (32, 1584,
	// 1048, 1867).
	protected void updateLayout(Configuration newConfig) {
		boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

		int w = (int)Util.pxFromDp(this, newConfig.screenWidthDp);
		int h = (int)Util.pxFromDp(this, newConfig.screenHeightDp);
		
		RelativeLayout.LayoutParams saveParams = (RelativeLayout.LayoutParams)saveButton.getLayoutParams();
		RelativeLayout.LayoutParams tutorialButtonParams = (RelativeLayout.LayoutParams)tutorialButton.getLayoutParams();
		LinearLayout.LayoutParams tutorialUpperBarParams = (LinearLayout.LayoutParams)tutorialUpperBar
				.getLayoutParams();
		RelativeLayout.LayoutParams tempoContainerParams = (RelativeLayout.LayoutParams)tempoContainer.getLayoutParams();
		LinearLayout.LayoutParams tempoParams = (LinearLayout.LayoutParams)tempoView.getLayoutParams();
		RelativeLayout.LayoutParams previewIconParams = (RelativeLayout.LayoutParams)previewPlayIcon.getLayoutParams();
		RelativeLayout.LayoutParams removePointParams = (RelativeLayout.LayoutParams)removePointButton.getLayoutParams();
		RelativeLayout.LayoutParams addPointParams = (RelativeLayout.LayoutParams)addPointButton.getLayoutParams();
		RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams)infoText.getLayoutParams();

		tempoContainerParams.height = (int) (getTempoHeightRatio(landscape) * h);
		tempoContainer.setLayoutParams(tempoContainerParams);
		
		if (landscape) {
			tempoParams.bottomMargin = (int)(0.005f * h);

			tempoParams.height = tempoContainerParams.height - tempoParams.bottomMargin;

			tempoParams.leftMargin = tempoParams.rightMargin = (int) (0.02f * w);
			tempoParams.width = (int)(w - tempoParams.leftMargin - tempoParams.rightMargin);
			tempoView.setLayoutParams(tempoParams);

			previewIconParams.topMargin = (int)(h * 0.35f);
			previewPlayIcon.setLayoutParams(previewIconParams);

			removePointParams.width = (int)(0.1f * w);
			removePointParams.height = (int)(removePointParams.width / 1.44f);
			removePointButton.setLayoutParams(removePointParams);

			infoParams.height = (int)(h * 0.04f);
			infoText.setLayoutParams(infoParams);

			// The width is recomputed from the truncated height so that the 0.71 width-to-height
			// ratio holds after rounding.
			saveParams.width = (int)(w * 0.07f);
			saveParams.height = (int)(saveParams.width / 0.71f);
			saveParams.width = (int)(saveParams.height * 0.71f);
			saveParams.rightMargin = tempoParams.leftMargin;
			saveParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			saveParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			saveParams.topMargin = saveParams.rightMargin;
			saveParams.bottomMargin = 0;
			saveButton.setLayoutParams(saveParams);
		} else {
			tempoParams.bottomMargin = (int)(0.003f * h);

			tempoParams.height = tempoContainerParams.height - tempoParams.bottomMargin;

			tempoParams.leftMargin = tempoParams.rightMargin = (int) (0.03f * w);
			tempoParams.width = (int)(w - tempoParams.leftMargin - tempoParams.rightMargin);
			tempoView.setLayoutParams(tempoParams);

			previewIconParams.topMargin = (int)(h * 0.47f);
			previewPlayIcon.setLayoutParams(previewIconParams);

			removePointParams.width = (int)(0.175f * w);
			removePointParams.height = (int)(removePointParams.width / 1.44f);
			removePointButton.setLayoutParams(removePointParams);

			infoParams.height = (int)(h * 0.025f);
			infoText.setLayoutParams(infoParams);

			saveParams.width = (int)(w * 0.125f);
			saveParams.height = (int)(saveParams.width / 0.71f);
			saveParams.rightMargin = tempoParams.leftMargin;
			saveParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			saveParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			saveParams.topMargin = saveParams.rightMargin;
			saveParams.bottomMargin = 0;
			saveButton.setLayoutParams(saveParams);
		}
		
		// Derived from the save button: a 135 px save width in portrait gives a 81 px wide, 114 px
		// tall tutorial button with 26 px margins.
		tutorialButtonParams.width = (int)(saveParams.width * 0.6f);
		tutorialButtonParams.height = (int)(tutorialButtonParams.width / 0.71f);
		tutorialButtonParams.leftMargin = (int)(tutorialButtonParams.width * 0.33f);
		tutorialButtonParams.topMargin = tutorialButtonParams.leftMargin;
		tutorialButton.setLayoutParams(tutorialButtonParams);
		
		tutorialPager.setPageMargin(w / 3);

		tutorialUpperBarParams.weight = (landscape ? 1f : 0.67f) * 50;
		tutorialUpperBar.setLayoutParams(tutorialUpperBarParams);
		
		videoRect.set(tempoParams.leftMargin, h - infoParams.height - tempoContainerParams.height, w - tempoParams.rightMargin,
				h - infoParams.height - tempoParams.bottomMargin);
		
		addPointParams.width = removePointParams.width;
		addPointParams.height = removePointParams.height;
		addPointButton.setLayoutParams(addPointParams);
		
		infoText.setMaxSize(50);
		infoText.setSizeLocked(false);
		
		if(adContainer != null) {
			adContainer.setVisibility(landscape ? View.GONE : View.VISIBLE);
		}

		// The filter dialog is discarded so that it is rebuilt with the new layout, and shown
		// again only if it was open.
		if(filterDialog != null) {
			boolean dialogVisible = filterDialog.isShowing();
			removeDialog(DIALOG_FILTER_OPTIONS);
			if(dialogVisible) {
				showDialog(DIALOG_FILTER_OPTIONS);
			}
		}
	}

	protected void initViews() {
	}

	// Share of screen height given to the tempo strip; subclasses can override it.
	protected float getTempoHeightRatio(boolean landscape) {
		return landscape ? 0.25f:0.15f;
	}

	// The filter list preselects the current filter by its ordinal, falling back to NONE when none
	// is set. The divider is 1 dp, never thinner than 1 px.
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		if(id == DIALOG_FILTER_OPTIONS) {
			filterDialog = createFilterDialog();
			return filterDialog;
		} else if(id == DIALOG_PROGRESS) {
			return resultHelper.createDialog(this, filterDialog);
		} else if(id == DIALOG_FILTER_CHOICE) {
			FilterListAdapter listAdapter = new FilterListAdapter(this,
					Arrays.asList(FFmpegManager.Filter.values()));
			AlertDialog result = new AlertDialog.Builder(this)
					.setSingleChoiceItems(listAdapter, 0, new FilterChoiceClickListener(this, listAdapter))
					.create();
			
			if(editOptions != null) {
				FFmpegManager.Filter filter = (editOptions.filter != null ? editOptions.filter : FFmpegManager.Filter.NONE);
				listAdapter.setSelectedPosition(filter.ordinal());
			}
			result.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			result.getListView().setDivider(new ColorDrawable(Color.WHITE));
			result.getListView().setDividerHeight(Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics())));
			return result;
		} else {
			return super.onCreateDialog(id, bundle);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if(id == DIALOG_PROGRESS) {
			resultHelper.prepareDialog(this, REQUEST_CODE_ACTIVITY);
		}
		super.onPrepareDialog(id, dialog, args);
	};

	// Returns null when the probe fails or reports no resolution, so callers must check for null.
	protected VideoInfo  probeVideoInfo(String videoPath) {
		FFmpegManager.ExecutionResult<FFmpegManager.VideoInfo> result = FFmpegManager.getVideoInfo(this, videoPath);
		if(result.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
			FFmpegManager.VideoInfo ffmpegVideoInfo = result.getData();
			if(ffmpegVideoInfo != null && ffmpegVideoInfo.resolution != null) {
				int w = ffmpegVideoInfo.resolution.x;
				int h = ffmpegVideoInfo.resolution.y;
				int vr = ffmpegVideoInfo.rotation;

				return new VideoInfo(w, h, vr);
			}
		}

		return null;
	}

	// Throws RuntimeException when width or height is missing, and treats a missing rotation as 0.
	// SneakyThrows lets checked exceptions leave without a throws clause, and the retriever is
	// released in every case.
	@SneakyThrows
	protected VideoInfo readVideoInfo(String videoPath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);

			String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			logDebug("readVideoInfo: width=" + widthStr + ", height=" + heightStr + ", rotation = " + rotationStr);
			if(widthStr == null || heightStr == null) {
				throw new RuntimeException("Invalid video size");
			}
			if(rotationStr == null) {
				rotationStr = "0";
			}
			return new VideoInfo(Integer.parseInt(widthStr), Integer.parseInt(heightStr), Integer.parseInt(rotationStr));
		} finally {
			retriever.release();
		}
	}

	// Audio position is a 0..1 fraction, turned into milliseconds with videoDuration. With 10000
	// ms, audio at 0.30 maps to 3000 ms; if video is at 3600 ms, the 600 ms drift exceeds 500, so
	// audio seeks to 0.36. force skips the drift check.
	protected void syncAudioPosition(boolean force) {
		double audioPos = audioPlayer.getPosition();
		double samplePos = videoDuration;
		int newPos = (int)(audioPos * samplePos);
		int currentPos = videoCurrentTime.intValue();
		if(force || Math.abs(newPos - currentPos) > 500) {
			samplePos = currentPos;
			double duration = videoDuration;
			audioPlayer.seekTo(samplePos / duration);
		}
	}

	// No player is prepared while a save runs, so the preview never competes with it.
	protected void onSurfaceReady(Surface surface) {
		if(!FilterActivity.isSaveTaskRunning()) {
			prepareVideoPlayer(surface);
		}
	}

	// Ignored while finishing. The exception is reported silently, and the error flag turns later
	// player calls into no-ops. The activity closes with a message only when no save is running.
	protected void handleVideoPlayerError(Exception ioe) {
		if(!isFinishing()) {
			logError("handleVideoPlayerError", ioe);

			ACRA.getErrorReporter().handleSilentException(ioe);
			videoPlayerError = true;
			if(!isSaveTaskRunning()) {
				Toast.makeText(FilterActivity.this, R.string.movie_opening_error, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	// Called when the editor drops its video: a save still running for it is cancelled.
	public static void clearState() {
		cancelSaveTask();
		saveTask = null;
		surfaceHolder = null;
	}

	// cancel(true) may interrupt the task, and any failure is only logged. saveTask keeps its
	// value; clearState is what sets it to null.
	public static void cancelSaveTask() {
		if(isSaveTaskRunning()) {
			try {
				saveTask.cancel(true);
			} catch(Throwable t) {
				Log.e(LOG_TAG, "cancel save task failed", t);
			}
		}
	}

	// Creation starts player preparation. Destruction stores the position before release, because
	// getCurrentVideoPosition returns 0 once videoPlayerReady is false.
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder sh) {
			logDebug("surfaceCreated");
			onSurfaceReady(sh.getSurface());
		}

		@Override
		public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder sh) {
			logDebug("surfaceDestroyed");
			videoCurrentTime.set(getCurrentVideoPosition());
			releaseVideoPlayer();
		}
	};

	// Toggles playback. On pause, it offers the add button when no point lies within 0.03 of the
	// seek position (0.47 to 0.53 for 0.5) and the curve is not full. updateInfo then refreshes
	// the play icon.
	protected void updateAfterSeek() {
		if(previewPlaying) {
			pauseVideo(false);
			float pos = tempoView.getSeekPos();
			if(tempoData.findPoint(pos - 0.03f, pos + 0.03f) == null) {
				if(!tempoData.isFull()) {
					showAddPointButton();
				}
			}
		} else {
			startPlayback();
		}
		updateInfo();
	}
	
	// Runs once per display frame. It treats a seek as finished once the position comes within 500
	// ms of lastSeekTime, and until then leaves the marker where the user put it. While a hook is
	// set it posts itself again, so it runs until onPause removes it.
	Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
        	if(videoPlayer != null) {
        		lastFrameTime = frameTimeNanos;
				videoCurrentTime.set(getCurrentVideoPosition());

				// Skipped while a save runs, because the player has been released then and the
				// position would read 0.
				if(videoPlayerReady && !isSaveTaskRunning()) {
					long videoPosMs = videoCurrentTime.get();
					if(seekInProgress) {
						if(Math.abs(lastSeekTime - videoPosMs) < 500) {
							seekInProgress = false;
							seekPending = false;
						}
					}
					if(!seekInProgress && !seekPending) {
						playerSeekPending = false;
						// Converts milliseconds to the marker's 0..1 fraction: 3000 of 12000 ms
						// gives 0.25.
						tempoView.setSeekPos((float)videoPosMs / videoDuration );
						updateInfo();
						if(previewPlaying) {
							// sync
							syncAudioPosition(false);
						}
					}
				}
        	}

        	if (choreographerHook != null) {
        		Choreographer.getInstance().postFrameCallback(frameCallback);
        	}
        }
    };
}

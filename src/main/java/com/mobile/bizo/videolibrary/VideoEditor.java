/*
 * Runs the app's main menu and turns a chosen video into an editor launch. A click on the start
 * button or label opens the source chooser, which leads to camera capture or a gallery pick.
 * onActivityResult stores the returned intent, and onResume passes it to handleResultIntent, then
 * loadVideoUri and copyVideoAndOpen. The copy runs in a CopyVideoTask executed by keyHelper, while
 * an interstitial may be on screen. Both finish paths meet under resultLock through copyResult,
 * copyFailed and interstitialShowing. A fresh start chains the user-age, GDPR, onboarding and
 * consent steps before any autoload video or launch ad, and the menu buttons take layout weights
 * computed from the screen size.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.vending.billing.util.Inventory;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.ads.EventLoggingAdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.adbutton.AppAdButtonData;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.key.CopyVideoOutcome;
import com.mobile.bizo.key.TaskCallback;
import com.mobile.bizo.key.TaskProgressManager;
import com.mobile.bizo.key.VideoTask;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.rating.OnRateListener;
import com.mobile.bizo.widget.RelativePadding;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;


import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.acra.util.Installation;

/**
 * Main menu activity. It picks or captures a video, copies it through TaskProgressManager and
 * opens the editor, and it also runs the startup consent, onboarding and ad flow. The copy and any
 * interstitial run side by side, and whichever finishes last opens the editor.
 */
public class VideoEditor extends BaseMusicActivity {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; pick and capture
	 * share one branch there, while the editor return has its own, so the three values must stay
	 * distinct.
	 */
	protected static final int REQUEST_PICK_VIDEO = 1234;
	protected static final int REQUEST_CAPTURE_VIDEO = 1235;
	protected static final int REQUEST_RETURN_FROM_EDITOR = 1236;
	/**
	 * Dialog ids for showDialog, built in onCreateDialog and adjusted in onPrepareDialog; they
	 * must not clash with each other, with DIALOG_EXAMPLE_VIDEOS or with ids the base classes
	 * handle in super.onCreateDialog.
	 */
	protected static final int DIALOG_VIDEO_SOURCE = 739323;
	protected static final int DIALOG_PRO_BUY = 739324;
	protected static final int DIALOG_PROMO = 739325;

	/**
	 * Intent extra names read in onCreate; on a fresh start each value found is copied into
	 * UsageManager and then nulled in the activity's intent, so a later read of the same intent
	 * sees nothing.
	 */
	public static final String AUTOLOAD_VIDEO_URI_KEY = "autoloadVideoUri";
	public static final String AUTOLOAD_EXAMPLE_ID_KEY = "autoloadExampleVideoId";
	public static final String AUTOLOAD_PRO_BUY_KEY = "autoloadProBuy";
	public static final String AUTOLOAD_PAGE_KEY = "autoloadPage";
	/**
	 * Only this exact string enables the pro-buy autoload; the check is
	 * AUTOLOAD_PRO_BUY_VALUE.equals(extra), so a missing extra gives false instead of throwing.
	 */
	public static final String AUTOLOAD_PRO_BUY_VALUE = "1";

	protected static final int DIALOG_EXAMPLE_VIDEOS = 9232;
	protected static final int MAX_EXAMPLE_PLAYBACK_MS = 100;
	/**
	 * Weight multiplier for an option view built with usePadding; unpadded views keep weight 1 and
	 * get vertical margins derived from the same factor, so padded views look larger.
	 */
	protected static final float SELECTED_WEIGHT_SCALE = 1.2f;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so a copy result that
	 * arrives during an interstitial is not lost across recreation.
	 */
	protected static final String KEY_COPY_RESULT = "copyResultSave";
	protected static final String KEY_INTERSTITIAL_SHOWING = "interstitialShowing";
	/**
	 * Guards copyResult, copyFailed and interstitialShowing when read or written by the ad-closed
	 * callback and the copy-task callback, so exactly one of the two opens the editor or shows the
	 * error.
	 */
	protected final Object resultLock = new Object();

	/**
	 * Finished copy waiting for the interstitial to close; set only while interstitialShowing is
	 * true and cleared by openEditorWithVideo, showCopyError and the return from the editor.
	 */
	protected CopyVideoTask.CopyVideoResult copyResult;
	/**
	 * Set instead of showing the error at once when the copy fails while an interstitial covers
	 * the screen; onAdClosed then shows the error.
	 */
	protected boolean copyFailed;
	/**
	 * True from the moment showFirstAvailableAd reports an ad until onAdClosed; while true, the
	 * task callback parks its outcome instead of acting on it.
	 */
	protected boolean interstitialShowing;

	/**
	 * Starts as an empty list so the loops in onPause, onResume, onDestroy and
	 * showVideoSourceChooser work before initAds replaces it with createAdManagers.
	 */
	protected List<AbstractAdManager> adManagers = new ArrayList<>();

	/**
	 * Set by runStartupFlow and by showStartupDialogs2 when no dialog is needed;
	 * showStartupDialogs consumes it to show the launch ad once and then clears it.
	 */
	protected boolean pendingStartAd;

	/**
	 * True from the editor launch until the return in onActivityResult; while it holds, onStop
	 * records stoppedForEditor and onActivityResult leaves videoSourceDialogOpen as it is.
	 */
	protected boolean keepState;
	protected boolean autoStartEnabled;
	/**
	 * Set by onStop when the stop was caused by opening the editor.
	 */
	protected boolean stoppedForEditor;
	/**
	 * State of the settings toggle in the options row.
	 */
	protected boolean optionToggled;

	protected View bottomBannerView;
	protected TextView statusTextView;
	protected TextFitButton promoCountText;
	protected ViewGroup optionsGroup;
	protected ViewGroup facebookButton;
	protected ViewGroup instagramButton;
	protected ViewGroup toolbarGroup;
	protected ViewGroup proGroup;
	protected ViewGroup shareGroup;
	protected ViewGroup promoContainer;
	protected ViewGroup promoBadgeContainer;
	protected ViewGroup rootLayout;
	protected TextView promoTitleView;
	protected VideoView examplesVideoView;
	protected View videoOverlayView;
	protected TextFitTextView titleTextView;
	protected ImageView titleIconView;
	protected TextFitTextView adTextView;
	protected ImageView adIconView;

	protected boolean ratedHighly;
	/**
	 * Created anew by each showLaunchAd that passes its checks; onPause, onResume and onDestroy
	 * forward to it when it is not null.
	 */
	protected AdManager fullscreenAdManager;
	protected AlertDialog errorDialog;
	/**
	 * Non-cancelable spinner shown while the launch ad loads; dismissLaunchDialog closes it from
	 * every callback of that ad request and from onDestroy.
	 */
	protected AlertDialog progressDialog;
	protected LayoutInflater layoutInflater;
	protected LinearLayout examplesContainer;
	protected LinearLayout bottomButtonRow;
	protected View proButtonLabel;
	protected AppAdButtonData appAdButtonData;
	protected View appAdButtonView;
	protected View appAdButtonTextView;
	protected View helpButtonView;
	/**
	 * Static so the running copy task outlives a destroyed instance: onDestroy stores the detached
	 * task here and the next onCreate passes it to keyHelper.attach; it is cleared when the task
	 * finishes or the editor returns.
	 */
	protected static VideoTask pendingKeyResult;
	protected TaskProgressManager keyHelper;
	/**
	 * Supplies a deferred link Uri; tryLoadAutoVideo uses it when UsageManager holds no autoload
	 * Uri, and its listener retries the autoload when the Uri arrives later.
	 */
	protected DeferredLinkHelper gdprHelper;
	protected boolean videoSourceDialogOpen;
	/**
	 * Result intent of a pick or capture, held from onActivityResult until onResume so the copy
	 * starts only after the activity has resumed.
	 */
	protected Intent pendingResultIntent;
	/**
	 * Only one countdown runs at a time: updateSubscriptionUi cancels the old timer before it
	 * starts another, and onStop cancels it.
	 */
	protected CountDownTimer promoCountdownTimer;
	/**
	 * Static flag read by isProDialogClosed. It is raised when the source chooser opens, and
	 * lowered on cancel, on a failed or empty pick, on a copy error and when the editor starts.
	 */
	public static boolean copyInProgress;

	/**
	 * Starts the users-content download only when the app enables that feature; the helper is
	 * created for this one call.
	 */
	private void startUsersContentDownload() {
		if (getVideoLibraryApp().isUsersContentEnabled()) {
			UsersContentHelper uch = new UsersContentHelper();
			uch.startDownload(this);
		}
	}

	/**
	 * Example-video download is skipped when the app returns no content helper.
	 */
	private void startContentDownload() {
		ContentHelper helper = getVideoLibraryApp().getExampleVideosContentHelper();
		if (helper != null) {
			helper.startDownload(this);
		}
	}

	/**
	 * Blocks base-class pro dialogs until all three conditions hold: the base class agrees, GDPR
	 * is either not required or accepted, and no video is being chosen or copied. For example,
	 * with GDPR required but not yet accepted it returns false even if the base check passes.
	 */
	@Override
	public boolean isProDialogClosed() {
		boolean isGDPRDone = true;
		if (AppLibraryActivity.isGDPRRequired(this)) {
			isGDPRDone = AppLibraryActivity.isGDPRAccepted(this);
		}
		return super.isProDialogClosed() && isGDPRDone && !copyInProgress;
	}

	/**
	 * Entry point for videos the user picked or recorded; unlike the autoload path, these copies
	 * try to show an interstitial.
	 */
	protected void loadVideoUri(Uri videoContentUri) {
		copyVideoAndOpen(videoContentUri, true);
	}

	/**
	 * handleStartupActions may set startupActionShown; only if it did not does the autoload video
	 * get a chance, and only if that also showed nothing does a pending launch ad run with a 5000
	 * ms timeout.
	 */
	protected void showStartupDialogs() {
		handleStartupActions();

		if (!startupActionShown) {
			tryLoadAutoVideo();
			if (!startupActionShown && pendingStartAd) {
				showLaunchAd(5000);
				pendingStartAd = false;
			}
		}
	}

	/**
	 * Returns true when it scheduled a copy. The stored UsageManager Uri wins over the deferred
	 * link Uri. The autoload state is cleared before the copy starts, so a later call finds
	 * nothing to repeat. The same runnable is passed for both permission outcomes, so the copy
	 * runs whether or not write access is granted, without an interstitial.
	 */
	protected boolean tryLoadAutoVideo() {
		if (!startupActionShown) {
			if (!AppLibraryActivity.isGDPRRequired(this) || AppLibraryActivity.isGDPRAccepted(this)) {
				Uri autoloadUri = UsageManager.getAutoloadVideoUri(this);

				if (autoloadUri == null) {
					autoloadUri = gdprHelper.getUri();
				}

				if (autoloadUri != null) {
					startupActionShown = true;
					UsageManager.clearAutoloadState(this);
					final Uri finalAutoloadUri = autoloadUri;
					Runnable afterPermissionAction = new Runnable() {
						public void run() {
							copyVideoAndOpen(finalAutoloadUri, false);
						}
					};
					requestWriteExternalPermissionOrRun(afterPermissionAction, afterPermissionAction);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Shows the DIALOG_PRO_BUY hint while isDialogEnabled allows it; that dialog's positive button
	 * starts the capture, otherwise the capture starts at once.
	 */
	protected void showVideoSourceDialog() {
		if (isDialogEnabled(DIALOG_PRO_BUY)) {
			showDialog(DIALOG_PRO_BUY);
		} else {
			startCaptureVideo();
		}
	}

	/**
	 * Rebuilds adManagers, then loads the bottom banner into bottomButtonRow: an adaptive banner
	 * sized to the screen width in dp when adaptive banners are on and the id is non-empty,
	 * otherwise a smart banner for the secondary unit.
	 */
	protected void initAds() {
		adManagers = createAdManagers();

		String adaptiveBannerId = isAdaptiveBannersEnabled() ? getVideoLibraryApp().getDebugKey() : null;

		if (!TextUtils.isEmpty(adaptiveBannerId)) {
			int screenWidthDp = (int) Util.dpFromPx(VideoEditor.this, getResources().getDisplayMetrics().widthPixels);
			AdSize adaptiveAdSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(VideoEditor.this, screenWidthDp);
			loadBanner(adaptiveBannerId, adaptiveAdSize, bottomButtonRow);
		}
		else {
			loadBanner(getVideoLibraryApp().getSecondaryUrl(), AdSize.SMART_BANNER, bottomButtonRow);
		}
	}

	/**
	 * Resets the shared result state, optionally shows an interstitial, then starts the copy. If
	 * an ad shows, whichever of onAdClosed and onTaskFinished runs second acts on the outcome; if
	 * none shows, onTaskFinished acts alone.
	 */
	protected void copyVideoAndOpen(final Uri videoContentUri, boolean showInterstitial) {
		copyResult = null;
		copyFailed = false;
		interstitialShowing = false;

		if (showInterstitial) {
			EventLoggingAdCallback callback = new EventLoggingAdCallback(getApplicationContext(), "menu") {
				@Override
				public void onAdClosed(IAdManager adManager) {
					// Holding the lock while clearing interstitialShowing and reading the results
					// means a copy that finishes at the same moment either parks its result before
					// this check or sees the flag already false and opens the editor itself.
					synchronized (resultLock) {
						interstitialShowing = false;
						if (copyResult != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									openEditorWithVideo(copyResult.videoFile.getAbsolutePath(), copyResult);
								}
							});
						} else if (copyFailed) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showCopyError();
								}
							});
						}
					}
					// The base callback's own ad-closed handling runs after the editor or error
					// has been posted.
					super.onAdClosed(adManager);
				}

				@Override
				public void onAdOpened(IAdManager adManager) {
					getActivityLogger().log("VideoEditor.copyVideo onAdOpened from manager=" + adManager + " extends " + adManager.getClass().getSuperclass());
					super.onAdOpened(adManager);
				}
			};

			// showFirstAvailableAd returns whether any manager showed an ad; when it returns false
			// the flag stays false and the copy callback opens the editor directly.
			interstitialShowing = AdHelper.showFirstAvailableAd(callback, adManagers.toArray(new AbstractAdManager[0]));
			getActivityLogger().log("VideoEditor.copyVideo isInterstitialShowed=" + interstitialShowing);
		}

		// The overlay covers the menu only while an interstitial is up; its empty click listener
		// set in onCreate swallows taps, and openEditorWithVideo or showCopyError hides it again.
		if (interstitialShowing && videoOverlayView != null) {
			videoOverlayView.setVisibility(View.VISIBLE);
		}

		// The task is kept in the static pendingKeyResult before it runs, so onDestroy can detach
		// it and a recreated activity can reattach it.
		CopyVideoTask copyTask = createCopyTask(videoContentUri, StoragePaths.getMovieDir(VideoEditor.this));
		pendingKeyResult = copyTask;
		keyHelper.execute(copyTask);
	}

	/**
	 * Clears the parked result, hides the overlay and lowers copyInProgress so pro dialogs may
	 * show again. Without write permission the message goes into the permission snackbar with an
	 * extra hint; with it, a long toast is shown.
	 */
	protected void showCopyError() {
		copyResult = null;
		copyFailed = false;

		if (videoOverlayView != null) {
			videoOverlayView.setVisibility(View.INVISIBLE);
		}
		String message = getString(R.string.U5);
		if (isWriteExternalPermissionGranted()) {
			Toast.makeText(VideoEditor.this, message, Toast.LENGTH_LONG).show();
		} else {
			showWriteExternalPermissionNeededSnackbar(message + " " + getString(R.string.C7));
		}

		setCopyInProgress(false);
	}

	protected Intent createAboutIntent() {
		return new Intent(this, AboutActivity.class);
	}

	protected void openGalleryPick() {
		startActivityKeepMusic(createGalleryIntent(), true);
	}

	/**
	 * Builds the interstitial managers. The delayed-interstitial unit is used when delayed ads are
	 * on and its id is non-empty; otherwise the regular unit is used. The fourth constructor
	 * argument is true only in that fallback case. Each manager reports ads disabled once the full
	 * version is owned.
	 */
	protected List<AbstractAdManager> createAdManagers() {
		ArrayList<AbstractAdManager> result = new ArrayList<>();

		String delayedInterstitialAdUnit = null;
		if (isDelayedAdsEnabled()) {
			delayedInterstitialAdUnit = getVideoLibraryApp().getDelayedInterstitialAdUnitId();
		}

		String adUnit = !TextUtils.isEmpty(delayedInterstitialAdUnit) ? delayedInterstitialAdUnit : getVideoLibraryApp().getInterstitialAdUnitId();
		result.add(new AdManager(this, adUnit, null, TextUtils.isEmpty(delayedInterstitialAdUnit)) {
			@Override
			protected boolean isAdsEnabled() {
				return !UsageManager.isFullVersion(VideoEditor.this);
			}
		});

		return result;
	}

	/**
	 * The chooser opens whichever way the permission request ends. When no activity resolves the
	 * chooser, a toast is shown instead. The return value is that of
	 * requestWriteExternalPermissionOrRun.
	 */
	protected boolean pickVideoFromGallery() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				Intent chooser = Intent.createChooser(createPickIntent(), getString(R.string.B9));
				if (chooser.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(chooser, REQUEST_PICK_VIDEO);
				} else {
					Toast.makeText(VideoEditor.this, R.string.u3, Toast.LENGTH_LONG).show();
				}
			}
		};
		return requestWriteExternalPermissionOrRun(runnable, runnable);
	}

	/**
	 * Cancel and outside-touch are both off, so the user cannot close the spinner while the launch
	 * ad loads; only dismissLaunchDialog removes it.
	 */
	protected ProgressDialog createProgressDialog() {
		ProgressDialog progressBar = new ProgressDialog(this);
		progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressBar.setCanceledOnTouchOutside(false);
		progressBar.setCancelable(false);
		progressBar.setIndeterminate(true);
		progressBar.setMessage(getString(R.string.v4));
		return progressBar;
	}

	/**
	 * Marks the launch ad as pending, then continues straight to onOnboardingDialogClosed(false)
	 * when no onboarding dialog opens, so the startup chain goes on either way. The UMP dialog
	 * gets the under-age flag, and the AppLovin, Unity and Vungle consent settings are then
	 * refreshed from the current GDPR state.
	 */
	protected void runStartupFlow() {
		pendingStartAd = true;
		boolean onbShowing = showOnboardingDialogIfNecessary();
		if (!onbShowing) {
			onOnboardingDialogClosed(false);
		}
		boolean isAdult = AppLibraryActivity.isUserAdult(this);
		showUMPConsentDialogIfNecessary(!isAdult, null);
		setAppLovinConsent();
		updateConsentMetaData();
		updateVungleConsent();
	}

	protected Intent createCaptureIntent() {
		return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	}

	/**
	 * Builds an invite link from the store page of this package, with the current version code as
	 * the minimum version. On success the short link is shared when some activity can handle the
	 * share intent; on failure only a log entry is written.
	 */
	protected void shareInviteLink() {
		String packageName = getApplicationInfo().packageName;
		String storeLink = "https://play.google.com/store/apps/details?id=" + packageName;
		String linkDomain = getVideoLibraryApp().getInviteLinkDomain();
		int minVersion = Util.getAppVersionCode(this);

		getVideoLibraryApp().getSocialHelper().createInviteLink(storeLink, linkDomain, packageName, minVersion, new OnCompleteListener<ShortDynamicLink>() {
			@Override
			public void onComplete(Task<ShortDynamicLink> task) {
				if (task.isSuccessful()) {
					ShortDynamicLink dynamicLink = task.getResult();

					Uri shortUri = dynamicLink.getShortLink();
					Intent shareIntent = getVideoLibraryApp().getSocialHelper().createShareIntent(getApplicationContext(), shortUri);
					if (shareIntent.resolveActivity(getPackageManager()) != null) {
						startActivity(shareIntent);
					}
				} else {
					Log.e("VideoEditor", "FirebaseInviteLink failed to build", task.getException());
				}
			}
		});
	}

	/**
	 * Factory for the copy task, so a subclass can supply a different task or title.
	 */
	protected CopyVideoTask createCopyTask(Uri videoContentUri, File destinationFile) {
		return new CopyVideoTask(this, getString(R.string.t4), videoContentUri, destinationFile);
	}

	/**
	 * Always returns false, which startCaptureVideo passes on as its own result.
	 */
	protected boolean showNoCaptureAppError() {
		Toast.makeText(VideoEditor.this, R.string.C0, Toast.LENGTH_LONG).show();
		return false;
	}

	/**
	 * With the secondary key present the pro dialog opens and an event is logged; otherwise the
	 * upgrade dialog is shown instead.
	 */
	protected void openProDialogFromMenu() {
		if(getVideoLibraryApp().hasSecondaryKey()) {
			showProDialog(false);
			getVideoLibraryApp().sendEvent("opened_prodialog_menubutton");
		} else {
			showUpgradeDialog(true);
		}
	}

	/**
	 * Plays the bundled raw example by default and switches to the downloaded main example when
	 * that content is enabled and an asset exists. A playback error hides the view, and returning
	 * true marks the error as handled. Completion seeks to 0 and restarts, so the clip loops. The
	 * view is kept for onStart and onStop.
	 */
	protected void setupExampleVideo(final VideoView videoView) {
		String videoPath = "android.resource://" + getApplicationInfo().packageName + "/raw/main_examples";

		if (getVideoLibraryApp().isExampleVideosContentEnabled()) {
			com.mobile.bizo.videolibrary.BackgroundMusicSource asset = getVideoLibraryApp().getExampleVideosContentHelper().getMainExampleVideo(getApplication());

			if (asset != null) {
				videoPath = asset.getVideoFilePath();
			}
		}

		videoView.setVideoPath(videoPath);
		videoView.seekTo(0);
		videoView.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				videoView.setVisibility(View.INVISIBLE);
				return true;
			}
		});
		videoView.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.seekTo(0);
				videoView.start();
			}
		});
		videoView.start();
		examplesVideoView = videoView;
	}

	/**
	 * Raises copyInProgress so isProDialogClosed holds back pro dialogs while a source is chosen;
	 * only the cancel listener, an empty or failed result, a copy error or the editor start lowers
	 * it. Interstitials are preloaded here so one may be ready when the copy begins.
	 */
	protected void showVideoSourceChooser() {
		videoSourceDialogOpen = true;
		setCopyInProgress(true);
		showDialog(DIALOG_VIDEO_SOURCE);
		getVideoLibraryApp().sendEvent("opened_VideoSourceChooser");
		for (AbstractAdManager manager : adManagers) {
			if (manager instanceof AdManager) {
				AdManager am = (AdManager) manager;
				am.loadAd();
			}
		}
	}

	protected Intent createGalleryIntent() {
		return new Intent(getApplicationContext(), GalleryActivity.class);
	}

	/**
	 * Logs the loaded event only when the outcome carries a CopyVideoResult; null or other
	 * outcomes log nothing.
	 */
	protected void onKeyResultLoaded(CopyVideoOutcome result) {
		if (result != null && result.getResult() instanceof CopyVideoTask.CopyVideoResult) {
			getVideoLibraryApp().sendEvent("loaded_video");
		}
	}

	protected Intent createPickIntent() {
		Intent intent = new Intent();
		intent.setType(getMimeType());
		intent.setAction(Intent.ACTION_GET_CONTENT);
		return intent;
	}

	/**
	 * Clears the parked result and the failure flag, and hides the overlay before launching, so a
	 * later ad-closed callback finds nothing to act on.
	 */
	protected void openEditorWithVideo(String copiedVideoPath, CopyVideoTask.CopyVideoResult result) {
		copyResult = null;
		copyFailed = false;
		if (videoOverlayView != null) {
			videoOverlayView.setVisibility(View.INVISIBLE);
		}
		launchEditor(copiedVideoPath, result);
	}

	protected View addOptionView(int iconResId, int textResId) {
		return buildOptionView(iconResId, getString(textResId), false);
	}

	/**
	 * CLEAR_TOP removes activities above an existing instance of the target. The extras pass the
	 * copied path, the original path, duration, size and rotation from the copy result under fixed
	 * key names, which the receiving activity must read under the same names.
	 */
	protected void putVideoExtras(Intent i, String copiedVideoPath, CopyVideoTask.CopyVideoResult result) {
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("source_video_filepath", copiedVideoPath);
		i.putExtra("org_source_video_filepath", result.orgPath);
		i.putExtra("video_duration_ms", result.durationMs);
		i.putExtra("video_width", result.resolutionX);
		i.putExtra("video_height", result.resolutionY);
		i.putExtra("video_rotation", result.rotation);
	}

	protected View addOptionViewWithFlag(int iconResId, int textResId, boolean usePadding) {
		return buildOptionView(iconResId, getString(textResId), usePadding);
	}

	public void setKeepState(boolean keepState) {
		this.keepState = keepState;
	}

	protected View addTextOptionView(int iconResId, String text) {
		return buildOptionView(iconResId, text, false);
	}

	/**
	 * proButtonLabel must already be set by setupSettingsButton. The background always swaps; the
	 * text swaps only when the label view is a TextView.
	 */
	protected void updateSettingsToggle(boolean isOn) {
		int labelId = isOn ? R.drawable.v8 : R.drawable.a8;
		proButtonLabel.setBackgroundResource(labelId);
		View view = proButtonLabel;
		if(view instanceof TextView) {
			int textId = isOn ? R.string.k5 : R.string.r5;
			((TextView) view).setText(textId);
		}
	}

	/**
	 * Records whether AdMob was still uninitialised before super runs. The AppLovin, Vungle and
	 * ad-manager setup then runs only on the call that moves the status to in-progress or done, so
	 * later calls do not initialise those SDKs again.
	 */
	@Override
	protected void initAdmob() {
		boolean waitingForInit = BaseActivity.admobInitStatus == BaseActivity.AdmobInitStatus.NOT_INITIALIZED;
		super.initAdmob();
		if (waitingForInit && (BaseActivity.admobInitStatus == BaseActivity.AdmobInitStatus.INIT_IN_PROGRESS
				|| BaseActivity.admobInitStatus == BaseActivity.AdmobInitStatus.INIT_DONE)) {
			AppLovinSdk.initializeSdk(getApplicationContext());
			setAppLovinConsent();
			initVungle();
			updateVungleConsent();
			initAds();
		}
	}

	/**
	 * Inflates an option into examplesContainer and sizes it by weight. With a 1080x1920 screen
	 * and a container weight of 30 out of a sum of 100, imageHeightX is 576, maxWidth1 is
	 * 0.92*576/1080*1000, about 490.7, and the weight is min(490.7, 225) = 225, or 270 when
	 * padded. The parent of examplesContainer must be a LinearLayout and the container must have
	 * LinearLayout params.
	 */
	protected View buildOptionView(int iconResId, String textLabel, boolean usePadding) {
		View optionView1 = layoutInflater.inflate(R.layout.V0, examplesContainer, false);
		optionView1.setBackgroundResource(R.drawable.g8);

		TextView textView = (TextView) optionView1.findViewById(R.id.P7);
		textView.setBackgroundResource(iconResId);
		String text = null;
		if (textLabel != null) {
			// A null label stays null, so the text view is cleared, which setupDefaultAdButton
			// relies on.
			text = textLabel.toUpperCase(Locale.getDefault());
		}

		textView.setText(text);

		Point screenSize = getScreenSize();
		int screenWidth = screenSize.x;
		int screenHeight = screenSize.y;
		float totalWeight = ((LinearLayout.LayoutParams) examplesContainer.getLayoutParams()).weight;
		float sum = ((LinearLayout) examplesContainer.getParent()).getWeightSum();
		int imageHeightX = (int) (totalWeight / sum * screenHeight);
		float maxImageWidth = 0.92f * imageHeightX;
		float maxWidth1 = maxImageWidth / screenWidth * 1000;
		float maxWidth2 = 225;
		float optionWeightSum = 1.f;
		if (usePadding) {
			optionWeightSum = SELECTED_WEIGHT_SCALE;
		}
		// The cast truncates the weight to a whole number before it is stored as a float.
		float viewWeight = (int) (Math.min(maxWidth1, maxWidth2) * optionWeightSum);

		examplesContainer.addView(optionView1, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, viewWeight));

		// Unpadded options shrink vertically; in the example above, margin is (576 - 576/1.2)/2 =
		// (576 - 480)/2 = 48 px at top and bottom.
		if (!usePadding) {
			int margin = (int) (imageHeightX - imageHeightX / SELECTED_WEIGHT_SCALE) / 2;
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) optionView1.getLayoutParams();
			p.topMargin = margin;
			p.bottomMargin = margin;
			optionView1.setLayoutParams(p);
		}
		return optionView1;
	}

	/**
	 * Writes the static flag, so the value is shared with every instance of this activity and read
	 * through isProDialogClosed.
	 */
	protected void setCopyInProgress(boolean progressStarted) {
		copyInProgress = progressStarted;
	}

	/**
	 * Same sizing rules as buildOptionView, applied to the video layout: the example video starts
	 * playing in the embedded VideoView, and setupImageView lets a subclass fill the image view.
	 */
	protected View buildVideoOptionView(boolean usePadding) {
		View optionView1 = layoutInflater.inflate(R.layout.W0, examplesContainer, false);
		optionView1.setBackgroundResource(R.drawable.c8);
		TextView textView = (TextView) optionView1.findViewById(R.id.P7);
		textView.setBackgroundResource(0);
		VideoView videoView = (VideoView) optionView1.findViewById(R.id.S7);
		setupExampleVideo(videoView);
		ImageView imageView = (ImageView) optionView1.findViewById(R.id.T7);
		setupImageView(imageView);

		Point screenSize = getScreenSize();
		int screenWidth = screenSize.x;
		int screenHeight = screenSize.y;
		float totalWeight = ((LinearLayout.LayoutParams) examplesContainer.getLayoutParams()).weight;
		float sum = ((LinearLayout) examplesContainer.getParent()).getWeightSum();
		int imageHeightX = (int) (totalWeight / sum * screenHeight);
		float maxImageWidth = 0.92f * imageHeightX;
		float maxWidth1 = maxImageWidth / screenWidth * 1000;
		float maxWidth2 = 225;
		float optionWeightSum = 1.f;
		if (usePadding) {
			optionWeightSum = SELECTED_WEIGHT_SCALE;
		}
		float viewWeight = (int) (Math.min(maxWidth1, maxWidth2) * optionWeightSum);

		examplesContainer.addView(optionView1, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, viewWeight));

		if (!usePadding) {
			int margin = (int) (imageHeightX - imageHeightX / SELECTED_WEIGHT_SCALE) / 2;
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) optionView1.getLayoutParams();
			p.topMargin = margin;
			p.bottomMargin = margin;
			optionView1.setLayoutParams(p);
		}
		return optionView1;
	}

	/**
	 * Returns false and shows nothing when the activity is finishing, the full version is owned,
	 * remote config or its launch-ad flag is off, or no ad unit is set. Otherwise it shows the
	 * spinner and requests a fullscreen ad with the given timeout.
	 */
	protected boolean showLaunchAd(long timeoutMs) {
		if (isFinishing() || UsageManager.isFullVersion(this)) {
			return false;
		}

		if (!getVideoLibraryApp().isFirebaseRemoteConfigEnabled() || !FirebaseHelper.getFCMBoolean(this, "app_launch_ad_enabled", Boolean.FALSE)) {
			return false;
		}

		String launchAdUnit = getVideoLibraryApp().getAppLaunchAdUnitId();
		if (TextUtils.isEmpty(launchAdUnit)) {
			return false;
		}

		fullscreenAdManager = new AdManager(this, launchAdUnit) {
			@Override
			protected boolean isAdsEnabled() {
				return !UsageManager.isFullVersion(VideoEditor.this);
			}
		};
		progressDialog = createProgressDialog();
		// Any exception from showing the spinner is dropped so the ad request still goes ahead.
		try {
			progressDialog.show();
		} catch (Exception e) {
		}
		fullscreenAdManager.showFullscreenAdAsync(timeoutMs, new AdManager.AdmobCallback() {
			// Cleared by the first callback of any kind, so onAdLoaded returns true only if the
			// load came before a failure, timeout or disabled report; a load after the timeout
			// returns false.
			boolean launching = true;

			private void finishLaunch() {
				launching = false;
				dismissLaunchDialog();
			}

			@Override
			public void onAdFailedToLoad(IAdManager adManager) {
				finishLaunch();
			}

			@Override
			public boolean onAdLoaded(IAdManager adManager) {
				boolean result = launching;
				finishLaunch();

				return result;
			}

			@Override
			public void onTimeoutReached(IAdManager adManager) {
				finishLaunch();
			}

			@Override
			public void onAdsDisabled(IAdManager adManager) {
				finishLaunch();
			}
		}
		);
		return true;
	}

	/**
	 * Fills examplesContainer in order: the help button, the users-content video option when
	 * enabled, the app ad button and then the examples and pro banner. hideAdUiIfDisabled and
	 * updateBannerVisibility call it again after removeAllViews to rebuild the row.
	 */
	protected void setupAdButtons() {
		setupNoAdsButton();
		boolean usersContentEnabled = getVideoLibraryApp().isUsersContentEnabled();
		boolean isUnlockPossible = true;
		if (usersContentEnabled) {
			bindUsersContentClick(buildVideoOptionView(true));
		}

		// When canBuyPro throws, isUnlockPossible keeps its default of true and a diagnostic line
		// is logged instead of crashing.
		try {
			isUnlockPossible = canBuyPro();
		} catch (RuntimeException e) {
			// Diagnostic probe: each getSharedPreferences attempt records whether that preference
			// file could be opened, and any Throwable counts as failure; the results only feed the
			// log message below.
			boolean canReadWorldUsageWithMOD_PRIV;
			try {
				SharedPreferences usagePrefs = getSharedPreferences("UsagePreferences", MODE_PRIVATE);
				canReadWorldUsageWithMOD_PRIV = usagePrefs != null;
			} catch (Throwable ex3) {
				canReadWorldUsageWithMOD_PRIV = false;
			}

			boolean canReadPrefixedUsageWithMOD_PRIV;
			try {
				SharedPreferences usagePrefs = getSharedPreferences(getPackageName() + ".UsagePreferences", MODE_PRIVATE);
				canReadPrefixedUsageWithMOD_PRIV = usagePrefs != null;
			} catch (Throwable ex3) {
				canReadPrefixedUsageWithMOD_PRIV = false;
			}

			String errorMsg =
					getClass().getSimpleName() + " isUnlockPossible RuntimeException." + " Context.MODE_PRIVATE=" + MODE_PRIVATE + " Context.MODE_WORLD_READABLE="
							+ MODE_WORLD_READABLE + " usagePrefsTestOK=" + canReadWorldUsageWithMOD_PRIV + " prefixedUsagePrefsTestOK="
							+ canReadPrefixedUsageWithMOD_PRIV;

			getActivityLogger().log(errorMsg);

		}
		// The app ad button needs unlocking to be possible and both menu-extras and app-ad-button
		// switches on.
		if (isUnlockPossible && getVideoLibraryApp().areMenuExtrasEnabled() && getVideoLibraryApp().isAppAdButtonEnabled()) {
			setupDefaultAdButton();
			setupAppAdButton();
		}
		// Same condition that updateBannerVisibility uses for VISIBLE, so the banner section is
		// only built when it would be shown.
		if (isUnlockPossible || UsageManager.isFullVersionFromSubscription(this) || UsageManager.isFullVersionFromPromoSubscription(this)
				|| UsageManager.isFullVersionFromNewUserPromoSubscription(this) || UsageManager.isFullVersion(this)) {
			setupExamplesSection();
		}
	}

	/**
	 * The theme and content view are set, and rootLayout found, before super.onCreate runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.k);
		setContentView(getLayoutResId());
		rootLayout = (ViewGroup) findViewById(R.id.L7);
		super.onCreate(savedInstanceState);
		getActivityLogger().log(getClass().getSimpleName() + " onCreate, autoloadProBuy=" + getIntent().getStringExtra(AUTOLOAD_PRO_BUY_KEY)
				+ ", autoloadVideoUri=" + String.valueOf(getIntent().getParcelableExtra(AUTOLOAD_VIDEO_URI_KEY))
				+ ", autoloadExampleVideoId=" + getIntent().getStringExtra(AUTOLOAD_EXAMPLE_ID_KEY) + ", autoloadPage="
				+ getIntent().getStringExtra(AUTOLOAD_PAGE_KEY));
		autoStartEnabled = false;
		setOptionToggled(false);

		// The autoload extras are stored only on a fresh start; after recreation the saved state
		// already reflects them.
		Uri autoloadVideoUri = (Uri) getIntent().getParcelableExtra(AUTOLOAD_VIDEO_URI_KEY);
		if (savedInstanceState == null && autoloadVideoUri != null) {
			UsageManager.setAutoloadVideoUri(this, autoloadVideoUri);
			getIntent().putExtra(AUTOLOAD_VIDEO_URI_KEY, (Parcelable) null);
		}
		String autoloadExampleId = getIntent().getStringExtra(AUTOLOAD_EXAMPLE_ID_KEY);
		if (savedInstanceState == null && autoloadExampleId != null) {
			UsageManager.setAutoloadExampleVideoId(this, autoloadExampleId);
			getIntent().putExtra(AUTOLOAD_EXAMPLE_ID_KEY, (String) null);
		}
		boolean autoloadProBuy = AUTOLOAD_PRO_BUY_VALUE.equals(getIntent().getStringExtra(AUTOLOAD_PRO_BUY_KEY));
		if (savedInstanceState == null && autoloadProBuy) {
			UsageManager.setAutoloadProBuyHandlingNeeded(this, autoloadProBuy);
			getIntent().putExtra(AUTOLOAD_PRO_BUY_KEY, (String) null);
		}
		String autoloadPage = getIntent().getStringExtra(AUTOLOAD_PAGE_KEY);
		if (savedInstanceState == null && !TextUtils.isEmpty(autoloadPage)) {
			UsageManager.setAutoloadPage(this, autoloadPage);
			getIntent().putExtra(AUTOLOAD_PAGE_KEY, (String) null);
		}
		// A non-root instance is finished, but the rest of onCreate still runs for it.
		if (!isTaskRoot()) {
			finish();
		}
		// Fresh starts only: the launch count raised here is the one whose odd values
		// maybeShowRateDialog checks.
		if (savedInstanceState == null) {
			getVideoLibraryApp().onFreshStart();
			UsageManager.incrementAppLaunchCount(this);
		}
		getVideoLibraryApp().getAdsSettings().setMenuActive(true);
		getVideoLibraryApp().getAdsSettings().setFullVersion(UsageManager.isFullVersion(this));
		if (getVideoLibraryApp().isInviteEnabled()) {
			getVideoLibraryApp().getSocialHelper().parseLink(this, getIntent());
		}
		// Promo links, autoload-from-intent and push video ids are read only on a fresh start. The
		// first two mark pro-buy handling as needed unless the full version is owned; a non-empty
		// push id becomes the autoload example.
		if (savedInstanceState == null) {
			boolean promoIntent = PromoUtils.handlePromoIntent(this, getIntent());
			if (promoIntent && !UsageManager.isFullVersion(this)) {
				UsageManager.setAutoloadProBuyHandlingNeeded(this, promoIntent);
			}
			updateSubscriptionType();
			if (AutoloadProDialogUtil.isAutoloadFromIntent(this, getIntent()) && !UsageManager.isFullVersion(this)) {
				UsageManager.setAutoloadProBuyHandlingNeeded(this, true);
			}
			String exampleVideoId = VideoPushHelper.getVideoIdFromIntent(this, getIntent());
			if (!TextUtils.isEmpty(exampleVideoId)) {
				UsageManager.setAutoloadExampleVideoId(this, exampleVideoId);
			}
		}
		// When the deferred Uri arrives, the autoload is retried only if this instance was not
		// recreated, matching the fresh-start guard on the other startup steps.
		gdprHelper = new DeferredLinkHelper(this, new DeferredLinkHelper.Listener() {
			@Override
			public void onUriReady(DeferredLinkHelper helper, Uri uri) {
				if (savedInstanceState == null) {
					tryLoadAutoVideo();
				}
			}
		});
		MoreAppsActivity.downloadMoreAppsAsync(getApplication(), null);
		AdsWindowActivity.downloadAdsAsync(getApplication(), null);
		getVideoLibraryApp().getNativeAdsManager().downloadDataAsync(null);
		// Unity is initialised only when a game id is configured. On completion the consent
		// metadata is refreshed and the UnityAdManager entries are loaded. The adManagers field is
		// read when the callback runs, since initAds may have replaced the list by then.
		String unityGameId = getVideoLibraryApp().getUnityGameId();
		if (unityGameId != null) {
			UnityAds.initialize(this, unityGameId, false, new IUnityAdsInitializationListener() {
				@Override
				public void onInitializationComplete() {
					updateConsentMetaData();
					List<AbstractAdManager> managers = adManagers;
					if (managers != null) {
						for (IAdManager manager : managers) {
							if (manager instanceof UnityAdManager) {
								manager.loadAd();
							}
						}
					}
				}

				@Override
				public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
					Log.e("test", "unity init failed with error=" + message);
				}
			});
		}
		// Consumes clicks while the overlay is shown
		videoOverlayView = findViewById(R.id.E7);
		videoOverlayView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		VideoLibraryApp application = (VideoLibraryApp) getApplication();
		OnClickListener videoSourceClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showVideoSourceChooser();
			}
		};
		// Both the start button and its label open the source chooser, and each is optional in the
		// layout.
		View startButton = findViewById(R.id.f8);
		if (startButton != null) {
			startButton.setOnClickListener(videoSourceClickListener);
		}
		View startLabel = findViewById(R.id.K7);
		if (startLabel != null) {
			startLabel.setOnClickListener(videoSourceClickListener);
		}
		// layoutInflater and examplesContainer must be set before setupAdButtons, which inflates
		// option views into the container.
		layoutInflater = LayoutInflater.from(this);
		examplesContainer = (LinearLayout) findViewById(R.id.a8);
		getVideoLibraryApp().prepareMenu();
		setupMainButtons();
		setupAdButtons();
		setupTitleClicks();
		setupAdTextAnimation();
		statusTextView = (TextView) findViewById(R.id.b8);
		updateStatusText();
		bottomButtonRow = (LinearLayout) findViewById(R.id.F7);
		// Startup dialogs run only on a fresh start, so a rotation does not ask for age or consent
		// again.
		if (savedInstanceState == null) {
			showStartupDialogs2();
		}
		// Ignored once the activity is finishing. A successful copy is parked while an
		// interstitial shows and otherwise opens the editor; a failure sets copyFailed or shows
		// the error on the same rule. onKeyResultLoaded is called in both cases.
		keyHelper = new TaskProgressManager(this, new TaskCallback() {
			@Override
			public void onTaskFinished(CopyVideoOutcome taskResult) {
				if (!isFinishing()) {
					pendingKeyResult = null;
					if (taskResult != null && taskResult.isSuccessful()) {
						CopyVideoTask.CopyVideoResult result = (CopyVideoTask.CopyVideoResult) taskResult.getResult();
						synchronized (resultLock) {
							if (interstitialShowing) {
								copyResult = result;
							} else {
								openEditorWithVideo(result.videoFile.getAbsolutePath(), result);
							}
						}
					} else {
						synchronized (resultLock) {
							if (interstitialShowing) {
								copyFailed = true;
							} else {
								showCopyError();
							}
						}
					}
					onKeyResultLoaded(taskResult);
				}
			}

			@Override
			public void onTaskStarted() {
			}

			@Override
			public void onTaskProgress(String message, Integer progress) {
			}
		});
		// Reconnects a task that survived recreation through the static pendingKeyResult, which is
		// null when nothing was running.
		keyHelper.attach(pendingKeyResult);

		// A result saved while no interstitial was showing opens the editor right away; one saved
		// while an interstitial was showing stays parked in copyResult. With no result to open,
		// the upgrade dialog is restored if the base class says it was open.
		if (savedInstanceState != null) {
			copyResult = (CopyVideoTask.CopyVideoResult) savedInstanceState.getSerializable(KEY_COPY_RESULT);
			interstitialShowing = savedInstanceState.getBoolean(KEY_INTERSTITIAL_SHOWING, false);
			if (copyResult != null && !interstitialShowing) {
				openEditorWithVideo(copyResult.videoFile.getAbsolutePath(), copyResult);
			} else if (isUpgradeDialogRestoreNeeded(savedInstanceState)) {
				showUpgradeDialog(true);
			}
		}
		startUsersContentDownload();
		startContentDownload();
		onMenuInitialized();
		// Removes any leftover recorded-movie file from an earlier capture.
		File tempFile = StoragePaths.getRecordedMovieFile(this);
		if (tempFile != null) {
			tempFile.delete();
		}
		// Daily retention notifications are scheduled only when the app defines a subscription
		// list.
		if (getVideoLibraryApp().getSubscriptionList() != null) {
			RetentionNotificationHelper.scheduleDaily(this);
		}
		trackInstallSource();
		requestNotificationsPermissionOrRun(null, null);
	}

	/**
	 * putSerializable requires CopyVideoResult to be Serializable; the two values let onCreate
	 * finish or keep waiting on a copy after recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(KEY_COPY_RESULT, copyResult);
		outState.putBoolean(KEY_INTERSTITIAL_SHOWING, interstitialShowing);
	}

	/**
	 * Shows the new-videos dialog once: only with users content enabled, with the stored show flag
	 * set and at least one new download; the flag is then turned off.
	 */
	public boolean showExampleVideosDialog() {
		if (getVideoLibraryApp().isUsersContentEnabled()) {
			int newVids = ExampleVideosContentHelper.getDownloadedDiff(this);

			if (ExampleVideosContentHelper.shouldShowDownloadedDialog(this) && newVids > 0) {
				showDialog(DIALOG_EXAMPLE_VIDEOS);
				ExampleVideosContentHelper.setShowDownloadedDialog(this, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets up the toolbar groups and counts the visible ones. The more-apps group is always
	 * counted. The pro, more-apps, Facebook and Instagram groups are used without null checks, so
	 * those ids must exist in the layout, while the share and info groups are optional.
	 */
	protected void setupMainButtons() {
		toolbarGroup = (ViewGroup) findViewById(R.id.j8);

		int visibleCount = 0;
		TextFitHelper sizeHelper = new TextFitHelper();
		ViewGroup group = setupGroup(R.id.d8, R.drawable.R8, R.string.O4, sizeHelper);

		if (group != null) {
			group.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					shareApp();
				}
			});
			group.setVisibility(View.VISIBLE);
			visibleCount++;
		}

		proGroup = setupGroup(R.id.c8, R.drawable.O8, R.string.o5, sizeHelper);
		proGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openProDialog(true);
			}
		});
		if (getVideoLibraryApp().areMenuExtrasEnabled()) {
			proGroup.setVisibility(View.VISIBLE);
			visibleCount++;
		} else {
			proGroup.setVisibility(View.GONE);
		}

		shareGroup = setupGroup(R.id.D7, R.drawable.y8, R.string.c5, sizeHelper);
		shareGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openMoreApps();
			}
		});
		visibleCount++;

		group = setupGroup(R.id.O7, R.drawable.L8, R.string.P5, sizeHelper);

		if (group != null) {
			group.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					openInfoDialog(false);
				}
			});
			group.setVisibility(View.VISIBLE);
			visibleCount++;
		}

		final String facebookAddress = getVideoLibraryApp().getFacebookPageId();
		facebookButton = setupGroup(R.id.G7, R.drawable.F8, R.string.e5, sizeHelper);
		facebookButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				NetHelper.showPage(VideoEditor.this, NetHelper.getOpenFacebookAddress(VideoEditor.this, facebookAddress));
			}
		});
		if (facebookAddress != null) {
			facebookButton.setVisibility(View.VISIBLE);
			visibleCount++;
		} else {
			facebookButton.setVisibility(View.GONE);
		}

		final String instagramAddress = getVideoLibraryApp().getInstagramProfile();
		instagramButton = setupGroup(R.id.H7, R.drawable.I8, R.string.h5, sizeHelper);
		instagramButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				NetHelper.showPage(VideoEditor.this, NetHelper.getOpenInstagramProfileAddress(VideoEditor.this, instagramAddress));
			}
		});
		if (instagramAddress != null) {
			instagramButton.setVisibility(View.VISIBLE);
			visibleCount++;
		} else {
			instagramButton.setVisibility(View.GONE);
		}
		View view1 = (View) toolbarGroup.getParent();
		Point screenSize = getScreenSize();
		int screenWidth = screenSize.x;
		int screenHeight = screenSize.y;
		float totalWeight = ((LinearLayout.LayoutParams) view1.getLayoutParams()).weight;
		float sum = ((LinearLayout) view1.getParent()).getWeightSum();
		// With a 1080x1920 screen and a parent weight of 10 out of 100, imageHeightX is 192 and
		// maxWidth1 is 2.5*192/1080*1000, about 444.4. Three visible buttons give 1333.3, capped
		// at 920; two give 888.9.
		int imageHeightX = (int) (totalWeight / sum * screenHeight);
		float scaleX = 2.5f;
		float maxImageWidth = scaleX * imageHeightX;
		float maxWidth1 = maxImageWidth / screenWidth * 1000;
		float maxWidth2 = 920;
		float viewWeight = Math.min(maxWidth1 * visibleCount, maxWidth2);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) toolbarGroup.getLayoutParams();
		p.weight = viewWeight;
		toolbarGroup.setLayoutParams(p);
	}

	/**
	 * Age first, then GDPR; when neither dialog is needed the launch ad is marked pending at once.
	 * The dialog callbacks onUserAgeAcquired and onGDPRAccepted continue the chain otherwise.
	 */
	protected void showStartupDialogs2() {
		if (!showUserAgeDialogIfNecessary()) {
			if (!showGDPRDialogIfNecessary()) {
				pendingStartAd = true;
			}
		} else {
			VideoEditor.this.getVideoLibraryApp().sendEvent("opened_UserAgeDialog");
		}
	}

	/**
	 * Does nothing when no spinner was created; any error from dismissing is dropped, so it can
	 * run from each ad callback and from onDestroy.
	 */
	protected void dismissLaunchDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Shows the go-pro dialog on odd launch counts (1, 3, 5 …), but at most once a day because of
	 * the stored reminder date.
	 */
	protected boolean maybeShowRateDialog() {
		if (canBuyPro() && UsageManager.getAppLaunchCount(this) % 2 == 1 && !UsageManager.isProVersionReminderShownToday(this)) {
			showUpgradeDialog(false);
			UsageManager.updateLastProVersionReminderDate(this);
			return true;
		}
		return false;
	}

	/**
	 * With clear false, a rating above 3 (4 or 5) sets ratedHighly; with clear true any earlier
	 * listener is removed before the rate dialog opens.
	 */
	protected void openProDialog(final boolean clear) {
		if (!clear) {
			setOnRateListener(new OnRateListener() {
				@Override
				public void onRate(int rating, boolean goToGP) {
					if (rating > 3) {
						ratedHighly = true;
					}
				}
			});
		} else {
			setOnRateListener(null);
		}
		openRateDialog(clear);
	}

	protected void openInfoDialog(final boolean showInfo) {
		openAboutOrMoreApps(showInfo, false);
	}

	/**
	 * Insets as fractions of the button size for the icon image: 3% left and right, 2% top and 31%
	 * bottom.
	 */
	protected RectF getAdButtonPadding() {
		return new RectF(0.03f, 0.02f, 0.03f, 0.31f);
	}

	/**
	 * The more-apps section is offered only to non-full-version users and only when the caller
	 * does not skip it.
	 */
	protected void openAboutOrMoreApps(boolean openInfo, boolean skipMoreApps) {
		Intent intent = createAboutIntent();
		intent.putExtra("showInfo", openInfo);
		intent.putExtra("showMoreApps", !UsageManager.isFullVersion(this) && !skipMoreApps);
		startActivityKeepMusic(intent, true);
	}

	protected RelativePadding.Padding getAdButtonRelPadding() {
		return new RelativePadding.Padding(0.03f, 0.7f, 0.03f, 0.03f);
	}

	/**
	 * Works only after setupDefaultAdButton created the text view, and only when it is a
	 * TextFitButton. A random ad is picked on each call, so each onStart may show a different app.
	 * The old bitmap is recycled before the new icon is set. A click opens the ads window when app
	 * data exists, else the ad's URL.
	 */
	protected void setupAppAdButton() {
		if (appAdButtonTextView != null) {
			appAdButtonData = getVideoLibraryApp().getRandomAppAdButtonData();
			if (appAdButtonTextView instanceof TextFitButton) {
				TextFitButton button = (TextFitButton) appAdButtonTextView;
				RectF padding = getAdButtonPadding();
				Bitmap bitmap = appAdButtonData.getIcon(this);
				button.recycleImage(true);
				button.setImage(bitmap, padding, Matrix.ScaleToFit.CENTER);
				button.setRelPadding(getAdButtonRelPadding());
				button.setTypeface(Typeface.DEFAULT_BOLD);
				button.setGravity(Gravity.CENTER);
				button.setText(appAdButtonData.getText(this, true));

				button.setMaxSize(50);
				(appAdButtonView == null ? appAdButtonTextView : appAdButtonView).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AppData a1 = appAdButtonData.getAppData();
						if (a1 != null) {
							showAdsWindow(a1, true);
						} else {
							NetHelper.showPage(VideoEditor.this, appAdButtonData.getUrl());
						}
					}
				});
			}
		}
	}

	@Override
	protected void initViews() {
		((VideoLibraryApp) getApplication()).trackRecentView(rootLayout, R.drawable.I7);
	}

	/**
	 * On success the token is only logged; a failure is logged as a warning and nothing else
	 * happens.
	 */
	protected void registerFcmToken() {
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (!task.isSuccessful()) {
					Log.w("BillingLibActivity", "Fetching FCM registration token failed", task.getException());
					return;
				}
				Log.d("test", "fcm token: " + task.getResult());
			}
		});
	}

	/**
	 * Acts once the full version is owned while the ad button is still visible: the button is
	 * hidden, and the option row is cleared and rebuilt so it matches the new state.
	 */
	protected void hideAdUiIfDisabled() {
		if (UsageManager.isFullVersion(this) && appAdButtonTextView != null && appAdButtonTextView.getVisibility() == View.VISIBLE) {
			appAdButtonTextView.setVisibility(View.GONE);
			if (examplesContainer != null) {
				examplesContainer.removeAllViews();
				setupAdButtons();
			}
		}
	}

	protected int getLayoutResId() {
		return R.layout.Q0;
	}

	/**
	 * Consent defaults to true and becomes the GDPR acceptance only where GDPR is required;
	 * updateConsentMetaData, updateVungleConsent and isProDialogClosed use the same rule.
	 */
	protected void setAppLovinConsent() {
		Context context = getApplicationContext();
		boolean appLovinConsent = true;
		if (AppLibraryActivity.isGDPRRequired(context)) {
			appLovinConsent = AppLibraryActivity.isGDPRAccepted(context);
		}
		AppLovinPrivacySettings.setHasUserConsent(appLovinConsent, context);
	}

	/**
	 * Refreshes every part of the menu that depends on the full version after the pro state is
	 * lost.
	 */
	@Override
	protected void onProLocked() {
		super.onProLocked();
		updateBannerVisibility();
		updateStatusText();
		updateAdTexts();
		hideAdUiIfDisabled();
	}

	protected Point getScreenSize() {
		return new Point(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
	}

	/**
	 * When shouldHideExamples throws, the help button stays visible.
	 */
	protected void updateHelpButton() {
		if (helpButtonView != null) {
			boolean showHelp = true;
			try {
				showHelp = !shouldHideExamples();
			} catch (RuntimeException re) {
			}
			helpButtonView.setVisibility(showHelp ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onDialogDismissed() {
		super.onDialogDismissed();

		updateHelpButton();
	}

	protected String getCopyHintText() {
		return getString(R.string.m9) + " " + getString(R.string.o9);
	}

	/**
	 * INVISIBLE keeps the space of the ad text and icon in the layout; the bounce animation is
	 * cancelled when they are hidden.
	 */
	protected void updateAdTexts() {
		if (adTextView != null && adIconView != null) {
			int visibility = UsageManager.isFullVersion(this) ? View.INVISIBLE : View.VISIBLE;
			adTextView.setVisibility(visibility);
			adIconView.setVisibility(visibility);
			if (visibility != View.VISIBLE) {
				Animation a = adIconView.getAnimation();
				if (a != null) {
					a.cancel();
				}
			}
		}
	}

	/**
	 * The onboarding interstitial shows only for a dialog marked dismissable, which
	 * onOnboardingDialogClosed does, and only when the remote flag is on.
	 */
	@Override
	protected void onProDialogClosed(ProDialog dialog) {
		super.onProDialogClosed(dialog);

		if (dialog.isDismissable() && FirebaseHelper.getFCMBoolean(this, "onboarding_interstitial_enabled", Boolean.FALSE)){
			AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(this, "onboarding"),
				adManagers.toArray(new IAdManager[0]));
		}
	}

	/**
	 * Needs promoContainer from setupExamplesSection and does nothing without it. The discount
	 * comes from the regular and promo prices; when it cannot be computed, 50 is used for the
	 * promo type and 20 for the new-user promo. The badge and countdown are skipped for
	 * full-version users and for other subscription types.
	 */
	protected void updateSubscriptionUi() {
		if (promoContainer != null) {
			boolean canBuyPromo = subscriptionType == VideoLibraryApp.SubscriptionType.PROMO;
			boolean canBuyNewUserPromo = subscriptionType == VideoLibraryApp.SubscriptionType.NEW_USER_PROMO;
			promoContainer.setVisibility(canBuyPromo || canBuyNewUserPromo ? View.VISIBLE : View.INVISIBLE);
			if (promoCountdownTimer != null) {
				promoCountdownTimer.cancel();
			}

			boolean shouldShowPromoBadge = true;
			if (canBuyPromo) {
				if (!UsageManager.isFullVersion(this)) {
					promoCountdownTimer = PromoUtils.startPromoCountdown(this, promoTitleView);
				} else {
					shouldShowPromoBadge = false;
				}
				Integer percentage = PromoUtils.discountPercent(this, UsageManager.getSubscriptionPriceMicros(this), UsageManager.getPromoSubscriptionPriceMicros(this));
				if (percentage == null) {
					percentage = 50;
				}
				promoCountText.setText(String.valueOf(percentage));
			} else if (canBuyNewUserPromo) {
				if (!UsageManager.isFullVersion(this)) {
					promoCountdownTimer = PromoTimer.startCountdown(this, promoTitleView);
				} else {
					shouldShowPromoBadge = false;
				}
				Integer percentage = PromoUtils.discountPercent(this, UsageManager.getSubscriptionPriceMicros(this), UsageManager.getNewUserPromoSubscriptionPriceMicros(this));
				if (percentage == null) {
					percentage = 20;
				}
				promoCountText.setText(String.valueOf(percentage));
			} else {
				shouldShowPromoBadge = false;
			}
			if (promoBadgeContainer != null) {
				promoBadgeContainer.setVisibility(shouldShowPromoBadge ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	/**
	 * The UI refresh is posted with runOnUiThread so the view updates always run on the main
	 * thread.
	 */
	@Override
	protected void onProUnlocked(boolean hasSub, boolean justRevoked) {
		super.onProUnlocked(hasSub, justRevoked);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateBannerVisibility();
				updateStatusText();
				updateAdTexts();
				hideAdUiIfDisabled();
			}
		});
	}

	protected void setupPromoButton() {
		View view = addOptionView(R.drawable.E7, R.string.c5);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openMoreApps();
			}
		});
	}

	/**
	 * Shows the pro banner when unlocking is possible or any kind of full version is owned. The
	 * row is rebuilt only when the visibility really changes, so a call that changes nothing
	 * leaves the views alone.
	 */
	protected void updateBannerVisibility() {
		if (bottomBannerView != null) {
			int oldVisibility = bottomBannerView.getVisibility();
			int newVisibility =
					((canBuyPro() || UsageManager.isFullVersionFromSubscription(this) || UsageManager.isFullVersionFromPromoSubscription(this)
							|| UsageManager.isFullVersionFromNewUserPromoSubscription(this) || UsageManager.isFullVersion(this))
							? View.VISIBLE
							: View.GONE);
			if (oldVisibility != newVisibility) {
				bottomBannerView.setVisibility(newVisibility);
				if (examplesContainer != null) {
					examplesContainer.removeAllViews();
					setupAdButtons();
				}
			}
		}
	}

	/**
	 * The link opens only when some installed activity can handle it; otherwise the click does
	 * nothing.
	 */
	protected View addLinkOptionView(int iconResId, String optionText, final String link) {
		View view = addTextOptionView(iconResId, optionText);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				if (getPackageManager().queryIntentActivities(i, 0).size() > 0) {
					startActivity(i);
				}
			}
		});
		return view;
	}

	/**
	 * The status text is visible only for full-version users and invisible otherwise, keeping its
	 * space.
	 */
	protected void updateStatusText() {
		if (statusTextView != null) {
			boolean fullVersion = UsageManager.isFullVersion(this);
			statusTextView.setVisibility(fullVersion ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Creates the ad option with no label; setupAppAdButton later fills its text view with the
	 * ad's icon and text.
	 */
	protected void setupDefaultAdButton() {
		appAdButtonView = addTextOptionView(R.drawable.H7, null);
		appAdButtonTextView = appAdButtonView.findViewById(R.id.P7);
	}

	/**
	 * Three separate Unity metadata commits: the consent flag, privacy mode and non-behavioural
	 * flag, which is always the inverse of consent.
	 */
	protected void updateConsentMetaData() {
		boolean permitPersonalAds = true;
		Context context = getApplicationContext();
		if (AppLibraryActivity.isGDPRRequired(context)) {
			permitPersonalAds = AppLibraryActivity.isGDPRAccepted(context);
		}

		MetaData unityConsentMetaData = new MetaData(this);
		unityConsentMetaData.set("gdpr.consent", permitPersonalAds);
		unityConsentMetaData.commit();

		MetaData unityPrivacyMetaData = new MetaData(this);
		unityPrivacyMetaData.set("privacy.mode", "mixed");
		unityPrivacyMetaData.commit();

		MetaData unityNonbehavioralMetaData = new MetaData(this);
		unityNonbehavioralMetaData.set("user.nonbehavioral", !permitPersonalAds);
		unityNonbehavioralMetaData.commit();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void bindUsersContentClick(View buttonView) {
		buttonView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), UsersContentActivity.class);
				startActivityKeepMusic(intent, true);
			}
		});
	}

	/**
	 * Vungle receives opted-in or opted-out according to the shared GDPR rule, together with the
	 * fixed consent message version string.
	 */
	protected void updateVungleConsent() {
		boolean vungleConsent = true;
		if (AppLibraryActivity.isGDPRRequired(this)) {
			vungleConsent = AppLibraryActivity.isGDPRAccepted(this);
		}
		Vungle.updateConsentStatus(vungleConsent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, "1.0.0");
	}

	/**
	 * The help option is built padded, with the larger weight and no margins, only when users
	 * content is disabled; a click opens the in-app gallery.
	 */
	protected void setupNoAdsButton() {
		helpButtonView = addOptionViewWithFlag(R.drawable.f8, R.string.l5, shouldShowNoAdsButton());
		helpButtonView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openGalleryPick();
			}
		});
	}

	protected boolean shouldShowNoAdsButton() {
		return !getVideoLibraryApp().isUsersContentEnabled();
	}

	/**
	 * Uppercases the title and, once the first layout pass runs, widens the text to the icon width
	 * plus twice the margin difference. For example, a 120 px icon with margins of 20 and 8 gives
	 * 120 + 24 = 144 px. The listener removes itself after that pass, so it runs once.
	 */
	protected void setupTitleView() {
		titleTextView = (TextFitTextView) findViewById(R.id.J7);

		titleTextView.setMaxLines(2);
		String title = titleTextView.getText().toString();
		title = title.toUpperCase(Locale.getDefault());
		titleTextView.setText(title);

		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(DIALOG_PROMO);
			}
		};

		titleTextView.setOnClickListener(clickListener);
		titleIconView = (ImageView) findViewById(R.id.I7);
		titleIconView.setOnClickListener(clickListener);
		titleIconView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				LinearLayout.LayoutParams adImageParams = (LinearLayout.LayoutParams) titleIconView.getLayoutParams();
				LinearLayout.LayoutParams adTextParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();

				int textSize = titleIconView.getWidth();
				adTextParams.width = textSize + (adImageParams.leftMargin - adTextParams.leftMargin) * 2;

				titleTextView.setLayoutParams(adTextParams);
				titleIconView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		titleIconView.setVisibility(getVideoLibraryApp().isInviteEnabled() ? View.VISIBLE : View.GONE);
		titleTextView.setVisibility(titleIconView.getVisibility());
	}

	/**
	 * Replaces the click listeners and visibility that setupTitleView set, so title clicks share
	 * the app and both views are always visible.
	 */
	protected void setupTitleClicks() {
		setupTitleView();

		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				shareApp();
			}
		};

		titleTextView.setOnClickListener(clickListener);
		titleIconView.setOnClickListener(clickListener);

		titleTextView.setVisibility(View.VISIBLE);
		titleIconView.setVisibility(View.VISIBLE);
	}

	protected void setupFacebookButton() {
		addOptionView(R.drawable.T7, R.string.j5).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String facebookUrl = "https://www.facebook.com/ExamplePage";
				Uri uri = Uri.parse(facebookUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
					startActivityKeepMusic(intent, false);
				}
			}
		});
	}

	/**
	 * Sets the ad label and sizes it from the icon width like the title. The icon bounces up by
	 * 2.5% of the screen height in portrait or 4% in landscape (48 px on a 1920 px screen), taking
	 * 750 ms each way, and the first run starts after 2000 ms.
	 */
	protected void setupAdTextAnimation() {
		adTextView = (TextFitTextView) findViewById(R.id.N7);

		adTextView.setMaxLines(2);
		String adText1 = "AD: ";
		String adText2 = getString(R.string.P5).toUpperCase(Locale.getDefault());
		adTextView.setText(adText1 + adText2);

		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				openInfoDialog(false);
			}
		};

		adTextView.setOnClickListener(clickListener);
		adIconView = (ImageView) findViewById(R.id.M7);
		adIconView.setOnClickListener(clickListener);
		adIconView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				LinearLayout.LayoutParams adImageParams = (LinearLayout.LayoutParams) adIconView.getLayoutParams();
				LinearLayout.LayoutParams adTextParams = (LinearLayout.LayoutParams) adTextView.getLayoutParams();

				int textSize = adIconView.getWidth();
				adTextParams.width = textSize + (adImageParams.rightMargin - adTextParams.rightMargin) * 2;

				adTextView.setLayoutParams(adTextParams);
				adIconView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		boolean isPortrait = isPortrait();
		float yFrom = 0;
		float yTo = -getResources().getDisplayMetrics().heightPixels * (isPortrait ? 0.025f : 0.04f);
		final long duration = 750;

		final TranslateAnimation slide = new TranslateAnimation(0, 0, yFrom, yTo);
		slide.setInterpolator(VideoEditor.this, android.R.anim.decelerate_interpolator);
		slide.setDuration(duration);
		slide.setRepeatCount(1);
		slide.setRepeatMode(Animation.REVERSE);
		slide.setStartOffset(2000);
		slide.setAnimationListener(new AnimationListener() {

			int endCount = 0;

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				slide.setStartOffset(0);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// endCount below 3 rearms the animation after the first and second ends only, so
				// the bounce runs three times in all, each replay starting 3000 ms after the
				// previous end.
				endCount++;

				// Replays the bounce up to three times, 3 seconds apart
				if (endCount < 3) {
					slide.reset();
					slide.setStartOffset(0);
					slide.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 3000);
				}
			}
		});

		adIconView.startAnimation(slide);
		updateAdTexts();
	}

	/**
	 * Builds the pro banner option and puts the promo part inside it. The click repeats the
	 * visibility condition before opening the pro dialog. The promo UI is filled before the
	 * visibility check runs.
	 */
	protected void setupExamplesSection() {
		bottomBannerView = addOptionView(R.drawable.k8, R.string.m5);
		bottomBannerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canBuyPro() || UsageManager.isFullVersionFromSubscription(getApplicationContext())
						|| UsageManager.isFullVersionFromPromoSubscription(getApplicationContext())
						|| UsageManager.isFullVersionFromNewUserPromoSubscription(getApplicationContext())
						|| UsageManager.isFullVersion(getApplicationContext())) {
					openProDialogFromMenu();
				}
			}
		});
		promoContainer = (ViewGroup) bottomBannerView.findViewById(R.id.V7);
		View centerPart = layoutInflater.inflate(R.layout.X0, promoContainer, false);
		promoBadgeContainer = (ViewGroup) centerPart.findViewById(R.id.X7);
		promoTitleView = (TextView) centerPart.findViewById(R.id.Y7);
		promoCountText = (TextFitButton) centerPart.findViewById(R.id.W7);
		promoContainer.addView(centerPart, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		updateSubscriptionUi();
		updateBannerVisibility();
	}

	protected String getMimeType() {
		return "video/*";
	}

	protected void setupProButton() {
		addOptionView(R.drawable.p8, R.string.o5).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openProDialog(true);
			}
		});
	}

	/**
	 * The toggle starts off; each click flips optionToggled and updates the label through
	 * updateSettingsToggle.
	 */
	protected void setupSettingsButton() {
		View settings = addOptionView(R.drawable.a8, R.string.k5);
		final boolean isOn = false;
		proButtonLabel = settings.findViewById(R.id.P7);
		settings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean newState = !isOptionToggled();
				setOptionToggled(newState);
				updateSettingsToggle(newState);
			}
		});
		setOptionToggled(isOn);
		updateSettingsToggle(isOn);
	}

	/**
	 * Returns null when the id is missing from the layout; otherwise the group must contain both
	 * the icon and the text child. The text views are added to one helper so their text can be
	 * fitted together.
	 */
	protected ViewGroup setupGroup(int viewId, int resId, int textId, TextFitHelper helper) {
		ViewGroup group = (ViewGroup) findViewById(viewId);
		if (group == null) {
			return null;
		}
		ImageView icon = (ImageView) group.findViewById(R.id.h8);
		TextFitTextView textView = (TextFitTextView) group.findViewById(R.id.i8);
		icon.setImageResource(resId);
		if (helper != null) {
			helper.add(textView);
		}
		String upperCaseLabel = getString(textId).toUpperCase(Locale.getDefault());
		textView.setText(upperCaseLabel);

		return group;
	}

	protected void setupVoiceChangerButton() {
		addLinkOptionView(R.drawable.U8, "", "market://details?id=com.example.videovoicechanger");
	}

	/**
	 * Vungle is initialised only when an app id is set; the callbacks only log.
	 */
	protected void initVungle() {
		String vungleAppId = getVideoLibraryApp().getVungleAppId();
		if (!TextUtils.isEmpty(vungleAppId)) {
			Vungle.init(vungleAppId, getApplicationContext(), new InitCallback() {
				@Override
				public void onSuccess() {
					Log.i("test", "vungle init ok");
				}

				@Override
				public void onError(VungleException error) {
					Log.i("test", "vungle init failed", error);
				}

				@Override
				public void onAutoCacheAdAvailable(String placementId) {
					Log.i("test", "vungle autocache ad available: " + placementId);
				}
			});
		}
	}

	/**
	 * Logs the opened event only when the base class actually showed the GDPR dialog.
	 */
	@Override
	public boolean showGDPRDialogIfNecessary(boolean recheck) {
		boolean shown = super.showGDPRDialogIfNecessary(recheck);
		if (shown) {
			VideoEditor.this.getVideoLibraryApp().sendEvent("opened_GDPRDialog");
		}
		return shown;
	}

	@Override
	protected void updateSubscriptionType() {
		super.updateSubscriptionType();
		updateSubscriptionUi();
	}

	/**
	 * Examples count as hidden only when both the gallery and the saved projects are empty.
	 */
	protected boolean shouldHideExamples() {
		return GalleryActivity.isGalleryEmpty(this) && SavedProjects.getProjects(this).isEmpty();
	}

	/**
	 * Extras are added before the start, then keepState is set so the return path clears the copy,
	 * and copyInProgress is lowered, which frees pro dialogs again.
	 */
	protected void startEditorActivity(Intent i, String copiedVideoPath, CopyVideoTask.CopyVideoResult result) {
		putVideoExtras(i, copiedVideoPath, result);
		startActivityForResultKeepMusic(i, REQUEST_RETURN_FROM_EDITOR, true);
		setKeepState(true);
		setCopyInProgress(false);
	}

	protected boolean isOptionToggled() {
		return optionToggled;
	}

	protected void setOptionToggled(boolean optionToggled) {
		this.optionToggled = optionToggled;
	}

	/**
	 * Called at the end of onCreate, once the menu is set up.
	 */
	protected void onMenuInitialized() {
	}

	/**
	 * Deletes the copied video, which is kept while FrameChooser still reads it. Returns true when
	 * it was deleted.
	 */
	protected boolean clearVideo() {
		if (!FrameChooser.isEditorTaskRunning()) {
			return StoragePaths.getMovieDir(this).delete();
		}
		return false;
	}

	protected void launchEditor(String copiedVideoPath, CopyVideoTask.CopyVideoResult result) {
		Intent editorIntent = ((VideoLibraryApp) getApplication()).createFrameChooserIntent();
		startEditorActivity(editorIntent, copiedVideoPath, result);
	}

	/**
	 * Starts the capture only when a camera app resolves the intent; otherwise the toast is shown
	 * and false is returned.
	 */
	protected boolean startCaptureVideo() {
		Intent intent = createCaptureIntent();
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, REQUEST_CAPTURE_VIDEO);
			return true;
		} else {
			return showNoCaptureAppError();
		}
	}

	/**
	 * Every Throwable is dropped, so install tracking never stops onCreate. The Crashlytics keys
	 * are set only when Crashlytics is enabled; one of two analytics events is logged depending on
	 * whether the app came from Google Play.
	 */
	protected void trackInstallSource() {
		try {
			String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
			Log.i("VideoEditor", "installerPackageName=" + installerPackageName);

			if (getVideoLibraryApp().isFirebaseCrashlyticsEnabled()) {
				FirebaseCrashlytics.getInstance().setCustomKey("APPINFO_installerPackage", installerPackageName);
				FirebaseCrashlytics.getInstance().setCustomKey("APPINFO_installationId", Installation.id(this));
			}

			boolean isAppInstalledFromGooglePlay = Util.isAppInstalledFromGooglePlay(this);
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
			String firebaseEvent = isAppInstalledFromGooglePlay ? "installationMarket" : "installationNonMarket";
			firebaseAnalytics.logEvent(firebaseEvent, null);

		} catch (Throwable t) {
		}
	}

	protected void openMoreApps() {
		openAboutOrMoreApps(true, true);
	}

	/**
	 * Returning from the editor deletes the copy, clears the task and result, and ends keepState.
	 * A remote frequency of 3 shows the pro dialog on return counts 0, 3, 6 and so on, since the
	 * count is checked before it is incremented. A pick or capture first deletes the old copy,
	 * then keeps an OK result for onResume or lowers copyInProgress.
	 */
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		getActivityLogger().log("VideoEditor onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);
		File copiedFile = StoragePaths.getMovieDir(this);

		switch (requestCode) {
			case REQUEST_RETURN_FROM_EDITOR: {
				clearVideo();
				pendingKeyResult = null;
				copyResult = null;
				setKeepState(false);
				long proDialogFrequency = FirebaseHelper.getFCMLong(this, "menu_return_pro_dialog_freq", 0L);
				if (canBuyPro() && proDialogFrequency > 0L && UsageManager.getMenuReturnCount(this) % proDialogFrequency == 0L) {
					if (getVideoLibraryApp().hasSecondaryKey()) {
						showProDialog(true);
						getVideoLibraryApp().sendEvent("opened_prodialog_menureturn");
					} else {
						showUpgradeDialog(true);
					}
				}
				UsageManager.incrementMenuReturnCount(this);
			}
			break;
			case REQUEST_PICK_VIDEO:
			case REQUEST_CAPTURE_VIDEO:
				copiedFile.delete();
				if (resultCode == RESULT_OK) {
					pendingResultIntent = data;
				} else {
					setCopyInProgress(false);
				}
				break;
			default:
				break;
		}
		// Leaves videoSourceDialogOpen set while an editor session is still active.
		if (!keepState) {
			videoSourceDialogOpen = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * In the source chooser, the capture tile goes through showVideoSourceDialog and the gallery
	 * tile through pickVideoFromGallery. The dialog width is 90% of the screen width in portrait
	 * or 60% in landscape, and its height is 0.6 of that width; 1080 px in portrait gives 972 by
	 * 583. dismissDialog does not fire the cancel listener, so copyInProgress stays raised after a
	 * tile click.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == DIALOG_VIDEO_SOURCE) {
			ViewGroup content = (ViewGroup) getLayoutInflater().inflate(R.layout.k3, null);
			((ViewGroup) content.findViewById(R.id.fg)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					showVideoSourceDialog();
					dismissDialog(DIALOG_VIDEO_SOURCE);
				}
			});
			TextFitTextView captureText = (TextFitTextView) content.findViewById(R.id.gg);
			captureText.setMaxLines(1);
			((ViewGroup) content.findViewById(R.id.hg)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					pickVideoFromGallery();
					dismissDialog(DIALOG_VIDEO_SOURCE);
				}
			});
			TextFitTextView galleryText = (TextFitTextView) content.findViewById(R.id.ig);
			galleryText.setMaxLines(1);
			new TextFitHelper().fitTogether(captureText, galleryText);
			int dialogWidth = (int) ((isPortrait() ? 0.9f : 0.6f) * getResources().getDisplayMetrics().widthPixels);
			Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(content, new ViewGroup.LayoutParams(dialogWidth, (int) (dialogWidth * 0.6f)));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					setCopyInProgress(false);
				}
			});
			return dialog;
		}
		if (id == DIALOG_PRO_BUY) {
			// The hint dialog offers a don't-show-again choice that feeds isDialogEnabled; its
			// positive button starts the capture.
			return createDontShowAgainDialog(DIALOG_PRO_BUY, getString(R.string.n9), getCopyHintText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					startCaptureVideo();
				}
			}, false);
		}
		if (id == 781293) {
			return new AlertDialog.Builder(this).setTitle(R.string.P9).setMessage(R.string.O9)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		// The new-video count is formatted into the message, and the dialog is kept in errorDialog
		// so onDestroy dismisses it.
		if (id == DIALOG_EXAMPLE_VIDEOS) {
			int newVids = ExampleVideosContentHelper.getDownloadedDiff(this);
			String countText = String.format(Locale.getDefault(), getString(R.string.M1), Integer.valueOf(newVids));
			return errorDialog = new AlertDialog.Builder(this).setTitle(R.string.N1)
					.setMessage(getString(R.string.L1) + "\n\n" + countText).setPositiveButton(android.R.string.ok, null)
					.create();
		}
		// The invite dialog flag is true for non-full-version users, and its action shares the
		// invite link.
		if (id == DIALOG_PROMO) {
			return getVideoLibraryApp().getSocialHelper().buildInviteDialog(this, !UsageManager.isFullVersion(this), new Runnable() {
				@Override
				public void run() {
					shareInviteLink();
				}
			}, null);
		}
		return super.onCreateDialog(id, args);
	}

	/**
	 * Forwards destroy to every ad manager. The session cache is cleared only when the activity is
	 * really finishing, not on recreation. The running copy task is detached into the static field
	 * before keyHelper is released, so the next instance can reattach it.
	 */
	@Override
	protected void onDestroy() {
		for (AbstractAdManager manager : adManagers) {
			if (manager != null) {
				manager.onDestroy();
			}
		}
		if (fullscreenAdManager != null) {
			fullscreenAdManager.onDestroy();
		}
		if (isFinishing()) {
			SessionCache.clear();
		}
		if (appAdButtonTextView instanceof TextFitButton) {
			((TextFitButton) appAdButtonTextView).recycleImage(true);
		}
		if (keyHelper != null) {
			pendingKeyResult = (VideoTask) keyHelper.detachTask();
			keyHelper.release();
		}
		if (gdprHelper != null) {
			gdprHelper.release();
		}
		if (errorDialog != null) {
			try {
				errorDialog.dismiss();
			} catch (Throwable ignored) {
			}
		}
		dismissLaunchDialog();
		super.onDestroy();
	}

	/**
	 * After consent, the startup flow continues with onboarding, the UMP dialog and the SDK
	 * consent updates.
	 */
	@Override
	protected void onGDPRAccepted() {
		super.onGDPRAccepted();
		getVideoLibraryApp().sendEvent("closed_GDPRDialog");
		runStartupFlow();
	}

	/**
	 * Billing results may arrive off the main thread, so the promo UI update is posted to it.
	 */
	@Override
	protected void onInventoryQueried(Inventory inventory) {
		super.onInventoryQueried(inventory);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateSubscriptionUi();
			}
		});
	}

	/**
	 * A pro choice in onboarding opens the pro dialog unless the full version is owned; otherwise
	 * the startup dialogs, autoload video and launch ad follow.
	 */
	@Override
	public void onOnboardingDialogClosed(boolean showPro) {
		super.onOnboardingDialogClosed(showPro);
		if (showPro && !UsageManager.isFullVersion(this)) {
			showProDialog(false);
			if (proDialog != null) {
				// This flag lets onProDialogClosed show the onboarding interstitial.
				proDialog.setDismissable(true);
			}
			getVideoLibraryApp().sendEvent("opened_prodialog_onboarding");
		} else {
			showStartupDialogs();
		}
	}

	/**
	 * Ad managers are paused before the base class pauses.
	 */
	@Override
	protected void onPause() {
		for (AbstractAdManager manager : adManagers) {
			if (manager != null) {
				manager.onPause();
			}
		}
		if (fullscreenAdManager != null) {
			fullscreenAdManager.onPause();
		}
		super.onPause();
	}

	/**
	 * Only the pro-buy hint dialog gets the material spacing fix, before the base preparation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == DIALOG_PRO_BUY) {
			Util.fixAlertDialogMaterialSpacings((AlertDialog) dialog);
		}
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Ad managers resume first; a stored pick or capture result is handled only after
	 * super.onResume, then cleared so it is not loaded twice.
	 */
	@Override
	protected void onResume() {
		for (AbstractAdManager manager : adManagers) {
			if (manager != null) {
				manager.onResume();
			}
		}
		if (fullscreenAdManager != null) {
			fullscreenAdManager.onResume();
		}
		super.onResume();
		if (pendingResultIntent != null) {
			handleResultIntent(pendingResultIntent);
			pendingResultIntent = null;
		}
	}

	/**
	 * Refreshes the ad, pro and promo UI and restores purchases on each start. The example video
	 * is restarted here because onStop stopped its playback.
	 */
	@Override
	protected void onStart() {
		setupAppAdButton();
		updateBannerVisibility();
		updateStatusText();
		updateAdTexts();
		hideAdUiIfDisabled();
		restorePurchasesAsync();
		updateHelpButton();
		updateSubscriptionType();
		if (examplesVideoView != null) {
			examplesVideoView.start();
		}
		super.onStart();
	}

	/**
	 * Notes a stop caused by the editor launch, stops the example video and cancels the promo
	 * countdown.
	 */
	@Override
	protected void onStop() {
		if (keepState) {
			stoppedForEditor = true;
		}
		if (examplesVideoView != null) {
			examplesVideoView.stopPlayback();
		}
		if (promoCountdownTimer != null) {
			promoCountdownTimer.cancel();
		}
		super.onStop();
	}

	/**
	 * Once the age is known, the GDPR dialog comes next; when it is not needed the startup flow
	 * runs at once.
	 */
	@Override
	protected void onUserAgeAcquired(AppLibraryActivity.UserAge age) {
		super.onUserAgeAcquired(age);
		getVideoLibraryApp().sendEvent("closed_UserAgeDialog");
		if (!showGDPRDialogIfNecessary()) {
			runStartupFlow();
		}
	}

	/**
	 * Reapplies the fullscreen flag 0.5, 1.5, 2.5 and 4 seconds after the window regains focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			Runnable fullscreenAction = new Runnable() {
				@Override
				public void run() {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			};
			getWindow().getDecorView().postDelayed(fullscreenAction, 500);
			getWindow().getDecorView().postDelayed(fullscreenAction, 1500);
			getWindow().getDecorView().postDelayed(fullscreenAction, 2500);
			getWindow().getDecorView().postDelayed(fullscreenAction, 4000);
		}
	}

	/**
	 * A null result intent lowers copyInProgress; otherwise the returned Uri goes to loadVideoUri.
	 */
	protected void handleResultIntent(Intent data) {
		if (data != null) {
			loadVideoUri(data.getData());
		} else {
			setCopyInProgress(false);
		}
	}

	/**
	 * Same as the other inventory callback, for the billing library's SKU and purchase lists.
	 */
	@Override
	protected void onInventoryQueried(Map<String, com.android.billingclient.api.SkuDetails> inventory,
			List<com.android.billingclient.api.Purchase> purchases) {
		super.onInventoryQueried(inventory, purchases);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateSubscriptionUi();
			}
		});
	}

	/**
	 * Hook for subclasses to fill the image view of the video option; it does nothing here.
	 */
	protected void setupImageView(ImageView buttonImageView) {
	}
}

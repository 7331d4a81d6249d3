/*
 * Acts as the application object that holds app-wide services and settings. Most helpers are
 * created lazily on first request and then cached: preferences, native ads, Picasso, the video
 * cache, the content database and the trailers and examples configs. Many getters return fixed
 * defaults such as null, false or "video" that subclasses can override. Startup runs in a set
 * order: attachBaseContext installs SplitCompat and runs the initial setup, then onCreate creates
 * the logger and sets up process-specific state. Activity lifecycle callbacks track whether the
 * app is in the foreground, which gates app-open and floating ads. These callbacks share the
 * skipAdOnce and skipAppOpenAd flags with callers, and each flag is cleared once it has been used.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.AppOpenAdmobManager;
import com.mobile.bizo.ads.NativeAdsManager;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.common.LoggerSPCrashlytics;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.eula.EulaVerifier;
import com.mobile.bizo.notifications.FcmNotificationHelper;
import com.mobile.bizo.social.AppFirebaseMessagingService;
import com.mobile.bizo.social.InvitesHelper;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicMusicManager;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicServerManager;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.acra.config.CoreConfigurationBuilder;

public class VideoLibraryApp extends AppLibraryApp {
    /**
     * Name of the SharedPreferences file written by the LoggerSP from createLoggerSP.
     * configureACRA attaches the same file to crash reports.
     */
    protected static final String LOGGER_PREFERENCES_NAME = "loggerPreferences";

    /**
     * Firebase Remote Config keys. getFirebaseRemoteConfigDefaults supplies defaults for some of
     * them, and the rest are read elsewhere with their own fallbacks.
     */
    public static final String RATE_PROCESSING_COUNT_KEY = "rate_processing_count";
    public static final String RATE_APPLAUNCH_COUNT_KEY = "rate_applaunch_count";
    public static final String RATE_GAP_HOURS_KEY = "rate_gap_hours";

    /**
     * Compared case-insensitively with the "showForeground" data field of a push message. On a
     * match the notification is shown unless the frame chooser editor task is running.
     */
    public static final String EXCEPT_PROCESSING_KEY = "exceptProcessing";

    public static final String SAVE_ADS_ENABLED_KEY = "save_ads_enabled";
    public static final String DELAYED_ADS_KEY = "delayed_ads";
    public static final String ADAPTIVE_BANNERS_KEY = "adaptive_banners";
    public static final String VIDEO_PLAYER_ADS_KEY = "video_player_ads";

    public static final String GO_PRO_BUTTON_ENABLED_KEY = "go_pro_button_enabled";
    public static final String NEW_USER_PROMO_SUB_HOURS_KEY = "new_user_promo_sub_hours";

    public static final String RETENTION_NOTIFICATIONS_ENABLED_KEY = "retention_notifications_enabled";
    public static final String MENU_RETURN_PRO_DIALOG_FREQ_KEY = "menu_return_pro_dialog_freq";

    public static final String VIDEO_PLAYER_ADS_ENABLED_KEY = "video_player_ads_enabled";
    public static final String PLAYER_AD_ON_EXIT_KEY = "player_ad_on_exit";
    public static final String APP_LAUNCH_AD_ENABLED_KEY = "app_launch_ad_enabled";
    public static final String PLAYER_FEEDBACK_ENABLED_KEY = "player_feedback_enabled";

    public static final String REMOVE_WATERMARK_AD_COUNT_KEY = "remove_watermark_ad_count";
    public static final String REMOVE_WATERMARK_AD_GAP_HOURS_KEY = "remove_watermark_ad_gap_hours";
    public static final String WATERMARK_TYPE_KEY = "watermark_type";

    /**
     * Limits how many views hold a decoded background bitmap at once in trackRecentView.
     */
    private static final int MAX_RECENT_VIEWS = 3;

    /**
     * Serializes the lazy creation of trailersConfig so that concurrent callers build at most one
     * instance.
     */
    private static final Object CONFIG_LOCK = new Object();
    /**
     * Serializes the creation and reopening of contentDbManager.
     */
    private static final Object CONTENT_DB_LOCK = new Object();

    public static final String PRO_V2_ENABLED_KEY = "pro_v2_enabled";
    public static final String PRO_V3_ENABLED_KEY = "pro_v3_enabled";

    private FloatingAdDialog.AdBanner floatingAdBanner;
    /**
     * One-shot flag. When true, the next app-open ad check refuses the ad and resets the flag to
     * false.
     */
    private boolean skipAdOnce;

    /**
     * Caches the result of isACRAEenabled. It stays null until the first call makes the decision.
     */
    private Boolean acraEnabled;
    private VideoDatabase contentDbManager;
    private EpidemicMusicManager epidemicSoundHelper;
    private EpidemicServerManager epidemicServerManager;
    private Picasso picasso;
    private InvitesHelper socialHelper;
    private LoggerSP loggerSp;
    /**
     * Suppresses the floating ad on the next activity start. Every onActivityStarted clears it, so
     * it covers only one start.
     */
    private boolean skipAppOpenAd;
    private boolean internalNavigation;

    private AppsSharedPreferences appsSharedPreferences;

    private AppOpenAdmobManager appOpenAdManagerNoAds;
    private AppOpenAdmobManager appOpenAdManagerWithAds;
    private NativeAdsManager nativeAdsManager;

    /**
     * Keeps the oldest entry first. trackRecentView moves a reused view to the end and recycles
     * backgrounds from the front.
     */
    private LinkedList<View> recentViews = new LinkedList<View>();

    private VideoCacheManager videoCacheManager;
    private AdsSettings adsSettings;
    private ConfigDataManager trailersConfig;
    private ConfigDataManager examplesConfig;

    /**
     * Detaches the background before recycling its bitmap, so the view never keeps drawing a
     * recycled bitmap. A null page, or a background that is not a BitmapDrawable, recycles
     * nothing.
     */
    private void recycleBackground(View page) {
        Drawable backgroundDrawable = null;
        if (page != null) {
            backgroundDrawable = page.getBackground();
            page.setBackgroundDrawable(null);
        }
        if (backgroundDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Decodes the raw resource into a bitmap and closes the stream in finally, even when decoding
     * throws. A failure to close is ignored. If decoding returns null, the view gets a
     * BitmapDrawable with no bitmap.
     */
    private void setBackgroundFromResource(View page, int resourceId) {
        InputStream stream = getResources().openRawResource(resourceId);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        page.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    protected String[] getNativeAdsUrls() {
        return new String[] {"https://" + AppLibraryApp.HOMECLOUD_IP + "/reklamyNatywne/native_ads_config.txt"};
    }

    /**
     * Created once on the first call with the application context and the URL list from
     * getNativeAdsUrls, which subclasses can override.
     */
    public NativeAdsManager getNativeAdsManager() {
        if (nativeAdsManager == null) {
            nativeAdsManager = new NativeAdsManager(getApplicationContext(), 0, getNativeAdsUrls());
        }
        return nativeAdsManager;
    }

    // Only the most recently used views keep their decoded background bitmaps
    public void trackRecentView(View recentView, int resourceId) {
        // Example with a limit of 3 and the list [A, B, C]. Tracking a new view D recycles A and
        // gives [B, C, D]. Tracking B again only moves it to the end as [C, D, B], without
        // decoding again, and resourceId is ignored in that case.
        final int viewIndex = recentViews.indexOf(recentView);
        if (viewIndex > -1) {
            recentViews.remove(viewIndex);
            recentViews.addLast(recentView);
        } else {
            // Evicts until there is room, so the list never exceeds MAX_RECENT_VIEWS after the
            // add.
            while (recentViews.size() >= MAX_RECENT_VIEWS) {
                recycleBackground(recentViews.pollFirst());
            }
            recentViews.addLast(recentView);
            setBackgroundFromResource(recentView, resourceId);
        }
    }

    public void setSkipAdOnce(boolean skipAdOnce) {
        this.skipAdOnce = skipAdOnce;
    }

    /**
     * Returns a new empty set on each call. LinkedHashSet keeps insertion order for any filters a
     * subclass adds.
     */
    public Set<FFmpegManager.Filter> getFFmpegFilters() {
        return new LinkedHashSet<FFmpegManager.Filter>();
    }

    public void setSkipAppOpenAd(boolean value) {
        skipAppOpenAd = value;
    }

    public AppsSharedPreferences getAppsSharedPreferences() {
        if (appsSharedPreferences == null) {
            appsSharedPreferences = new AppsSharedPreferences(getApplicationContext());
        }

        return appsSharedPreferences;
    }

    /**
     * Builds a manager whose callback checks, in order: consume skipAdOnce, refuse while the frame
     * chooser editor runs, refuse when the app is not in the foreground, and otherwise allow the
     * ad only for users without the full version. The foreground flag is the one shared with the
     * lifecycle callback in initAppOpenAds.
     */
    protected AppOpenAdmobManager createAppOpenManager(boolean showAdFirstTime, final AtomicBoolean foreground) {
        AppOpenAdmobManager manager = new AppOpenAdmobManager(this, getAppOpenAdUnitId(), showAdFirstTime);

        manager.setAdAboutToShowCallback(new AppOpenAdmobManager.AdAboutToShowCallback() {
            @Override
            public boolean shouldShowAd() {
                // The flag is cleared at this point, so it blocks exactly one ad check.
                if (skipAdOnce) {
                    setSkipAdOnce(false);
                    return false;
                }

                if (isFrameChooserShowing()) {
                    return false;
                }

                if(!foreground.get()) {
                    return false;
                }

                return !UsageManager.isFullVersion(VideoLibraryApp.this);
            }
        });

        return manager;
    }

    /**
     * Creates both managers at most once, since the guard requires both to be null. They share one
     * foreground flag and differ only in the first-time flag, which is true for the with-ads
     * manager.
     */
    public void initAppOpenAds() {
        if(appOpenAdManagerWithAds == null && appOpenAdManagerNoAds == null) {
            final AtomicBoolean foreground = new AtomicBoolean(false);

            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Sets foreground to true only when the resumed activity's class name starts
                    // with this app's package name. Any other resumed activity sets it to false
                    // until an app activity resumes again.
                    foreground.set(activity.getComponentName().getClassName().startsWith(getPackageName()));
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });

            appOpenAdManagerWithAds = createAppOpenManager(true, foreground);
            appOpenAdManagerNoAds = createAppOpenManager(false, foreground);
        }
    }

    @Override
    protected Map<String, Object> getFirebaseRemoteConfigDefaults() {
        Map<String, Object> defaults = super.getFirebaseRemoteConfigDefaults();
        defaults.put(VIDEO_PLAYER_ADS_ENABLED_KEY, true);
        defaults.put(VIDEO_PLAYER_ADS_KEY, "aat , fb , admob , unity");
        defaults.put(SAVE_ADS_ENABLED_KEY, false);
        defaults.put(RATE_PROCESSING_COUNT_KEY, 10);
        defaults.put(RATE_APPLAUNCH_COUNT_KEY, 10);
        defaults.put(RATE_GAP_HOURS_KEY, 24 * 365.0);
        defaults.put(DELAYED_ADS_KEY, 0);
        defaults.put(ADAPTIVE_BANNERS_KEY, 0);
        return defaults;
    }

    @Override
    protected CoreConfigurationBuilder configureACRA() {
        // Starts from the form-URI ACRA setup and adds the logger preferences file to each report.
        return configureACRAFormUri().setAdditionalSharedPreferences(new String[]{LOGGER_PREFERENCES_NAME});
    }

    @Override
    protected AppFirebaseMessagingService.MessagingCallback createFirebaseMessagingCallback() {
        // Handlers are tried in this order: social invites, the showForeground exception, promo,
        // the autoload pro dialog, video push, and then the parent callback. The first handler
        // that returns true stops the chain. The result is false when none handles the message and
        // there is no parent callback.
        final AppFirebaseMessagingService.MessagingCallback defaultMsgCallback = super.createFirebaseMessagingCallback();
        return new AppFirebaseMessagingService.MessagingCallback() {
            @Override
            public boolean handled(RemoteMessage message) {
                if(getSocialHelper() != null && getSocialHelper().handleUsedMessage(getApplicationContext(), message)) {
                    return true;
                } else if(EXCEPT_PROCESSING_KEY.equalsIgnoreCase(message.getData().get("showForeground"))) {
                    // While the editor task is running, the message still counts as handled but no
                    // notification is shown.
                    if(isFrameChooserShowing() == false) {
                        FcmNotificationHelper.showNotification(getApplicationContext(), AppFirebaseMessagingService.NOTIFICATION_ID, message);
                    }
                    return true;
                } else if(PromoUtils.handlePromoMessage(getApplicationContext(), message)) {
                    return true;
                } else if(AutoloadProDialogUtil.handleAutoloadMessage(getApplicationContext(), message)) {
                    return true;
                } else if(VideoPushHelper.handleRemoteMessage(getApplicationContext(), message)) {
                    return true;
                } else {
                    if (defaultMsgCallback != null) {
                        return defaultMsgCallback.handled(message);
                    }

                    return false;
                }
            }
        };
    }

    /**
     * Schedules verification only when getEulaVersions returns an array. The default returns null,
     * so nothing is scheduled unless a subclass overrides it.
     */
    public void showEula() {
        Integer[] verifiedEulas = getEulaVersions();
        if (verifiedEulas != null) {
            new EulaVerifier(verifiedEulas).scheduleVerification(this);
        }
    }

    public Integer[] getEulaVersions() {
        return null;
    }

    public String getProVersionKey() {
        return getProVersionFeature();
    }

    public String getProVersionFeature() {
        return "proversion";
    }

    public String getContactEmail() {
        return getContactEmailAddress();
    }

    public String getContactEmailAddress() {
        return "support@mail.example";
    }

    public String[] getAdLabels() {
        return new String[] {getString(R.string.f8)};
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return "https://" + AppLibraryApp.HOMECLOUD_IP + "/public/privacy-policy_reverse.html";
    }

    public String getPlaceholderText() {
        return "TODO";
    }

    public String getPlaceholderLabel() {
        return "TODO";
    }

    /**
     * Returns the banner created in registerLifecycleCallbacks. It is null before that method runs
     * or when getFirebaseKey is empty.
     */
    public FloatingAdDialog.AdBanner getForegroundHelper() {
        return floatingAdBanner;
    }

    /**
     * Finds the launcher activity class, which is used to recognise a fresh start. The callback
     * counts started activities so it can tell when the app comes back from the background.
     */
    protected void registerLifecycleCallbacks() {
        final String launcherClassName = getPackageManager().getLaunchIntentForPackage(getPackageName())
                .getComponent().getClassName();

        // The floating banner exists only when a Firebase key is configured. The pause and resume
        // calls below skip it otherwise.
        if (TextUtils.isEmpty(getFirebaseKey()) == false) {
            floatingAdBanner = new FloatingAdDialog.AdBanner(this, getFirebaseKey());
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // startCount counts activities that have started but not yet stopped. A value of 0
            // means no activity is visible.
            int startCount = 0;
            boolean firstStart = true;
            boolean restoredFromState;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Remembers whether the activity was recreated from saved state, which suppresses
                // the ad on the start that follows.
                restoredFromState = savedInstanceState != null;

                if (launcherClassName.equals(activity.getComponentName().getClassName())) {
                    // Creating the launcher activity counts as a fresh start
                    firstStart = true;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (floatingAdBanner != null) {
                    floatingAdBanner.pause();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (floatingAdBanner != null) {
                    floatingAdBanner.resume();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Trace: creating the launcher sets firstStart, so the first start shows nothing.
                // Leaving the app stops the last activity and startCount drops to 0. Returning
                // then starts an activity with count 0 and firstStart false, which shows the
                // floating ad on a BaseActivity. Switching between activities inside the app
                // starts the new one before the old one stops, so the count stays above 0.
                if (startCount == 0 && !firstStart && !restoredFromState && !skipAppOpenAd) {
                    if (activity instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        baseActivity.showFloatingAd(false);
                    }
                }

                // All one-shot conditions are reset after every start, so each suppression applies
                // to a single start.
                startCount++;
                firstStart = false;
                restoredFromState = false;
                skipAppOpenAd = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startCount--;
                if (startCount == 0) {
                    Log.i("test", "background");
                }
            }
        });
    }

    @Override
    protected boolean isACRAEenabled() {
        // Decided on the first call and cached. When EULA versions exist, a random draw below 0.95
        // (about 95% of the time) checks the signature through EulaVerifier. Otherwise, or when
        // there are no versions, the parent's decision is used.
        if(this.acraEnabled == null) {
            Integer[] verifiedEulas = getEulaVersions();
            Random random = new Random();
            if (verifiedEulas != null && random.nextFloat() < 0.95f) {
                this.acraEnabled = new EulaVerifier(verifiedEulas).isSignatureValid(this);
            } else {
                this.acraEnabled = super.isACRAEenabled();
            }
        }

        return this.acraEnabled;
    }

    public Intent createFrameChooserIntent() {
        return new Intent(getApplicationContext(), FrameChooser.class);
    }

    /**
     * True when getEpidemicKey returns a non-empty string.
     */
    public boolean hasAppId() {
        return (TextUtils.isEmpty(getEpidemicKey()) == false);
    }

    public EpidemicMusicManager getEpidemicSoundHelper() {
        if(epidemicSoundHelper == null) {
            epidemicSoundHelper = new EpidemicMusicManager(this);
        }
        return epidemicSoundHelper;
    }

    /**
     * Built once with the keys returned at the first call. Later changes to those getters are not
     * picked up.
     */
    public EpidemicServerManager getEpidemicServerManager() {
        if(epidemicServerManager == null) {
            epidemicServerManager = new EpidemicServerManager(getEpidemicKey(), getEpidemicServerKey());
        }
        return epidemicServerManager;
    }

    public void clearFrameChooser() {
        FrameChooser.cancelEditorTask();
    }

    public AdManager createAdManager(Activity activity, String adPlacement) {
        return new VideoLibraryAdManager(activity, adPlacement);
    }

    /**
     * Builds a relative path, Environment.DIRECTORY_MOVIES followed by the folder name from
     * getMoviesFolderName, not an absolute location on storage.
     */
    public String getMoviesPath() {
        return new File(Environment.DIRECTORY_MOVIES,  getMoviesFolderName()).getPath();
    }

    public boolean isProVersionByDefault() {
        return false;
    }

    public String getLegalUrl() {
        return null;
    }

    public String[] getSubtitleLabels() {
        return new String[] {getString(R.string.f8)};
    }

    public String[] getDescriptionLabels() {
        return new String[] {getString(R.string.y8)};
    }

    /**
     * Created once with an empty URL array, and its data is kept under the "examplesPrefs"
     * preferences name.
     */
    public ConfigDataManager getExamplesConfig() {
        if (examplesConfig == null) {
            examplesConfig = new ConfigDataManager(this, new String[] {}, false, "examplesPrefs");
        }

        return examplesConfig;
    }

    /**
     * True only when getSubscriptionIds returns a non-null, non-empty array.
     */
    public boolean hasSubscriptionIds() {
        String[] ids = getSubscriptionIds();
        return ids != null && ids.length > 0;
    }

    public ThumbnailInitTask createSubscriptionHelper(BaseActivity activity) {
        return new ThumbnailInitTask(activity);
    }

    /**
     * Returns a new helper on each call when subscription ids exist, and null otherwise.
     */
    public ExtraTrailersContentHelper getExtraTrailersHelper() {
        return (hasSubscriptionIds()) ? new ExtraTrailersContentHelper(30) : null;
    }

    /**
     * Stays null while there are no subscription ids, so every call checks again under the lock.
     * Once created, the config also downloads "video" entries into the extra trailers directory
     * and records each file under the "video_filepath" label.
     */
    public ConfigDataManager getTrailersConfig() {
        synchronized (CONFIG_LOCK) {
            if (trailersConfig == null) {
                if (hasSubscriptionIds()) {
                    trailersConfig = new ConfigDataManager(this, getSubscriptionIds(), "trailersPrefs");

                    trailersConfig.getAdditionalDownloadConfigurations().add(
                            new ConfigDataManager.AdditionalDataDownloadConfiguration("video",
                                    StoragePaths.getExtraTrailersDir(this), true) {

                                @Override
                                public boolean onDownloadingError(Map<String, String> updateData) {
                                    return false;
                                }

                                @Override
                                public String getDownloadFilePersistanceLabel() {
                                    return "video_filepath";
                                }
                            });
                }
            }
        }

        return trailersConfig;
    }


    /**
     * Replaces the cached database when it is missing or no longer open, closing the old one
     * first. If updateDatabase throws, the error is logged and null is returned, so callers must
     * handle null. The failed instance stays cached and is reused later only if isDatabaseOpen
     * reports true.
     */
    public VideoDatabase getContentDbManager() {
        synchronized (CONTENT_DB_LOCK) {
            if (contentDbManager == null || !contentDbManager.isDatabaseOpen()) {
                if (contentDbManager != null) {
                    contentDbManager.close();
                }
                contentDbManager = new VideoDatabase(getApplicationContext());

                try {
                    contentDbManager.updateDatabase();
                } catch (Throwable e) {
                    Log.e("ReverseApp", "Opening usersContentDBManager has failed", e);
                    return null;
                }

            }
        }
        return contentDbManager;
    }



    public String getStoreKey() {
        throw new NotImplementedException();
    }

    public String getMoviesFolderName() {
        return getString(R.string.e0);
    }

    public String getFeatureUrl() {
        return null;
    }

    public Intent createPlayerIntent() {
        return new Intent(getApplicationContext(), VideoPlayer.class);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        SplitCompat.install(this);

        if (isSetupSkipped() == false) {
            runInitialSetup();
        }
    }

    protected boolean runInitialSetup() {
        return true;
    }

    public String getAlternateLink() {
        throw new NotImplementedException();
    }

    public String getDefaultLink() {
        return getAlternateLink();
    }

    public String getExtraKey() {
        return null;
    }

    public String getPromoUrl() {
        return null;
    }

    public int getVersionCode() {
        return 1;
    }

    public String getLegacyKey() {
        return null;
    }

    public boolean isUnsupported() {
        return false;
    }

    public String getOptionalKey() {
        return null;
    }

    public String getDefaultCategory() {
        return "video";
    }

    public String getDefaultFolderName() {
        return getDefaultFolder();
    }

    public boolean isNotificationsEnabled() {
        return true;
    }

    public String getThemeKey() {
        return null;
    }

    public String getSecondaryTitle() {
        return null;
    }

    public final String getSupportKey() {
        return null;
    }

    public String getShareKey() {
        return null;
    }

    public String getReportKey() {
        return null;
    }

    /**
     * Always passes thirdAppActive as false, so the text is the default message plus an optional
     * promo suffix.
     */
    public String getPromoText(Activity activity) {
        return buildPromoMessage(activity, false, isPromoActive());
    }

    /**
     * Example with the default getters: isPromoActive is false, so no promo app is looked up and
     * the result is just the S9 string. A suffix is added only when the promoActive argument and
     * isPromoActive() are both true and findPromoToOffer returns an app.
     */
    protected String buildPromoMessage(Activity activity, boolean thirdAppActive, boolean promoActive) {
        AppsSharedPreferences.PromoApp promoApp = null;

        if (promoActive && isPromoActive()) {
            promoApp = getAppsSharedPreferences().findPromoToOffer();
        }

        String defaultMessage = getString(R.string.S9);
        String message = thirdAppActive
                ? getString(R.string.T9) + " " + getString(R.string.U9)
                : defaultMessage;

        return message + (promoApp != null ? " " + getString(R.string.g1, promoApp.name) : "");
    }


    public String getFeedbackKey() {
        if (isUnsupported()) {
            throw new NotImplementedException();
        }
        return null;
    }

    public String getRateKey() {
        if (isUnsupported()) {
            throw new NotImplementedException();
        }
        return null;
    }

    public boolean isProV2Default() {
        return false;
    }

    public String getTermsKey() {
        return null;
    }

    public String getSecondaryUrl() {
        return null;
    }

    public boolean isPromoActive() {
        return false;
    }

    /**
     * True when getAdditionalKey returns a non-empty string.
     */
    public boolean hasSecondaryKey() {
        return TextUtils.isEmpty(getAdditionalKey()) == false;
    }

    public String getPromoCode() {
        return null;
    }

    public String getPromoLabel() {
        return null;
    }

    protected String getProcessKey() {
        return null;
    }

    public String getTrackingKey() {
        throw new NotImplementedException();
    }

    public String getRetentionKey() {
        return null;
    }

    public List<RetentionNotificationHelper.ReminderSchedule> getSubscriptionList() {
        return null;
    }

    public boolean isProV3Default() {
        return false;
    }

    public boolean isSetupSkipped() {
        return false;
    }

    public String getOtherKey() {
        return null;
    }

    public String getDefaultType() {
        return "video";
    }

    public String[] getShareLabels() {
        return getAdLabels();
    }

    public boolean isSyncEnabled() {
        return false;
    }

    public String getDefaultFolder() {
        return "video";
    }

    public String getSourceKey() {
        return null;
    }

    public boolean hasPromoCode() {
        return getPromoCode() != null;
    }

    public boolean isDebugLogging() {
        return false;
    }

    /**
     * Reads the Remote Config flag and falls back to false.
     */
    public boolean isGoProButtonEnabled() {
        return FirebaseHelper.getFCMBoolean(this, GO_PRO_BUTTON_ENABLED_KEY, Boolean.FALSE);
    }

    public String getDebugKey() {
        return null;
    }

    public String getAccountKey() {
        throw new NotImplementedException();
    }

    /**
     * Created once with the application context, using AdBannerView as the InvitesHelper.
     */
    public InvitesHelper getSocialHelper() {
        if(socialHelper == null) {
            socialHelper = new AdBannerView(getApplicationContext());
        }
        return socialHelper;
    }

    /**
     * Reports the FrameChooser's static editor task state. The ad callback and the push handling
     * use it to stay out of the way while editing.
     */
    public boolean isFrameChooserShowing() {
        return FrameChooser.isEditorTaskRunning();
    }

    public String getCollectorKey() {
        throw new NotImplementedException();
    }

    public String getAppKey() {
        throw new NotImplementedException();
    }

    public String getLicenseKey() {
        throw new NotImplementedException();
    }

    public String getAdditionalKey() {
        return null;
    }

    public String getAltKey() {
        return getPrimaryKey();
    }

    public String getPrimaryKey() {
        return null;
    }

    public VideoCacheManager getVideoCacheManager() {
        if (videoCacheManager == null) {
            videoCacheManager = new VideoCacheManager(this);
        }

        return videoCacheManager;
    }

    public AdsSettings getAdsSettings() {
        if (adsSettings == null) {
            adsSettings = new AdsSettings();
        }

        return adsSettings;
    }

    public boolean isBannerEnabled() {
        return true;
    }

    public Class<? extends Activity> getEditorActivityClass() {
        return VideoEditor.class;
    }

    public String[] getSubscriptionIds() {
        return null;
    }

    public String getAppOpenAdUnitId() {
        return null;
    }

    public String getSubscriptionKey(SubscriptionType type) {
        return null;
    }

    public int getMaxRecentViews() {
        return MAX_RECENT_VIEWS;
    }

    /**
     * Built once with an LRU memory cache of 6 * 1024 * 1024 = 6,291,456 bytes.
     */
    public Picasso getPicasso() {
        if(picasso == null) {
            picasso = new Picasso.Builder(this)
                    .memoryCache(new LruCache(6 * 1024 * 1024))
                    .build();
        }
        return picasso;
    }

    public String getNativeKey() {
        return null;
    }

    public String getMediationKey() {
        return null;
    }

    public String getContentKey() {
        return null;
    }

    public String getServiceKey() {
        return null;
    }

    public String getAuxiliaryKey() {
        return null;
    }

    public String getExtraUrl() {
        return null;
    }

    public String getExtraLabel() {
        return null;
    }

    public String getFallbackKey() {
        return null;
    }

    public String getCustomKey() {
        return null;
    }

    public String getFirebaseKey() {
        return null;
    }

    /**
     * 1800000 ms is 30 minutes.
     */
    public long getRefreshIntervalMillis() {
        return 1800000L;
    }

    public List<VideoInfo> getPromoItems() {
        return new LinkedList<VideoInfo>();
    }

    public String getEpidemicKey() {
        return null;
    }

    public String getEpidemicServerKey() {
        return null;
    }

    public String getEpidemicPricingUrl() {
        return "https://www.epidemicsound.com/pricing/?utm_source=YOUR_PARTNER_ID&utm_medium=partner&utm_campaign=epidemic_everywhere&_us=partner&_usx=epidemic_everywhere";
    }

    /**
     * Returns a SubtitleChoiceDialog when the user has the full version from a quarter
     * subscription, or when an email key is set and the PRO_V3 flag is on (its default comes from
     * isProV3Default). Otherwise it returns VideoDetailActivity when the PRO_V2 flag is on, and
     * ProDialog if neither flag applies. The monthly price is looked up only for non-NORMAL types
     * and is null for NORMAL.
     */
    public ProDialog createPaywall(Activity activity, String[] subscriptions, String[] productIds, String[] storeKeys,
                                   boolean isUserDefined, String skuDetails, SubscriptionType type, Bundle args) {
        boolean hasEmailKey = !TextUtils.isEmpty(getEmailKey());

        boolean isVipAndNewPro = (UsageManager.isFullVersion(this) && UsageManager.isFullVersionFromQuarterSubscription(this));

        if(isVipAndNewPro || (hasEmailKey && FirebaseHelper.getFCMBoolean(this, PRO_V3_ENABLED_KEY, isProV3Default()))) {
            String monthlyPrice = type != SubscriptionType.NORMAL ? UsageManager.getSubscriptionPrice(activity) : null;
            String quarterPrice = UsageManager.getQuarterSubscriptionPrice(this);

            return new SubtitleChoiceDialog(activity, subscriptions, getShareLabels(), productIds, storeKeys,
                        isUserDefined, skuDetails, monthlyPrice, quarterPrice, args);
        }

        if(FirebaseHelper.getFCMBoolean(this, PRO_V2_ENABLED_KEY, isProV2Default())) {
            return new VideoDetailActivity(activity, subscriptions, productIds, storeKeys, isUserDefined, skuDetails, args);

        }

        return new ProDialog(activity, subscriptions, isUserDefined, skuDetails, args);
    }

    public String getStoreUrl() {
        return null;
    }

    public String getEmailKey() {
        return null;
    }

    @Override
    protected boolean isAppAdButtonEnabled() {
        return false;
    }

    @Override
    public boolean isUMPAdConsentRequired() {
        return true;
    }

    @Override
    protected String getAcraFormUri() {
        return "https://collector.tracepot.com/YOUR_TRACEPOT_ID";
    }

    /**
     * Picks the Crashlytics-backed logger when Crashlytics is enabled. Both variants use the same
     * preferences name and the argument 100.
     */
    protected LoggerSP createLoggerSP() {
        if (isFirebaseCrashlyticsEnabled()) {
            return new LoggerSPCrashlytics(getApplicationContext(), LOGGER_PREFERENCES_NAME, 100);
        } else {
            return new LoggerSP(getApplicationContext(), LOGGER_PREFERENCES_NAME, 100);
        }
    }

    @Override
    public void onCreate() {
        // The logger must be created before getLogger is first used just below. setLogger is an
        // empty hook by default.
        super.onCreate();

        UsageManager.initExamplesUnlocked(this);
        loggerSp = createLoggerSP();
        setLogger(getLogger());

        getLogger().log("VideoLibraryApp onCreate, process=" + Util.getProcessName(this));
        // In the main process, lifecycle callbacks are registered only when debug logging is on.
        // On API 28 and above, other processes get their own WebView data directory suffix,
        // because Android does not allow two processes to share one WebView data directory. An
        // empty process name is replaced by "unknown_process".
        if (Util.isMainProcess(getApplicationContext())) {
            if (isDebugLogging()) {
                registerLifecycleCallbacks();
            }
        } else if(Build.VERSION.SDK_INT >= 28){
            String processName = Util.getProcessName(this);
            if(TextUtils.isEmpty(processName)) {
                processName = "unknown_process";
            }
            WebView.setDataDirectorySuffix(processName);
        }
    }

    /**
     * Empty hook that receives the freshly created logger during onCreate.
     */
    protected void setLogger(LoggerSP loggerSp) {
    }

    public LoggerSP getLogger() {
        return loggerSp;
    }

    public String getAmazonSku() {
        return null;
    }

    public String getBatchFeatureId() {
        return null;
    }

    public String getBatchKey() {
        return null;
    }

    public String getBillingEncodedPublicKey() {
        return null;
    }

    /**
     * Billing counts as enabled whenever a public key is supplied, whatever its content.
     */
    public boolean isBillingEnabled() {
        return getBillingEncodedPublicKey() != null;
    }

    public boolean isBillingLibEnabled() {
        return true;
    }

    public String getFixedSubscriptionPrice(SubscriptionType type) {
        return null;
    }

    public String getQuarterSubscriptionSku() {
        return null;
    }

    public String getInvitesSku() {
        return null;
    }

    public String getProDialogSku() {
        return null;
    }

    public int getLaunchesToRate() {
        return BaseActivity.DEFAULT_COUNT;
    }

    public String getShareLink() {
        return null;
    }

    public String getUpgradeInfoText() {
        return null;
    }

    public boolean isAudienceNetworkEnabled() {
        return false;
    }

    public boolean isPromoAppsEnabled() {
        return false;
    }

    public void setInternalNavigation(boolean internalNavigation) {
        this.internalNavigation = internalNavigation;
    }

    public String getFinalKey() {
        return null;
    }

    public String getPlayerAdUnit() {
        return null;
    }

    public String getServerUrl() {
        return null;
    }

    /**
     * Users' content is enabled exactly when getServerUrl returns non-null.
     */
    public boolean isUsersContentEnabled() {
        return getServerUrl() != null;
    }

    public boolean isExampleVideosContentEnabled() {
        return false;
    }

    /**
     * Returns a new helper on each call, or null when example videos are disabled, which is the
     * default.
     */
    public ExampleVideosContentHelper getExampleVideosContentHelper() {
        return isExampleVideosContentEnabled() ? new ExampleVideosContentHelper() : null;
    }

    public void onFreshStart() {
    }

    public void prepareMenu() {
    }

    public boolean areMenuExtrasEnabled() {
        return false;
    }

    public String getFirstExamplesUrl() {
        return null;
    }

    public String getSecondExamplesUrl() {
        return null;
    }

    public String getInterstitialAdUnitId() {
        return null;
    }

    public String getDelayedInterstitialAdUnitId() {
        return null;
    }

    public String getAppLaunchAdUnitId() {
        return null;
    }

    public String getAdmobPlayerInterstitialId() {
        return null;
    }

    public String getAdmobGalleryInterstitialId() {
        return null;
    }

    public String getAdmobDelayedInterstitialId() {
        return null;
    }

    public boolean isFacebookAdsEnabled() {
        return false;
    }

    public String getFacebookBannerId() {
        return null;
    }

    public String getFacebookGalleryInterstitialId() {
        return null;
    }

    public String getFacebookSaveInterstitialId() {
        return null;
    }

    public String getUnityGameId() {
        return null;
    }

    public String getUnityGalleryPlacementId() {
        return null;
    }

    public String getUnitySavePlacementId() {
        return null;
    }

    public String getVungleAppId() {
        return null;
    }

    public String getVunglePlacementId() {
        return null;
    }

    public String getFacebookPageId() {
        return null;
    }

    public String getInstagramProfile() {
        return null;
    }

    public boolean isInviteEnabled() {
        return false;
    }

    public String getInviteLinkDomain() {
        return null;
    }

    /**
     * Passed to createPaywall and to the price lookups. NORMAL makes createPaywall skip the
     * monthly price.
     */
    public enum SubscriptionType {
        NORMAL,
        PROMO,
        NEW_USER_PROMO
    }
}

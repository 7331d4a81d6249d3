/*
 * Sets up the app process: crash reporting, foreground and background timestamps, Firebase Remote
 * Config, and lazily built data managers for cross-promotion ad buttons and promotions.
 * attachBaseContext installs MultiDex and, when Crashlytics is reported off, starts ACRA with an
 * HTTP JSON sender. onCreate then runs the subclass hook, registers this object for process
 * lifecycle events, and queues delayed background downloads for the ad button and promotion
 * content when they are enabled. In the main process with Remote Config enabled, a finished fetch
 * refreshes four Firebase-backed managers and a daily notification job is scheduled. Most feature
 * switches return off-by-default values that subclasses can override.
 */
package com.mobile.bizo.common;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mobile.bizo.adbutton.AppAdButtonContentHelper;
import com.mobile.bizo.adbutton.AppAdButtonData;
import com.mobile.bizo.adbutton.DefaultAppAdButtonData;
import com.mobile.bizo.adbutton.FirebaseAppAdButtonManager;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.ads.FirebaseNativeAdsManager;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.notifications.FRCNotificationService;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.promotion.PromotionData;
import com.mobile.bizo.rating.RateActivity;
import com.mobile.bizo.social.AppFirebaseMessagingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;


/**
 * Implements LifecycleObserver so that the ON_START and ON_STOP methods below fire for the whole
 * process once onCreate registers this instance with ProcessLifecycleOwner.
 */
public class AppLibraryApp extends Application implements LifecycleObserver {
    public static final String FCM_ONBOARDING_ENABLED_KEY = "onboarding_enabled";
    public static final String FCM_ONBOARDING_INTERSTITIAL_ENABLED_KEY = "onboarding_interstitial_enabled";
    public static final String FCM_ONBOARDING_PRO_ENABLED_KEY = "onboarding_pro_enabled";
    public static final String FCM_ONBOARDING_RATE_ENABLED_KEY = "onboarding_rate_enabled";
    public static final String FCM_ONBOARDING_TEST_ENABLED_KEY = "onboarding_test_enabled";
    /**
     * Delays are in milliseconds: 2500 ms, 10000 ms and 5000 ms. The fields are non-final statics,
     * so a change affects every download scheduled afterwards.
     */
    public static long BG_TASK_DELAY_EXTRA_SHORT = 2500;
    public static long BG_TASK_DELAY_LONG = 10 * 1000;
    public static long BG_TASK_DELAY_SHORT = 5 * 1000;
    /**
     * Host used to build the privacy policy, ACRAlyzer and ad button config URLs. Because it is
     * read each time a URL is built, a change only affects URLs built afterwards.
     */
    public static String HOMECLOUD_IP = "backend.example";
    public static String MINTHOST_IP = "203.0.113.15";

    /**
     * Last time when application was moved to background
     */
    protected static final String LAST_APP_ON_STOP_KEY = "lastAppOnStop";
    /**
     * Last time when application was moved to foreground
     */
    protected static final String LAST_APP_ON_START_KEY = "lastAppOnStart";

    /**
     * These four managers are created on first use by their getters and then reused. Unlike the
     * two ConfigDataManager fields below, their creation is not guarded by a lock.
     */
    protected FirebaseAppAdButtonManager firebaseAppAdButtonManager;
    protected FirebaseAppDataManager firebaseMoreAppsManager;
    protected FirebaseAppDataManager firebaseAdWindowManager;
    protected FirebaseNativeAdsManager firebaseNativeAdsManager;
    protected AppFirebaseMessagingService.MessagingCallback firebaseMessagingCallback;

    /**
     * A static lock guards the lazy creation of the instance field appAdButtonManager in
     * getAppAdButtonManager; PROMOTION_MANAGER_LOCK does the same for promotionManager.
     */
    protected static final Object APP_AD_BUTTON_MANAGER_LOCK = new Object();
    protected ConfigDataManager appAdButtonManager;
    protected static final Object PROMOTION_MANAGER_LOCK = new Object();
    protected ConfigDataManager promotionManager;

    public static String getACRAlyzerFormUri(String formId) {
        return String.format(Locale.US, "https://%s/acralyzer/%s/_design/acra-storage/_update/report", HOMECLOUD_IP, formId);
    }

    public float getAgeTermsTextHeightMult() {
        return 0.062f;
    }

    public String getPrivacyPolicyUrl() {
        return "https://" + HOMECLOUD_IP + "/public/privacy-policy.html";
    }

    public String getGDPRMessage() {
        String privacyUrl = getPrivacyPolicyUrl();
        // GDPR_MESSAGE is filled with three arguments in this order: the accept label, the decline
        // label, then the privacy policy URL.
        return getString(R.string.GDPR_MESSAGE,
                getString(R.string.GDPR_ACCEPT),
                getString(R.string.GDPR_DECLINE),
                privacyUrl);
    }

    public String getGDPRAdPolicyUrl() {
        return "https://www.google.com/policies/privacy/partners/";
    }

    public boolean isUMPAdConsentRequired() {
        return false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void appInBackground() {
        // commit() writes the timestamp synchronously on the calling thread, unlike apply(). The
        // value is later read back by getLastAppStopMillis.
        RateActivity.getRatingPreferences(getApplicationContext()).edit()
                .putLong(LAST_APP_ON_STOP_KEY, System.currentTimeMillis())
                .commit();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void appInForeground() {
        // Records the time the process came to the foreground. getLastAppUseMillis compares it
        // with the stop time.
        RateActivity.getRatingPreferences(getApplicationContext()).edit()
                .putLong(LAST_APP_ON_START_KEY, System.currentTimeMillis())
                .commit();
    }

    public Long getLastAppStartMillis() {
        // -1 is the "never recorded" sentinel and is mapped to null.
        long result = RateActivity.getRatingPreferences(getApplicationContext()).getLong(LAST_APP_ON_START_KEY, -1);
        return result == -1 ? null : result;
    }

    public Long getLastAppStopMillis() {
        long result = RateActivity.getRatingPreferences(getApplicationContext()).getLong(LAST_APP_ON_STOP_KEY, -1);
        return result == -1 ? null : result;
    }

    /**
     * Returns null if there has been no start yet, and the start time if there has been no stop
     * yet. Otherwise a start newer than the stop means the app is still in the foreground, so the
     * current time is returned. For example, start 5000 and stop 3000 give now, while start 3000
     * and stop 5000 give 5000.
     */
    public Long getLastAppUseMillis() {
        Long start = getLastAppStartMillis();
        Long stop = getLastAppStopMillis();

        if(start == null || stop == null) {
            return start;
        }

        return start > stop ? System.currentTimeMillis() : stop;
    }

    protected void initFirst() {
    }

    protected void asyncTaskNoClassDefFoundWorkaround() {
        // Loads the AsyncTask class early
        try {
            // Loads and initializes AsyncTask during onCreate. Catching Throwable means a failure
            // here never aborts startup.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed before ACRA or any other library class is touched, so classes in
        // secondary dex files can be resolved.
        MultiDex.install(this);

        if (isACRAEenabled()) {
            initACRA();
            // getInstallerPackageName returns null when no installer is recorded, for example
            // after an adb install. That case is stored as "unknown" in the default shared
            // preferences; apply() writes it asynchronously.
            String InstallerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
            if (InstallerPackageName == null) {
                InstallerPackageName = "unknown";
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("InstallerPackageName", InstallerPackageName).apply();
        }
    }

    public boolean isFirebaseCrashlyticsEnabled() {
        return false;
    }

    protected boolean isACRAEenabled() {
        // Disabled if Firebase Crashlytics is enabled
        return !isFirebaseCrashlyticsEnabled();
    }

    protected void initACRA() {
        ACRA.init(this, configureACRA());
    }

    protected CoreConfigurationBuilder configureACRA() {
        // The default sends reports by POST to getAcraFormUri. A subclass can return
        // configureACRAlyzer(...) instead to use PUT with basic auth.
        return configureACRAFormUri();
    }

    protected CoreConfigurationBuilder configureACRAFormUri() {
        // Reports are serialized as JSON and sent by the HTTP sender plugin, which is explicitly
        // enabled.
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this)
                .setReportFormat(StringFormat.JSON);

        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .setUri(getAcraFormUri())
                .setHttpMethod(HttpSender.Method.POST)
                .setEnabled(true);

        return builder;
    }

    protected String getAcraFormUri() {
        return "https://collector.tracepot.com/TRACEPOT_ID_PLACEHOLDER";
    }

    protected CoreConfigurationBuilder configureACRAlyzer(String formUri, String userName, String userPassword) {
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this)
                .setReportFormat(StringFormat.JSON);

        // Sends by PUT to formUri with HTTP basic auth. A URI of the form getACRAlyzerFormUri
        // builds fits here.
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .setUri(formUri)
                .setHttpMethod(HttpSender.Method.PUT)
                .setBasicAuthLogin(userName)
                .setBasicAuthPassword(userPassword)
                .setEnabled(true);

        return builder;
    }

    /**
     * Called after initialization
     */
    protected void cancelFirebaseJobDispatcherJobs() {
    }

    protected AppFirebaseMessagingService.MessagingCallback createFirebaseMessagingCallback() {
        // The default is null. The value is stored in onCreate and returned unchanged by
        // getFirebaseMessagingCallback, so callers must handle null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initFirst runs before observer registration, manager setup and download scheduling, so a
        // subclass can prepare state they depend on.
        initFirst();
        asyncTaskNoClassDefFoundWorkaround();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        firebaseMessagingCallback = createFirebaseMessagingCallback();
        cancelFirebaseJobDispatcherJobs();
        // The ad button and promotion checks run in every process. Remote Config and the
        // notification job are limited to the main process.
        if (isAppAdButtonEnabled()) {
            checkForAppButtonAds();
        }
        if (isPromotionCheckingEnabled()) {
            checkForPromotion();
        }
        if (Util.isMainProcess(getApplicationContext())) {
            if (isFirebaseRemoteConfigEnabled()) {
                initFirebaseRemoteConfig();
                // Schedules FRCNotificationService with a period of one day.
                FRCNotificationService.schedule(this, FRCNotificationService.class, 1, TimeUnit.DAYS, "notification", "FRCNotificationService", null);
            }
        }
    }

    /**
     * Checks if app ad button is enabled.
     */
    protected boolean isAppAdButtonEnabled() {
        return false;
    }

    protected File getAppAdButtonGfxDir() {
        // mkdirs runs on every call and its result is ignored; an existing directory is simply
        // reused.
        File dir = new File(getFilesDir(), "appAdButton");
        dir.mkdirs();
        return dir;
    }

    /**
     * Built-in entries are the last fallback in getRandomAppAdButtonData, used when the content
     * helper returns no ads.
     */
    protected List<AppAdButtonData> getAdButtonDefaultAds() {
        List<AppAdButtonData> result = new ArrayList<>(2);
        result.add(new DefaultAppAdButtonData(1024, AppData.Type.MARKET, "market://details?id=com.example.videofilters", R.drawable.VIDEO_FILTERS_ICON, R.drawable.VIDEO_FILTERS_BANNER, R.string.VIDEO_FILTERS_TITLE, "com.example.videofilters"));
        result.add(new DefaultAppAdButtonData(1025, AppData.Type.MARKET, "market://details?id=com.example.reverse", R.drawable.REVERSE_ICON, R.drawable.REVERSE_BANNER, R.string.REVERSE_TITLE, "com.example.reverse"));

        return result;
    }

    public String[] getAdsConfigAddresses() {
        return AdsWindowActivity.DEFAULT_CONFIG_ADDRESSES;
    }

    /**
     * Override this method to disable or enable firebase
     */
    public boolean isFirebaseRemoteConfigEnabled() {
        return false;
    }

    /**
     * Returns false if the initialization fails.
     */
    protected boolean initFirebaseRemoteConfig() {
        try {
            // FirebaseRemoteConfig.getInstance throws IllegalStateException when Firebase has not
            // been initialized; the catch below turns that into a false return.
            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
            builder.setMinimumFetchIntervalInSeconds(getFirebaseRemoteConfigMinFetchIntervalInSeconds());
            // The settings and defaults calls are asynchronous and are not awaited before
            // fetchAndActivate starts.
            remoteConfig.setConfigSettingsAsync(builder.build());
            remoteConfig.setDefaultsAsync(getFirebaseRemoteConfigDefaults());
            remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    // onComplete runs whether the fetch succeeded or failed, so all four managers
                    // refresh either way, using whatever values are active at that point.
                    getFirebaseAppAdButtonManager().updateAsync(false);
                    getFirebaseMoreAppsManager().updateAsync(false);
                    getFirebaseAdWindowManager().updateAsync(false);
                    getFirebaseNativeAdsManager().updateAsync(false);
                }
            });
            return true;
        } catch (IllegalStateException e) {
            Log.e("AppLibraryApp", "initFirebaseRemoteConfig failed", e);
            return false;
        }
    }

    protected long getFirebaseRemoteConfigMinFetchIntervalInSeconds() {
        // 21600 s = 6 × 3600 s. Fetches within this interval are served from the cache.
        return 21600; // 6h
    }

    protected Map<String, Object> getFirebaseRemoteConfigDefaults() {
        // Empty by default, so keys without a fetched value fall back to Remote Config's built-in
        // type defaults.
        Map<String, Object> result = new HashMap<String, Object>();
        return result;
    }

    public FirebaseAppAdButtonManager getFirebaseAppAdButtonManager() {
        if (firebaseAppAdButtonManager == null) {
            // Uses the application context so the manager cannot hold on to an activity. The same
            // pattern applies to the three getters below.
            firebaseAppAdButtonManager = new FirebaseAppAdButtonManager(getApplicationContext(), "AppAdButtonManager", "ad_button");
        }
        return firebaseAppAdButtonManager;
    }

    public FirebaseAppDataManager getFirebaseMoreAppsManager() {
        if (firebaseMoreAppsManager == null) {
            firebaseMoreAppsManager = new FirebaseAppDataManager(getApplicationContext(), "MoreAppsManager", "more_apps");
        }
        return firebaseMoreAppsManager;
    }

    public FirebaseAppDataManager getFirebaseAdWindowManager() {
        if (firebaseAdWindowManager == null) {
            firebaseAdWindowManager = new FirebaseAppDataManager(getApplicationContext(), "AdWindowManager", "ad_window");
        }
        return firebaseAdWindowManager;
    }

    public FirebaseNativeAdsManager getFirebaseNativeAdsManager() {
        if (firebaseNativeAdsManager == null) {
            firebaseNativeAdsManager = new FirebaseNativeAdsManager(getApplicationContext(), "NativeAdsManager", "native_ads");
        }
        return firebaseNativeAdsManager;
    }

    public AppFirebaseMessagingService.MessagingCallback getFirebaseMessagingCallback() {
        return firebaseMessagingCallback;
    }

    /**
     * Checks for new app ad button data in background after a delay
     */
    public void checkForAppButtonAds() {
        // The default helper is never null, but an override may return null, which skips the
        // download. The download starts after BG_TASK_DELAY_LONG, which is 10000 ms by default.
        ContentHelper contentHelper = getAppAdButtonContentHelper();
        if (contentHelper != null) {
            contentHelper.startDownloadDelayed(this, true, BG_TASK_DELAY_LONG);
        }
    }

    @SuppressLint("MissingPermission")
    public void sendEvent(String event) {
        // Logs the named event with no parameters.
        FirebaseAnalytics.getInstance(this).logEvent(event, null);
    }

    /**
     * @return ad button data of another app, or null if there is none
     */
    public AppAdButtonData getRandomAppAdButtonData() {
        if (isFirebaseRemoteConfigEnabled()) {
            // Shuffles a copy so that the manager's own list keeps its order.
            List<AppAdButtonData> data = new ArrayList<>(getFirebaseAppAdButtonManager().getData());
            if (!data.isEmpty()) {
                // This picks a random entry of another app from a copy. If the Firebase list has no
                // such entry, the content helper and then the built-in defaults are tried.
                Collections.shuffle(data);
                for (AppAdButtonData appData : data) {
                    if (!getApplicationInfo().packageName.equals(appData.getPackageName())) {
                        return appData;
                    }
                }
            }
        }
        AppAdButtonContentHelper contentHelper = getAppAdButtonContentHelper();
        if(contentHelper != null) {
            // In this fallback the first entry whose package differs from this app is returned,
            // not a random one. For example, if this app is listed first, the second entry is
            // returned.
            List<AppAdButtonData> appsList = contentHelper.getAds(this);

            if(appsList == null || appsList.isEmpty()) {
                // When the downloaded list is null or empty, the two built-in defaults are used
                // instead.
                appsList = getAdButtonDefaultAds();
            }

            if (appsList != null && !appsList.isEmpty()) {
            for (AppAdButtonData appData : appsList) {
                    if(!getApplicationInfo().packageName.equals(appData.getPackageName())) {
                        return appData;
                    }
                }
            }
        }

        return null;
    }

    protected int getAppAdButtonContentId() {
        return 10;
    }

    public AppAdButtonContentHelper getAppAdButtonContentHelper() {
        // A new helper is built on every call with content id getAppAdButtonContentId().
        return new AppAdButtonContentHelper(getAppAdButtonContentId());
    }

    protected String[] getAppAdButtonConfigListsAddresses() {
        return new String[]{ "https://" + HOMECLOUD_IP + "/zmasowany/more_apps/tattooAppAdButtonConfigList.txt"};
    }

    protected String[] getAppAdButtonDefaultConfigAddresses() {
        return new String[]{ "https://" + HOMECLOUD_IP + "/zmasowany/more_apps/tattooAppAdButton.txt"};
    }

    public ConfigDataManager getAppAdButtonManager() {
        // Creation happens under the lock so that concurrent callers share one manager and the
        // icon and banner download configurations are added only once.
        synchronized (APP_AD_BUTTON_MANAGER_LOCK) {
            if (appAdButtonManager == null) {
                ConfigDataManager.ConfigListsAddresses addresses = new ConfigDataManager.ConfigListsAddresses(getAppAdButtonConfigListsAddresses(), getAppAdButtonDefaultConfigAddresses());
                appAdButtonManager = new ConfigDataManager(getApplicationContext(), addresses, "appAdButton");
                // The "icon" and "banner" entries are downloaded into the appAdButton files
                // directory, and their local paths are persisted under "icon_filepath" and
                // "banner_filepath".
                appAdButtonManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("icon", getAppAdButtonGfxDir(), true) {
                    @Override
                    public String getDownloadFilePersistanceLabel() {
                        return "icon_filepath";
                    }
                });
                appAdButtonManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("banner", getAppAdButtonGfxDir(), true) {
                    @Override
                    public String getDownloadFilePersistanceLabel() {
                        return "banner_filepath";
                    }
                });
            }
        }
        return appAdButtonManager;
    }

    public PromotionContentHelper.PromotionNotificationData getPromotionNotificationData() {
        return null;
    }

    public boolean canShowPromotionNotification() {
        return false;
    }

    protected boolean isPromotionCheckingEnabled() {
        // Both conditions are required: at least one address and non-null notification data. With
        // the defaults (no addresses and null data) promotions are off.
        return getPromotionConfigAddresses().length > 0 && getPromotionNotificationData() != null;
    }

    protected String[] getPromotionConfigAddresses() {
        return new String[0];
    }

    protected int getPromotionContentId() {
        return 20;
    }

    public PromotionContentHelper getPromotionContentHelper() {
        // A null return makes checkForPromotion do nothing and getPromotionData return null.
        if (!isPromotionCheckingEnabled()) {
            return null;
        }
        return new PromotionContentHelper(getPromotionContentId());
    }

    public ConfigDataManager getPromotionManager() {
        synchronized (PROMOTION_MANAGER_LOCK) {
            if (promotionManager == null) {
                // Unlike getPromotionContentHelper, this is not gated by
                // isPromotionCheckingEnabled. With the default empty address array, the manager is
                // created with no addresses.
                promotionManager = new ConfigDataManager(getApplicationContext(), getPromotionConfigAddresses(), "promotion");
            }
        }
        return promotionManager;
    }

    /**
     * Checks for new promotion data in background after a delay
     */
    public void checkForPromotion() {
        ContentHelper contentHelper = getPromotionContentHelper();
        if (contentHelper != null) {
            // The promotion download starts after BG_TASK_DELAY_SHORT, which is 5000 ms by
            // default.
            contentHelper.startDownloadDelayed(this, true, BG_TASK_DELAY_SHORT);
        }
    }

    /**
     * @return promotion data, may be null
     */
    public PromotionData getPromotionData() {
        PromotionContentHelper contentHelper = getPromotionContentHelper();
        // Null when promotion checking is disabled or the helper has no data.
        PromotionData result = contentHelper != null ? contentHelper.getData(this) : null;

        return result;
    }

    public String[] getMoreAppsConfigAddresses() {
        return MoreAppsActivity.DEFAULT_CONFIG_ADDRESSES;
    }
}

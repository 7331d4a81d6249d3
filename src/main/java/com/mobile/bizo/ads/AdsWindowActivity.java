/*
 * Shows this app's own ads in an activity: a full-screen dialog ad and an inline banner view. Both
 * are picked from downloaded ad entries (Firebase remote config or a config file held by one
 * static ConfigDataManager), followed by built-in default entries. Before a dialog ad,
 * showFullscreenAd and showAdsWindow check isAdsEnabled and a frequency limit, record the showing
 * in a timestamp history kept in shared preferences, then call showDialog with a Bundle. Android
 * then calls onCreateDialog once to build the views and onPrepareDialog on each showing to choose,
 * size and wire the ad. The static downloadAdsAsync methods start or delay the config download
 * that fills the shared manager.
 */
package com.mobile.bizo.ads;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.rating.RateActivity;
import com.mobile.bizo.widget.ButtonsAggregator;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;


/**
 * Class representing activity that is able to show some kind of ad in a full screen dialog.
 * Activity that needs to show ad can extend this class.
 */
public abstract class AdsWindowActivity extends RateActivity implements IAdManager {
  protected static final String ADS_BANNERS_DIR_NAME = "ads";
  protected static final String ADS_PREFERENCES_NAME = "ads_preferences_2";
  /**
   * Bundle keys that showAdsWindow writes and onPrepareDialog reads: a specific AppData to show,
   * or a flag that limits the random choice to the default entries.
   */
  private static final String ADS_DIALOG_AD_DATA_KEY = "ads_dialog_ad_data";
  private static final String ADS_DIALOG_ONLY_DEFAULT_KEY = "ads_dialog_only_default";
  private static final String ADS_SETTINGS_PREFERENCES_NAME = "ads_settings";
  /**
   * Preference key holding the history as comma-separated epoch milliseconds, one per recorded
   * showing.
   */
  private static final String ADS_SETTINGS_HISTORY_KEY = "history";
  protected static final int ADS_DIALOG_ID = 1723948104;

  public static final String[] DEFAULT_CONFIG_ADDRESSES = new String[] { "https://" + AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/ads_config.txt" };

  /**
   * Ads may be shown at most {@link #frequency} times within the last {@link #timeValue} units of the {@link Calendar} field {@link #timeField}.
   */
  public static class AdsSettings {
    public final int frequency;
    public final int timeValue;
    public final int timeField;

    /**
     * The argument order differs from the field order: new AdsSettings(2, Calendar.MINUTE, 10)
     * means at most two showings in the last ten minutes.
     */
    public AdsSettings(int frequency, int timeField, int timeValue) {
      this.frequency = frequency;
      this.timeField = timeField;
      this.timeValue = timeValue;
    }
  }

  private LinearLayout adDialogAdContentContainer;
  private ImageView adDialogImageView;
  private TextFitButton adDialogCloseButton;
  private TextFitButton adDialogInstallButton;
  private TextFitTextView adDialogTextView;

  private ButtonsAggregator adDialogButtonsAggr;
  private ViewGroup adDialogMainLayout;
  private Dialog adDialog;
  /**
   * Static, so every activity and the static download methods share one manager; it is built
   * lazily by createAdsDataManager.
   */
  private static ConfigDataManager adsDataManager;

  /**
   * Optional callback provided to allow informing caller when ad was closed. View the docs for
   * {@link IAdManager#showFullscreenAd(AdCallback)} for additional information.
   */
  private AdCallback adCallback;
  /**
   * Default limit of two showings per ten minutes; setting null through setAdsSettings removes the
   * limit and stops history recording.
   */
  private AdsSettings adsSettings = new AdsSettings(2, Calendar.MINUTE, 10);

  /**
   * Passed to AppData.fromConfigDataManager along with the downloaded config; by default the set
   * holds only this app's package name, and subclasses may override it to return more.
   */
  protected Set<String> createAdsFilterPackages() {
    HashSet<String> packages = new HashSet<String>();
    packages.add(getPackageName());
    return packages;
  }

  /**
   * Creates list with default ads data that will be used additionally when displaying ads with this activity.
   */
  protected List<DefaultAppData> createDefaultAdsData() {
    ArrayList<DefaultAppData> result = new ArrayList<DefaultAppData>();
    result.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.example.firstapp", R.drawable.default_ad_banner_1));
    DefaultAppData vfAppData = new DefaultAppData(1, "", AppData.Type.MARKET, "market://details?id=com.example.secondapp", R.drawable.default_ad_banner_2);
    vfAppData.setAdType(AppData.AdType.BANNERFULL);
    result.add(vfAppData);
    return result;
  }

  /**
   * Creates list with downloaded ads data.
   */
  protected List<AppData> createDownloadedAdsData() {
    AppLibraryApp appLibApp = getApplication() instanceof AppLibraryApp ? (AppLibraryApp) getApplication() : null;

    // If we have Firebase enabled for ads, then try using it and if its empty then fallback to downloading config file
    if (appLibApp != null && appLibApp.isFirebaseRemoteConfigEnabled()) {
      List<AppData> result = appLibApp.getFirebaseAdWindowManager().getData();
      if (!result.isEmpty()) {
        return result;
      }
    }

    // Reuses the static manager if one exists, so its addresses are those chosen at the first
    // creation.
    return AppData.fromConfigDataManager(createAdsDataManager(getApplication()), createAdsFilterPackages());
  }

  protected boolean canAdBeShowed(AdsSettings adsSettings) {
    if (adsSettings == null) {
      // If no restrictions then we always show the ad
      return true;
    }

    // Counts history entries newer than now minus timeValue units of timeField and refuses once
    // the count reaches frequency. Example with the default 2 per 10 minutes: showings 3 and 7
    // minutes ago both fall in the window, the count reaches 2, and the ad is refused. A frequency
    // of zero or less always refuses.
    Long[] entries = getAdsSettingsHistoryEntries();
    Calendar previousTime = Calendar.getInstance();
    previousTime.add(adsSettings.timeField, -adsSettings.timeValue);
    int counter = 0;
    for (Long time : entries) {
      if (time > previousTime.getTimeInMillis()) {
        counter++;
        if (counter >= adsSettings.frequency) {
          return false;
        }
      }
    }
    // Reached only when fewer than frequency entries were inside the window, including an empty
    // history.
    return counter < adsSettings.frequency;
  }

  public View createBannerAdView() {
    // Picks only banner-type entries from both downloaded and default data, and returns null if
    // none has a loadable drawable.
    Pair<AppData, Drawable> pair = getRandomAdData(new HashSet<AppData.AdType>(Arrays.asList(AppData.AdType.BANNERFULL, AppData.AdType.BANNERTEXT)), false);

    final AppData appData = pair.first;
    Drawable drawable = pair.second;

    if (appData == null || drawable == null) {
      return null;
    }

    // Inflated without a parent, so the caller must attach the returned view itself.
    View bannerView = LayoutInflater.from(this).inflate(R.layout.ad_banner, null);

    ImageView bannerFull = (ImageView) bannerView.findViewById(R.id.ad_banner_full_image);
    ViewGroup textBannerContainer = (ViewGroup) bannerView.findViewById(R.id.ad_banner_text_container);
    ImageView textBannerImage = (ImageView) bannerView.findViewById(R.id.ad_banner_text_image);
    TextFitTextView textBannerText = (TextFitTextView) bannerView.findViewById(R.id.ad_banner_text_view);

    View.OnClickListener bannerClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        final String url = appData.getLink();
        NetHelper.showPage(AdsWindowActivity.this, url);
      }
    };

    // The layout holds both banner styles; one is shown and the other hidden by ad type, and the
    // click listener goes on the visible one.
    if (appData.getAdType() == AppData.AdType.BANNERFULL) {
      textBannerContainer.setVisibility(View.GONE);
      bannerFull.setVisibility(View.VISIBLE);
      bannerFull.setImageDrawable(drawable);
      bannerFull.setOnClickListener(bannerClickListener);
    } else if (appData.getAdType() == AppData.AdType.BANNERTEXT) {
      textBannerContainer.setVisibility(View.VISIBLE);
      bannerFull.setVisibility(View.GONE);
      textBannerImage.setImageDrawable(drawable);
      textBannerText.setText(appData.getText(this));
      textBannerContainer.setOnClickListener(bannerClickListener);
    } else {
      // Other ad types have no banner layout, so no view is returned.
      return null;
    }

    return bannerView;
  }

  private Long[] getAdsSettingsHistoryEntries() {
    SharedPreferences sPrefs = getAdsSettingsSharedPreferences();
    String historyEntriesString = sPrefs.getString(ADS_SETTINGS_HISTORY_KEY, "");
    // An empty preference splits into one empty string, which fails to parse and is logged and
    // skipped, leaving an empty array.
    String[] entriesStringTab = historyEntriesString.split(",");

    LinkedList<Long> entries = new LinkedList<Long>();
    for (int i = 0; i < entriesStringTab.length; i++) {
      try {
        entries.add(Long.parseLong(entriesStringTab[i]));
      } catch (NumberFormatException e) {
        Log.e("AdsWindowActivity", "Invalid ads settings history entry: " + entriesStringTab[i]);
      }
    }
    return entries.toArray(new Long[entries.size()]);
  }

  private SharedPreferences getAdsSettingsSharedPreferences() {
    return getSharedPreferences(ADS_SETTINGS_PREFERENCES_NAME, MODE_PRIVATE);
  }

  public AdsSettings getAdsSettings() {
    return adsSettings;
  }

  /**
   * Downloaded entries (skipped when defaultAdsOnly) are shuffled and placed before the shuffled
   * defaults, so a downloaded ad wins when one qualifies. An entry qualifies if its type is in
   * validAdTypes and its banner drawable loads. The first qualifying entry whose app is not
   * installed is returned; if every app is installed, the last qualifying entry is returned; with
   * none, both pair members are null.
   */
  protected Pair<AppData, Drawable> getRandomAdData(Set<AppData.AdType> validAdTypes, boolean defaultAdsOnly) {
    List<AppData> appsData = defaultAdsOnly ? new ArrayList<AppData>() : createDownloadedAdsData();
    Collections.shuffle(appsData);
    List<DefaultAppData> defaultAppsData = createDefaultAdsData();
    Collections.shuffle(defaultAppsData);
    appsData.addAll(defaultAppsData);

    AppData appData = null;
    Drawable appDrawable = null;

    for (AppData currentAppData : appsData) {
      if (!validAdTypes.contains(currentAppData.getAdType())) {
        continue;
      }

      Drawable currentAppDrawable = currentAppData.getBannerDrawable(this);
      if (currentAppDrawable == null) {
        continue;
      }

      appData = currentAppData;
      appDrawable = currentAppDrawable;

      if (!isAppInstalled(this, currentAppData.getPackageName())) {
        // If app is not installed then we break and show it
        break;
      }
    }

    return new Pair<AppData, Drawable>(appData, appDrawable);
  }

  /**
   * getApplicationInfo throws NameNotFoundException for a package that is not installed, which is
   * turned into false.
   */
  private boolean isAppInstalled(Context context, String appPackage) {
    try {
      context.getPackageManager().getApplicationInfo(appPackage, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id, final Bundle args) {
    // Android calls this only the first time the id is shown; the views found here are kept in
    // fields and reused by onPrepareDialog on every later showing.
    if (id == ADS_DIALOG_ID) {
      LayoutInflater inflater = getLayoutInflater();
      adDialogMainLayout = (ViewGroup) inflater.inflate(R.layout.ad_dialog, null);
      adDialogAdContentContainer = (LinearLayout) adDialogMainLayout.findViewById(R.id.ad_dialog_content_container);
      adDialogImageView = (ImageView) adDialogMainLayout.findViewById(R.id.ad_dialog_image);
      adDialogTextView = (TextFitTextView) adDialogMainLayout.findViewById(R.id.ad_dialog_text);
      adDialogCloseButton = (TextFitButton) adDialogMainLayout.findViewById(R.id.ad_dialog_close_button);
      adDialogInstallButton = (TextFitButton) adDialogMainLayout.findViewById(R.id.ad_dialog_install_button);
      ImageView closeIv = (ImageView) adDialogMainLayout.findViewById(R.id.ad_dialog_close_image);

      View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          dismissDialog(ADS_DIALOG_ID);
        }
      };

      closeIv.setOnClickListener(closeListener);
      adDialogCloseButton.setOnClickListener(closeListener);

      // A full-screen theme without a title bar, so the layout, set as content in onPrepareDialog,
      // covers the whole screen.
      adDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      // Registers the close and install buttons together with a ButtonsAggregator.
      adDialogButtonsAggr = new ButtonsAggregator();
      adDialogButtonsAggr.addButtons(adDialogCloseButton, adDialogInstallButton);

      return adDialog;
    }
    return super.onCreateDialog(id, args);
  }

  /**
   * Hides Fullscreen Ad after the user finished task with it.
   */
  public void hideFullscreenAd() {
    // dismissDialog throws if this id was never shown through showDialog, so any failure is
    // swallowed, letting onDestroy call this without knowing whether an ad is open.
    try {
      dismissDialog(ADS_DIALOG_ID);
    } catch (Throwable ex) {
      // Do nothing if fails to dismiss dialog
    }
  }

  /**
   * Fullscreen Ad needs no loading, so this always returns false.
   */
  @Override
  public boolean loadAd() {
    return false;
  }

  /**
   * Returns true if the ads settings allow showing an ad now. Otherwise, returns false.
   */
  @Override
  public boolean isAdReady() {
    return canAdBeShowed(adsSettings);
  }

  @Override
  protected void onDestroy() {
    // Dismisses any open ad dialog before the activity goes away.
    hideFullscreenAd();
    super.onDestroy();
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
    if (id == ADS_DIALOG_ID) {
      final Dialog d = dialog;

      // A specific AppData from showAdsWindow(AppData, boolean) is used if its banner loads;
      // otherwise a random WINDOW ad is chosen, honouring the default-only flag.
      AppData appData = args != null ? (AppData) args.getSerializable(ADS_DIALOG_AD_DATA_KEY) : null;
      Drawable drawable = appData != null ? appData.getBannerDrawable(this) : null;
      Log.i("test", "appData=" + appData + ", drawable=" + drawable);
      if (appData == null || drawable == null) {
        boolean defaultAdsOnly = args != null ? args.getBoolean(ADS_DIALOG_ONLY_DEFAULT_KEY, false) : false;

        Pair<AppData, Drawable> pair = getRandomAdData(new HashSet<AppData.AdType>(Arrays.asList(AppData.AdType.WINDOW)), defaultAdsOnly);

        appData = pair.first;
        drawable = pair.second;
      }

      final String appLink = appData.getLink();
      final String appTitle = appData.getText(this);
      // A null text hides the caption and leaves more height for the image.
      final boolean hasText = appTitle != null;

      // The image may use 80% of the screen width and 90% of its height, or 70% when a caption is
      // shown, and is never enlarged past twice its own size. Example: a 1000x2000 screen, a
      // 400x300 drawable and a caption give limits 800 and 600, scale 2, an 800-pixel wide image
      // and a 1.25 x 600 = 750-pixel tall content area.
      float maxWidth = 0.8f * getResources().getDisplayMetrics().widthPixels;
      float maxHeight = (hasText ? 0.7f : 0.9f) * getResources().getDisplayMetrics().heightPixels;

      maxWidth = Math.min(maxWidth, 2 * drawable.getIntrinsicWidth());
      maxHeight = Math.min(maxHeight, 2 * drawable.getIntrinsicHeight());

      float scale = Math.min(maxWidth / drawable.getIntrinsicWidth(), maxHeight / drawable.getIntrinsicHeight());

      int imageWidth = (int) (scale * drawable.getIntrinsicWidth());
      int adViewWidth = imageWidth;
      int adViewHeight = (int) ((hasText ? 1.25f : 1.0f) * scale * drawable.getIntrinsicHeight());

      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) adDialogAdContentContainer.getLayoutParams();
      // Equal margins centre the content area; in the example above they are (1000-800)/2 = 100
      // left and right and (2000-750)/2 = 625 top and bottom.
      lp.rightMargin = lp.leftMargin = (getResources().getDisplayMetrics().widthPixels - adViewWidth) / 2;
      lp.bottomMargin = lp.topMargin = (getResources().getDisplayMetrics().heightPixels - adViewHeight) / 2;
      adDialogAdContentContainer.setLayoutParams(lp);

      adDialogImageView.setImageDrawable(drawable);

      // Captured before adCallback is cleared below, so a click still reaches the callback of this
      // showing.
      final AdCallback clickCallback = adCallback;
      View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
          // Starts the view intent only if some activity can handle it, so a link nothing can open
          // simply closes the dialog instead of throwing ActivityNotFoundException.
          if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            startActivity(intent);
          }
          dismissDialog(ADS_DIALOG_ID);

          if (clickCallback != null) {
            clickCallback.onAdClicked(AdsWindowActivity.this);
          }
        }
      };

      // Taps anywhere on the layout act like the install button; the close image and close button
      // keep their own dismiss listener set in onCreateDialog.
      adDialogMainLayout.setOnClickListener(clickListener);
      adDialogInstallButton.setOnClickListener(clickListener);

      final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface d) {
          // Releases the drawable from the image view once the dialog closes.
          adDialogImageView.setImageDrawable(null);
        }
      };

      dialog.setOnDismissListener(dismissListener);

      // Report opening and closing to the callback, then restore the default dismiss listener
      final AdCallback callback = adCallback;
      // The dialog object is reused across showings, so a show listener left by an earlier
      // callback is cleared first.
      d.setOnShowListener(null);
      if (callback != null) {
        d.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            callback.onAdOpened(AdsWindowActivity.this);
          }
        });
        // Replaces the image-clearing dismiss listener for this one showing; after reporting
        // onAdClosed it puts that listener back for later showings.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            callback.onAdClosed(AdsWindowActivity.this);
            d.setOnDismissListener(dismissListener);
          }
        });
        // The callback is stored by showFullscreenAd right before showDialog, so it applies only
        // to the showing prepared here.
        adCallback = null; // The callback is used for a single showing only
      }

      adDialogTextView.setMaxSize(50f);
      adDialogTextView.setText(appTitle);
      adDialogTextView.setVisibility(appTitle != null ? View.VISIBLE : View.GONE);

      // Content is set on every preparation after the layout and listeners are updated.
      dialog.setContentView(adDialogMainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }
    // Other dialog ids fall through to the parent class.
    super.onPrepareDialog(id, dialog, args);
  }

  public void setAdsSettings(AdsSettings adsSettings) {
    this.adsSettings = adsSettings;
  }

  public boolean showAdsWindow() {
    return showAdsWindow(false);
  }

  public boolean showAdsWindow(boolean defaultAdsOnly) {
    Bundle args = new Bundle();
    args.putBoolean(ADS_DIALOG_ONLY_DEFAULT_KEY, defaultAdsOnly);
    return showAdsWindow(args);
  }

  /**
   * With async true the dialog is shown directly, skipping isAdsEnabled, the frequency limit and
   * the history entry, and true is returned; otherwise the checked path is taken.
   */
  public boolean showAdsWindow(AppData appData, boolean async) {
    Bundle args = new Bundle();
    args.putSerializable(ADS_DIALOG_AD_DATA_KEY, appData);

    if (async) {
      showDialog(ADS_DIALOG_ID, args);
      return true;
    } else {
      return showAdsWindow(args);
    }
  }

  /**
   * Optional setting to determine not just whether the ad can be shown based on frequency of showing, but also for additional rules depending on
   * the application. It is by default set to true.
   */
  protected boolean isAdsEnabled() {
    return true;
  }

  /**
   * Shared checked path: returns false without showing when ads are disabled or the limit is
   * reached.
   */
  private boolean showAdsWindow(Bundle args) {
    if (!isAdsEnabled() || !canAdBeShowed(adsSettings)) {
      return false;
    }

    // The history is trimmed to frequency entries, enough to decide the next check.
    if (adsSettings != null) {
      addAdsSettingsHistoryEntry(adsSettings.frequency);
    }
    // Managed-dialog flow: this leads to onCreateDialog on first use, then onPrepareDialog with
    // these args.
    showDialog(ADS_DIALOG_ID, args);
    return true;
  }

  /**
   * Stores the current time in the history, keeping at most the given number of entries.
   */
  private void addAdsSettingsHistoryEntry(int maxHistoryEntries) {
    Long[] entries = getAdsSettingsHistoryEntries();
    StringBuilder historyBuilder = new StringBuilder();
    // Keeps the newest maxHistoryEntries - 1 old entries and appends now. Example: entries a,b,c
    // with 2 allowed gives start index max(0, 3-2+1) = 2, so the result is "c,now"; with 0 allowed
    // only "now" is stored.
    for (int i = Math.max(0, entries.length - maxHistoryEntries + 1); i < entries.length; i++) {
      historyBuilder.append(entries[i]);
      historyBuilder.append(",");
    }
    historyBuilder.append(System.currentTimeMillis());
    // apply writes asynchronously, but the in-memory preferences already show the new value to the
    // next check.
    getAdsSettingsSharedPreferences().edit().putString(ADS_SETTINGS_HISTORY_KEY, historyBuilder.toString()).apply();
  }

  /**
   * Shows the ads window if ads are enabled and ready, informing the optional callback otherwise.
   *
   * @param callback
   * @return true if the ad was shown
   */
  @Override
  public boolean showFullscreenAd(AdCallback callback) {
    if (!isAdsEnabled()) {
      if (callback != null) {
        callback.onAdsDisabled(this);
      }
      return false;
    }

    if (!isAdReady()) {
      if (callback != null) {
        callback.onAdFailedToLoad(this);
      }
      return false;
    }

    // Stored before showing so onPrepareDialog can pick it up; showAdsWindow repeats the enabled
    // and frequency checks just passed here.
    this.adCallback = callback;

    return showAdsWindow();
  }

  @Override
  public boolean showFullscreenAd() {
    return showFullscreenAd(null);
  }

  private static ConfigDataManager createAdsDataManager(Application application) {
    String[] addresses = application instanceof AppLibraryApp ? ((AppLibraryApp) application).getAdsConfigAddresses() : DEFAULT_CONFIG_ADDRESSES;
    return createAdsDataManager(application.getApplicationContext(), addresses);
  }

  private static ConfigDataManager createAdsDataManager(Context context) {
    return createAdsDataManager(context, DEFAULT_CONFIG_ADDRESSES);
  }

  private static ConfigDataManager createAdsDataManager(Context context, String[] configAddresses) {
    // Built only on the first call: the context, addresses and current language of that call are
    // fixed for the life of the process, and later arguments are ignored.
    if (adsDataManager == null) {
      adsDataManager = new ConfigDataManager(context, configAddresses, ADS_PREFERENCES_NAME);

      File adsDir = new File(context.getFilesDir(), ADS_BANNERS_DIR_NAME);
      // Besides the config itself, the manager downloads the file named by each entry's "banner"
      // property into the ads folder and stores its path under "banner_filepath".
      adsDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("banner", adsDir, true) {
        @Override
        public String getDownloadFilePersistanceLabel() {
          return "banner_filepath";
        };
      });

      // A second download takes the language-specific banner property, for example "banner"
      // followed by the language code.
      final String currentLanguage = LocaleHelper.getCurrentLanguage();
      final String currentLanguagePropertyLabel = "banner" + currentLanguage;

      adsDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration(currentLanguagePropertyLabel, adsDir, true) {

        @Override
        public File getDownloadDestinationFile(String fileUrl) {
          File file = super.getDownloadDestinationFile(fileUrl);
          if (file == null) {
            return null;
          } else {
            // The language prefix keeps a language banner from overwriting the default banner file
            // of the same name in the same folder.
            return new File(file.getParentFile(), currentLanguage + "_" + file.getName());
          }
        }

        @Override
        public String getDownloadFilePersistanceLabel() {
          return "banner_filepath" + currentLanguage;
        }

        @Override
        public boolean onDownloadingError(Map<String, String> configData) {
          // Prevent data manager from removing data due to error
          return true;
        }
      });
    }
    return adsDataManager;
  }

  public static boolean downloadAdsAsync(Application application, ConfigDataManager.ConfigDataListener listener) {
    return downloadAdsAsync(application, listener, 0);
  }

  public static boolean downloadAdsAsync(Application application, final ConfigDataManager.ConfigDataListener listener, long delayInMillis) {
    final ConfigDataManager manager = createAdsDataManager(application);
    // Without a delay, the result says whether a download was started; with a delay, true is
    // returned at once even if a download is later found running and skipped.
    if (delayInMillis <= 0) {
      return downloadAdsAsync(manager, listener);
    } else {
      // Posted to the main looper of the application, so the delayed start runs on the main
      // thread.
      new Handler(application.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          downloadAdsAsync(manager, listener);
        }
      }, delayInMillis);
      return true;
    }
  }

  private static boolean downloadAdsAsync(ConfigDataManager manager, ConfigDataManager.ConfigDataListener listener) {
    // Only one download runs at a time; a second request while one is in progress is refused with
    // false.
    if (!manager.isDownloadInProgress()) {
      manager.downloadConfigurationAsync(listener);
      return true;
    } else {
      return false;
    }
  }

  @Deprecated
  public static void downloadData(Context context) {
    // Uses the default addresses only if the shared manager does not exist yet; otherwise the
    // existing one is reused.
    downloadAdsAsync(createAdsDataManager(context), null);
  }
}

/*
 * Base screen for the app's activities that ties billing, ads, the paywall dialog and startup
 * actions to the activity lifecycle. onCreate starts billing, builds views through
 * refreshBillingState, settles the subscription price and type, and reopens any dialogs saved in
 * the instance state. onStart runs at most one pending startup action and restores purchases,
 * while onResume checks once a second until ads may be requested and then initializes AdMob
 * through a status field that every instance shares. The two inventory callbacks store store
 * prices in UsageManager and clear subscription flags that no owned purchase backs. Purchase
 * callbacks set those flags and then call onProUnlocked, which updates the UI on the UI thread.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.facebook.ads.AudienceNetworkAds;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AsyncTaskHelper;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.key.KeyModuleTask;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.promotion.PromotionData;
import com.mobile.bizo.social.InvitesHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must supply initViews and can override the empty hooks (refresh, onDialogDismissed,
 * onProDialogClosed, canExit) to react to purchases, dialogs and the back key.
 */
public abstract class BaseActivity extends AppLibraryActivity {

  /**
   * Name of the private preferences file that holds per-dialog "don't show again" flags, keyed by
   * the dialog's int id turned into a string; isDialogEnabled reads it and setDialogEnabled writes
   * it.
   */
  protected static final String DIALOG_PREFERENCES = "dialogPreferences";
  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate to reopen the floating ad
   * and the pro dialog and to keep the last known subscription price.
   */
  protected static final String FLOATING_AD_SHOWING_KEY = "floatingAdShowing";
  protected static final String PRO_DIALOG_SHOWING_KEY = "proDialogShowing";
  protected static final String PRO_DIALOG_STATE_KEY = "proDialogState";
  protected static final String SUBSCRIPTION_PRICE_KEY = "subscriptionPrice";
  /**
   * Id passed to showDialog; onCreateDialog builds the unlock confirmation alert for this id and
   * hands every other id to the superclass.
   */
  protected static final int DIALOG_UNLOCK_CONFIRMATION = 781293;
  /**
   * 60*60*24 = 86400 seconds, one day; isRateIntervalPassed needs strictly more than this many
   * seconds since the rate dialog was last shown.
   */
  protected static final long RATE_DIALOG_MIN_INTERVAL_SECONDS = 60*60*24L;
  protected static final int DEFAULT_COUNT = 3;

  /**
   * Set through setGoProView; visible only while the app is not the full version and the go-pro
   * button is enabled for the app.
   */
  protected View goProView;

  /**
   * True when onCreate received a saved bundle; assigned before super.onCreate runs.
   */
  protected boolean restoredFromState;
  /**
   * Shared guard for autoShowProDialog, showPendingUsersContent and showPendingWebPage: whichever
   * runs first sets it, and the others then skip on this instance.
   */
  protected boolean startupActionShown;

  /**
   * Replaced by every showProDialog call; onSaveInstanceState saves its state and onDestroy
   * dismisses it.
   */
  protected ProDialog proDialog;

  /**
   * Banner created by loadBanner; stays null when the app is the full version or loadAd threw, and
   * follows the activity's pause, resume and destroy.
   */
  protected AdView adView;

  /**
   * Floating promo dialog from showFloatingAd; confirming it opens the pro dialog.
   */
  protected FloatingAdDialog adPromoDialog;

  /**
   * Created and prepared asynchronously at the end of onCreate.
   */
  protected RatingPrompt startupHelper;

  /**
   * True between onStart and onStop.
   */
  protected boolean started;

  /**
   * Per-instance flag; initAppOpenAds sets it even when no app-open ad unit is configured, so the
   * check is not repeated.
   */
  protected boolean appOpenAdsInitialized;

  /**
   * Created on the first onResume to poll for ad consent; onDestroy removes its pending callbacks.
   */
  protected Handler adsInitHandler;
  /**
   * Starts as NORMAL; updateSubscriptionType can move it to PROMO or NEW_USER_PROMO but never sets
   * it back to NORMAL.
   */
  protected VideoLibraryApp.SubscriptionType subscriptionType = VideoLibraryApp.SubscriptionType.NORMAL;
  /**
   * Normal subscription price string, taken from the store inventory, the saved instance state or
   * UsageManager; getCurrentSubscriptionPrice falls back to it.
   */
  protected String subscriptionPrice;

  /**
   * Called from refreshBillingState in onCreate and again on every onResume, so implementations
   * must cope with running many times.
   */
  protected abstract void initViews();

  /**
   * Default billing refresh only rebuilds the views; subclasses may override it to do more.
   */
  protected void refreshBillingState() {
    initViews();
  }

  public enum AdmobInitStatus {
    NOT_INITIALIZED, INIT_IN_PROGRESS, INIT_DONE
  }

  /**
   * Static, so every activity instance shares it; initAdmob moves it from NOT_INITIALIZED to
   * INIT_IN_PROGRESS and the completion callback sets INIT_DONE. If initialize throws, it stays
   * INIT_IN_PROGRESS, so later initAdmob calls do nothing.
   */
  protected static AdmobInitStatus admobInitStatus = AdmobInitStatus.NOT_INITIALIZED;

  /**
   * True when no pro dialog has been created yet or the last one is not on screen; showFloatingAd
   * refuses to open while this is false.
   */
  public boolean isProDialogClosed() {
    return proDialog == null || !(proDialog.isShowing());
  }

  /**
   * Order matters: the auto pro dialog is tried first, then the pending user content, and the web
   * page only when neither returned true.
   */
  protected void handleStartupActions() {
    if (!autoShowProDialog() && !showPendingUsersContent()) {
      showPendingWebPage();
    }
  }

  /**
   * The app is asked to set up app-open ads only when it has an ad unit id; the flag is set in
   * both cases so onResume and onAdmobInitialized do not call this again.
   */
  protected void initAppOpenAds() {
    if (!TextUtils.isEmpty(getVideoLibraryApp().getAppOpenAdUnitId())) {
      getVideoLibraryApp().initAppOpenAds();
    }
    appOpenAdsInitialized = true;
  }

  /**
   * Builds an alert with a checkbox; checking it stores false under preferenceId and unchecking
   * stores true, so the flag follows the box at once, even if the dialog is then cancelled.
   */
  protected Dialog createDontShowAgainDialog(final int preferenceId, String title, String message, DialogInterface.OnClickListener finishedListener, boolean withCancelButton) {
    View checkBoxView = LayoutInflater.from(this).inflate(R.layout.checkbox_dialog, null);
    CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.dialog_checkbox);
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton checkBox, boolean value) {
        setDialogEnabled(preferenceId, !value);
      }
    });

    AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(checkBoxView).setTitle(title).
        setMessage(message).setPositiveButton(R.string.dialog_ok, finishedListener);

    if (withCancelButton) {
      builder.setNegativeButton(R.string.dialog_cancel, null);
    }

    return builder.create();
  }

  protected ProDialog createProDialog(String[] titles, String[] subtitles, String[] promoTitles, boolean skipPurchase, String price, VideoLibraryApp.SubscriptionType subscriptionType, Bundle extras) {
    // This test is true when price is null or empty; the app's fixed price for the type then
    // replaces it, but only when that fixed price is not empty. Example: price "" and fixed price
    // "4.99" give "4.99"; price "3.99" is kept as is.
    if (!TextUtils.isEmpty(price) == false) {
      String fixedPrice = getVideoLibraryApp().getFixedSubscriptionPrice(subscriptionType);
      if (!TextUtils.isEmpty(fixedPrice)) {
        price = fixedPrice;
      }
    }
    // The app builds the concrete dialog, which may be a SubtitleChoiceDialog; showProDialog
    // checks for that type.
    return getVideoLibraryApp().createPaywall(this, titles, subtitles, promoTitles, skipPurchase, price, subscriptionType, extras);
  }

  /**
   * Returns null when the application object is not a VideoLibraryApp; getAmazonSkus then returns
   * null instead of an array.
   */
  protected String getAmazonSku() {
    try {
      return ((VideoLibraryApp) getApplication()).getAmazonSku();
    } catch (ClassCastException e) {
      return null;
    }
  }

  protected String getBatchFeatureId() {
    return ((VideoLibraryApp) getApplication()).getBatchFeatureId();
  }

  /**
   * Picks the stored price for the current subscription type and falls back to the
   * subscriptionPrice field when it is empty. Example: type PROMO with no stored promo price
   * yields the normal price held in the field.
   */
  protected String getCurrentSubscriptionPrice() {
    String res;
    if (subscriptionType == VideoLibraryApp.SubscriptionType.NORMAL) {
      res = UsageManager.getSubscriptionPrice(this);
    } else if (subscriptionType == VideoLibraryApp.SubscriptionType.PROMO) {
      res = UsageManager.getPromoSubscriptionPrice(this);
    } else if (subscriptionType == VideoLibraryApp.SubscriptionType.NEW_USER_PROMO) {
      res = UsageManager.getNewUserPromoSubscriptionPrice(this);
    } else {
      res = null;
    }

    if (TextUtils.isEmpty(res)) {
      res = subscriptionPrice;
    }

    return res;
  }

  protected SharedPreferences getDialogPreferences() {
    return getSharedPreferences(DIALOG_PREFERENCES, MODE_PRIVATE);
  }

  protected String getUpgradeInfoText() {
    return ((VideoLibraryApp) getApplication()).getUpgradeInfoText();
  }

  protected LoggerSP getActivityLogger() {
    return getVideoLibraryApp().getLogger();
  }

  /**
   * SKU priority: an active promotion that has not yet ended, then the invites SKU once a
   * confirmation or invitation was received, then the pro dialog SKU when promoted here, else the
   * app's pro version key.
   */
  protected String getProSku() {

    PromotionContentHelper tcm = getVideoLibraryApp().getPromotionContentHelper();
    PromotionData d = getVideoLibraryApp().getPromotionData();
    // The promotion counts only while it is active and the helper's current date is strictly
    // before its end date.
    if (tcm != null && d != null && d.isActive() && tcm.getCurrentDate(this).before(d.getEndDate())) {
      return d.getSku();
    }

    // The invites SKU is used only when the social helper exists and reports either a confirmation
    // or an invitation.
    String invitesItem = getVideoLibraryApp().getInvitesSku();
    if (invitesItem != null) {
      InvitesHelper invitesHelper = getVideoLibraryApp().getSocialHelper();
      if (invitesHelper != null && (invitesHelper.wasConfirmationReceived(this) || invitesHelper.wasInvitationReceived(this))) {
        return invitesItem;
      }
    }

    String item = getVideoLibraryApp().getProDialogSku();
    // The pro dialog SKU is used only when the shared apps preferences report it as promoted here.
    if (item != null && getVideoLibraryApp().getAppsSharedPreferences().isPromotedHere()) {
      return item;
    }

    return getVideoLibraryApp().getProVersionKey();
  }

  protected VideoLibraryApp getVideoLibraryApp() {
    return (VideoLibraryApp) getApplication();
  }

  /**
   * Any Throwable is swallowed, including the NullPointerException when no dialog exists; the
   * field is cleared only after a successful dismiss.
   */
  public void dismissAdPromoDialog() {
    try {
      adPromoDialog.dismiss();
      adPromoDialog = null;
    } catch (Throwable e) {
    }
  }

  /**
   * Unlike dismissAdPromoDialog this keeps the reference, so isProDialogClosed then sees a dialog
   * that is not showing.
   */
  protected void dismissProDialog() {
    try {
      proDialog.dismiss();
    } catch (Throwable e) {
    }
  }

  /**
   * Runs its body only while the shared status is NOT_INITIALIZED, so across all instances the SDK
   * init and the Audience Network init are started at most once.
   */
  protected void initAdmob() {
    if (admobInitStatus == AdmobInitStatus.NOT_INITIALIZED) {
      admobInitStatus = AdmobInitStatus.INIT_IN_PROGRESS;
      try {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {

          @Override
          public void onInitializationComplete(InitializationStatus initializationStatus) {
            // Completion lands on the instance that started the init; other instances see
            // INIT_DONE in onResume and start their app-open ads there.
            admobInitStatus = AdmobInitStatus.INIT_DONE;
            onAdmobInitialized();
          }
        });
      } catch (AndroidRuntimeException e) {
        Log.e("BaseActivity", "initAdmob failed", e);
      }
      // Runs right after the AdMob initialize call, even when that call threw.
      initAudienceNetwork();
    }
  }

  protected void initAudienceNetwork() {
    // Gated by the app's flag; any failure is logged and does not reach the caller.
    if (getVideoLibraryApp().isAudienceNetworkEnabled()) {
      try {
        AudienceNetworkAds.initialize(getApplicationContext());
      } catch (Throwable e) {
        Log.e("BaseActivity", "Failed to initialize Audience Network Ads", e);
      }
    }
  }

  /**
   * If the id is not in the layout, findViewById gives null and setGoProView just stores null.
   */
  protected void bindGoProView(int viewId) {
    View view = findViewById(viewId);
    setGoProView(view);
  }

  protected void setGoProView(View view) {
    this.goProView = view;
    if (this.goProView != null) {
      this.goProView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // With a secondary key the paywall opens and an event tagged with the concrete activity
          // class is sent; without one the classic upgrade dialog opens and asks for permission.
          if (getVideoLibraryApp().hasSecondaryKey()) {
            showProDialog(false);
            getVideoLibraryApp().sendEvent("opened_prodialog_gopro_" + BaseActivity.this.getClass().getSimpleName());
          } else {
            showUpgradeDialog(true);
          }
        }
      });

      // Visibility is set right away, so the button starts hidden for full-version users.
      updateGoProViewVisibility();
    }
  }

  protected boolean isAdaptiveBannersEnabled() {
    return FirebaseHelper.getFCMBoolean(this, "adaptive_banners", false);
  }

  protected boolean isDelayedAdsEnabled() {
    return FirebaseHelper.getFCMBoolean(this, "delayed_ads", false);
  }

  /**
   * A dialog with no stored flag counts as enabled, so the default is to show it.
   */
  protected boolean isDialogEnabled(int messageId) {
    return getDialogPreferences().getBoolean(String.valueOf(messageId), true);
  }

  protected boolean isPortrait() {
    int orientation = getResources().getConfiguration().orientation;
    return orientation == Configuration.ORIENTATION_PORTRAIT;
  }

  /**
   * A user can buy only while billing is enabled and the full version is not yet set.
   */
  protected boolean canBuyPro() {
    return isBillingEnabled() && !UsageManager.isFullVersion(getApplicationContext());
  }


  /**
   * App-open ads are started at most once per instance, whether from here or from onResume.
   */
  protected void onAdmobInitialized() {
    if (!appOpenAdsInitialized) {
      initAppOpenAds();
    }
  }

  /**
   * Clears the pro-used flag and shows the banner again; called after the inventory check revokes
   * the full version.
   */
  protected void onProLocked() {
    getVideoLibraryApp().getAppsSharedPreferences().setProUsed(false);
    updateAdViewVisibility();
  }

  public void refresh() {
  }

  /**
   * Called when the storage task ends; subclasses refresh what depends on the saved videos.
   */
  public void onDialogDismissed() {
  }

  @Override
  protected boolean handleUnlockError(KeyModuleTask.KeyModuleResult result) {
    // Returning false leaves unlock errors to the superclass's handling.
    return false;
  }

  @Override
  protected List<DefaultAppData> createDefaultAdsData() {
    // Default ads data is a single market-type entry with the bundled default icon and name.
    List<DefaultAppData> result = new ArrayList<DefaultAppData>();
    result.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.example.otherapp", R.drawable.default_app_icon, R.string.default_app_name));

    return result;
  }

  protected void onProDialogClosed(ProDialog dialog) {
  }

  /**
   * orderComplete decides how the full-version flag is written: true sets it outright, false goes
   * through setFullVersionIfNotPurchased. Preferences are written on the calling thread and the UI
   * work is posted with runOnUiThread, so this can be called from any thread.
   */
  protected void onProUnlocked(boolean isRestore, boolean orderComplete) {
    if (orderComplete) {
      UsageManager.setFullVersion(this, true);
    } else {
      UsageManager.setFullVersionIfNotPurchased(this, true);
    }
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        getVideoLibraryApp().getAppsSharedPreferences().setProUsed(true);
        if (proDialog != null && proDialog.isShowing()) {
          // An open paywall is refreshed in place so it shows the purchased state.
          proDialog.refreshViews(isRestore, orderComplete);
        }
        // Promo apps are advanced only on a fresh purchase, not on a restore.
        if (!isRestore && getVideoLibraryApp().isPromoAppsEnabled()) {
          getVideoLibraryApp().getAppsSharedPreferences().showNextPromo();
        }
        updateAdViewVisibility();
        // The unlock confirmation appears only for fresh unlocks; restores stay silent.
        if (!isRestore) {
          showUnlockConfirmation();
        }
        updateSubscriptionType();
        updateGoProViewVisibility();
      }
    });
  }

  protected void startStorageTask() {
    // Runs the app's subscription helper task on the parallel executor; onRequestPermissionsResult
    // starts it once write permission is granted.
    AsyncTaskHelper.executeAsyncTaskParallel(getVideoLibraryApp().createSubscriptionHelper(this));
  }

  protected void setDialogEnabled(int preferenceId, boolean value) {
    // commit writes synchronously, so the flag is on disk when this returns.
    getDialogPreferences().edit().putBoolean(String.valueOf(preferenceId), value).commit();
  }

  protected void shareApp() {
    String subject = getString(R.string.share_subject);
    // The store URL is built from this app's own package name.
    String rateUrl = "https://play.google.com/store/apps/details?id=" + getApplicationInfo().packageName;

    String shareText = getString(R.string.share_text, subject, rateUrl);

    String shareLink = getVideoLibraryApp().getShareLink();
    if (!TextUtils.isEmpty(shareLink)) {
      // The app's share link is added after a blank line only when the app provides one.
      shareText = shareText + "\n\n" + getString(R.string.share_link_text, shareLink);
    }

    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("text/plain");
    send.putExtra(Intent.EXTRA_SUBJECT, subject);
    send.putExtra(Intent.EXTRA_TITLE, subject);
    send.putExtra(Intent.EXTRA_TEXT, shareText);
    startActivity(Intent.createChooser(send, getString(R.string.share_chooser_title)));
  }

  @Override
  protected String[] getAmazonSkus() {
    String proSku = getAmazonSku();
    if (proSku != null) {
      return new String[]{proSku};
    } else {
      return null;
    }
  }

  @Override
  protected String getBatchKey() {
    return ((VideoLibraryApp) getApplication()).getBatchKey();
  }

  @Override
  protected String getBillingEncodedPublicKey() {
    return getVideoLibraryApp().getBillingEncodedPublicKey();
  }

  @Override
  protected List<String> getBillingInAppSkus() {
    // A HashSet drops duplicates, for example when the promotion SKU equals the pro key; because
    // of that the order of the returned list is not defined.
    Set<String> skus = new HashSet<String>();

    String proSku = getVideoLibraryApp().getProVersionKey();
    if (!TextUtils.isEmpty(proSku)) {
      skus.add(proSku);
    }

    PromotionData promoData = getVideoLibraryApp().getPromotionData();
    if (promoData != null && !TextUtils.isEmpty(promoData.getSku())) {
      skus.add(promoData.getSku());
    }

    String validSkuForProDialog = getVideoLibraryApp().getProDialogSku();
    if (!TextUtils.isEmpty(validSkuForProDialog)) {
      skus.add(validSkuForProDialog);
    }

    String friendsSku = getVideoLibraryApp().getInvitesSku();
    if (!TextUtils.isEmpty(friendsSku)) {
      skus.add(friendsSku);
    }

    return new ArrayList<String>(skus);
  }

  @Override
  protected List<String> getBillingSubsSkus() {
    // Fixed order: normal, promo, new-user promo, quarter. Empty keys are skipped and duplicates
    // are not removed; restorePurchasesAsync depends on whether this list is empty.
    List<String> result = new ArrayList<>();
    String subscrSkuOneMonth = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NORMAL);
    if (!TextUtils.isEmpty(subscrSkuOneMonth)) {
      result.add(subscrSkuOneMonth);
    }

    String subscrSkuPromo = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.PROMO);
    if (!TextUtils.isEmpty(subscrSkuPromo)) {
      result.add(subscrSkuPromo);
    }

    String subscrSkuNewUserPromo = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NEW_USER_PROMO);
    if (!TextUtils.isEmpty(subscrSkuNewUserPromo)) {
      result.add(subscrSkuNewUserPromo);
    }

    String quarterSubSku = getVideoLibraryApp().getQuarterSubscriptionSku();
    if (!TextUtils.isEmpty(quarterSubSku)) {
      result.add(quarterSubSku);
    }

    return result;
  }

  @Override
  protected String getUpgradeToFullVersionBuyMessage(String item) {
    // Ignores the item and always returns the app's promo text.
    return getVideoLibraryApp().getPromoText(this);
  }

  protected boolean isRateIntervalPassed() {
    // Strict comparison: exactly 86400 seconds since last shown is not enough.
    return getSecondsSinceRateLastShown() > RATE_DIALOG_MIN_INTERVAL_SECONDS;
  }

  protected void openRateDialog(boolean startedUp) {
    // Uses the app's configured launch count for the threshold.
    openRateDialog(startedUp, getVideoLibraryApp().getLaunchesToRate());
  }

  @Override
  protected boolean isBatchEnabled() {
    // Follows the app's billing flag; there is no separate flag for this.
    return ((VideoLibraryApp) getApplication()).isBillingEnabled();
  }

  @Override
  protected boolean isBillingEnabled() {
    return getVideoLibraryApp().isBillingEnabled();
  }

  @Override
  protected boolean isBillingLibEnabled() {
    return getVideoLibraryApp().isBillingLibEnabled();
  }

  @Override
  protected boolean isBillingRestoreNeeded() {
    // Only instances of the VideoEditor subclass ask for a billing restore.
    return this instanceof VideoEditor;
  }

  protected void openRateDialog(boolean autoShow, int launchesToShow) {
    // The last argument passed is the inverse of autoShow.
    showRateDialog(getString(R.string.rate_dialog_title), getString(R.string.rate_dialog_message), launchesToShow, 2000, getString(R.string.rate_dialog_negative), getString(R.string.rate_dialog_positive), !autoShow);
  }

  /**
   * Returns false without building anything while the pro dialog is open, the app is the full
   * version, or a floating ad is already showing. Otherwise the field is replaced by a new dialog
   * and the result of showIfAllowed is returned; the new dialog stays in the field even when it is
   * not shown.
   */
  public boolean showFloatingAd(boolean autoTriggered) {
    if (!isProDialogClosed()) {
      return false;
    }

    if (UsageManager.isFullVersion(this)) {
      return false;
    }

    Dialog dialog = adPromoDialog;
    if (dialog != null && dialog.isShowing()) {
      return false;
    }

    adPromoDialog = new FloatingAdDialog(this, getVideoLibraryApp().getForegroundHelper(), getCurrentSubscriptionPrice(), getVideoLibraryApp().getRefreshIntervalMillis());
    adPromoDialog.setListener(new FloatingAdDialog.OnConfirmListener() {
      @Override
      public void onConfirm(FloatingAdDialog p) {
        // Confirming the ad opens the paywall with autoSwitchSkipped true.
        showProDialog(true);
        getVideoLibraryApp().sendEvent("opened_prodialog_floatingad");
      }
    });
    return adPromoDialog.showIfAllowed(autoTriggered);
  }

  protected void restoreProDialog(Bundle proState) {
    // The autoSwitchSkipped flag is read back from the saved state, and that state is handed to
    // the new dialog.
    showProDialog(ProDialog.readCancelShowing(proState), proState);
  }

  protected void showProDialog(boolean autoSwitchSkipped) {
    showProDialog(autoSwitchSkipped, null);
  }

  protected void showProDialog(boolean autoSwitchSkipped, Bundle proState) {
    // The open event is sent only for fresh opens, not when the dialog is rebuilt from saved
    // state.
    if (!ProDialog.isRestoredState(proState)) {
      getVideoLibraryApp().sendEvent("opened_prodialog");
    }
    proDialog = createProDialog(getVideoLibraryApp().getAdLabels(), getVideoLibraryApp().getSubtitleLabels(), getVideoLibraryApp().getDescriptionLabels(), autoSwitchSkipped, getCurrentSubscriptionPrice(), subscriptionType, proState);
    // The subscription type goes both into the factory and onto the built dialog.
    proDialog.setSubscriptionType(subscriptionType);

    proDialog.setListener(new ProDialog.ProDialogListener() {

      @Override
      public void onHeaderClicked(ProDialog p) {
        // Tapping the header triggers a purchase restore.
        restorePurchasesAsync();
      }

      @Override
      public void onDismissed(ProDialog p) {
        onProDialogClosed(p);
      }

      @Override
      public void onPrimaryClicked(ProDialog p) {
        // The SKU follows the current subscription type; if the type were none of the three
        // listed, null would be passed to purchaseSubscription.
        String subscrSku = null;
        if (subscriptionType == VideoLibraryApp.SubscriptionType.NORMAL) {
          subscrSku = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NORMAL);
        } else if (subscriptionType == VideoLibraryApp.SubscriptionType.PROMO) {
          subscrSku = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.PROMO);
        } else if (subscriptionType == VideoLibraryApp.SubscriptionType.NEW_USER_PROMO){
          subscrSku = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NEW_USER_PROMO);
        }

        purchaseSubscription(subscrSku);
      }

      @Override
      public void onSubscribeClicked(ProDialog p) {
        // Chooses the SKU of the subscription that now grants the full version, checking promo,
        // new-user promo and quarter in that order, with normal as the default, then opens the
        // store's subscription page for that SKU and this package. Example: a user on the quarter
        // plan gets the quarter SKU in the URL.
        String proSku = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NORMAL);

        if (UsageManager.isFullVersionFromPromoSubscription(BaseActivity.this)) {
          proSku = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.PROMO);
        } else if (UsageManager.isFullVersionFromNewUserPromoSubscription(BaseActivity.this)) {
          proSku = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NEW_USER_PROMO);
        } else if (UsageManager.isFullVersionFromQuarterSubscription(BaseActivity.this)) {
          proSku = getVideoLibraryApp().getQuarterSubscriptionSku();
        }

        Log.i("test", "manageSub sku=" + proSku);
        String proSkuFinal = proSku;
        String url = String.format(Locale.US, "https://play.google.com/store/account/subscriptions?sku=%s&package=%s", proSkuFinal, getApplicationInfo().packageName);
        NetHelper.showPage(BaseActivity.this, url);
      }
    });

    // This dialog type gets an extra listener: primary buys the quarter plan, secondary switches
    // from the current plan to the quarter plan, and tertiary switches from the quarter plan back
    // to the plan for the current type.
    if (proDialog instanceof SubtitleChoiceDialog) {
      ((SubtitleChoiceDialog) proDialog).setListener(new SubtitleChoiceDialog.SubtitleChoiceListener() {
        @Override
        public void onPrimaryAction(ProDialog p) {
          purchaseSubscription(getVideoLibraryApp().getQuarterSubscriptionSku());
        }

        @Override
        public void onSecondaryAction(ProDialog p) {
          // The plan being left is found from the full-version flags, with normal as the default.
          String currentSub = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NORMAL);
          if (UsageManager.isFullVersionFromPromoSubscription(BaseActivity.this)) {
            currentSub = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.PROMO);
          } else if (UsageManager.isFullVersionFromNewUserPromoSubscription(BaseActivity.this)) {
            currentSub = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NEW_USER_PROMO);
          }
          updateSubscription(currentSub, getVideoLibraryApp().getQuarterSubscriptionSku(), 1);
        }

        @Override
        public void onTertiaryAction(ProDialog p) {
          // Unlike the secondary action, the target plan here comes from the subscriptionType
          // field, not from the ownership flags.
          String currentSub = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NORMAL);
          if (subscriptionType == VideoLibraryApp.SubscriptionType.PROMO) {
            currentSub = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.PROMO);
          } else if (subscriptionType == VideoLibraryApp.SubscriptionType.NEW_USER_PROMO){
            currentSub = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NEW_USER_PROMO);
          }
          updateSubscription(getVideoLibraryApp().getQuarterSubscriptionSku(), currentSub, 1);
        }
      });
    }

    proDialog.show();
  }

  protected void showUnlockConfirmation() {
    try {
      // Uses the managed dialog id handled in onCreateDialog; failures are logged and not thrown.
      showDialog(DIALOG_UNLOCK_CONFIRMATION);
    } catch (Throwable e) {
      Log.e("VideoEditor", "Showing unlock confirmation dialog has failed", e);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Sets the internal navigation flag on the app object after every returned result.
    getVideoLibraryApp().setInternalNavigation(true);
  }

  @Override
  protected void onAmazonItemBought(String itemSku, boolean isRestore) {
    // Case-insensitive match; a null SKU from getAmazonSku never matches, and a match unlocks with
    // orderComplete false.
    if (itemSku.equalsIgnoreCase(getAmazonSku())) {
      onProUnlocked(isRestore, false);
    }
  }

  @Override
  protected void onAmazonItemRevoked(String itemSku, long transactionTime) {
  }

  /**
   * Back leaves the screen only while this returns true.
   */
  protected boolean canExit() {
    return true;
  }

  @Override
  public void onBackPressed() {
    // The back press is logged even when canExit blocks it.
    getActivityLogger().log(this.getClass().getSimpleName() + " onBackPressed");
    if (canExit()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onBatchConnectionError() {
    Toast.makeText(this, R.string.batch_connection_error, Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onBatchFeatureRestoreNeeded() {
    // A restore is reported as isRestore true, so no confirmation or promo is shown.
    onProUnlocked(true, false);
  }

  @Override
  protected void onBatchFeatureUnlocked(String sku, boolean restored) {
    // Case-insensitive match against the app's batch feature id; any failure while unlocking is
    // logged and swallowed.
    if (getBatchFeatureId().equalsIgnoreCase(sku)) {
      try {
        onProUnlocked(restored, false);
        Log.i("batch", "onUnlockBought succeeded");
      } catch (Throwable e) {
        Log.i("batch", "onUnlockBought failed", e);
      }
    }
  }

  @Override
  protected void onBatchKeyError() {
    Toast.makeText(this, R.string.batch_key_error, Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onBatchServerError() {
    Toast.makeText(this, R.string.batch_server_error, Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onBillingNotSupported() {
    Toast.makeText(this, R.string.billing_not_supported, Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onBillingSetupFinished(boolean success) {
    // autoShowProDialog acts only when billingSupported is true, so it is tried again here once
    // setup finishes, on the UI thread and only when GDPR consent is not required or has been
    // given.
    super.onBillingSetupFinished(success);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!isGDPRRequired(BaseActivity.this) || isGDPRAccepted(BaseActivity.this)) {
          autoShowProDialog();
        }
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Recorded before super.onCreate so the value is set before anything the superclass runs.
    restoredFromState = savedInstanceState != null;

    super.onCreate(savedInstanceState);

    getActivityLogger().log(this.getClass().getSimpleName() + " onCreate");

    getVideoLibraryApp().sendEvent("opened_" + getClass().getSimpleName());

    // Billing is started before refreshBillingState so the first initViews runs with billing
    // already set up.
    if (isBillingEnabled()) {
      initBilling();
    }

    refreshBillingState();

    // Price priority: a value already set during refreshBillingState, then the saved instance
    // value, then the persisted normal subscription price.
    if (TextUtils.isEmpty(subscriptionPrice)) {
      String subPrice = savedInstanceState != null ? savedInstanceState.getString(SUBSCRIPTION_PRICE_KEY) : null;
      if (TextUtils.isEmpty(subPrice)) {
        subPrice = UsageManager.getSubscriptionPrice(this);
      }
      subscriptionPrice = subPrice;
    }

    // Runs before any dialog is restored, so a rebuilt paywall uses the current type and price.
    updateSubscriptionType();

    if (savedInstanceState != null) {
      Bundle proDialogState = savedInstanceState.getBundle(PRO_DIALOG_STATE_KEY);
      // The saved dialog state is used only when the dialog was showing at save time.
      boolean proDialogShowing = savedInstanceState.getBoolean(PRO_DIALOG_SHOWING_KEY, false);
      if (proDialogShowing) {
        restoreProDialog(proDialogState);
      }

      boolean floatingAdShowing = savedInstanceState.getBoolean(FLOATING_AD_SHOWING_KEY, false);
      if (floatingAdShowing) {
        // Reopened as auto-triggered and still subject to every check in showFloatingAd.
        showFloatingAd(true);
      }
    }

    startupHelper = new RatingPrompt();
    // The rating prompt is prepared asynchronously on every create.
    startupHelper.prepareAsync(this);
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    getActivityLogger().log(this.getClass().getSimpleName() + " onCreateDialog id=" + id);

    if (id == DIALOG_UNLOCK_CONFIRMATION) {
      return new AlertDialog.Builder(this).setTitle(R.string.unlock_confirmation_title).setMessage(R.string.unlock_confirmation_message).
          setPositiveButton(android.R.string.ok, null).create();
    } else {
      return super.onCreateDialog(id, args);
    }
  }

  @Override
  protected void onDestroy() {
    getActivityLogger().log(this.getClass().getSimpleName() + " onDestroy");
    // Tear-down order: destroy the banner, drop any pending ad-init poll so it does not run on a
    // dead activity, close both dialogs, then call super.
    if (adView != null) {
      adView.destroy();
    }
    if (adsInitHandler != null) {
      adsInitHandler.removeCallbacksAndMessages(null);
    }
    dismissProDialog();
    dismissAdPromoDialog();
    super.onDestroy();
  }

  @Override
  protected void onInventoryQueried(final Inventory inventory) {
    // Runs on the UI thread. For each of the four SKUs the store price string and its micros are
    // saved to UsageManager; only the normal price also updates the subscriptionPrice field used
    // as the fallback.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        SkuDetails sd;

        final String subscrSku = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NORMAL);
        if (!TextUtils.isEmpty(subscrSku)) {
          sd = inventory.getSkuDetails(subscrSku);
          if (sd != null) {
            subscriptionPrice = sd.getPrice();
            UsageManager.setSubscriptionPrice(getApplicationContext(), subscriptionPrice);
            UsageManager.setSubscriptionPriceMicros(getApplicationContext(), sd.getPriceAmountMicros());
          }
        }

        // Promo subscr price
        final String promoSubscrSku = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.PROMO);
        if (!TextUtils.isEmpty(promoSubscrSku)) {
          sd = inventory.getSkuDetails(promoSubscrSku);
          if (sd != null) {
            UsageManager.setPromoSubscriptionPrice(getApplicationContext(), sd.getPrice());
            UsageManager.setPromoSubscriptionPriceMicros(getApplicationContext(), sd.getPriceAmountMicros());
          }
        }

        // New user promo subscr price
        final String newUserPromoSubscrSku = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NEW_USER_PROMO);
        if (!TextUtils.isEmpty(newUserPromoSubscrSku)) {
          sd = inventory.getSkuDetails(newUserPromoSubscrSku);
          if (sd != null) {
            UsageManager.setNewUserPromoSubscriptionPrice(getApplicationContext(), sd.getPrice());
            UsageManager.setNewUserPromoSubscriptionPriceMicros(getApplicationContext(), sd.getPriceAmountMicros());
          }
        }

        // Quarter sub price
        final String quarterSubSku = getVideoLibraryApp().getQuarterSubscriptionSku();
        if (!TextUtils.isEmpty(quarterSubSku)) {
          sd = inventory.getSkuDetails(quarterSubSku);
          if (sd != null) {
            UsageManager.setQuarterSubscriptionPrice(getApplicationContext(), sd.getPrice());
            UsageManager.setQuarterSubscriptionPriceMicros(getApplicationContext(), sd.getPriceAmountMicros());
          }
        }

        // The owned set holds one SKU per purchase; an inventory with no purchase list leaves it
        // empty.
        Set<String> allOwnedSkus = new HashSet<String>();
        if (inventory != null && inventory.getAllPurchases() != null) {
          for (Purchase purchase : inventory.getAllPurchases()) {
            allOwnedSkus.add(purchase.getSku());
          }
        }

        // Subscription flags are only cleared here, never set; a flag is cleared when its SKU is
        // not configured or not owned. Example: owning only the promo SKU clears the normal,
        // new-user and quarter flags and leaves the promo flag as it was.
        if (TextUtils.isEmpty(subscrSku) || !allOwnedSkus.contains(subscrSku)) {
          UsageManager.setFullVersionFromSubscription(BaseActivity.this, false);
        }

        if (TextUtils.isEmpty(promoSubscrSku) || !allOwnedSkus.contains(promoSubscrSku)) {
          UsageManager.setFullVersionFromPromoSubscription(BaseActivity.this, false);
        }

        // New user promo sub
        if (TextUtils.isEmpty(newUserPromoSubscrSku) || !allOwnedSkus.contains(newUserPromoSubscrSku)) {
          UsageManager.setFullVersionFromNewUserPromoSubscription(BaseActivity.this, false);
        }

        // Quarter sub
        if (TextUtils.isEmpty(quarterSubSku) || !allOwnedSkus.contains(quarterSubSku)) {
          UsageManager.setFullVersionFromQuarterSubscription(BaseActivity.this, false);
        }

        // The full version is revoked only when there are no purchases at all; any owned purchase,
        // even a non-subscription one, keeps it.
        if (UsageManager.isFullVersion(BaseActivity.this) && inventory.getAllPurchases().isEmpty()) {
          UsageManager.setFullVersion(BaseActivity.this, false);
          onProLocked();
        }
      }
    });
  }

  @Override
  protected void onInventoryQueried(final Map<String, com.android.billingclient.api.SkuDetails> detailsMap, final List<com.android.billingclient.api.Purchase> purchases) {
    // Same steps as the inventory version, for the billing-client result types.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        com.android.billingclient.api.SkuDetails sd;

        final String subscrSku = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NORMAL);
        if (!TextUtils.isEmpty(subscrSku)) {
          sd = detailsMap.get(subscrSku);

          if (sd != null) {
            subscriptionPrice = sd.getPrice();
            UsageManager.setSubscriptionPrice(getApplicationContext(), subscriptionPrice);
            UsageManager.setSubscriptionPriceMicros(getApplicationContext(), sd.getPriceAmountMicros());
          }
        }

        // Promo subscr price
        final String promoSubscrSku = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.PROMO);
        if (!TextUtils.isEmpty(promoSubscrSku)) {
          sd = detailsMap.get(promoSubscrSku);

          if (sd != null) {
            UsageManager.setPromoSubscriptionPrice(getApplicationContext(), sd.getPrice());
            UsageManager.setPromoSubscriptionPriceMicros(getApplicationContext(), sd.getPriceAmountMicros());
          }
        }

        // New user promo subscr price
        final String newUserPromoSubscrSku = getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NEW_USER_PROMO);
        if (!TextUtils.isEmpty(newUserPromoSubscrSku)) {
          sd = detailsMap.get(newUserPromoSubscrSku);

          if (sd != null) {
            UsageManager.setNewUserPromoSubscriptionPrice(getApplicationContext(), sd.getPrice());
            UsageManager.setNewUserPromoSubscriptionPriceMicros(getApplicationContext(), sd.getPriceAmountMicros());
          }
        }

        // Quarter sub price
        final String quarterSubSku = getVideoLibraryApp().getQuarterSubscriptionSku();
        if (!TextUtils.isEmpty(quarterSubSku)) {
          sd = detailsMap.get(quarterSubSku);

          if (sd != null) {
            UsageManager.setQuarterSubscriptionPrice(getApplicationContext(), sd.getPrice());
            UsageManager.setQuarterSubscriptionPriceMicros(getApplicationContext(), sd.getPriceAmountMicros());
          }
        }

        Set<String> allOwnedSkus = new HashSet<String>();
        if (purchases != null) {
          for (com.android.billingclient.api.Purchase purchase : purchases) {
            purchase.getSkus();
            // A billing-client purchase can carry several SKUs, and all of them are added.
            allOwnedSkus.addAll(purchase.getSkus());
          }
        }

        if (TextUtils.isEmpty(subscrSku) || !allOwnedSkus.contains(subscrSku)) {
          UsageManager.setFullVersionFromSubscription(BaseActivity.this, false);
        }

        if (TextUtils.isEmpty(promoSubscrSku) || !allOwnedSkus.contains(promoSubscrSku)) {
          UsageManager.setFullVersionFromPromoSubscription(BaseActivity.this, false);
        }

        // New user promo sub
        if (TextUtils.isEmpty(newUserPromoSubscrSku) || !allOwnedSkus.contains(newUserPromoSubscrSku)) {
          UsageManager.setFullVersionFromNewUserPromoSubscription(BaseActivity.this, false);
        }

        // Quarter sub
        if (TextUtils.isEmpty(quarterSubSku) || !allOwnedSkus.contains(quarterSubSku)) {
          UsageManager.setFullVersionFromQuarterSubscription(BaseActivity.this, false);
        }

        // Revokes only for a non-null empty list; a null purchase list leaves the full version as
        // it is.
        if (UsageManager.isFullVersion(BaseActivity.this)) {
          if (purchases != null && purchases.isEmpty()) {
            UsageManager.setFullVersion(BaseActivity.this, false);
            onProLocked();
          }
        }
      }
    });
  }

  @Override
  protected void onItemBought(String sku, boolean isRestore) {
    // A subscription SKU sets its own flag and marks the free trial as used; any other SKU sets no
    // subscription flag but still unlocks below.
    if (sku != null) {
      if (sku.equals(getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NORMAL))) {
        UsageManager.setFullVersionFromSubscription(this, true);
        UsageManager.setSubscriptionFreeTrialUsed(this, true);
      } else if (sku.equals(getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.PROMO))) {
        UsageManager.setFullVersionFromPromoSubscription(this, true);
        UsageManager.setSubscriptionFreeTrialUsed(this, true);
      } else if (sku.equals(getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NEW_USER_PROMO))) {
        UsageManager.setFullVersionFromNewUserPromoSubscription(this, true);
        UsageManager.setSubscriptionFreeTrialUsed(this, true);
      } else if (sku.equals(getVideoLibraryApp().getQuarterSubscriptionSku())) {
        UsageManager.setFullVersionFromQuarterSubscription(this, true);
        UsageManager.setSubscriptionFreeTrialUsed(this, true);
      }
    }
    // Every purchase here counts as a completed order, so the full version is set outright.
    onProUnlocked(isRestore, true);

    if (!isRestore) {
      // The analytics event names the SKU and is sent only for fresh purchases.
      getVideoLibraryApp().sendEvent("purchased_" + sku);
    }
  }

  @Override
  protected void onLaunchPurchaseException(Throwable t) {
    Toast.makeText(this, R.string.purchase_launch_error, Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The banner is paused after super.onPause.
    if (adView != null) {
      adView.pause();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Walks only up to the shorter array so mismatched lengths cannot index out of range; only the
    // write permission's result is acted on.
    for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
      if (permissions[i].equals(getWritePermission())) {
        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
          // Write access granted, so the storage task runs now.
          startStorageTask();
          getVideoLibraryApp().sendEvent("granted_write_permission");
        } else {
          getVideoLibraryApp().sendEvent("rejected_write_permission");
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Views are rebuilt on every resume so they match billing changes made while the screen was
    // away.
    refreshBillingState();

    // One poller per instance: every 1000 ms it checks whether ads may be requested or the consent
    // flow reported an error, and when either holds it calls initAdmob and stops reposting itself.
    if (adsInitHandler == null) {
      adsInitHandler = new Handler();
      final Runnable runnable = new Runnable() {
        @Override
        public void run() {
          if (AppLibraryActivity.canRequestAds(BaseActivity.this) || BaseActivity.this.hasUMPErrorHappened()) {
            initAdmob();
          } else {
            adsInitHandler.postDelayed(this, 1000);
          }

        }
      };
      adsInitHandler.postDelayed(runnable, 1000);
    }

    // Covers activities resumed after another instance already finished AdMob init.
    if (admobInitStatus == AdmobInitStatus.INIT_DONE && !appOpenAdsInitialized) {
      initAppOpenAds();
    }


    if (adView != null) {
      adView.resume();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The existing workaround only adds its entry when the superclass left the bundle empty.
    if (outState.isEmpty()) {
      // Workaround for bug 19917
      outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    }

    // floating ad promo
    outState.putBoolean(FLOATING_AD_SHOWING_KEY, adPromoDialog != null && adPromoDialog.isShowing());

    // pro dialog
    boolean proDialogShowing = proDialog != null && proDialog.isShowing();
    outState.putBoolean(PRO_DIALOG_SHOWING_KEY, proDialogShowing);

    // The dialog state is saved whenever a dialog exists, even a closed one; onCreate reuses it
    // only when the showing flag is true.
    Bundle proDialogState = proDialog != null ? proDialog.saveState() : null;
    outState.putBundle(PRO_DIALOG_STATE_KEY, proDialogState);

    // Saved so a recreated activity has a price before the inventory is queried again.
    outState.putString(SUBSCRIPTION_PRICE_KEY, subscriptionPrice);
  }

  @Override
  protected void onStart() {
    getActivityLogger().log(this.getClass().getSimpleName() + " onStart");
    // Startup actions and the purchase restore run before super.onStart.
    handleStartupActions();
    // A restore needs billing to be both enabled and supported.
    if (isBillingEnabled() && billingSupported) {
      restorePurchasesAsync();
    }
    if (proDialog != null && proDialog.isShowing()) {
      // Resumes the paywall video that onStop paused.
      proDialog.resumeVideo();
    }
    started = true;
    super.onStart();
  }

  @Override
  protected void onStop() {
    getActivityLogger().log(this.getClass().getSimpleName() + " onStop");
    if (proDialog != null && proDialog.isShowing()) {
      proDialog.pauseVideo();
    }
    started = false;
    super.onStop();
  }

  @Override
  protected void restorePurchasesAsync() {
    List<String> subsSkus = getBillingSubsSkus();
    // When subscription SKUs are configured they are passed to the superclass's three-argument
    // restore; otherwise the default restore runs.
    if (!subsSkus.isEmpty()) {
      restorePurchasesAsync(true, null, subsSkus);
    } else {
      super.restorePurchasesAsync();
    }
  }

  protected void showUpgradeDialog(String desc, String buyMsg, DialogInterface.OnClickListener buyClicListener) {
    // A promo app is looked up only when promo apps are enabled.
    AppsSharedPreferences.PromoApp promoApp = getVideoLibraryApp().isPromoAppsEnabled() ? getVideoLibraryApp().getAppsSharedPreferences().findPromoToOffer() : null;
    String message = getUpgradeToFullVersionBuyMessage(getProSku());

    View content = null;
    // With a promo app the message and description go into a custom view and the description is
    // hidden when null; without one the description is added to the message after a blank line.
    // Example: message "M" and description "D" give "M\n\nD".
    if (promoApp != null) {
      content = LayoutInflater.from(this).inflate(R.layout.upgrade_promo_dialog, null, false);
      TextView nag = (TextView) content.findViewById(R.id.upgrade_promo_message);
      nag.setText(message);

      TextView descView = (TextView) content.findViewById(R.id.upgrade_promo_description);
      descView.setText(desc);
      descView.setVisibility(desc == null ? View.GONE : View.VISIBLE);

      ImageView icon = (ImageView) content.findViewById(R.id.upgrade_promo_icon);
      icon.setImageResource(promoApp.iconResId);
    } else if (desc != null) {
      message = message + "\n\n" + desc;
    }

    // The message is passed even when a custom view also shows it.
    showUpgradeToFullVersionDialog(getProSku(), getAmazonSku(), message, content, buyMsg, buyClicListener);
  }

  protected void showUpgradeDialog(boolean askForPermission) {
    // Same promo lookup as the other overload; with no promo app the content view stays null.
    AppsSharedPreferences.PromoApp promoApp = getVideoLibraryApp().isPromoAppsEnabled() ? getVideoLibraryApp().getAppsSharedPreferences().findPromoToOffer() : null;

    View content = null;
    if (promoApp != null) {
      content = LayoutInflater.from(this).inflate(R.layout.upgrade_promo_dialog, null, false);
      TextView nag = (TextView) content.findViewById(R.id.upgrade_promo_message);
      String message = getUpgradeToFullVersionBuyMessage(getProSku());
      nag.setText(message);

      TextView desc = (TextView) content.findViewById(R.id.upgrade_promo_description);
      desc.setText(getString(R.string.upgrade_promo_description));
      // The extra description line is shown only when permission will be requested.
      desc.setVisibility(askForPermission ? View.VISIBLE : View.GONE);

      ImageView icon = (ImageView) content.findViewById(R.id.upgrade_promo_icon);
      icon.setImageResource(promoApp.iconResId);
    }

    showUpgradeToFullVersionDialog(getProSku(), getAmazonSku(), askForPermission, true, null, getUpgradeInfoText(), content);
  }

  protected void updateAdViewVisibility() {
    boolean pro = UsageManager.isFullVersion(this);
    if (adView != null) {
      // The banner is hidden for full-version users and shown otherwise.
      adView.setVisibility(pro ? View.GONE : View.VISIBLE);
    }
  }

  protected void updateGoProViewVisibility() {
    boolean pro = UsageManager.isFullVersion(this);
    boolean gopro = getVideoLibraryApp().isGoProButtonEnabled();
    if (goProView != null) {
      // Both conditions are required: not the full version and the button enabled in the app.
      goProView.setVisibility(!pro && gopro ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
    super.startActivityForResult(intent, requestCode, options);
    // Every launch from here is flagged as internal navigation on the app object.
    getVideoLibraryApp().setInternalNavigation(true);

    ComponentName tmp = intent.resolveActivity(getPackageManager());
    String className = tmp != null ? tmp.getClassName() : null;
    Log.i("AppOpen", "startActivity, class=" + className);
    String packageName = tmp != null ? tmp.getClassName() : "";
    // The check uses the resolved class name. When it starts with this app's package name nothing
    // changes; otherwise, including an intent that resolves to no activity and so yields "", the
    // next app-open ad is skipped.
    if (packageName.startsWith(getPackageName())) {
      // nothing to ignore
    } else {
      Log.i("AppOpen", "next trigger ignored");
      getVideoLibraryApp().setSkipAppOpenAd(true);
    }
  }

  protected void updateSubscriptionType() {
    // The new-user promo timer is applied first, since it can change whether the new-user promo
    // counts as active.
    PromoTimer.applyNewUserPromo(this);

    // A promo type needs a configured key plus either an active offer or ownership through it.
    // PROMO is checked first, so when both apply it wins; when neither applies the type is left
    // unchanged.
    if (!TextUtils.isEmpty(getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.PROMO))
        && (UsageManager.isPromoSubscriptionActive(this) || UsageManager.isFullVersionFromPromoSubscription(this))) {
      subscriptionType = VideoLibraryApp.SubscriptionType.PROMO;
    } else if (!TextUtils.isEmpty(getVideoLibraryApp().getSubscriptionKey(VideoLibraryApp.SubscriptionType.NEW_USER_PROMO))
        && (UsageManager.isNewUserPromoSubscriptionActive(this) || UsageManager.isFullVersionFromNewUserPromoSubscription(this))) {
      subscriptionType = VideoLibraryApp.SubscriptionType.NEW_USER_PROMO;
    }
  }

  @Override
  protected void unlockAllItems() {
    // Treated as a fresh, not completed, order, so the unlock confirmation is shown.
    onProUnlocked(false, false);
  }

  @Override
  protected void unlockSomeItems(List<Integer> removedPositions) {
  }

  @Override
  protected void onUnlockAllItems() {
  }

  @Override
  protected void onUnlockSomeItems() {
  }

  protected boolean loadBanner(String adUnitId, AdSize adSize, ViewGroup container) {
    // Same as the full form with hideOnFail false.
    return loadBanner(adUnitId, adSize, container, false);
  }

  protected boolean loadBanner(String adUnitId, AdSize adSize, ViewGroup container, boolean hideOnFail) {
    // For full-version users no banner is made, the container is hidden only when hideOnFail is
    // set, and the result is false.
    if (!UsageManager.isFullVersion(this)) {
      adView = new AdView(this);
      adView.setAdSize(adSize);
      adView.setAdUnitId(adUnitId);
      // Each call creates a new AdView, adds it to the container and replaces the field.
      container.addView(adView);

      AdRequest.Builder requestBuilder = new AdRequest.Builder();
      // When GDPR applies and personalized ads were not accepted, the AdMob "npa" extra asks for
      // non-personalized ads.
      if (AppLibraryActivity.isGDPRRequired(this) && !AppLibraryActivity.isPersonalizedAdsAccepted(this)) {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        // request non-personalized ads
        requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
      }

      AdRequest adRequest = requestBuilder.build();

      if (hideOnFail) {
        // The wrapper forwards every callback to any listener the view already had, and also hides
        // the container on failure and shows it again on load.
        final AdListener delegate = adView.getAdListener();
        adView.setAdListener(new AdListener() {

          @Override
          public void onAdClicked() {
            if (delegate != null) delegate.onAdClicked();
          }

          @Override
          public void onAdClosed() {
            if (delegate != null) delegate.onAdClosed();
          }

          @Override
          public void onAdFailedToLoad(LoadAdError i) {
            if (delegate != null) delegate.onAdFailedToLoad(i);

            container.setVisibility(View.GONE);
          }

          @Override
          public void onAdImpression() {
            if (delegate != null) delegate.onAdImpression();
          }

          @Override
          public void onAdLoaded() {
            if (delegate != null) delegate.onAdLoaded();

            container.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAdOpened() {
            if (delegate != null) delegate.onAdOpened();
          }
        });
      }

      try {
        adView.loadAd(adRequest);
        // True means only that loadAd did not throw; the load result arrives later through the
        // listener.
        return true;
      } catch (Exception e) {
        adView = null;
      }
    } else {

      if (hideOnFail) {
        container.setVisibility(View.GONE);
      }
    }

    return false;
  }

  protected boolean showPendingUsersContent() {
    boolean showed = false;

    // Runs only once per instance across the startup actions, and only when GDPR consent is not
    // required or has been given.
    if (!startupActionShown && (!isGDPRRequired(this) || isGDPRAccepted(this))) {
      String url = UsageManager.getAutoloadExampleVideoId(BaseActivity.this);
      if (url != null) {
        showed = true;
        startupActionShown = true;
        // The autoload state is cleared before the player opens, so a later start will not open it
        // again.
        UsageManager.clearAutoloadState(this);
        UsersContentActivity.openYoutubePlayer(this, url);
      }
    }

    // True only when the player was actually opened.
    return showed;
  }

  protected boolean showPendingWebPage() {

    if (!startupActionShown && (!isGDPRRequired(this) || isGDPRAccepted(this))) {

      String pageUrl = UsageManager.getAutoloadPage(BaseActivity.this);

      if (!TextUtils.isEmpty(pageUrl)) {
        startupActionShown = true;
        UsageManager.clearAutoloadState(this);
        // The default locale's language is appended as a "lang" query parameter; for example, a
        // page with no query and language "en" becomes the page with "?lang=en".
        String lang = Locale.getDefault().getLanguage();
        Intent intent = WebPageActivity.createIntent(BaseActivity.this, Uri.parse(pageUrl).buildUpon().appendQueryParameter("lang", lang).build().toString(), null);
        startActivity(intent);
      }
    }

    // The result is false on every path, even after a page was opened.
    return false;
  }

  protected boolean autoShowProDialog() {
    // Acts only when no startup action has run and the app is not the full version; otherwise the
    // else branch clears the pending pro-buy request so it cannot fire later.
    if (!startupActionShown && !UsageManager.isFullVersion(this)) {
      if (UsageManager.isAutoloadProBuyHandlingNeeded(this)) {
        // If a pro-buy is pending but billing is not yet supported, nothing is cleared, so
        // onBillingSetupFinished can try again.
        if (billingSupported) {
          boolean showed = true;
          // With a secondary key the paywall opens; without one the purchase of the chosen pro SKU
          // starts directly.
          if (getVideoLibraryApp().hasSecondaryKey()) {
            showProDialog(true);
            getVideoLibraryApp().sendEvent("opened_prodialog_autoload");
          } else {
            purchaseItem(getProSku());
          }
          startupActionShown = true;
          // Clearing the autoload state stops the same request from firing again on the next
          // start.
          UsageManager.clearAutoloadState(this);
          return showed;
        }
      }
    } else {
      UsageManager.setAutoloadProBuyHandlingNeeded(this, false);
    }

    return false;
  }
}

/*
 * Full-screen dialog that shows either a preloaded banner ad or an upgrade ("pro") message,
 * remembering in shared preferences which one was shown last and when. AdBanner starts loading its
 * ad when constructed and hands the view out only once it has loaded. showIfAllowed decides
 * whether and what to show, calls show, which runs onCreate on first use to inflate the layout and
 * find the containers, and only then fills them. The upgrade button calls the OnConfirmListener
 * and then dismisses; the close button and a click on the ad also dismiss.
 */
package com.mobile.bizo.videolibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.widget.TextFitTextView;

public class FloatingAdDialog extends Dialog {

  /**
   * SharedPreferences file that holds the last show time and type.
   */
  public static final String PREFERENCES_NAME = "UsagePreferences";

  public static interface OnConfirmListener {
    void onConfirm(FloatingAdDialog dialog);
  }

  /**
   * Starts loading in its constructor; getAdView returns null until onAdLoaded has fired.
   */
  public static class AdBanner {
    protected AdView adView;
    protected boolean loaded;
    protected View.OnClickListener clickListener;

    public AdBanner(Context context, String unitId) {
      adView = new AdView(context);
      adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
      adView.setAdUnitId(unitId);
      AdRequest.Builder builder = new AdRequest.Builder();
      // Without personalized-ads consent where GDPR applies, "npa" = "1" requests non-personalized
      // ads.
      if(AppLibraryActivity.isGDPRRequired(context) && !AppLibraryActivity.isPersonalizedAdsAccepted(context)) {
        final Bundle extras = new Bundle();
        extras.putString("npa", "1");
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
      }
      adView.setAdListener(new AdListener() {

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
          super.onAdFailedToLoad(error);

          loaded = false;
        }

        @Override
        public void onAdLoaded() {
          super.onAdLoaded();

          loaded = true;
        }

        // Forwards ad clicks to the listener that showIfAllowed installs, which dismisses the
        // dialog.
        @Override
        public void onAdClicked() {
          super.onAdClicked();

          if(clickListener != null) {
            clickListener.onClick(adView);
          }
        }
      });

      AdRequest request = builder.build();

      try {
        adView.loadAd(request);
      } catch(Exception e) {
        // loaded stays false after this, so getAdView returns null and never dereferences the null
        // view.
        adView = null;
      }
    }

    public void pause() {
      if(adView != null) {
        adView.pause();
      }
    }

    public void resume() {
      if(adView != null) {
        adView.resume();
      }
    }

    public void setClickListener(View.OnClickListener listener) {
      this.clickListener = listener;
    }

    /**
     * Detaches the view from any earlier parent, because a View can have only one parent and
     * showIfAllowed adds it to a new container.
     */
    public AdView getAdView() {
      if(loaded) {
        ViewParent parent = adView.getParent();
        if(parent instanceof ViewGroup) {
          ((ViewGroup) parent).removeView(adView);
        }

        return adView;
      }

      return null;
    }
  }

  protected AdBanner adBanner;
  protected ViewGroup adContainer;
  protected ViewGroup proContainer;
  protected View upgradeButton;
  protected View closeButton;
  protected String message;
  protected OnConfirmListener listener;
  protected TextFitTextView titleView;
  /**
   * Minimum gap between two shows, enforced only when showIfAllowed is called with banners false.
   */
  protected long intervalMillis;

  protected static final String KEY_LAST_SHOW_TIME = "lastShowTime";
  protected static final String KEY_LAST_SHOW_TYPE = "lastShowType";

  protected static final String TYPE_PRO = "Pro";
  protected static final String TYPE_AD = "Ad";

  public FloatingAdDialog(Context context, AdBanner adBanner, String message, long intervalMillis) {
    super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    this.adBanner = adBanner;
    this.message = message;
    this.intervalMillis = intervalMillis;
  }

  public OnConfirmListener getListener() {
    return this.listener;
  }

  protected String getLastShowType() {
    // Defaults to Pro when nothing is saved; with banners false the first call then picks the ad
    // if it has loaded, and with banners true it picks the pro message.
    return getPreferences().getString(KEY_LAST_SHOW_TYPE, TYPE_PRO);
  }

  protected SharedPreferences getPreferences() {
    return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  protected boolean isIntervalElapsed() {
    long time = System.currentTimeMillis();
    long lastTime = getPreferences().getLong(KEY_LAST_SHOW_TIME, 0);
    // Last time defaults to 0, so the first check passes for any realistic interval; e.g. interval
    // 60000 with a show 30000 ms ago gives 30000 < 60000, so false.
    return time - lastTime >= this.intervalMillis;
  }

  protected boolean wasAdShown() {
    return TYPE_AD.equals(getLastShowType());
  }

  protected boolean wasProShown() {
    return TYPE_PRO.equals(getLastShowType());
  }

  public void setListener(OnConfirmListener listener) {
    this.listener = listener;
  }

  protected void saveShowTime() {
    getPreferences().edit().putLong(KEY_LAST_SHOW_TIME, System.currentTimeMillis()).apply();
  }

  protected void saveShowType(String type) {
    getPreferences().edit().putString(KEY_LAST_SHOW_TYPE, type).apply();
  }

  /**
   * With banners false the interval must have elapsed and the ad is chosen only after a pro show,
   * so the two alternate; with banners true the interval is ignored and the ad is chosen only
   * after an ad show, so the last type repeats. Returns false without showing when there is
   * neither an ad nor a message.
   */
  public boolean showIfAllowed(boolean banners) {
    if(!banners && !isIntervalElapsed()) {
      return false;
    }

    AdView adView = this.adBanner != null ? this.adBanner.getAdView() : null;
    // The ad is chosen depending on which content type was shown last time
    boolean showAd = adView != null && (banners ? wasAdShown() : wasProShown());
    // Without an ad the pro message is the only content, so an empty message means nothing to
    // show.
    if(!showAd && TextUtils.isEmpty(message)) {
      return false;
    }

    // Must come before touching adContainer and proContainer, which onCreate assigns during the
    // first show.
    show();

    if(showAd) {
      // Replaces any listener left on the banner by an earlier dialog.
      this.adBanner.setClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          dismiss();
        }
      });
      adContainer.addView(adView);
    }
    adContainer.setVisibility(showAd ? View.VISIBLE : View.GONE);
    proContainer.setVisibility(showAd ? View.GONE : View.VISIBLE);

    // Type and time are saved on every show, including banners-mode shows that skipped the
    // interval check.
    saveShowType(showAd ? TYPE_AD : TYPE_PRO);
    saveShowTime();
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.floating_ad_dialog);
    adContainer = (ViewGroup) findViewById(R.id.floating_ad_container);
    proContainer = (ViewGroup) findViewById(R.id.floating_ad_pro_container);
    titleView = (TextFitTextView) findViewById(R.id.floating_ad_pro_text);
    // message is read once here in onCreate and formatted into the pro text resource.
    titleView.setText(getContext().getString(R.string.floating_ad_pro_message, message));
    upgradeButton = findViewById(R.id.floating_ad_pro_button);
    upgradeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if(listener != null) {
          listener.onConfirm(FloatingAdDialog.this);
        }

        dismiss();
      }
    });

    closeButton = findViewById(R.id.floating_ad_close);
    closeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    setOnDismissListener(new OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
      }
    });

  }

  @Override
  public void show() {
    super.show();
  }
}

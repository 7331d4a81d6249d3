/*
 * Builds an exit-confirmation AlertDialog that can carry a medium-rectangle banner ad and manages
 * that ad's lifecycle. The constructor builds everything once: with a non-empty ad unit id it
 * inflates a container, starts loading the ad hidden, and reveals it only when loading succeeds.
 * The positive button finishes the activity and the negative button only closes the dialog.
 * Callers forward pause and resume to pauseAd and resumeAd, show it with showDialog, and call
 * destroy at the end, after which showDialog no longer shows anything because activity is null.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.Util;

public class AdAlertDialog {
  protected Activity activity;
  /**
   * Set true only by onAdLoaded; cleared when loading fails or loadAd throws.
   */
  protected boolean adLoaded;
  /**
   * Stays null when no ad unit id is given, so the dialog has no custom view and showDialog skips
   * the visibility toggle.
   */
  protected ViewGroup adContainer;
  /**
   * Null if loadAd threw, which is why pauseAd, resumeAd and destroy check it first.
   */
  protected AdView adView;
  protected AlertDialog dialog;

  public AdAlertDialog(Activity activity, String adUnitId) {
    this.activity = activity;
    buildDialog(adUnitId);
  }

  protected void buildDialog(String adUnitId) {
    this.adContainer = null;
    if(!TextUtils.isEmpty(adUnitId)) {
      this.adContainer = (ViewGroup) LayoutInflater.from(this.activity).inflate(R.layout.exit_dialog_ad_container, null, false);
      // Margin is 0.5% of the longer screen side and is truncated to int, e.g. 1920x1080 gives
      // 1920 * 0.005 = 9.6, so 9 px.
      int margins = (int) (Math.max(activity.getResources().getDisplayMetrics().heightPixels, activity.getResources().getDisplayMetrics().widthPixels) * 0.005f);

      this.adView = new AdView(activity);
      this.adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
      this.adView.setAdUnitId(adUnitId);
      this.adContainer.addView(this.adView);
      LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) this.adView.getLayoutParams();
      if(layout != null) {
        layout.bottomMargin = margins;
        layout.topMargin = margins;
        this.adView.setLayoutParams(layout);
      }

      AdRequest.Builder builder = new AdRequest.Builder();
      // Without personalized-ads consent where GDPR applies, the "npa" = "1" extra asks AdMob for
      // non-personalized ads.
      if(AppLibraryActivity.isGDPRRequired(activity) && !AppLibraryActivity.isPersonalizedAdsAccepted(activity)) {
        final Bundle extras = new Bundle();
        extras.putString("npa", "1");
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
      }
      AdRequest adRequest = builder.build();
      this.adView.setAdListener(new AdListener() {
        @Override
        public void onAdFailedToLoad(LoadAdError error) {
          adLoaded = false;
          adView.setVisibility(View.GONE);
        }

        @Override
        public void onAdLoaded() {
          adLoaded = true;
          adView.setVisibility(View.VISIBLE);
        }
      });
      // Hidden until onAdLoaded fires, so a slow or failed load leaves no empty box in the dialog.
      this.adView.setVisibility(View.GONE);
      try {
        this.adView.loadAd(adRequest);
      } catch(Exception e) {
        this.adView = null;
        this.adLoaded = false;
      }
    }

    // setView receives null when there is no ad, giving a plain message dialog.
    this.dialog = new AlertDialog.Builder(activity).setTitle(R.string.exit_dialog_title).setMessage(activity.getString(R.string.exit_dialog_message)).setPositiveButton(R.string.exit_dialog_positive, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // activity is null after destroy, so a late click does nothing.
        if(activity != null && !activity.isFinishing()) {
          activity.finish();
        }
      }

    }).setNegativeButton(R.string.exit_dialog_negative, null).setView(this.adContainer).create();
  }

  public void dismissDialog() {
    // Exceptions from dismiss are swallowed so destroy can still go on to release the ad.
    try {
      dialog.dismiss();
    } catch(Exception e) {
    }
  }

  public boolean isDialogShowing() {
    return dialog.isShowing();
  }

  /**
   * Dismisses first, then destroys the ad, then drops references; the dialog object is kept, so
   * isDialogShowing keeps working.
   */
  public void destroy() {
    dismissDialog();

    if(adView != null) {
      adView.destroy();
    }

    adContainer = null;
    activity = null;
  }

  public void pauseAd() {
    if(adView != null) {
      adView.pause();
    }
  }

  public void resumeAd() {
    if(adView != null) {
      adView.resume();
    }
  }

  /**
   * showAd only toggles the container; the ad stays loaded either way, and the dialog opens only
   * if it is not already showing and destroy has not run.
   */
  public void showDialog(boolean showAd) {
    if(adContainer != null) {
      adContainer.setVisibility(showAd ? View.VISIBLE : View.GONE);
    }

    if(!isDialogShowing() && activity != null) {
      dialog.show();
      Util.fixAlertDialogMaterialSpacings(dialog);
    }
  }
}

/*
 * Shows a fullscreen upsell dialog with two panels that swap visibility: a main panel and a
 * scrollable details panel. The main panel holds a header, a looping video, up to four feature
 * rows, a primary button, a close button and a promo panel with a countdown and a discount. Each
 * update method reads the full-version and subscription state from UsageManager and PromoUtils, so
 * the views can be refreshed in place. Clicks go to a ProDialogListener. Whether the details panel
 * was open is saved to a Bundle and reapplied once in onCreate, and onStart and onStop start and
 * stop the video and the promo timer.
 */
package com.mobile.bizo.videolibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;
import com.mobile.bizo.widget.TextFitter;

import java.util.Locale;

public class ProDialog extends Dialog {
	protected static final String DETAILS_SHOWING_KEY = "detailsShowing";
	protected static final String CANCEL_SHOWING_KEY = "cancelShowing";

	/**
	 * Used as the multi-click protection window for the primary button's listeners.
	 */
	protected static final int CLICK_DELAY_MS = 1500;

	protected ViewGroup mainPanel;
	protected ViewGroup detailsPanel;
	protected TextView headerView;
	protected VideoView videoView;
	protected TextFitTextView primaryText;
	protected TextFitButton closeButton;
	protected TextFitTextView detailsLink;

	protected ViewGroup promoPanel;
	protected ViewGroup timerPanel;
	protected TextView timerLabel;
	protected TextFitButton discountButton;
	protected VideoLibraryApp.SubscriptionType subscriptionType;
	/**
	 * Cancelled before it is replaced and again in pauseVideo, so at most one countdown started by
	 * this dialog runs at a time.
	 */
	protected CountDownTimer countDownTimer;

	protected String[] featureTexts;
	protected TextFitter textFitter;
	protected ProDialogListener listener;
	/**
	 * The close button is shown only when this is true and the full version is not active.
	 */
	protected boolean closeAllowed;
	protected boolean dismissable;
	/**
	 * One-shot flag read from saved state in the constructor and cleared after onCreate applies
	 * it.
	 */
	protected boolean restoreDetails;
	protected String subtitle;

	public interface ProDialogListener {
		void onHeaderClicked(ProDialog proDialog);
		void onPrimaryClicked(ProDialog proDialog);
		void onDismissed(ProDialog proDialog);
		void onSubscribeClicked(ProDialog proDialog);
	}

	/**
	 * savedState may be null; only the details-panel flag is taken from it, while closeAllowed
	 * comes from the caller.
	 */
	public ProDialog(Context context, String[] featureTexts, boolean closeAllowed, String subtitle, Bundle savedState) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		this.featureTexts = featureTexts;
		this.closeAllowed = closeAllowed;
		this.subtitle = subtitle;
		this.restoreDetails = readDetailsShowing(savedState);
	}

	/**
	 * Returns false when there is no saved state or the key is absent.
	 */
	public static boolean readCancelShowing(Bundle savedState) {
		return savedState != null && savedState.getBoolean(CANCEL_SHOWING_KEY, false);
	}

	/**
	 * True for a dialog rebuilt from saved state.
	 */
	public static boolean isRestoredState(Bundle savedState) {
		return savedState != null;
	}

	public static boolean readDetailsShowing(Bundle savedState) {
		return savedState != null && savedState.getBoolean(DETAILS_SHOWING_KEY, false);
	}

	/**
	 * Each call replaces the click listener, so the same button now reports onPrimaryClicked
	 * instead of onSubscribeClicked.
	 */
	protected void showPrimaryText(String text) {
		primaryText.setText(text);

		Util.setOnMultiClickProtectedListener(primaryText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onPrimaryClicked(ProDialog.this);
			}
		}, CLICK_DELAY_MS);
	}

	/**
	 * Reuses the primary button view and switches its listener to onSubscribeClicked.
	 */
	protected void showSubscribeButton() {
		primaryText.setText(R.string.pro_subscribed_button);

		Util.setOnMultiClickProtectedListener(primaryText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onSubscribeClicked(ProDialog.this);
			}
		}, CLICK_DELAY_MS);
	}

	/**
	 * closeButton is null until onCreate, so earlier calls do nothing; the wrapping layout is
	 * hidden along with the button.
	 */
	protected void updateCloseButton() {
		if (closeButton != null) {
			int visibility = (closeAllowed && !UsageManager.isFullVersion(getContext())) ? View.VISIBLE : View.GONE;
			findViewById(R.id.pro_close_layout).setVisibility(visibility);
			closeButton.setVisibility(visibility);
		}
	}

	protected void updateDetailsText() {
		if (detailsLink != null) {
			if (UsageManager.isFullVersion(getContext())) {
				detailsLink.setText(Html.fromHtml(getContext().getResources().getString(R.string.pro_details_link_full_version)));
			} else {
				// A null or empty subtitle becomes an empty format argument rather than the text
				// "null".
				String sub = !TextUtils.isEmpty(this.subtitle) ? this.subtitle : "";
				detailsLink.setText(Html.fromHtml(getContext().getResources().getString(R.string.pro_details_link, sub)));
			}
		}
	}

	/**
	 * Runs from onCreate, onStart, setSubscriptionType and refreshViews. It does nothing before
	 * onCreate because promoPanel is still null. Any subscription type other than the two promo
	 * types, including null, leaves the panel INVISIBLE, so it still takes up its layout space.
	 */
	protected void updatePromoPanel() {
		if (promoPanel != null) {
			boolean promo = subscriptionType == VideoLibraryApp.SubscriptionType.PROMO;
			boolean newUserPromo = subscriptionType == VideoLibraryApp.SubscriptionType.NEW_USER_PROMO;
			promoPanel.setVisibility(promo || newUserPromo ? View.VISIBLE : View.INVISIBLE);

			// Cancelling first keeps repeated calls from stacking timers that write to the same
			// label.
			if (countDownTimer != null)
				countDownTimer.cancel();

			// The timer is only shown while a promo countdown is running
			boolean gone = true;
			if (promo) {
				// With the full version active, the discount is still shown, but no countdown is
				// started and the timer panel stays hidden.
				if (!UsageManager.isFullVersion(getContext())) {
					countDownTimer = PromoUtils.startPromoCountdown(getContext(), timerLabel);
					gone = false;
				}

				Integer discount = PromoUtils.discountPercent(getContext(), UsageManager.getSubscriptionPriceMicros(getContext()), UsageManager.getPromoSubscriptionPriceMicros(getContext()));
				// Fallback when no percentage can be computed from the two prices; a computed 30
				// would show as "30", while null shows "50".
				if (discount == null) discount = 50;

				discountButton.setText(String.valueOf(discount));
			} else if (newUserPromo) {
				if (!UsageManager.isFullVersion(getContext())) {
					countDownTimer = PromoTimer.startCountdown(getContext(), timerLabel);
					gone = false;
				}

				Integer discount = PromoUtils.discountPercent(getContext(), UsageManager.getSubscriptionPriceMicros(getContext()), UsageManager.getNewUserPromoSubscriptionPriceMicros(getContext()));
				// The new-user promo uses its own price and a fallback of 20.
				if (discount == null) discount = 20;

				discountButton.setText(String.valueOf(discount));
			}

			if (timerPanel != null)
				timerPanel.setVisibility(gone ? View.INVISIBLE : View.VISIBLE);
		}
	}

	protected void updateHeader() {
		if (headerView != null)
			headerView.setVisibility( UsageManager.isFullVersion(getContext()) ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Before onCreate, isDetailsShowing is false because detailsPanel is still null.
	 */
	public Bundle saveState() {
		Bundle savedState = new Bundle();
		savedState.putBoolean(DETAILS_SHOWING_KEY, isDetailsShowing());
		savedState.putBoolean(CANCEL_SHOWING_KEY, isCloseAllowed());
		return savedState;
	}

	public ProDialogListener getListener() {
		return listener;
	}

	public int getLayoutId() {
		return R.layout.pro_dialog;
	}

	protected int getPrimaryTextId() {
		// Picks the buy label depending on whether the free trial has already been used.
		return UsageManager.isSubscriptionFreeTrialUsed(getContext()) ? R.string.pro_buy_trial_used : R.string.pro_buy_free_trial;
	}

	public VideoLibraryApp.SubscriptionType getSubscriptionType() {
		return this.subscriptionType;
	}

	protected void populateDetails() {
		TextView detailsTextView = (TextView) findViewById(R.id.pro_details_text);
		detailsTextView.setMovementMethod(new ScrollingMovementMethod());
		// The text size is 2.5% of the screen height in pixels, times 1.6 in landscape: a 1920px
		// portrait height gives 48px, and a 1080px landscape height gives 43.2px.
		float multiplier = isPortrait() ? 1f : 1.6f;
		detailsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDisplayMetrics().heightPixels * 0.025f * multiplier);

		// Joins five strings with blank lines; only the third is formatted, taking the subtitle or
		// an empty string.
		detailsTextView.setText(getContext().getString(R.string.pro_details_text1) + "\n\n" +
				getContext().getString(R.string.pro_details_text2) + "\n\n" +
				getContext().getString(R.string.pro_details_text3, subtitle == null ? "" : subtitle) + "\n\n" +
				getContext().getString(R.string.pro_details_text4) + "\n\n" +
				getContext().getString(R.string.pro_details_text5));
	}

	/**
	 * A null or empty text hides the row and its divider with GONE; any view missing from the
	 * layout is skipped instead of failing.
	 */
	protected void bindFeatureRow(int binderId, int dividerId, int textId, String text, TextFitter fitter) {
		ViewGroup layout = (ViewGroup)findViewById(binderId);
		View divider = findViewById(dividerId);

		if (TextUtils.isEmpty(text)) {
			if (layout != null)
				layout.setVisibility(View.GONE);

			if (divider != null)
				divider.setVisibility(View.GONE);
		} else {
			if (layout != null)
				layout.setVisibility(View.VISIBLE);

			if (divider != null)
				divider.setVisibility(View.VISIBLE);

			TextFitTextView textView = (TextFitTextView)findViewById(textId);
			if (textView != null) {
				textView.setText(text);
				fitter.fit(textView);
			}
		}

	}

	protected void bindFeatures() {
		bindFeatureTexts(featureTexts);
	}

	/**
	 * An array shorter than four entries passes null for the extra rows, so those rows are hidden;
	 * for example, two texts leave rows 3 and 4 gone.
	 */
	protected void bindFeatureTexts(String[] texts) {
		bindFeatureRow(R.id.pro_feature4_layout, R.id.pro_feature4_divider, R.id.pro_feature4_text, texts.length > 3 ? texts[3] : null, textFitter);
		bindFeatureRow(R.id.pro_feature3_layout, R.id.pro_feature3_divider, R.id.pro_feature3_text, texts.length > 2 ? texts[2] : null, textFitter);
		bindFeatureRow(R.id.pro_feature2_layout, R.id.pro_feature2_divider, R.id.pro_feature2_text, texts.length > 1 ? texts[1] : null, textFitter);
		bindFeatureRow(R.id.pro_feature1_layout, R.id.pro_feature1_divider, R.id.pro_feature1_text, texts.length > 0 ? texts[0] : null, textFitter);
	}

	/**
	 * Only prepares playback from the raw resource URI built from the package name; playback
	 * starts in resumeVideo. Returns false only if the setup throws.
	 */
	protected boolean initVideo() {
		try {
			String uriPath = "android.resource://" + getContext().getApplicationInfo().packageName + "/raw/menu_pro_video";

			videoView.setVideoPath(uriPath);
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call the completion listener.
					return true;
				}
			});
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Rewinds and restarts the video on completion so it loops.
					videoView.seekTo(0);
					videoView.start();
				}
			});

			return true;
		} catch (Exception e) {
			Log.e("ProDialog", "Playing video has failed", e);
		}

		return false;
	}

	public boolean isCloseAllowed() {
		return closeAllowed;
	}

	public boolean isDetailsShowing() {
		// Relies on showDetailsPanel and showMainPanel being the only code that toggles the panels
		// between VISIBLE and INVISIBLE.
		return this.detailsPanel != null && this.detailsPanel.getVisibility() == View.VISIBLE;
	}

	public boolean isDismissable() {
		return dismissable;
	}

	@Override
	public void onBackPressed() {
		// When the details panel is open, back returns to the main panel and the dialog stays
		// open.
		if (isDetailsShowing()) {
			showMainPanel();
		} else {
			super.onBackPressed();
			// Listeners are told after the dialog has been dismissed.
			notifyDismissed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up only after setContentView, and each update method runs after its
		// views are assigned, because the update methods skip their null views.
		setContentView(getLayoutId());

		mainPanel = (ViewGroup) findViewById(R.id.pro_main_layout);
		detailsPanel = (ViewGroup) findViewById(R.id.pro_details_layout);

		findViewById(R.id.pro_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				notifyDismissed();
			}
		});

		headerView = (TextView)findViewById(R.id.pro_header);
		headerView.setMaxLines(1);
		// Upper-cases the header text from the layout using the default locale.
		headerView.setText(headerView.getText().toString().toUpperCase(Locale.getDefault()));
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onHeaderClicked(ProDialog.this);
			}
		});
		updateHeader();

		videoView = (VideoView)findViewById(R.id.pro_video);
		initVideo();

		promoPanel = (ViewGroup) findViewById(R.id.pro_promo_layout);
		timerPanel = (ViewGroup) findViewById(R.id.pro_promo_timer_layout);
		timerLabel = (TextView) findViewById(R.id.pro_promo_timer);
		discountButton = (TextFitButton) findViewById(R.id.pro_promo_discount);
		updatePromoPanel();

		textFitter = new TextFitter();
		bindFeatures();

		primaryText = (TextFitTextView)findViewById(R.id.pro_buy);
		primaryText.setMaxLines(2);
		Drawable buttonDrawable = primaryText.getBackground();
		// Only a bitmap background is replaced, with a copy that has 10dp rounded corners; other
		// drawable types are left unchanged.
		if (buttonDrawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawing = (BitmapDrawable)buttonDrawable;
			Bitmap bitmap = bitmapDrawing.getBitmap();
			RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), bitmap);
			roundedDrawable.setCornerRadius(Util.pxFromDp(getContext(), 10));
			primaryText.setBackground(roundedDrawable);
		}
		updatePrimaryButton();

		closeButton = (TextFitButton)findViewById(R.id.pro_close);
		closeButton.setMaxLines(2);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				notifyDismissed();
			}
		});
		updateCloseButton();

		detailsLink = (TextFitTextView) findViewById(R.id.pro_details_link);
		detailsLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetailsPanel();
			}
		});
		updateDetailsText();

		findViewById(R.id.pro_details_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMainPanel();
			}
		});

		populateDetails();

		// The saved details state is applied once and then cleared.
		if (restoreDetails) {
			showDetailsPanel();
			restoreDetails = false;
		} else {
			showMainPanel();
		}

	}

	@Override
	protected void onStart() {
		// resumeVideo also re-runs updatePromoPanel, which restarts the countdown that onStop
		// cancelled.
		resumeVideo();
		super.onStart();
	}

	@Override
	protected void onStop() {
		pauseVideo();
		super.onStop();
	}

	protected boolean isPortrait() {
		return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public void resumeVideo() {
		if (videoView != null) {
			try {
				// Failures from starting playback are swallowed so the dialog still shows without
				// the video.
				videoView.start();
			} catch (Throwable e) {
				// Ignore
			}
		}

		updatePromoPanel();
	}

	public void pauseVideo() {
		if (videoView != null) {
			// Stops playback and then cancels the promo countdown, so nothing keeps running while
			// the dialog is stopped.
			videoView.stopPlayback();
		}

		if (countDownTimer != null)
			countDownTimer.cancel();
	}

	protected void notifyDismissed() {
		if (listener != null)
			listener.onDismissed(this);
	}

	/**
	 * Re-runs every update method, so the views reflect the current full-version and promo state
	 * without rebuilding the dialog.
	 */
	protected void refreshViews(boolean fullRefresh, boolean isFullVersion) {
		updateHeader();
		updateDetailsText();
		updatePrimaryButton();
		updateCloseButton();
		updatePromoPanel();
	}

	public void setListener(ProDialogListener listener) {
		this.listener = listener;
	}

	public void setDismissable(boolean dismissable) {
		this.dismissable = dismissable;
	}

	/**
	 * When this is called before onCreate, the type is kept and applied by the updatePromoPanel
	 * call in onCreate.
	 */
	public void setSubscriptionType(VideoLibraryApp.SubscriptionType type) {
		this.subscriptionType = type;
		updatePromoPanel();
	}

	protected void showDetailsPanel() {
		this.detailsPanel.setVisibility(View.VISIBLE);
		this.mainPanel.setVisibility(View.INVISIBLE);
	}

	protected void showMainPanel() {
		this.detailsPanel.setVisibility(View.INVISIBLE);
		this.mainPanel.setVisibility(View.VISIBLE);
	}

	protected void updatePrimaryButton() {
		if (primaryText != null) {
			// With the full version active, the button becomes the subscribe button; otherwise it
			// shows the trial or buy label.
			if (UsageManager.isFullVersion(getContext())) {
				showSubscribeButton();
			} else {
				showPrimaryText(getContext().getString(getPrimaryTextId()));
			}
		}
	}
}

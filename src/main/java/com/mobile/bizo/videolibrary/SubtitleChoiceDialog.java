/*
 * A subscription-offer dialog that lets the user switch between normal and short subtitle options.
 * The shortSubSelected flag drives everything shown. It is restored from the saved bundle or, if
 * there is none, defaults to true only for a quarter-subscription full version. Each switch
 * rebinds the feature texts, details line, primary button and dates. The primary button's label
 * and action depend on the mix of subscription states, and clicks go to the SubtitleChoiceListener
 * callbacks.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitTextView;

public class SubtitleChoiceDialog extends VideoDetailActivity {
	public static interface SubtitleChoiceListener {
		void onPrimaryAction(ProDialog dialog);
		void onSecondaryAction(ProDialog dialog);
		void onTertiaryAction(ProDialog dialog);
	}
	
	protected static final String SHORT_SUB_SELECTED_KEY = "shortSubSelected";
	protected String[] shortSubtitleOptions;
	protected String originalText;
	protected String shortText;
	protected SubtitleChoiceListener choiceListener;

	protected View optionIndicator, shortOptionButton, normalOptionButton;
	protected TextFitTextView strikethroughTextView;

	protected boolean shortSubSelected;

	public SubtitleChoiceDialog(Context context, String[] normalSubtitleOptions, String[] shortSubtitleOptions, String[] normalSubtitles, String[] shortSubtitles, boolean hasWifi, String videoId, String originalText, String shortText, Bundle savedInstanceState) { 
		super(context, normalSubtitleOptions, normalSubtitles, shortSubtitles, hasWifi, videoId, savedInstanceState);
		
		this.shortSubtitleOptions = shortSubtitleOptions;
		this.originalText = originalText;
		this.shortText = shortText;

		if(savedInstanceState != null) {
			// The saved bundle takes priority over the subscription default, so a recreated dialog
			// keeps the user's last choice.
			shortSubSelected = readShortSelected(savedInstanceState);
		} else {
			shortSubSelected = UsageManager.isFullVersion(context) && UsageManager.isFullVersionFromQuarterSubscription(context);
		}
	}
	
	public static boolean readShortSelected(Bundle bundle) {
		return bundle != null ? bundle.getBoolean(SHORT_SUB_SELECTED_KEY, false) : false;
	}
	
	@Override
	protected void updateDetailsText() {
		// Returns early until the details view is bound, because selectNormal and selectShort may
		// call this first.
		if(detailsLink == null) {
			return;
		}
		if(UsageManager.isFullVersion(getContext())) {
			super.updateDetailsText();
		} else {
			// For non-full versions, the details link shows the short or normal subtitle text in
			// an HTML string resource, with null or empty text shown as "".
			if(shortSubSelected) {
				String text = !TextUtils.isEmpty(shortText) ? shortText : "";
				detailsLink.setText(Html.fromHtml(getContext().getResources().getString(R.string.short_subtitle_details, text)));
			} else {
				String text = !TextUtils.isEmpty(subtitle) ? subtitle : "";
				detailsLink.setText(Html.fromHtml(getContext().getResources().getString(R.string.subtitle_details, text)));
			}
		}
	}
	
	@Override
	protected boolean isNoNetwork() {
		// While the short option is selected, a missing network is never reported.
		return super.isNoNetwork() && !shortSubSelected;
	}

	@Override
	protected void bindViews() {
		super.bindViews();

		optionIndicator = findViewById(R.id.subtitle_option_indicator);
		shortOptionButton = findViewById(R.id.subtitle_option_short);
		normalOptionButton = findViewById(R.id.subtitle_option_normal);

		shortOptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectShort();
			}
		});

		normalOptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectNormal();
			}
		});
		
		strikethroughTextView = findViewById(R.id.subtitle_original_text);
		// The strike-through flag is added to the existing paint flags. The original text is
		// hidden completely when it is empty.
		strikethroughTextView.setPaintFlags(strikethroughTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		boolean isOriginalTextSet = !TextUtils.isEmpty(originalText);
		if(isOriginalTextSet) {
			strikethroughTextView.setText(originalText);
		}
		strikethroughTextView.setVisibility(isOriginalTextSet ? View.VISIBLE : View.GONE);
		scaledTextView.setText(shortText);
	}

	public SubtitleChoiceListener getChoiceListener() {
		return choiceListener;
	}

	protected void selectNormal() {
		shortSubSelected = false;
		optionIndicator.setBackgroundResource(R.drawable.subtitle_option_normal_selected);
		
		// The normal option uses the inherited featureTexts, while selectShort uses
		// shortSubtitleOptions. Both then refresh the same dependent views in the same order.
		bindFeatureTexts(featureTexts);
		updateDetailsText();
		updatePrimaryButton();
		updateDates();
	}

	protected void selectShort() {
		shortSubSelected = true;
		optionIndicator.setBackgroundResource(R.drawable.subtitle_option_short_selected);
		
		bindFeatureTexts(shortSubtitleOptions);
		updateDetailsText();
		updatePrimaryButton();
		updateDates();
	}

	public void setListener(SubtitleChoiceListener listener) {
		this.choiceListener = listener;
	}

	protected void setupPrimaryButton() {
		primaryText.setText(R.string.choice_primary_action);
		// All three button setups reuse primaryText and swap in both its label and its click
		// handler.
		Util.setOnMultiClickProtectedListener(primaryText, new View.OnClickListener() {

			public void onClick(View v) {
				if (choiceListener != null) {
					choiceListener.onPrimaryAction(SubtitleChoiceDialog.this);
				}
			}
		}, 1500);
	}

	protected void setupSecondaryButton() {
		primaryText.setText(R.string.choice_secondary_action);
		Util.setOnMultiClickProtectedListener(primaryText, new View.OnClickListener() {

			public void onClick(View v) {
				if (choiceListener != null) {
					choiceListener.onSecondaryAction(SubtitleChoiceDialog.this);
				}
			}
		}, 1500);
	}
	
	@Override
	public Bundle saveState() {
		Bundle bundle = super.saveState();
		// readShortSelected reads this key back, and a missing key means the normal option.
		bundle.putBoolean(SHORT_SUB_SELECTED_KEY, shortSubSelected);
		return bundle;
	}
	
	protected void setupTertiaryButton() {
		primaryText.setText(R.string.choice_tertiary_action);
		Util.setOnMultiClickProtectedListener(primaryText, new View.OnClickListener() {

			public void onClick(View v) {
				if (choiceListener != null) {
					choiceListener.onTertiaryAction(SubtitleChoiceDialog.this);
				}
			}
		}, 1500);
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.subtitle_choice_dialog;
	}
	
	@Override
	protected void populateDetails() {
		super.populateDetails();
		
		TextView shortDescText = (TextView)findViewById(R.id.subtitle_description);
		
		StringBuilder builder = new StringBuilder();
		builder.append(getContext().getString(R.string.subtitle_description_1));
		builder.append("\n\n");
		builder.append(getContext().getString(R.string.subtitle_description_2));
		builder.append("\n\n");
		builder.append(getContext().getString(R.string.subtitle_description_3));
		builder.append("\n\n");
		// Null subtitle texts are replaced with "", so the format strings always get an argument.
		builder.append(getContext().getString(R.string.subtitle_description_normal, subtitle != null ? subtitle : ""));
		builder.append("\n\n");
		builder.append(getContext().getString(R.string.subtitle_description_short, shortText != null ? shortText : ""));
		builder.append("\n\n");
		builder.append(getContext().getString(R.string.subtitle_description_4));
		
		shortDescText.setText(builder.toString());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The restored or default selection is applied after super.onCreate, so the indicator,
		// texts and button match shortSubSelected.
		if(shortSubSelected) {
			selectShort();
		} else {
			selectNormal();
		}
	}

	@Override
	protected void updatePrimaryButton() {
		// Returns early until the views are bound.
		if (primaryText == null) {
			return;
		}
		// Quarter means a quarter-subscription full version. "Regular" means a full version from a
		// normal, promo or new-user promo subscription.
		boolean isQuarterSubscriptionActive = UsageManager.isFullVersion(getContext()) && UsageManager.isFullVersionFromQuarterSubscription(getContext());
		boolean isSubscriptionActive = UsageManager.isFullVersion(getContext()) && (UsageManager.isFullVersionFromSubscription(getContext()) || UsageManager.isFullVersionFromPromoSubscription(getContext()) || UsageManager.isFullVersionFromNewUserPromoSubscription(getContext()));
		if(isQuarterSubscriptionActive || isSubscriptionActive) {
			// Reached when a regular subscription is active, whether or not quarter is too: short
			// shows the secondary action, and normal shows the subscribe button.
			if(!isQuarterSubscriptionActive || isSubscriptionActive) {
				if(shortSubSelected) {
					setupSecondaryButton();
				} else {
					showSubscribeButton();
				}
			} else if(isQuarterSubscriptionActive && !isSubscriptionActive) {
				if(shortSubSelected) {
					showSubscribeButton();
				} else {
					setupTertiaryButton();
				}
			}
		} else {
			if(shortSubSelected) {
				setupPrimaryButton();
			} else {
				// With no subscription, choosing normal shows subscribe text, and the label
				// changes once the free trial has been used.
				int resId = UsageManager.isSubscriptionFreeTrialUsed(getContext()) ? R.string.subscribe_button_trial_used : R.string.subscribe_button_default;
				showPrimaryText(getContext().getString(resId));
			}
		}
	}
}

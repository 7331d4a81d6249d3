/*
 * Builds an about screen with an info section (logo, feedback email, privacy policy, age dialog
 * and an optional personalized-ads checkbox) above a list of other apps that open in the store
 * when tapped. onCreate sets the content view, binds the views, wires the listeners and sizes each
 * section as a fraction of the screen height. It then fills the app list from downloaded data, or
 * from a built-in list when that data is null or empty. The checkbox visibility must be set before
 * updateSectionHeights runs, because the info section height depends on it.
 */
package com.mobile.bizo.videolibrary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitGroup;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AboutActivity extends BaseMusicActivity {
	/**
	 * Intent extras read in onCreate; when absent, both default to true.
	 */
	public static final String SHOW_MORE_APPS_KEY = "showMoreApps";
	public static final String SHOW_INFO_KEY = "showInfo";
	protected ImageView logoView;
	protected ViewGroup infoSection;
	protected TextFitButton emailButton;
	protected TextFitButton privacyButton;
	protected TextFitButton ageButton;
	protected View spacerViewA;
	protected View spacerViewB;
	protected CheckBox personalizedAdsCheckBox;
	protected TextView footerText;
	protected ViewGroup appList;
	protected ViewGroup adContainer;
	
	/**
	 * Wraps the URL in an ACTION_VIEW intent and starts it through startActivityKeepMusic with
	 * false. If no app handles it, the exception is caught and nothing happens.
	 */
	private void openUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);		
		try {
			startActivityKeepMusic(intent, false);
		} catch (ActivityNotFoundException e) {}
	}
	
	/**
	 * Every height is a fraction of totalHeight, which is 75% of the screen in portrait. For
	 * example, a 2000 px portrait screen gives totalHeight 1500, a logo of 300 with a 30 margin,
	 * an info section of 1050 with the checkbox visible (840 without) and a footer of 150. A
	 * hidden section gets height 0.
	 */
	private void updateSectionHeights(boolean showInfo, boolean showMoreApps) {
		boolean portrait = isPortrait();
		float factor = portrait ? 0.75f : 1;
		int totalHeight = (int)(getResources().getDisplayMetrics().heightPixels * factor);
		ViewGroup.LayoutParams logoViewParam = logoView.getLayoutParams();
		logoViewParam.height = (int)((showInfo ? 0.2f : 0) * totalHeight);
		// The top margin is only set when the logo sits in a LinearLayout; other parent types keep
		// their inflated margin.
		if(logoViewParam instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams)logoViewParam).topMargin = (int)(0.02f * totalHeight);
		}
		logoView.setLayoutParams(logoViewParam);
		ViewGroup.LayoutParams infoSectionParam = infoSection.getLayoutParams();
		infoSectionParam.height = (int)((showInfo ? (personalizedAdsCheckBox.getVisibility() == View.VISIBLE ? 0.7f : 0.56f) : 0) * totalHeight);
		infoSection.setLayoutParams(infoSectionParam);
		ViewGroup.LayoutParams footerTextParam = footerText.getLayoutParams();
		footerTextParam.height = (int)((showMoreApps ? 0.1f : 0) * totalHeight);
		footerText.setLayoutParams(footerTextParam);

		// In portrait, spacers get weight 12 × 0.2 ≈ 2.4 and buttons 20 × 1.5 = 30, so the buttons
		// take more of the row than in landscape (12 and 20). The casts require both spacers and
		// buttons to have LinearLayout parents.
		View[] spacers = new View[] { spacerViewA, spacerViewB };
		for(View view: spacers) {
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)view.getLayoutParams();
			param.weight = 12 * (portrait ? 0.2f : 1);
			view.setLayoutParams(param);
		}
		
		View[] buttons = new View[] { emailButton, privacyButton, ageButton };
		for(View view: buttons) {
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)view.getLayoutParams();
			param.weight = 20 * (portrait ? 1.5f : 1);
			view.setLayoutParams(param);
		}
	}
	
	protected LayoutInflater inflater;
	
	protected TextFitGroup textSizer;
	
	/**
	 * Adds nothing and returns false when targetPackage equals this app's package, ignoring case.
	 * Otherwise it appends an item that opens the store page for targetPackage, then a spacer. For
	 * example, a 2000 px portrait screen gives totalHeight 1300, an item of 455 px and a spacer of
	 * 130 px.
	 */
	protected boolean addMoreAppItem(int icon, String text, final String targetPackage) {
		if(!getPackageName().equalsIgnoreCase(targetPackage)) {
			View moreAppView = inflater.inflate(R.layout.about_app_item, null);
			ImageView moreAppImage = (ImageView) moreAppView.findViewById(R.id.app_item_image);
			TextFitTextView moreAppText = (TextFitTextView) moreAppView.findViewById(R.id.app_item_text);
			moreAppView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUrl("market://details?id=" + targetPackage);
				}
			});
			
			moreAppImage.setImageResource(icon);
			moreAppText.setText(text);
			// The text view joins the textSizer created in onCreate, so this must not run before
			// onCreate sets it.
			textSizer.addView(moreAppText);
			int totalHeight = (int)(getResources().getDisplayMetrics().heightPixels * (isPortrait() ? 0.65f : 1));
			appList.addView(moreAppView, ViewGroup.LayoutParams.MATCH_PARENT, (int)(totalHeight * 0.35f));
			View spacer = new View(this);
			appList.addView(spacer, ViewGroup.LayoutParams.MATCH_PARENT, (int)(totalHeight * 0.1f));
			return true;
		}
		return false;
	}
	
	/**
	 * Skips an entry whose package matches this app, that has no link, or whose link contains this
	 * package name.
	 * Lowercasing with Locale.US keeps the comparison independent of the device locale.
	 */
	protected boolean addAppItem(final AppData app) {
		String currentPackage = getPackageName().toLowerCase(Locale.US);
        String appPackage = (app.getPackageName() != null) ? app.getPackageName().toLowerCase(Locale.US) : null;
        String appLink = (app.getLink() != null) ? app.getLink().toLowerCase(Locale.US) : null;
        // A null appPackage never equals the current package, so an entry with no package is still
        // added if it has a link that does not mention this app.
        if (!currentPackage.equalsIgnoreCase(appPackage) && appLink != null && !appLink.contains(currentPackage)) {
			View moreAppView = inflater.inflate(R.layout.about_app_item, null);
			ImageView moreAppImage = (ImageView) moreAppView.findViewById(R.id.app_item_image);
			TextFitTextView moreAppText = (TextFitTextView) moreAppView.findViewById(R.id.app_item_text);
			moreAppView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the link as stored, not the lowercased copy used for the check.
					openUrl(app.getLink());
				}
			});
			
			moreAppImage.setImageDrawable(app.getBannerDrawable(getApplicationContext()));
			moreAppText.setText(app.getText(getApplicationContext()));
			textSizer.addView(moreAppText);
			int totalHeight = (int)(getResources().getDisplayMetrics().heightPixels * (isPortrait() ? 0.65f : 1));
			appList.addView(moreAppView, ViewGroup.LayoutParams.MATCH_PARENT, (int)(totalHeight * 0.35f));
			View spacer = new View(this);
			appList.addView(spacer, ViewGroup.LayoutParams.MATCH_PARENT, (int)(totalHeight * 0.1f));
			return true;
		}
		return false;
    }
	
	/**
	 * Fallback list used by onCreate when no downloaded app data is available. It holds three
	 * store entries with ids 0 to 2.
	 */
	public List<AppData> createDefaultApps() {
		List<AppData> defaultApps = new ArrayList<AppData>();
		
		defaultApps.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.reverse", R.drawable.banner_reverse,
				R.string.app_reverse_text));
		defaultApps.add(new DefaultAppData(1, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.videovoicechanger", R.drawable.banner_voice_changer,
				R.string.app_voice_changer_text));
		defaultApps.add(new DefaultAppData(2, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.slowmotion", R.drawable.banner_slow_motion,
				R.string.app_slow_motion_text));
		return defaultApps;
	}
	
	protected void showAgeDialog() {
		showUserAgeDialog(true, true);
	}
	
	protected void sendFeedbackEmail() {
		// The message/rfc822 type limits the chooser to apps that handle mail. The subject is the
		// app label in brackets followed by a space, for example "[Label] ".
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { ((VideoLibraryApp)getApplication()).getContactEmail() });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[" + getString(getApplicationInfo().labelRes) + "] ");
		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException exception) {
			// Reached when the chooser cannot be started; the user sees a short toast instead of a
			// crash.
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void savePersonalizedAdsChoice() {
		// Called on every checkbox change, so the stored choice always matches the last toggle.
		AppLibraryActivity.setPersonalizedAdsAccepted(this, personalizedAdsCheckBox.isChecked());
	}
	
	protected void openPrivacyPolicy() {
		Intent policy = new Intent(Intent.ACTION_VIEW, Uri.parse(((VideoLibraryApp)getApplication()).getPrivacyPolicyUrl()));
		// Checks for a handling app before starting, rather than catching the exception as openUrl
		// does.
		if(policy.resolveActivity(getPackageManager()) != null) {
			startActivity(policy);
		} else {
			Toast.makeText(this, R.string.no_browser_message, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void initViews() {
		((VideoLibraryApp)getApplication()).trackRecentView(adContainer, R.drawable.about_background);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.about_activity);
		// Set before super.onCreate so the container is already non-null for anything the base
		// class does during its own creation, such as initViews.
		adContainer = (ViewGroup)findViewById(R.id.ad_container);
		super.onCreate(savedInstanceState);
		logoView = (ImageView)findViewById(R.id.logo);
		infoSection = (ViewGroup)findViewById(R.id.info_section);
		emailButton = (TextFitButton)findViewById(R.id.email_button);
		privacyButton = (TextFitButton)findViewById(R.id.privacy_button);
		ageButton = (TextFitButton)findViewById(R.id.age_button);
		spacerViewA = findViewById(R.id.spacer_a);
		spacerViewB = findViewById(R.id.spacer_b);
		personalizedAdsCheckBox = (CheckBox)findViewById(R.id.personalized_ads_checkbox);
		footerText = (TextView)findViewById(R.id.footer_text);
		appList = (ViewGroup)findViewById(R.id.app_list);
		inflater = LayoutInflater.from(this);
		textSizer = new TextFitGroup(22.0f);
		
		emailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendFeedbackEmail();
			}
		});
		
		privacyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openPrivacyPolicy();
			}
		});
		
		ageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAgeDialog();
			}
		});
		
		// The stored value is applied before the listener is attached, so setting the initial
		// state does not trigger a save.
		personalizedAdsCheckBox.setChecked(AppLibraryActivity.isPersonalizedAdsAccepted(this));
		personalizedAdsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				savePersonalizedAdsChoice();
			}
		});
		// Must come before updateSectionHeights, which picks a 0.7 or 0.56 info-section fraction
		// from this visibility.
		personalizedAdsCheckBox.setVisibility(AppLibraryActivity.isGDPRRequired(this) ? View.VISIBLE : View.GONE);
		// The factor is 0.3 in landscape and 0.3 × 0.65 = 0.195 in portrait.
		Util.adjustTextSize(personalizedAdsCheckBox, 0.3f * (isPortrait() ? 0.65f : 1));
		boolean showInfo = this.getIntent().getBooleanExtra(SHOW_INFO_KEY, true);
		boolean showMoreApps = this.getIntent().getBooleanExtra(SHOW_MORE_APPS_KEY, true);
		updateSectionHeights(showInfo, showMoreApps);
		// The three buttons get their own TextFitGroup, separate from the textSizer that holds the
		// app item texts.
		new TextFitGroup().addViews(emailButton, privacyButton, ageButton);
		List<AppData> apps = MoreAppsActivity.createDownloadedMoreAppsData(this);
		if(apps == null || apps.isEmpty()) {
			apps = createDefaultApps();
		}
		// Entries that addAppItem rejects add no views; its return value is not needed here.
		for(AppData app: apps) {
			addAppItem(app);
		}
		int footerVisibility = View.VISIBLE;
		// The footer and the app list share one visibility. When notifications are off or
		// showMoreApps is false, the items built above stay in the list but are hidden.
		if(!this.getVideoLibraryApp().isNotificationsEnabled() || !showMoreApps) {
			footerVisibility = View.GONE;
		}
		footerText.setVisibility(footerVisibility);
		appList.setVisibility(footerVisibility);
	}
}

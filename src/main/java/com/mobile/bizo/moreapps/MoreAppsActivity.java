/*
 * Shows a list of app banners that open their links, and owns the single static ConfigDataManager
 * that downloads the banner list. The manager is created lazily by whichever caller comes first,
 * with config addresses from the application when it is an AppLibraryApp, and registers an extra
 * banner-file download into the app's more_apps directory. onCreate builds one centred row per
 * entry, taking remote-config data first, then the manager's data, then three bundled defaults.
 * The static helpers are shared with MoreAppsFragment, so both screens read the same manager.
 */
package com.mobile.bizo.moreapps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


public class MoreAppsActivity extends Activity {
	public static final String MORE_APPS_TITLE_KEY = "more_apps_title_key";
	public static final String DEFAULT_MORE_APPS_TITLE = "More apps";

	/**
	 * Shared across the process; created once and never replaced, so the config addresses given at
	 * first creation stay in force.
	 */
	protected static ConfigDataManager moreAppsDataManager;

	public static final String[] DEFAULT_CONFIG_ADDRESSES = { "https://" + AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/config.txt", "https://" + AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/config.txt" };
	private static final String MORE_APPS_BANNERS_DIRECTORY_NAME = "more_apps";
	protected static final String MORE_APPS_PREFERENCES_NAME = "more_apps_preferences_2";
	/**
	 * Share of a banner row's width the image takes: each row has weight sum 100 and the image's
	 * weight is this value, so 80 gives four fifths of the width in portrait and 50 half in
	 * landscape.
	 */
	private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;
	private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;

	protected LinearLayout mainLayout;
	protected TextFitTextView titleTextView;
	protected LinearLayout bannersLayout;

	/**
	 * Picks the application's addresses when it is an AppLibraryApp, else the defaults; they take
	 * effect only if the shared manager does not exist yet.
	 */
	private static ConfigDataManager createMoreAppsDataManager(Application app) {
		final String[] configAddresses;
		if (app instanceof AppLibraryApp) {
			configAddresses = ((AppLibraryApp) app).getMoreAppsConfigAddresses();
		} else {
			configAddresses = DEFAULT_CONFIG_ADDRESSES;
		}
		return createMoreAppsDataManager(app.getApplicationContext(), configAddresses);
	}

	/**
	 * This method is deprecated, to download data from config server use
	 * downloadMoreAppsAsync(Application app, ConfigDataListener listener) method.
	 */
	@Deprecated
	public static void downloadData(Context context) {
		// Uses the default addresses if it has to create the manager, and drops the
		// started-or-in-progress result.
		downloadMoreAppsAsync(createMoreAppsDataManager(context), null);
	}

	/**
	 * Method downloading more apps data from config server asynchronously.
	 * 
	 * @return <b>true</b> if download was started and <b>false</b> if
	 *         downloading is in progress.
	 */
	public static boolean downloadMoreAppsAsync(Application app, final ConfigDataManager.ConfigDataListener listener) {
		return downloadMoreAppsAsync(app, listener, 0);
	}
	
	private static ConfigDataManager createMoreAppsDataManager(Context context) {
		return createMoreAppsDataManager(context, DEFAULT_CONFIG_ADDRESSES);
	}

	/**
	 * Returns the existing manager whenever one exists, so the context and addresses matter only
	 * on the first call. The first call also registers an additional download labelled "banner"
	 * into filesDir/more_apps, with persistence label banner_filepath.
	 */
	private static ConfigDataManager createMoreAppsDataManager(Context context, String[] configAddresses) {
		if (moreAppsDataManager == null) {
			moreAppsDataManager = new ConfigDataManager(context, configAddresses, MORE_APPS_PREFERENCES_NAME);
			File moreAppsDirectory = new File(context.getFilesDir(), MORE_APPS_BANNERS_DIRECTORY_NAME);
			moreAppsDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("banner", moreAppsDirectory, true) {
				@Override
				public String getDownloadFilePersistanceLabel() {
					return "banner_filepath";
				}
			});
		}

		return moreAppsDataManager;
	}

	/**
	 * Starts a download only when none is running; otherwise returns false and this listener is
	 * never handed to the manager.
	 */
	private static boolean downloadMoreAppsAsync(final ConfigDataManager manager, final ConfigDataManager.ConfigDataListener listener) {
		if (!manager.isDownloadInProgress()) {
			manager.downloadConfigurationAsync(listener);
			return true;
		}

		return false;
	}

	/**
	 * Method downloading more apps data from config server asynchronously.
	 * 
	 * @param delay
	 *            Delay in milliseconds
	 * @return <b>true</b> if download was started or scheduled and
	 *         <b>false</b> if downloading is in progress.
	 */
	public static boolean downloadMoreAppsAsync(Application app, final ConfigDataManager.ConfigDataListener listener, long delay) {
		// The manager is created now even when the start is delayed. A delay of 0 or below starts
		// at once and returns the real result; a positive delay posts the start to the main looper
		// and returns true immediately, even if a download turns out to be running then.
		final ConfigDataManager manager = createMoreAppsDataManager(app);
		if (delay <= 0) {
			return downloadMoreAppsAsync(manager, listener);
		}

		Handler handler = new Handler(app.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				downloadMoreAppsAsync(manager, listener);
			}
		}, delay);

		return true;
	}

	protected List<DefaultAppData> createDefaultMoreAppsData() {
		return createDefaultMoreAppsData(this);
	}

	/**
	 * Fallback entries with bundled banner drawables, used when no downloaded data exists; a new
	 * list is built on each call.
	 */
	static List<DefaultAppData> createDefaultMoreAppsData(Activity activity) {
		List<DefaultAppData> moreAppsData = new ArrayList<DefaultAppData>();

		// lp, nazwa, typ, link, id zasobu bannera
		moreAppsData.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.karamba.labs.et", R.drawable.banner_et));
		moreAppsData.add(new DefaultAppData(1, "", AppData.Type.MARKET, "market://details?id=bizo.eye.colorBooth", R.drawable.banner_color_booth));
		moreAppsData.add(new DefaultAppData(2, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.coloreffect", R.drawable.banner_color_effect));

		return moreAppsData;
	}

	protected List<AppData> createDownloadedMoreAppsData() {
		return createDownloadedMoreAppsData(this);
	}

	public static List<AppData> createDownloadedMoreAppsData(Activity activity) {
		// Remote-config data is used when enabled and non-empty; otherwise entries come from the
		// shared manager together with the package set from createMoreAppsFilterPackages.
		AppLibraryApp app = activity.getApplication() instanceof AppLibraryApp ? (AppLibraryApp) activity.getApplication() : null;
		if (app != null && app.isFirebaseRemoteConfigEnabled()) {
			List<AppData> data = app.getFirebaseMoreAppsManager().getData();
			if (!data.isEmpty()) {
				return data;
			}
		}
		
		return AppData.fromConfigDataManager(createMoreAppsDataManager(activity.getApplication()), createMoreAppsFilterPackages(activity));
	}

	protected Set<String> createMoreAppsFilterPackages() {
		return createMoreAppsFilterPackages(this);
	}

	/**
	 * Holds only the host app's own package name.
	 */
	static Set<String> createMoreAppsFilterPackages(Activity activity) {
		Set<String> filterPackages = new HashSet<String>();
		filterPackages.add(activity.getPackageName());

		return filterPackages;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_apps);

		mainLayout = (LinearLayout) findViewById(R.id.more_apps_main_layout);

		Bundle extras = getIntent().getExtras();
		// The title extra is optional; a missing bundle or key falls back to the default title.
		String moreAppsTitle = extras != null ? extras.getString(MORE_APPS_TITLE_KEY) : null;

		if (moreAppsTitle == null) {
			moreAppsTitle = DEFAULT_MORE_APPS_TITLE;
		}

		titleTextView = (TextFitTextView) findViewById(R.id.more_apps_title);
		titleTextView.setText(moreAppsTitle);

		bannersLayout = (LinearLayout) findViewById(R.id.more_apps_banners_layout);

		List<AppData> moreAppsData = createDownloadedMoreAppsData();

		if (moreAppsData == null || moreAppsData.isEmpty()) {
			// Copied into a new ArrayList<AppData> because a List<DefaultAppData> cannot be
			// assigned to List<AppData> under Java generics; this also covers a null result.
			moreAppsData = new ArrayList<AppData>(createDefaultMoreAppsData());
		}

		// Based on current orientation set banner percent width
		int bannerPercentWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_PERCENTAGE_WIDTH : PORTRAIT_PERCENTAGE_WIDTH;

		// Generate and put banner layouts
		for (final AppData data : moreAppsData) {
			LinearLayout bannerLayout = new LinearLayout(MoreAppsActivity.this);
			bannersLayout.addView(bannerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			bannerLayout.setOrientation(LinearLayout.HORIZONTAL);
			bannerLayout.setGravity(Gravity.CENTER);
			bannerLayout.setWeightSum(100);

			StrechableImageView bannerImageView = new StrechableImageView(MoreAppsActivity.this);
			bannerLayout.addView(bannerImageView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, bannerPercentWidth));

			bannerImageView.setImageDrawable(data.getBannerDrawable(getApplicationContext()));
			bannerImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPage(data.getLink());
				}
			});
		}
	}

	/**
	 * Starts the intent only when some activity can handle it; with no handler the click does
	 * nothing instead of startActivity throwing ActivityNotFoundException.
	 */
	private void showPage(String pageAddress) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(pageAddress));
		List<ResolveInfo> lq = getPackageManager().queryIntentActivities(i, 0);

		if (lq.size() > 0) {
			startActivity(i);
		}
	}
}

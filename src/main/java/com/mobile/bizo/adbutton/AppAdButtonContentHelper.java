/*
 * Turns the ad button entries stored by the application's app ad button manager into
 * AppAdButtonData, and ties this helper to AppAdButtonDownloadingService. ManagerFactory resolves
 * that manager from the Application, and getAds reads the entries saved in shared preferences,
 * keeping only those with a link and an icon file present on disk.
 */
package com.mobile.bizo.adbutton;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.work.ListenableWorker;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.content.FirebaseContentManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Downloads the ad buttons' config (the application's app ad button manager) in the background.
 */
public class AppAdButtonContentHelper extends ContentHelper {

	public AppAdButtonContentHelper(int helperId) {
		// The factory is how the base class finds the config manager; it casts the Application to
		// AppLibraryApp, so the app must use that class.
		super(helperId, new ManagerFactory());
	}

	/**
	 * Rebuilds a helper written to a parcel; CREATOR calls it.
	 */
	protected AppAdButtonContentHelper(Parcel in) {
		super(in);
	}

	/**
	 * Used by AppAdButtonDownloadingService, so a helper restored from the work's input keeps this
	 * class and its work name when it schedules the next run.
	 */
	public static final Parcelable.Creator<AppAdButtonContentHelper> CREATOR = new Parcelable.Creator<AppAdButtonContentHelper>() {
		@Override
		public AppAdButtonContentHelper createFromParcel(Parcel in) {
			return new AppAdButtonContentHelper(in);
		}

		@Override
		public AppAdButtonContentHelper[] newArray(int size) {
			return new AppAdButtonContentHelper[size];
		}
	};

	@Override
	protected Class<? extends ListenableWorker> getServiceClass() {
		return AppAdButtonDownloadingService.class;
	}

	/**
	 * @return the downloaded ad buttons whose icon is on disk
	 */
	public List<AppAdButtonData> getAds(Context context) {
		ConfigDataManager manager = getConfigDataManager((Application) context.getApplicationContext());
		List<AppAdButtonData> result = new ArrayList<AppAdButtonData>();
		// Counts accepted entries only, so ids run 0, 1, 2 without gaps for skipped ones.
		int index = 0;
		for (Map<String, String> params : manager.fromSharedPreferences()) {
			try {
				String link = params.get("link");
				String iconFile = params.get("icon_filepath");
				// An entry whose icon file is missing from disk is left out rather than shown
				// without an icon.
				if (TextUtils.isEmpty(link) || iconFile == null || !new File(iconFile).isFile()) {
					continue;
				}
				String packageName = params.get("package");
				if (TextUtils.isEmpty(packageName)) {
					// Without an explicit package, it is derived from the link.
					packageName = FirebaseContentManager.getPackageFromLink(link);
				}
				AppAdButtonData data = new AppAdButtonData(index++, FirebaseContentManager.getTypeFromLink(link), link, packageName);
				data.setIconFile(iconFile);
				data.setBannerFile(params.get("banner_filepath"));
				data.setDefaultText(params.get("text"));
				data.setTextPerLanguage(AppData.createLanguageMap("text", params));
				result.add(data);
			} catch (Throwable t) {
				Log.e("AppAdButtonContentHelper", "Failed to create downloaded ad button data", t);
			}
		}
		return result;
	}

	static class ManagerFactory implements IContentDataManagerFactory {
		private static final long serialVersionUID = 1L;

		@Override
		public ConfigDataManager createConfigDataManager(Application app) {
			return ((AppLibraryApp) app).getAppAdButtonManager();
		}
	}
}

package com.mobile.bizo.adbutton;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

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
		super(helperId, new ManagerFactory());
	}

	/**
	 * @return the downloaded ad buttons whose icon is on disk
	 */
	public List<AppAdButtonData> getAds(Context context) {
		ConfigDataManager manager = getConfigDataManager((Application) context.getApplicationContext());
		List<AppAdButtonData> result = new ArrayList<AppAdButtonData>();
		int index = 0;
		for (Map<String, String> params : manager.fromSharedPreferences()) {
			try {
				String link = params.get("link");
				String iconFile = params.get("icon_filepath");
				if (TextUtils.isEmpty(link) || iconFile == null || !new File(iconFile).isFile()) {
					continue;
				}
				String packageName = params.get("package");
				if (TextUtils.isEmpty(packageName)) {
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

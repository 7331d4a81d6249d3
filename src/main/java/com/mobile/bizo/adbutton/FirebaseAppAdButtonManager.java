/*
 * Builds ad buttons from the parameters parsed by FirebaseContentManager, pointing each at its
 * downloaded icon and, when present, banner file.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.FirebaseContentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Ad buttons kept in Firebase Remote Config; their icons and banners are downloaded.
 */
public class FirebaseAppAdButtonManager extends FirebaseContentManager {

	public FirebaseAppAdButtonManager(Context context, String fileName, String folder) {
		super(context, fileName, folder);

		// Marks the icon and banner params as files to download, which getDownloadableFile later
		// resolves.
		setDownloadableLabels("icon", "banner");
	}

	/**
	 * The ad buttons whose icon is downloaded, leaving out this app's own.
	 */
	public List<AppAdButtonData> getData() {
		List<AppAdButtonData> result = new ArrayList<AppAdButtonData>();
		// Entries advertising this app itself are dropped, whether the package is given or derived
		// from the link.
		String ownPackage = context.getApplicationInfo().packageName;
		// Incremented only for kept entries, so ids have no gaps.
		int index = 0;
		for (Map<String, String> params : getParsedParams()) {
			try {
				String link = params.get("link");
				String packageName = params.get("package");
				if (TextUtils.isEmpty(packageName)) {
					packageName = getPackageFromLink(link);
				}
				File iconFile = getDownloadableFile(params.get("icon"));
				// An entry without a resolved icon file is skipped; the banner, below, is
				// optional.
				if (TextUtils.isEmpty(link) || iconFile == null || ownPackage.equals(packageName)) {
					continue;
				}
				AppAdButtonData data = new AppAdButtonData(index++, getTypeFromLink(link), link, packageName);
				data.setIconFile(iconFile.getAbsolutePath());
				File bannerFile = getDownloadableFile(params.get("banner"));
				if (bannerFile != null) {
					data.setBannerFile(bannerFile.getAbsolutePath());
				}
				data.setDefaultText(params.get("text"));
				data.setTextPerLanguage(AppData.createLanguageMap("text", params));
				result.add(data);
			} catch (Throwable t) {
				Log.e("FirebaseAppAdButtonManager", "Failed to create downloaded ad button data", t);
			}
		}
		return result;
	}
}

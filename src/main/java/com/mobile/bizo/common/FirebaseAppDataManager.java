/*
 * Builds AppData entries from the parameter maps that the content manager supplies. Each entry
 * gets a banner file, a link type, a package name, default and per-language texts, and an ad type.
 * The no-argument getData excludes the running app's own package, while the overload accepts any
 * exclusion set. An entry is skipped when it fails validation, when its package is excluded, or
 * when building it throws.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.bizo.content.FirebaseContentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseAppDataManager extends FirebaseContentManager {

    public FirebaseAppDataManager(Context context, String fileName, String folder) {
        super(context, fileName, folder);

        setDownloadableLabels("banner");
    }
	
	public List<AppData> getData() {
		Set<String> packageToExclude = new HashSet<String>();
		packageToExclude.add(context.getApplicationInfo().packageName);
		return getData(packageToExclude);
	}

	public List<AppData> getData(Set<String> packageToExclude) {
		List<AppData> result = new ArrayList<AppData>();
		// Advances only for accepted entries, so the returned items carry indices 0, 1, 2 and so
		// on with no gaps. For example, if the second map is excluded, the third map becomes index
		// 1.
		int index = 0;
        for(Map<String, String> params : getParsedParams()) {
            try {
                String bannerParam = params.get("banner");
                String linkParam = params.get("link");
                AppData.Type type = getTypeFromLink(linkParam);

                File bannerFile = getDownloadableFile(bannerParam);

                AppData data = new AppData(index, bannerParam, type, linkParam);
                data.setDefaultBannerFile(bannerFile.getAbsolutePath());

                String packageName = params.get("package");
                // An explicit "package" value wins; the package is derived from the link only when
                // that value is null or empty.
                if(TextUtils.isEmpty(packageName)) {
                    packageName = getPackageFromLink(linkParam);
                }

                data.setPackageName(packageName);

                String parsedText = params.get("text");
                data.setDefaultText(parsedText);
                data.setTextPerLanguage(AppData.createLanguageMap("text", params));

                data.setAdType(parseAdType(params.get("adtype")));

                // The filter runs after the object is built, so a rejected entry still costs the
                // work but consumes no index.
                if(data.isValid() && !packageToExclude.contains(packageName)) {
                    result.add(data);
                    index++;
                }
            }catch (Throwable t) {
                Log.e("FirebaseAppDataManager", "Failed to create downloaded app data", t);
            }
        }
		return result;
	}

}

package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.FirebaseContentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Native ads kept in Firebase Remote Config. The icon, the image and the image in the current
 * language are downloaded with the config.
 */
public class FirebaseNativeAdsManager extends FirebaseContentManager {

    protected final String currentLanguage;

    public FirebaseNativeAdsManager(Context context, String fileName, String folder) {
        super(context, fileName, folder);

        currentLanguage = LocaleHelper.getCurrentLanguage();
        setDownloadableLabels("icon", "image", "image" + currentLanguage);
    }

    /**
     * Excludes this app's own package, so the list never offers the running app itself.
     */
    public List<NativeAdData> getData() {
        List<NativeAdData> result = new ArrayList<NativeAdData>();
        String ownPackage = context.getApplicationInfo().packageName;
        int index = 0;
        for (Map<String, String> params : getParsedParams()) {
            try {
                // The image in the current language wins when it was downloaded.
                File imageFile = getDownloadableFile(params.get("image" + currentLanguage));
                if (imageFile == null) {
                    imageFile = getDownloadableFile(params.get("image"));
                }
                File iconFile = getDownloadableFile(params.get("icon"));

                NativeAdData data = NativeAdData.fromParams(index, params,
                        imageFile != null ? imageFile.getAbsolutePath() : null,
                        iconFile != null ? iconFile.getAbsolutePath() : null);
                if (data.isValid() && !ownPackage.equals(data.getPackageName())) {
                    result.add(data);
                    index++;
                }
            } catch (Throwable t) {
                Log.e("FirebaseNativeAdsManager", "Failed to create native ad data", t);
            }
        }
        return result;
    }
}

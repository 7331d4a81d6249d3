package com.mobile.bizo.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A house native ad: an app's big image, optional icon and title (with translations), and the link
 * that opens it. Downloaded ads keep their images as local files.
 */
public class NativeAdData {

    protected final int id;
    protected final String packageName;
    protected final String link;
    protected String defaultTitle;
    protected Map<String, String> titlePerLanguage = new HashMap<String, String>();
    protected String imageFile;
    protected String iconFile;

    public NativeAdData(int id, String packageName, String link) {
        this.id = id;
        this.packageName = packageName;
        // Without a link of its own the ad opens the app's store page.
        this.link = !TextUtils.isEmpty(link) ? link : "market://details?id=" + packageName;
    }

    /**
     * Builds the ads of the entries the manager persisted. Entries without a package or a
     * downloaded image, and those of the filtered packages, are left out.
     */
    public static List<NativeAdData> fromConfigDataManager(ConfigDataManager manager, Set<String> filterPackages) {
        List<NativeAdData> result = new ArrayList<NativeAdData>();
        String language = LocaleHelper.getCurrentLanguage();
        int index = 0;
        for (Map<String, String> params : manager.fromSharedPreferences()) {
            try {
                String imageFile = params.get("image_filepath" + language);
                if (!isFile(imageFile)) {
                    imageFile = params.get("image_filepath");
                }
                NativeAdData data = fromParams(index, params, imageFile, params.get("icon_filepath"));
                if (data.isValid() && (filterPackages == null || !filterPackages.contains(data.getPackageName()))) {
                    result.add(data);
                    index++;
                }
            } catch (Throwable t) {
                Log.e("NativeAdData", "Failed to create native ad data", t);
            }
        }
        return result;
    }

    /**
     * Builds an ad from the entry's "package", "link" and "title" (plus "title" + language code)
     * values and the given local image files.
     */
    protected static NativeAdData fromParams(int id, Map<String, String> params, String imageFile, String iconFile) {
        NativeAdData data = new NativeAdData(id, params.get("package"), params.get("link"));
        data.setDefaultTitle(params.get("title"));
        data.setTitlePerLanguage(AppData.createLanguageMap("title", params));
        data.setImageFile(imageFile);
        data.setIconFile(iconFile);
        return data;
    }

    private static boolean isFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public void setTitlePerLanguage(Map<String, String> titlePerLanguage) {
        this.titlePerLanguage = new HashMap<String, String>(titlePerLanguage);
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }

    /**
     * Valid when it names a package and its image is on disk.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(packageName) && isFile(imageFile);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLink() {
        return link;
    }

    /**
     * @return the title in the current language, else the default title (null when there is none)
     */
    public String getTitle(Context context) {
        String title = titlePerLanguage.get(LocaleHelper.getCurrentLanguage());
        return !TextUtils.isEmpty(title) ? title : defaultTitle;
    }

    public Drawable getImageDrawable(Context context) {
        return decodeFile(context, imageFile);
    }

    /**
     * @return the icon, or null when the ad has none
     */
    public Drawable getIconDrawable(Context context) {
        return decodeFile(context, iconFile);
    }

    /**
     * @return a short text shown in the icon's place when the ad has no icon image, or null
     */
    public String getIconText(Context context) {
        return null;
    }

    protected static Drawable decodeFile(Context context, String path) {
        return BitmapHelper.decodeFileDrawable(context, path);
    }
}
